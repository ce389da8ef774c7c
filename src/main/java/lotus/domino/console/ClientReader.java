/*
 * Reads UTF-8 lines from one client's socket until the stream ends or an I/O error occurs. Each
 * line is appended to the controller's shared command list, and any thread waiting on that list is
 * woken. A line that starts with #PASSWD or #PROMPT loses the marker and the spaces around it
 * before it is queued, and it raises a class-wide counter that PasswdCntr or PromptCntr reads.
 * When reading stops, the client is marked inactive, which drops it from the client table, and the
 * socket is closed.
 */
package lotus.domino.console;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

/** Puts each line that a console client types on the command list, for the server program. */
class ClientReader extends Thread
{
    /**
     * These counters cover every reader and change under the ClientReader class lock, the same
     * lock the two static getters take.
     */
    private static int passwdCntr = 0;
    private static int promptCntr = 0;

    private DominoController dc;
    private UserInfo uinfo;
    private ClientInfo cinfo;

    public ClientReader(DominoController dc, UserInfo uinfo, ClientInfo cinfo)
    {
        // Runs in the client's thread group under a name built from the client id, for example
        // ClientReader3.
        super(cinfo.getThreadGroup(), "ClientReader"+cinfo.getCId());
        this.dc = dc;
        this.uinfo = uinfo;
        this.cinfo = cinfo;
    }

    public static synchronized int PasswdCntr()
    {
        return passwdCntr;
    }

    public static synchronized int PromptCntr()
    {
        return promptCntr;
    }

    public void run()
    {
        Vector cmdList = dc.getDominoCmdList();
        try {
            BufferedReader is = new BufferedReader(new InputStreamReader(cinfo.getSocket().getInputStream(), "UTF8"));
            String ln;
            while ((ln = is.readLine()) != null) {
                synchronized (ClientReader.class) {
                    if (ln.startsWith("#PASSWD")) {
                        // For "#PASSWD pw" this leaves "pw", so the command list gets only the
                        // value.
                        ln = ln.substring("#PASSWD".length()).trim();
                        passwdCntr++;
                    } else if (ln.startsWith("#PROMPT")) {
                        ln = ln.substring("#PROMPT".length()).trim();
                        promptCntr++;
                    }
                }
                // Doing the add and notifyAll under the list's lock lets a consumer waiting on the
                // same list object wake up and see the new command.
                synchronized (cmdList) {
                    cmdList.addElement(ln);
                    cmdList.notifyAll();
                }
            }
        }
        catch (IOException ex) {
            System.out.println("ClientReader: "+ex.getMessage());
        }
        // Reached both at end of stream and after an IOException, so the client leaves the table
        // either way; the writer for the same client then stops when it sees the flag cleared.
        cinfo.setActive(false);
        try {
            cinfo.getSocket().close();
        } catch (IOException ex) {
        }
    }
}
