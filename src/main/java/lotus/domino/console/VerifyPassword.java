/*
 * Hashes the password's UTF-8 bytes with SHA-256 and compares the lowercase hex text with the
 * stored value, ignoring case, so stored hex in upper case also matches.
 */
package lotus.domino.console;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/** Checks a password against its stored SHA-256 hash, in hex. */
class VerifyPassword
{
    public boolean verifyUserPassword(String password, String stored)
    {
        if (password == null || stored == null)
            return false;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest).equalsIgnoreCase(stored);
        }
        catch (NoSuchAlgorithmException ex) {
            // A missing SHA-256 provider counts as a failed check, not an error.
            return false;
        }
    }
}
