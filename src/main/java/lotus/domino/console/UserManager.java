/*
 * Keeps the user table and the super user's name in static fields that init sets; DominoController
 * calls init with the table it read from admindata.xml. Until then, every lookup searches an empty
 * table.
 */
package lotus.domino.console;

import java.util.Vector;

/** Finds the users of the controller's user table. */
class UserManager
{
    private static Vector userTable = new Vector();
    private static String superUser = null;

    public static void init(Vector table, String superUserName)
    {
        userTable = table;
        superUser = superUserName;
    }

    public static UserInfo findUser(String name)
    {
        if (name == null)
            return null;
        for (Object o : userTable) {
            UserInfo u = (UserInfo) o;
            // Names match regardless of case, so ADMIN finds Admin; if a name appears twice, the
            // first one in file order wins.
            if (name.equalsIgnoreCase(u.userName()))
                return u;
        }
        return null;
    }

    public static UserInfo findSuperUser()
    {
        // Gives null when no super user property was set, because findUser returns null for a null
        // name.
        return findUser(superUser);
    }
}
