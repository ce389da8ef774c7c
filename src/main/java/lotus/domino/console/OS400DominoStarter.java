/*
 * Launches the server program as a child process and restarts it after certain exit codes. The
 * constructor builds the command line from the controller's program name and arguments, and run
 * loops: exec the process, start an OS400DominoInputReader on its output and an OS400DominoWriter
 * feeding queued commands to its stdin, wait for exit, stop both threads and report the state.
 * Static flags hold the server state for other classes; the input reader sets the serving and
 * quitting flags from ss="..." lines. Status changes are reported through native methods loaded
 * from LIBCNTRLR.
 */
package lotus.domino.console;

import java.io.IOException;
import java.util.Timer;
import java.util.Vector;

class OS400DominoStarter extends Thread
{
    private static boolean DominoStarted = false;
    private static boolean DominoIsWaiting = false;
    private static boolean DominoIsQuiting = false;
    private static boolean DominoIsServing = false;
    /**
     * Condition of the restart loop; once stopFaultRecovery clears it, no new process is started
     * after the current one exits.
     */
    private static boolean FaultRecovery = true;

    DominoController      dc;
    private OS400DominoInputReader dr;
    private OS400DominoWriter dw;
    private Process sp;
    private DominoMsgList MsgList;
    private Vector DominoCmdList;
    private DominoLogger DominoLoggerT;

    private String [] cmdarray;
    /**
     * Static so the static killServer can pass it to nKillServer; it holds the server name up to
     * the first '/', so "SRV1/Org" gives "SRV1".
     */
    private static String cleanupCmd;
    private Timer heartBeatTimer = null;

    /**
     * Passed to setServerStatus in the order starting, started, ending (when a quit is seen) and
     * ended for each process run.
     */
    private static int STATUS_STARTING = 1;
    private static int STATUS_STARTED = 2;
    private static int STATUS_ENDING = 3;
    private static int STATUS_ENDED = 4;

    public static String dataDirectory;
    public static String subsystem;
    public static String library ;
    public static String prodDirectory ;
    public static String serverName;
    public static String FILE_SEPARATOR;

    public native void initJNIStaticVars(String serverName);

    public static native void setServerStatus(int status);
    public native String getJobCsid();
    public static native void nKillServer(String validationExitName);

    static {
        // A missing library is only logged, so the class still loads and the native calls fail
        // later.
        try {
            System.loadLibrary("LIBCNTRLR");
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            System.out.println("Did not find LIBCNTRLR.SRVPGM");
        }
    }

    public OS400DominoStarter(DominoController dc)
    {
        FILE_SEPARATOR = System.getProperty("file.separator");
        // The domino.server.name property must be set, because its value is upper-cased directly.
        // These statics are overwritten on every construction.
        serverName = (System.getProperty ("domino.server.name")).toUpperCase();
        dataDirectory = System.getProperty("domino.data.directory");
        subsystem = System.getProperty("domino.subsystem.name");
        library = System.getProperty("domino.user.library");
        prodDirectory = System.getProperty("domino.product.directory");
        System.getProperty("domino.partition.number");

        MsgList = dc.getMsgList();
        DominoCmdList = dc.getDominoCmdList();
        DominoLoggerT = dc.getDominoLogger();

        String prog = dc.getProgramName();
        Object[] s = dc.getProgramArgs().toArray();
        int i = 0;

        // For program "server" with arguments [a, b], cmdarray is ["server", "a", "b"].
        cmdarray = new String[s.length+1];

        cmdarray[i++] = prog;

        for (; i< cmdarray.length; ++i)
            cmdarray[i] = (String)s[i-1];

        try {
            // Any Exception from the native lookup falls back to "cp037".
            dc.os400csid = getJobCsid();
        } catch(Exception ex) {
            System.out.println("Exception getting CCSID");
            System.out.println(ex);
            dc.os400csid = "cp037";
        }

        String sn=dc.getSrvrName();
        int slash = sn.indexOf('/');
        if (slash != -1)
            sn = sn.substring(0,slash);
        cleanupCmd = sn;
        System.out.println("Cleanup command = "+cleanupCmd);
        this.dc = dc;
    }

    public static boolean isDominoRunning()
    {
        return DominoStarted;
    }

    public static boolean isDominoServing()
    {
        return DominoIsServing;
    }

    public static boolean isDominoQuiting()
    {
        return DominoIsQuiting;
    }

    public static boolean isDominoWaiting()
    {
        return DominoIsWaiting;
    }

    public static void setDominoIsQuiting(boolean val)
    {
        DominoIsQuiting = val;
        // Only a true value also reports STATUS_ENDING; false just clears the flag.
        if (DominoIsQuiting)
            setServerStatus(STATUS_ENDING);
    }

    public static void setDominoIsWaiting(boolean val)
    {
        DominoIsWaiting = val;
    }

    public static void setDominoIsServing(boolean val)
    {
        DominoIsServing = val;
    }

    public static void stopFaultRecovery()
    {
        FaultRecovery = false;
    }

    public static String getDominoStatusMessage()
    {
        return DominoStarted ? "domino-running" : "domino-exited";
    }

    public void run ()
    {
        int rc=-1;
        try { Thread.sleep(750); } catch(InterruptedException ex) {}
        try {
            initJNIStaticVars(serverName);
        } catch(Throwable t) {
            System.out.println("Exception Initializing JNI");
        }
        while (FaultRecovery)
        {
            try {
                // The job name property is SERVER only around the exec call, then is set back to
                // QJVAEXEC.
                System.setProperty("os400.runtime.exec.jobname", "SERVER");
                sp = Runtime.getRuntime().exec(cmdarray);
                setServerStatus(STATUS_STARTING);
                System.setProperty("os400.runtime.exec.jobname", "QJVAEXEC");
            }
            catch (IOException ex) 
            {
                StringBuffer desc_cmd = new StringBuffer(cmdarray[0]);
                for (int x=1; x<cmdarray.length; x++)
                    desc_cmd.append(" "+cmdarray[x]);

                System.out.println("Unable to start "+
                                   desc_cmd.toString()+"\n"+
                                   "Runtime.exec gave an exception: "+
                                   ex.getMessage()); 
                // A failed exec ends run with no retry.
                return;
            }

            // The logger thread is started only on the first run and re-initialized on restarts,
            // since a Thread cannot be started twice.
            if (DominoLoggerT.isAlive()) {
                DominoLoggerT.reInit();
            } else {
                DominoLoggerT.start();
            }

            DominoIsQuiting = false;
            sendDominoStatus(true);
            setServerStatus(STATUS_STARTED);

            // Start listeners for output
            // The readers can also be waked up to stop by setstop() when domino
            // has been stopped (but then there's no process to listen to)
            try {
                // A new reader and writer pair is made for each process run, because the earlier
                // pair was stopped and dropped.
                dr = new OS400DominoInputReader(MsgList);
                dr.start();
            }
            catch(Exception ex) {
                ex.printStackTrace();
            }

            // start the stdin writer
            dw = new OS400DominoWriter(DominoCmdList, sp.getOutputStream());
            dw.start();

            try {
                // An interrupt gives rc -2, which falls through to the terminal branch below.
                rc = sp.waitFor();
            }
            catch(InterruptedException irex) {
                System.out.println("The thread got interrupted");
                rc = -2;
            }

            // stop output listener threads
            dr.setstop();
            dw.setstop();

            // Stop the heart beat timer
            if (heartBeatTimer != null)
            {
                heartBeatTimer.cancel();
                heartBeatTimer = null;
            }

            // We know now that Domino has stopped
            sp.destroy();
            sendDominoStatus(false);
            setServerStatus(STATUS_ENDED);

            // an extra suspend here will give the I/O threads a chance to run
            try {
                // The pause lets the stopped reader and writer finish before their liveness is
                // checked and they are dropped.
                Thread.sleep(3000);
            } catch (java.lang.InterruptedException ex) {
            }
            if (dr.isAlive()) System.out.println( "thread dr is still alive" );

            if (dw.isAlive()) System.out.println( "thread dw is still alive"  );

            // destroy the 2 threads and re-create them if domino restarts
            dr = null;
            dw = null;

            // Exit code 0 or any code other than 5, -1 and 35119 ends the loop. For 5 or -1 the
            // loop starts the server again, and for 35119 it runs killServer first, as long as
            // FaultRecovery is still set.
            if (rc == 0) {
                break;  // This was a Clean Shutdown
            } else if (rc == 5 || rc == -1) {
                // this could have been the result of the server crashing, do
                //  fault recovery
            } else if (rc == 35119) {
                killServer();
            } else {
                break;  // terminal abnormal rc, quit
            }
        }
    }

    /**
     * Records whether the server is running and posts a running or exited status message to the
     * message list.
     */
    private void sendDominoStatus(boolean status_code)
    {
        DominoStarted = status_code;

        // add message to the message list
        MsgInfo mi = new MsgInfo(999,getDominoStatusMessage(), 7);
        MsgList.addElement(mi);

        // The console line is printed only when the controller is not flagged as running on
        // OS/400.
        if (!DominoController.osTypeOS400)
            System.out.println("Domino Server "+
                               (status_code ? "started" : "exited"));
    }

    public static void killServer()
    {
        nKillServer(cleanupCmd);
    }
}
