/*
 * Background thread that copies every message of the shared message list, starting from the first,
 * into the log file, one UTF-8 line per message. reInit closes the file and reopens it in append
 * mode; run calls it once at the start, and other code may call it again. The writer is swapped
 * and used under the logger's own lock, so a reopen never falls in the middle of a write. If
 * opening fails, the writer stays null and messages are skipped, not kept, until a later reInit
 * succeeds.
 */
package lotus.domino.console;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/** Appends the text of every message of the list to the log file. */
class DominoLogger extends Thread
{
    private DominoMsgList MsgList;
    private File logFile;
    private Writer log = null;

    public DominoLogger(DominoMsgList ml, File f)
    {
        MsgList = ml;
        logFile = f;
    }

    /** Closes the log file and opens it again. */
    public synchronized void reInit()
    {
        try {
            if (log != null)
                log.close();
            log = new OutputStreamWriter(new FileOutputStream(logFile, true), "UTF8");
        }
        catch (IOException ex) {
            System.out.println("DominoLogger: "+ex.getMessage());
            log = null;
        }
    }

    public void run()
    {
        // Starts at 0, so messages posted before the thread starts are logged too.
        int next = 0;
        reInit();
        for (;;) {
            try {
                // A one-second timeout only loops again, and an interrupt or a write error is
                // ignored or printed, so the loop keeps going.
                if (!MsgList.waitForMessage(next, 1000))
                    continue;
                // next moves forward before the write, so a message whose write fails is not tried
                // again.
                String text = MsgList.elementAt(next++).getText();
                synchronized (this) {
                    if (log != null) {
                        log.write(text + "\n");
                        log.flush();
                    }
                }
            }
            catch (InterruptedException ex) {
            }
            catch (IOException ex) {
                System.out.println("DominoLogger: "+ex.getMessage());
            }
        }
    }
}
