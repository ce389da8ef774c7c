/*
 * Runs the controller against a stub server script. It checks that the script's output reaches the
 * message list and controller.log, that commands put on the command list reach the script, and
 * that quit ends runServer. A second test passes lines straight to OS400DominoInputReader to check
 * how state lines and numeric fields are handled.
 */
package lotus.domino.console;

import static org.junit.Assert.*;

import java.util.Vector;
import org.junit.Test;

public class ControllerTest
{
    /**
     * Queues the command the way ClientReader does: add and notifyAll under the list's lock, which
     * wakes the writer waiting on it.
     */
    private static void command(Vector cmdList, String cmd)
    {
        synchronized (cmdList) {
            cmdList.addElement(cmd);
            cmdList.notifyAll();
        }
    }

    @Test
    public void runsServerPostsItsOutputAndLogsItThenEndsOnQuit() throws Exception
    {
        DominoController dc = Fixture.controller("", "sh", "stubs/server.sh");
        Thread main = new Thread(() -> {
            try { dc.runServer(); } catch (Exception ex) { throw new RuntimeException(ex); }
        });
        main.start();
        assertTrue(Fixture.waitFor(() -> Fixture.posted(dc, "domino-running")));
        assertTrue(Fixture.waitFor(OS400DominoStarter::isDominoServing));

        command(dc.getDominoCmdList(), "show server");
        // The echoed command carries decimal pi and tr fields, and the tr value ends in -1.
        String echo = "\\[pi=\"\\d+\" tr=\"\\d+-1\"\\] show server";
        assertTrue(Fixture.waitFor(() -> Fixture.posted(dc, echo)));

        command(dc.getDominoCmdList(), "quit");
        // Waits at most 15 seconds; the assertion below fails if the server has not stopped by
        // then.
        main.join(15000);
        assertFalse(main.isAlive());
        assertFalse(OS400DominoStarter.isDominoRunning());
        String log = Fixture.log();
        // (?s) lets .* match across lines, so other lines may come between the echo and
        // domino-exited, but the log must start with domino-running.
        assertTrue(log, log.matches("(?s)domino-running\n" + echo + "\n.*domino-exited\n"));
    }

    @Test
    public void outputLinesSetStateOrAreConvertedToDecimal() throws Exception
    {
        DominoMsgList list = new DominoMsgList();
        OS400DominoInputReader reader = new OS400DominoInputReader(list);

        // A state line changes the server state and posts no message.
        reader.sendMessage("ss=\"Quit\"");
        assertTrue(OS400DominoStarter.isDominoQuiting());
        assertTrue(list.isEmpty());

        // Hex fields become decimal (1f gives 31, a gives 10 and ff gives 255), and the leading >
        // is dropped; a field that is not hex, such as zz, leaves the line unchanged.
        reader.sendMessage("> [pi=\"1f\" tr=\"a-ff\"] done");
        reader.sendMessage("[tr=\"zz-1\"] bad");
        assertEquals("[pi=\"31\" tr=\"10-255\"] done", list.get(0).getText());
        assertEquals("[tr=\"zz-1\"] bad", list.get(1).getText());
    }
}
