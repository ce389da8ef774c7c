/*
 * Helpers shared by the tests. controller writes an admindata.xml with the given user elements
 * into a new temporary directory, points the data directory, server name and port properties at
 * it, and builds a DominoController from the given command line. Because these are system
 * properties, the most recent call decides where log() reads controller.log. waitFor polls a
 * condition, and posted matches message texts against a regular expression.
 */
package lotus.domino.console;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

/** A controller built as main builds it, on a new data directory. */
class Fixture
{
    static String sha256(String s) throws Exception
    {
        byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
        // Pads to 64 hex digits, so a digest that starts with zero bytes keeps them, matching
        // VerifyPassword's hex form.
        return String.format("%064x", new BigInteger(1, d));
    }

    static DominoController controller(String users, String... args) throws Exception
    {
        File dir = Files.createTempDirectory("controller").toFile();
        Files.writeString(new File(dir, "admindata.xml").toPath(), "<admindata>" + users + "</admindata>");
        System.setProperty("domino.server.name", "srv1");
        System.setProperty("domino.data.directory", dir.getPath());
        // Port 0 lets the listener take any free port.
        System.setProperty("domino.controller.port", "0");
        return new DominoController(args);
    }

    static String log() throws Exception
    {
        return Files.readString(new File(System.getProperty("domino.data.directory"), "controller.log").toPath());
    }

    static boolean waitFor(java.util.function.BooleanSupplier done) throws InterruptedException
    {
        // Checks up to 200 times, 50 ms apart (about ten seconds), then tests the condition one
        // last time for the result.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++)
            Thread.sleep(50);
        return done.getAsBoolean();
    }

    static boolean posted(DominoController dc, String text)
    {
        // The regex must match the whole text, so a plain text such as domino-running must equal
        // the message exactly.
        return dc.getMsgList().stream().anyMatch(m -> m.getText().matches(text));
    }
}
