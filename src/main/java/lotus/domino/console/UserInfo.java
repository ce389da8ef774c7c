/*
 * Holds one admindata.xml user with fixed values; checkPassword hashes the given password through
 * VerifyPassword and compares it with the stored hex digest.
 */
package lotus.domino.console;

/** A user of admindata.xml: name, stored password hash, restrict and full access flags. */
class UserInfo
{
    private String userName;
    private String userPassword;
    private boolean restricted;
    private boolean fullAccess;

    public UserInfo(String name, String password, boolean restricted, boolean fullAccess)
    {
        this.userName = name;
        this.userPassword = password;
        this.restricted = restricted;
        this.fullAccess = fullAccess;
    }

    public String userName()
    {
        return userName;
    }

    public String userPWD()
    {
        return userPassword;
    }

    public boolean restrict()
    {
        return restricted;
    }

    public boolean checkFullAccess()
    {
        return fullAccess;
    }

    /**
     * A null password or a null stored value gives false, not an exception.
     */
    public boolean checkPassword(String password)
    {
        return new VerifyPassword().verifyUserPassword(password, userPassword);
    }
}
