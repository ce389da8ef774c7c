/*
 * Checks that the server program is restarted after exit code 5. The first script exits with 5
 * once, leaving a marker file, and exits with 0 the next time, so runServer returns after exactly
 * two starts, which appear in the message list and in the log. The second script always exits with
 * 5 after one second; stopFaultRecovery must end its restarts, so runServer returns after one
 * start.
 */
package lotus.domino.console;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import org.junit.Test;

public class RecoveryTest
{
    private static long runs(DominoController dc)
    {
        return dc.getMsgList().stream().filter(m -> m.getText().equals("domino-running")).count();
    }

    @Test
    public void restartsAfterRc5UntilFaultRecoveryStops() throws Exception
    {
        File once = new File(Files.createTempDirectory("rc").toFile(), "crashed");
        DominoController dc = Fixture.controller("", "sh", "-c",
            "if [ -e " + once + " ]; then exit 0; fi; touch " + once + "; exit 5");
        dc.runServer();
        assertEquals(2, runs(dc));
        // split with limit -1 keeps trailing empty parts, so the number of parts minus one equals
        // the number of occurrences.
        assertEquals(2, Fixture.log().split("domino-running", -1).length - 1);

        DominoController crashing = Fixture.controller("", "sh", "-c", "sleep 1; exit 5");
        Thread main = new Thread(() -> {
            try { crashing.runServer(); } catch (Exception ex) { throw new RuntimeException(ex); }
        });
        main.start();
        // Waits for the first start before stopping recovery, so the expected count of one below
        // reflects a started run.
        assertTrue(Fixture.waitFor(() -> runs(crashing) == 1));
        OS400DominoStarter.stopFaultRecovery();
        main.join(15000);
        assertFalse(main.isAlive());
        assertEquals(1, runs(crashing));
    }
}
