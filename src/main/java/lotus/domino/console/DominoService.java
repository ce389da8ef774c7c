/*
 * Keeps one timer per service name. Each timer posts the server status as a message with number
 * 999 and type 7 to the controller's message list, once at the start and then every STATUS_PERIOD
 * milliseconds. setStopService cancels the timer for a name and removes it from the table; a null
 * or unknown name does nothing.
 */
package lotus.domino.console;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

/** The timers of the services connected to the controller: each posts the server's status message. */
class DominoService
{
    /**
     * One minute between status messages.
     */
    public static final long STATUS_PERIOD = 60000;

    private Hashtable<String, Timer> timers = new Hashtable<String, Timer>();

    public void startTimersForThisServie(final DominoController dc, String svcName)
    {
        // A daemon timer thread, so a timer that is still running does not keep the JVM alive.
        Timer timer = new Timer("DominoService "+svcName, true);
        timer.scheduleAtFixedRate(new TimerTask() {
            public void run()
            {
                dc.getMsgList().addElement(new MsgInfo(999, OS400DominoStarter.getDominoStatusMessage(), 7));
            }
        }, 0, STATUS_PERIOD);
        timers.put(svcName, timer);
    }

    public void setStopService(String svcName)
    {
        if (svcName == null)
            return;
        Timer timer = timers.remove(svcName);
        if (timer != null)
            timer.cancel();
    }
}
