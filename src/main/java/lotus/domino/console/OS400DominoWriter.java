/*
 * Consumer side of the command list: it waits on the list object, removes commands from the front
 * and writes each one as a line to the given stream in the platform's default charset. Producers
 * add to the list under the same lock and call notifyAll, which ends the wait. setstop sets the
 * flag and interrupts the thread, which also ends a wait that is in progress; an I/O error ends
 * the thread too.
 */
package lotus.domino.console;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Vector;

/** Takes each command off the command list and writes it to the server program's standard input. */
class OS400DominoWriter extends Thread
{
    private Vector DominoCmdList;
    private Writer out;
    private boolean stopflag = false;

    public OS400DominoWriter(Vector cmdList, OutputStream os)
    {
        DominoCmdList = cmdList;
        out = new OutputStreamWriter(os);
    }

    public void setstop()
    {
        stopflag = true;
        this.interrupt();
    }

    public void run()
    {
        try {
            while (!stopflag) {
                String cmd;
                synchronized (DominoCmdList) {
                    if (DominoCmdList.isEmpty()) {
                        DominoCmdList.wait();
                        // Checks the list again after waking, because the wake-up can come without
                        // a new command, and the list may be empty again.
                        continue;
                    }
                    // Takes commands from the front, so they go out in the order they were queued.
                    cmd = (String) DominoCmdList.remove(0);
                }
                out.write(cmd + "\n");
                out.flush();
            }
        }
        catch (InterruptedException ex) {
        }
        catch (IOException ex) {
            System.out.println("OS400DominoWriter: "+ex.getMessage());
        }
    }
}
