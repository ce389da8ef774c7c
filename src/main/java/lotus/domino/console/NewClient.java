/*
 * Serves one console client connection on its own thread. It reads '#' commands line by line,
 * answers status, counter, version and access queries, and checks a user's credentials. When the
 * client ends this phase with #EXIT or end of stream, a verified user's socket is handed to new
 * reader and writer threads; otherwise the socket is closed and the service is told to stop.
 * ReadFromUser turns each line into a command code and stores its arguments in fields that run and
 * the verification methods read later, so #APPLET, #COOKIEFILE and #USERADDRESS must come before
 * #UI for cookie checks to apply.
 */
package lotus.domino.console;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.file.Path;
import java.util.StringTokenizer;
import java.util.Vector;

class NewClient extends Thread
{
    private DominoController dc;
    private Vector userTable;
    private String srvrName;
    private String srvrOSName;
    private String srvrTitle;
    private Socket sokt;
    /**
     * Created at the start of run and set back to null when run returns, so ReadFromUser and
     * WriteToUser only work while run is active.
     */
    private BufferedReader  is = null;
    private OutputStreamWriter out = null;

    /**
     * apiConnection is only copied into the saved ClientInfo; appletConnection makes #UI check the
     * cookie file instead of the stored password.
     */
    private boolean apiConnection = false;
    private boolean appletConnection = false;

    /**
     * Set only when a #UI line supplies them, so they keep the last values given across repeated
     * #UI commands.
     */
    private String usr = null;
    private String pwd = null;

    /**
     * Command codes returned by ReadFromUser and dispatched in run; only equality between them is
     * used.
     */
    private final int UI_CMD = 0;
    private final int ST_CMD = 1;
    private final int EXIT_CMD = 2;
    private final int API_CMD = 3;
    private final int BAD_CMD = 4;
    private final int CNTR_CMD = 5;
    private final int APPLET_CMD = 6;
    private final int CFILE_CMD = 7;
    private final int UADDRESS_CMD = 8;
    private final int VER_CMD = 9;
    private final int CHK_ACL_CMD = 10;

    private VerifyPassword vrfyPwd = new VerifyPassword();
    private String cookieFilename = null;
    private String appletUserAddress = null;

    /**
     * Defaults to "1.0", is replaced by #VERSION, and is copied into ClientInfo when the session
     * is handed off.
     */
    private String clientVersion = "1.0";
    private String svcName = null;
    /**
     * Starts as the socket peer's address; compared with the controller's host for the super user
     * and appended to the super user's password before checking.
     */
    private String clientHost = null;
    
    //The following tokens have '"'s in their ends:
    private static String sNameDq    = "name=\"";
    /**
     * Each double-quote opener pairs with sTokenEndDq and each single-quote opener with
     * sTokenEndSq when passed to getStringToken.
     */
    private static String sNameSq    = "name='";
    private static String sCookieDq    = "cookie=\"";
    private static String sCookieSq    = "cookie='";
    private static String sAddressDq        = "address=\"";
    private static String sAddressSq        = "address='";
    private static String sTokenEndDq = "\"";
    private static String sTokenEndSq = "'";
    private static String sUserBeg = "<user ";
    public static String sUserEnd = ">";

    /**
     * Copies the server name, OS name and title once, so #ST replies use these values while the
     * domain is fetched on each request.
     */
    public NewClient(DominoController dc, Socket sokt) 
    {
        this.dc = dc;
        this.sokt = sokt;
        this.userTable = dc.getUserTable();
        this.srvrName = dc.getSrvrName();
        this.srvrOSName = dc.getSrvrOSName();
        this.srvrTitle = dc.getSrvrTitle();

        // remember the client's host address
        clientHost = this.sokt.getInetAddress().getHostAddress();
    }


    /**
     * Resolves host to an address and stores it. If resolution fails, only the message is printed
     * and clientHost keeps the socket peer address, but svcName is still set.
     */
    public void SetClientHost(String svc_name, String host) 
    {
        this.svcName = svc_name;
        try {
            this.clientHost = InetAddress.getByName(host).getHostAddress();
        } 
        catch (UnknownHostException ex) {
            System.out.println ("SetClientHost="+ex.getMessage());
        }
    }

    /**
     * Reads one line and returns a command code. Both end of stream and an IOException give
     * EXIT_CMD, so run ends the session. The first whitespace-separated token is matched
     * case-sensitively, so "#exit" gives BAD_CMD.
     */
    public int ReadFromUser() 
    {
        try {
            String s = is.readLine();

            if (s == null )
                return(EXIT_CMD);

            s = s.trim();
            StringTokenizer st = new StringTokenizer(s);
            String tok = null;

            if (st.hasMoreTokens()) {
                tok = st.nextToken();
            }

            // an empty line carries no command
            if (tok == null)
                return(BAD_CMD);

            if (tok.equals("#EXIT"))
                return(EXIT_CMD);

            if (tok.equals("#ST"))
                return(ST_CMD);

            if (tok.equals("#CNTR"))
                return(CNTR_CMD);

            if (tok.equals("#API"))
                 return(API_CMD);

            if (tok.equals("#APPLET"))
                 return(APPLET_CMD);

            if (tok.equals("#CHKACCESS"))
                return(CHK_ACL_CMD);

            if (tok.equals("#COOKIEFILE")) {
                if (st.hasMoreTokens())
                     cookieFilename = st.nextToken().trim();

                return(CFILE_CMD);
            }

            if (tok.equals("#USERADDRESS")) {
                if (st.hasMoreTokens())
                     appletUserAddress = st.nextToken().trim();

                return(UADDRESS_CMD);
            }


            if (tok.equals("#UI")) {

                // nextToken(",") switches the delimiters to comma for the rest of the line. For
                // "#UI john smith,secret" usr becomes "john smith" and pwd becomes "secret". usr
                // is checked for null only as a field, so a value from an earlier #UI still
                // counts.
                if (st.hasMoreTokens())
                    usr = st.nextToken(",").trim();
                if (usr == null)
                    return (BAD_CMD);
                if (st.hasMoreTokens())
                    pwd = st.nextToken().trim();

                return (UI_CMD);
            }

            if (tok.equals("#VERSION")) {

                // A bare #VERSION resets the version to "1.0".
                if (st.hasMoreTokens())
                    clientVersion = st.nextToken().trim();
                else
                    clientVersion = "1.0";  //the client doesnt send this info

                return (VER_CMD);
            }


            return (BAD_CMD);

        } 
        catch (IOException ex) {
            System.out.println("NewClient::ReadFromUser: "+ex.getMessage());
            ex.printStackTrace();

            return(EXIT_CMD);
        }
    }

    public void WriteToUser(String data) 
    {
        try {
            // Each reply is one newline-terminated line, flushed at once. A write failure is only
            // logged, so run continues reading.
            this.out.write(data+"\n");
            this.out.flush();
        } 
        catch (IOException ex) {
            System.out.println("NewClient::WriteToUser: "+ex.getMessage());
            ex.printStackTrace();
        } 
    }



    /**
     * Runs the command loop until EXIT_CMD. Only #UI can change UserVerified, and the last #UI
     * result decides whether #EXIT hands the socket off or closes it.
     */
    public void run() 
    {
        UserInfo uinfo = null;
        boolean UserVerified = false;

        int rc = BAD_CMD;

        try {
            // both directions use UTF8
            is = new BufferedReader( new InputStreamReader (sokt.getInputStream(),  "UTF8"));
            out = new OutputStreamWriter( sokt.getOutputStream(),  "UTF8");
        } 
        catch (IOException ex) {
            ex.printStackTrace();
            return;
        }

        for (;;) {
            rc = ReadFromUser();
            if (rc == EXIT_CMD) {

                // A verified session keeps the socket open for the new reader and writer threads.
                // An unverified one reports the stop with svcName, which is null unless
                // SetClientHost was called.
                if (UserVerified) {
                     startClientInterface(uinfo);
                    if (svcName != null)
                        dc.dominoService().startTimersForThisServie(dc, svcName);
                } else {
                    dc.dominoService().setStopService(svcName);
                    try {
                        this.sokt.close();
                    } catch (IOException ex2) {
                    }
                }
                is = null;
                out = null;
                return;
            }

            if (rc == ST_CMD) {
                // The reply is four fields joined by colons: name, OS name, title and domain.
                WriteToUser(srvrName + ":" + srvrOSName + ":" + srvrTitle+":"+dc.getSrvrDomain());
                continue;
            }

            if (rc == CNTR_CMD) {
                WriteToUser(ClientReader.PasswdCntr()+":"+ClientReader.PromptCntr());
                continue;
            }


            if (rc == API_CMD) {
                apiConnection = true;
                continue;
            } 

            if (rc == APPLET_CMD) {
                appletConnection = true;
                continue;
            } 

            if (rc == BAD_CMD) {
                WriteToUser("BAD_COMMAND");
                continue;
            } 

            if (rc == VER_CMD) {
                // The reply is always "2.0", whatever version the client sent.
                WriteToUser("2.0");
                continue;
            }

            if (rc == CHK_ACL_CMD) {
                // Access can only be queried after a #UI that succeeded; until then the reply is
                // BAD_COMMAND.
                if (!UserVerified) {
                    WriteToUser("BAD_COMMAND");
                } else if (uinfo.checkFullAccess()) {
                    WriteToUser("FULLACCESS");
                } else {
                    WriteToUser("VALID_USER");
                }
                continue;
            }


            // only UserVerify on UI
            if (rc != UI_CMD)
                continue;
            // Each #UI clears an earlier success, so a failed retry leaves the client unverified.
            UserVerified = false;

            // The client limit is checked before any credentials, so a full server answers
            // MAXED_OUT even for valid users.
            if (ClientInfo.activeClientCount() >= dc.getMaxClientsAllowed()) {
                WriteToUser("MAXED_OUT");
                continue;
            } 
            if (usr.equals(dc.getSuperUser())) {
                // The super user must connect from the controller's own host address. Its password
                // is checked with the client address appended.
                if (!dc.getHostAddress().equals(clientHost)) {
                    WriteToUser("NOT_LOCAL_ADMIN");
                    continue;
                }

                uinfo = UserManager.findSuperUser();
                if (uinfo != null)
                    UserVerified = uinfo.checkPassword(pwd + clientHost);
            } 
            else {
                // A regular user must be registered, not restricted, and have sent a password;
                // each failed check sends its own reply and waits for the next command.
                uinfo = UserManager.findUser(usr);
                if (uinfo == null) {
                    WriteToUser("NOT_REG_ADMIN");
                    continue;
                }

                if (uinfo.restrict()) {
                    WriteToUser("RESTRICTED_ADMIN");
                    continue;
                }

                if (pwd == null) {
                    WriteToUser("WRONG_PASSWORD");
                    continue;
                }

                // applet connections are checked against the cookie file
                if (!appletConnection) {
                     UserVerified = vrfyPwd.verifyUserPassword(pwd, uinfo.userPWD());
                } else {
                    UserVerified = verifyAppletUserCookie(usr, pwd);
                }
            }
            if (UserVerified) {
                WriteToUser("VALID_USER");
            } else {
                WriteToUser("WRONG_PASSWORD");
            }
        }
    }

    //
    // This method will verify if the password and user published by the Applet 
    // are registered as a legal cookie (user/password) using the admin client 
    //
    public boolean verifyAppletUserCookie(String applet_user, String applet_passwd)
    {
        // Returns true only when a <user ...> entry in the cookie file has a name, cookie and
        // address that all match, ignoring case. It returns false for no file name, a path outside
        // the data directory, a missing or empty file, or a read or open failure, and when
        // #USERADDRESS was never sent.
        boolean user_verified = false;
        if (cookieFilename == null || cookieFilename.length() == 0)
            return(user_verified);
        // the cookie file is kept inside the data directory
        Path dataDir = dc.getDataDirectory().toPath().toAbsolutePath().normalize();
        // The name is resolved and normalized against the data directory, and anything that ends
        // up outside it, such as "../x", is rejected by the startsWith check.
        File cFile = dataDir.resolve(cookieFilename).normalize().toFile();
        if (!cFile.toPath().startsWith(dataDir))
            return(user_verified);
        if ((!cFile.exists()) || cFile.length() == 0)
            return(user_verified);
        InputStreamReader cFileInputStream = null;
        try{ 
            cFileInputStream = new InputStreamReader (new FileInputStream (cFile), "UTF8");
        }catch (UnsupportedEncodingException ex) {
          return(user_verified);
        }catch (FileNotFoundException ex2){
          return(user_verified);
        } 
        // read the local file
        char buf[] = new char[(int)cFile.length()+1];
        try {
            int n = 0, r = 0;
            while (n < (int)cFile.length() && (r = cFileInputStream.read(buf, n, (int)cFile.length() - n)) > 0)
                n += r;
            cFileInputStream.close();
        }catch(IOException ioEx){
           try {
               cFileInputStream.close();
           } catch (IOException ex) {
           }
           return(user_verified);
        }

        // The applet's values are decoded with the same entity parser as the file's tokens, so
        // both sides are compared in decoded form.
        applet_user = AdminDataParser.parseXmlPreDeclaredEntities(applet_user);
        applet_passwd = AdminDataParser.parseXmlPreDeclaredEntities(applet_passwd);

        String cookieString = null;
        int start = 0, end = 0;
        String adm_user = null;
        String adm_cookie = null;
        String cookie_file_address = null;
        cookieString = new String(buf);
        while ((start = cookieString.indexOf(sUserBeg, start)) >= 0) {
            end = cookieString.indexOf(sUserEnd, start);
            if (end == -1)
                break;

            // look for the tokens within this <user...> (double or single quote)
            adm_user = getStringToken(cookieString, sNameDq, sTokenEndDq, start, end);
            if (adm_user == null) {
                adm_user = getStringToken(cookieString, sNameSq, sTokenEndSq, start, end);
            }

            adm_cookie = getStringToken(cookieString, sCookieDq, sTokenEndDq, start, end);
            if (adm_cookie == null) {
                adm_cookie = getStringToken(cookieString, sCookieSq, sTokenEndSq, start, end);
            }

            // see if there's an address attribute on this user 
            cookie_file_address = getStringToken(cookieString, sAddressDq, sTokenEndDq, start, end);
            if (cookie_file_address == null) {
                cookie_file_address = getStringToken(cookieString, sAddressSq, sTokenEndSq, start, end);
            }

            if (adm_user == null || adm_cookie == null || cookie_file_address == null || appletUserAddress == null) {
                // not enough tokens in user attributes...
                start = end + 1;
                continue;
            }
            if (applet_user.equalsIgnoreCase(adm_user) && applet_passwd.equalsIgnoreCase(adm_cookie) 
                && appletUserAddress.equalsIgnoreCase(cookie_file_address)) {
                user_verified = true;
                break;
            } else {
                start = end + 1;
                continue;
            }
        }
        try {
            cFileInputStream.close();
        } catch (IOException ex) {
        }

        return(user_verified);
    }

    /**
     * Returns the decoded text between beg_token and the next end_token, or null. For cookies
     * <user name="bob">, start 0, end 16: b is 6, the text starts at 12, e is 15, and the result
     * is "bob". A closing quote past end sets e to 0, and a token not found (b of -1) or found at
     * index 0 also gives null.
     */
    public String getStringToken(String cookies, String beg_token, String end_token, int start, int end) 
    {
        int b = 0, e = 0;
        String s = null;

            // seek token in given cookie access line
            b = cookies.indexOf(beg_token, start);
            e = cookies.indexOf(end_token, b + beg_token.length());

            if (e > end)
                e = 0;

            if (b > 0 && e > 0)
                s = cookies.substring(b+beg_token.length(), e);

            if (s != null)
                s = AdminDataParser.parseXmlPreDeclaredEntities(s);

        return(s);
    }


    /**
     * Saves the connection details first, because both new threads are given the resulting
     * ClientInfo, then marks a console as connected.
     */
    public void startClientInterface(UserInfo uinfo) 
    {
        ClientInfo cinfo = saveClientInfo();  // Store the socket information 

        // start both the Reader and Writer threads for this user
            (new ClientReader(dc, uinfo, cinfo)).start();
        (new ClientWriter(dc, cinfo)).start();

        // set the "already a console connected" flag
        dc.ConsoleConnected(true);
    }


    /**
     * Fills the ClientInfo from getInstance with this connection's socket, host, service, version,
     * user name and API flag, plus a thread group named "TG" followed by its id, and marks it
     * active last.
     */
    public synchronized ClientInfo saveClientInfo() 
    {
        ClientInfo cinfo = ClientInfo.getInstance(); 
        cinfo.setSocket( this.sokt);
        cinfo.setCHost(this.clientHost);
        cinfo.setSvcName(this.svcName);
        cinfo.version(this.clientVersion);
        cinfo.setUName(this.usr);
        cinfo.setApiConnection(this.apiConnection);
        cinfo.setThreadGroup(new ThreadGroup("TG"+cinfo.getCId()));
        cinfo.setActive(true);
        return(cinfo);
    }
}
