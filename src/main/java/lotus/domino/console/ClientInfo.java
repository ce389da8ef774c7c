/*
 * Tracks each console client connection. getInstance gives each new client the next id and adds it
 * to a static table that all instances share, and setActive(false) removes it again.
 * activeClientCount counts only the table entries whose flag is set, so a client that has been
 * created but not yet marked active does not count. The table and the flag change only under the
 * class lock.
 */
package lotus.domino.console;

import java.net.Socket;
import java.util.Vector;

/** A console client's connection; the static table keeps the clients that are active. */
class ClientInfo
{
    /**
     * Shared by every instance; getInstance, activeClientCount and setActive guard it with the
     * ClientInfo class lock.
     */
    private static Vector<ClientInfo> clients = new Vector<ClientInfo>();
    private static int lastId = 0;

    private int cId;
    private Socket socket;
    private String cHost;
    private String svcName;
    private String clientVersion;
    private String uName;
    private boolean apiConnection;
    private ThreadGroup threadGroup;
    private boolean active = false;

    private ClientInfo(int id)
    {
        cId = id;
    }

    public static synchronized ClientInfo getInstance()
    {
        // Pre-increment makes the first client's id 1, and each later call takes the next id.
        ClientInfo cinfo = new ClientInfo(++lastId);
        clients.addElement(cinfo);
        return cinfo;
    }

    public static synchronized int activeClientCount()
    {
        int n = 0;
        for (ClientInfo c : clients)
            if (c.active)
                n++;
        return n;
    }

    public int getCId() { return cId; }
    public Socket getSocket() { return socket; }
    public ThreadGroup getThreadGroup() { return threadGroup; }
    public boolean isActive() { return active; }
    public boolean isApiConnection() { return apiConnection; }

    public void setSocket(Socket s) { socket = s; }
    public void setCHost(String host) { cHost = host; }
    public void setSvcName(String name) { svcName = name; }
    public void version(String v) { clientVersion = v; }
    public void setUName(String name) { uName = name; }
    public void setApiConnection(boolean api) { apiConnection = api; }
    public void setThreadGroup(ThreadGroup tg) { threadGroup = tg; }

    /** An inactive client leaves the table, which frees its place. */
    public void setActive(boolean a)
    {
        // Takes the class lock so that activeClientCount never sees the flag and the table
        // membership out of step.
        synchronized (ClientInfo.class) {
            active = a;
            if (!a)
                clients.removeElement(this);
        }
    }
}
