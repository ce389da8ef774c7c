package lotus.domino.console;

import java.util.Vector;

/** The message list: adding a message wakes the threads that wait for new messages. */
class DominoMsgList extends Vector<MsgInfo>
{
    public synchronized void addElement(MsgInfo mi)
    {
        super.addElement(mi);
        notifyAll();
    }

    /** Waits up to ms milliseconds for the list to hold message number next; true once it does. */
    public synchronized boolean waitForMessage(int next, long ms) throws InterruptedException
    {
        if (size() <= next)
            wait(ms);
        return size() > next;
    }
}
