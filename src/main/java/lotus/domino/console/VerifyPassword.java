package lotus.domino.console;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Checks a password against its stored SHA-256 hash, in hex. */
class VerifyPassword
{
    public boolean verifyUserPassword(String password, String stored)
    {
        if (password == null || stored == null)
            return false;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest)
                hex.append(String.format("%02x", b));
            return hex.toString().equalsIgnoreCase(stored);
        }
        catch (NoSuchAlgorithmException ex) {
            return false;
        }
    }
}
