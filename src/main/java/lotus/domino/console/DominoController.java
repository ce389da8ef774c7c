/*
 * Entry point that starts the server program and the client listener. The constructor reads its
 * settings from system properties, splits the command line into a program name and arguments,
 * loads the user table from admindata.xml in the data directory and hands it to UserManager.
 * runServer accepts clients on a daemon thread and gives each connection to a NewClient, while an
 * OS400DominoStarter runs the program. When the starter thread ends, the listening socket is
 * closed and runServer returns. The message list, command list, logger and service timers are
 * created here and shared through the getters.
 */
package lotus.domino.console;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Vector;

/**
 * The start: runs the server program given on the command line through OS400DominoStarter
 * and accepts console clients, a NewClient each.
 * Usage: DominoController program [args...]; the settings are domino.* system properties.
 */
class DominoController
{
    /**
     * Compares the os.name property with OS/400, ignoring case; this is evaluated once, when the
     * class loads.
     */
    static boolean osTypeOS400 = "OS/400".equalsIgnoreCase(System.getProperty("os.name"));

    public String os400csid;

    private String srvrName = System.getProperty("domino.server.name");
    private String srvrOSName = System.getProperty("os.name");
    private String srvrTitle = System.getProperty("domino.server.title", "");
    private String srvrDomain = System.getProperty("domino.domain.name", "");
    private String superUser = System.getProperty("domino.controller.superuser");
    /**
     * Integer.getInteger falls back to 2099 when the property is absent or not a number; a value
     * of 0 lets the ServerSocket pick a free port, as the tests do.
     */
    private int port = Integer.getInteger("domino.controller.port", 2099);
    private int maxClients = Integer.getInteger("domino.controller.maxclients", 10);
    /**
     * The File constructor throws NullPointerException when domino.data.directory is unset, so
     * that property must be set before a controller is built.
     */
    private File dataDirectory = new File(System.getProperty("domino.data.directory"));
    private String hostAddress;
    private boolean consoleConnected = false;

    private String programName;
    private Vector programArgs;
    private Vector userTable;
    private DominoMsgList msgList = new DominoMsgList();
    private Vector dominoCmdList = new Vector();
    private DominoLogger dominoLogger = new DominoLogger(msgList, new File(dataDirectory, "controller.log"));
    private DominoService dominoService = new DominoService();

    public DominoController(String[] args) throws Exception
    {
        programName = args[0];
        // Everything after the program name; for example, the arguments sh stubs/server.sh give
        // the program sh and the argument list [stubs/server.sh].
        programArgs = new Vector(Arrays.asList(args).subList(1, args.length));
        hostAddress = InetAddress.getLocalHost().getHostAddress();
        // A missing or malformed admindata.xml makes the constructor throw, so no controller is
        // built without a user table.
        userTable = AdminDataParser.readUsers(new File(dataDirectory, "admindata.xml"));
        UserManager.init(userTable, superUser);
    }

    public Vector getUserTable() { return userTable; }
    public String getSrvrName() { return srvrName; }
    public String getSrvrOSName() { return srvrOSName; }
    public String getSrvrTitle() { return srvrTitle; }
    public String getSrvrDomain() { return srvrDomain; }
    public DominoService dominoService() { return dominoService; }
    public int getMaxClientsAllowed() { return maxClients; }
    public String getSuperUser() { return superUser; }
    public String getHostAddress() { return hostAddress; }
    public File getDataDirectory() { return dataDirectory; }
    public void ConsoleConnected(boolean connected) { consoleConnected = connected; }
    public DominoMsgList getMsgList() { return msgList; }
    public Vector getDominoCmdList() { return dominoCmdList; }
    public DominoLogger getDominoLogger() { return dominoLogger; }
    public String getProgramName() { return programName; }
    public Vector getProgramArgs() { return programArgs; }

    /** Accepts console clients on the port while the server program runs; returns when it ends for good. */
    public void runServer() throws Exception
    {
        final ServerSocket listener = new ServerSocket(port);
        Thread acceptor = new Thread("ClientListener") {
            public void run()
            {
                try {
                    // Loops until accept throws; closing the listener at the end of runServer is
                    // what makes it throw and ends this thread.
                    for (;;)
                        new NewClient(DominoController.this, listener.accept()).start();
                }
                catch (IOException ex) {
                    // An exception that comes after the close is the normal shutdown path and is
                    // not printed; any other exception is printed, and this thread then stops
                    // accepting clients.
                    if (!listener.isClosed())
                        System.out.println("DominoController: "+ex.getMessage());
                }
            }
        };
        // A daemon thread, so it does not keep the JVM alive after runServer returns.
        acceptor.setDaemon(true);
        acceptor.start();

        OS400DominoStarter starter = new OS400DominoStarter(this);
        starter.start();
        // Blocks until the starter thread ends; RecoveryTest expects the restarts after exit code
        // 5 to happen before this returns.
        starter.join();
        listener.close();
    }

    public static void main(String[] args) throws Exception
    {
        // Without a program name, args[0] in the constructor would throw, so the program exits
        // with status 2 before that.
        if (args.length == 0) {
            System.out.println("Usage: DominoController program [args...]");
            System.exit(2);
        }
        new DominoController(args).runServer();
        // Exits explicitly so that threads still running, such as client readers, do not keep the
        // JVM alive.
        System.exit(0);
    }
}
