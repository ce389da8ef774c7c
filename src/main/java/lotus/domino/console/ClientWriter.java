/*
 * Sends messages from the controller's message list to one client. It starts at the list's size at
 * construction, so a new client gets only the messages posted after that. It waits for messages
 * one second at a time while the client stays active, so clearing the flag ends the loop within
 * about a second. An interrupt or an I/O error also ends the loop, and in every case the client is
 * then marked inactive.
 */
package lotus.domino.console;

import java.io.IOException;
import java.io.OutputStreamWriter;

/** Writes each new message of the list to a console client, a line each. */
class ClientWriter extends Thread
{
    private DominoController dc;
    private ClientInfo cinfo;
    private int next;

    public ClientWriter(DominoController dc, ClientInfo cinfo)
    {
        super(cinfo.getThreadGroup(), "ClientWriter"+cinfo.getCId());
        this.dc = dc;
        this.cinfo = cinfo;
        // Index of the next message to send; it only moves forward, so each message is sent once
        // and in list order.
        this.next = dc.getMsgList().size();
    }

    public void run()
    {
        DominoMsgList msgList = dc.getMsgList();
        try {
            OutputStreamWriter out = new OutputStreamWriter(cinfo.getSocket().getOutputStream(), "UTF8");
            while (cinfo.isActive()) {
                if (!msgList.waitForMessage(next, 1000))
                    continue;
                out.write(msgList.elementAt(next++).getText() + "\n");
                out.flush();
            }
        }
        catch (InterruptedException ex) {
        }
        catch (IOException ex) {
            System.out.println("ClientWriter: "+ex.getMessage());
        }
        cinfo.setActive(false);
    }
}
