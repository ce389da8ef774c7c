/*
 * Tests NewClient's console protocol over real sockets against one shared controller. Its users
 * are Admin with full access, oper, a restricted guest and the super user root. Each Client opens
 * a one-time listener, connects to it and wraps the accepted socket in a NewClient, without going
 * through the controller's own listener. maxclients is 1, so every connection must be inactive
 * once a test ends, which consolesGone checks. The tests also share ClientInfo's table,
 * UserManager and the controller's lists.
 */
package lotus.domino.console;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class ConsoleClientTest
{
    static DominoController dc;

    /** A console client connected to a NewClient of dc's. */
    static class Client
    {
        Socket s;
        BufferedReader in;
        Writer out;
        NewClient nc;

        /**
         * from, when not null, is the local address the client binds to, so a test can appear to
         * come from another host; a non-null svcName is given to NewClient, together with this
         * host's address, before it starts.
         */
        Client(InetAddress from, String svcName) throws Exception
        {
            InetAddress host = InetAddress.getByName(dc.getHostAddress());
            // Port 0 picks a free port; the listener is closed once its one connection has been
            // accepted.
            try (ServerSocket listener = new ServerSocket(0)) {
                // Connects before accept is called; the connection waits in the backlog, so accept
                // returns at once.
                s = new Socket(host, listener.getLocalPort(), from, 0);
                nc = new NewClient(dc, listener.accept());
            }
            if (svcName != null)
                nc.SetClientHost(svcName, dc.getHostAddress());
            nc.start();
            // A read that gets no answer fails after five seconds instead of hanging the test.
            s.setSoTimeout(5000);
            in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF8"));
            out = new OutputStreamWriter(s.getOutputStream(), "UTF8");
        }

        Client() throws Exception
        {
            this(null, null);
        }

        void send(String line) throws Exception
        {
            out.write(line + "\n");
            out.flush();
        }

        String ask(String line) throws Exception
        {
            send(line);
            return in.readLine();
        }
    }

    @BeforeClass
    public static void controller() throws Exception
    {
        // Every ordinary user shares this hash, so each of them logs in with secret.
        String pwd = Fixture.sha256("secret");
        System.setProperty("domino.server.title", "Title");
        System.setProperty("domino.domain.name", "Dom");
        System.setProperty("domino.controller.superuser", "root");
        // Allows one active console, which consoleSessionCarriesCommandsAndMessages needs in order
        // to see MAXED_OUT.
        System.setProperty("domino.controller.maxclients", "1");
        // root's hash is of top followed by this host's address, while its login sends only top.
        dc = Fixture.controller("<user name='Admin' password='" + pwd + "' fullaccess='yes'/>"
            + "<user name='oper' password='" + pwd + "'/><user name='guest' password='" + pwd + "' restrict='yes'/>"
            + "<user name='root' password='" + Fixture.sha256("top" + InetAddress.getLocalHost().getHostAddress()) + "'/>",
            "sh", "stubs/server.sh");
    }

    @After
    public void consolesGone() throws Exception
    {
        // Waits up to about ten seconds for every connection of the test to be marked inactive,
        // because the next test may need the single client slot.
        assertTrue(Fixture.waitFor(() -> ClientInfo.activeClientCount() == 0));
    }

    @Test
    public void answersHandshakeCommands() throws Exception
    {
        Client c = new Client();
        // #ST answers with the server name, OS name, title and domain, joined by colons.
        assertEquals("srv1:" + System.getProperty("os.name") + ":Title:Dom", c.ask("#ST"));
        // The reply is 2.0 whatever version the client sends.
        assertEquals("2.0", c.ask("#VERSION 3.1"));
        assertEquals("BAD_COMMAND", c.ask(""));
        assertEquals("BAD_COMMAND", c.ask("#WHO"));
    }

    @Test
    public void logsInRegisteredUsersOnly() throws Exception
    {
        Client c = new Client();
        // #CHKACCESS is rejected before any login.
        assertEquals("BAD_COMMAND", c.ask("#CHKACCESS"));
        assertEquals("NOT_REG_ADMIN", c.ask("#UI nobody,secret"));
        // A user with restrict set is refused even with the right password.
        assertEquals("RESTRICTED_ADMIN", c.ask("#UI guest,secret"));
        // admin matches Admin because names are compared regardless of case.
        assertEquals("WRONG_PASSWORD", c.ask("#UI admin,wrong"));
        assertEquals("BAD_COMMAND", c.ask("#CHKACCESS"));
        assertEquals("VALID_USER", c.ask("#UI admin,secret"));
        assertEquals("FULLACCESS", c.ask("#CHKACCESS"));
        // A failed login after a good one drops the earlier login, so #CHKACCESS is rejected
        // again.
        assertEquals("NOT_REG_ADMIN", c.ask("#UI nobody,secret"));
        assertEquals("BAD_COMMAND", c.ask("#CHKACCESS"));
        Client oper = new Client();
        assertEquals("VALID_USER", oper.ask("#UI oper,secret"));
        // A user without full access gets VALID_USER from #CHKACCESS.
        assertEquals("VALID_USER", oper.ask("#CHKACCESS"));
    }

    @Test
    public void superUserLogsInFromThisHostOnly() throws Exception
    {
        assertEquals("VALID_USER", new Client().ask("#UI root,top"));
        Client remote = new Client(InetAddress.getByName("127.0.0.2"), null);
        assertEquals("NOT_LOCAL_ADMIN", remote.ask("#UI root,top"));
    }

    @Test
    public void appletLogsInWithCookieOfItsAddress() throws Exception
    {
        // The second entry holds an XML entity, so its cookie reads c&2 once parsed, and it is
        // tied to the address 10.0.0.9.
        String text = "<cookies>\n<user name=\"oper\" cookie=\"c1\"/>\n"
            + "<user name='oper' cookie='c&amp;2' address='10.0.0.9'/>\n</cookies>";
        File outside = Files.createTempFile("cookies", ".xml").toFile();
        Files.writeString(outside.toPath(), text);
        Files.writeString(new File(System.getProperty("domino.data.directory"), "cookies.xml").toPath(), text);
        Client c = new Client();
        c.send("#APPLET");
        // With the file given outside the data directory, the login below fails even though the
        // file holds the matching entry.
        c.send("#COOKIEFILE " + outside);
        c.send("#USERADDRESS 10.0.0.9");
        assertEquals("WRONG_PASSWORD", c.ask("#UI oper,c&2"));
        // A name relative to the data directory is used, and the logins below are checked against
        // it.
        c.send("#COOKIEFILE cookies.xml");
        c.send("#USERADDRESS 10.0.0.9");
        assertEquals("WRONG_PASSWORD", c.ask("#UI oper,c1"));
        assertEquals("VALID_USER", c.ask("#UI oper,c&2"));
        // The same cookie fails from a different address.
        c.send("#USERADDRESS 10.0.0.8");
        assertEquals("WRONG_PASSWORD", c.ask("#UI oper,c&2"));
    }

    @Test
    public void exitWithoutLogInClosesConnection() throws Exception
    {
        Client c = new Client();
        c.send("#EXIT");
        // null means the server closed the stream.
        assertNull(c.in.readLine());
    }

    @Test
    public void apiConnectionIsMarked() throws Exception
    {
        Client c = new Client();
        c.send("#API");
        assertEquals("2.0", c.ask("#VERSION"));
        ClientInfo cinfo = c.nc.saveClientInfo();
        assertTrue(cinfo.isApiConnection());
        // Cleared here so that the @After check finds no active client.
        cinfo.setActive(false);
    }

    @Test
    public void serviceConsolePostsServerStatus() throws Exception
    {
        Client svc = new Client(null, "svc1");
        assertEquals("VALID_USER", svc.ask("#UI oper,secret"));
        svc.send("#EXIT");
        // This line is the server status posted by the service timer started for svc1.
        assertEquals("domino-exited", svc.in.readLine());
        // Cancels that timer so it stops posting to the shared message list during later tests.
        dc.dominoService().setStopService("svc1");
        // Closing the socket ends the reader, which marks the client inactive.
        svc.s.close();
    }

    @Test
    public void consoleSessionCarriesCommandsAndMessages() throws Exception
    {
        Client c = new Client();
        assertEquals("VALID_USER", c.ask("#UI admin,secret"));
        // #EXIT does not close this logged-in console: the lines after it still reach the command
        // list, and messages still arrive.
        c.send("#EXIT");
        c.send("show server");
        c.send("#PASSWD pw");
        c.send("#PROMPT yes");
        assertTrue(Fixture.waitFor(() -> dc.getDominoCmdList().size() == 3));
        // The markers were stripped, leaving only the values.
        assertEquals("[show server, pw, yes]", dc.getDominoCmdList().toString());
        dc.getMsgList().addElement(new MsgInfo(999, "server says"));
        assertEquals("server says", c.in.readLine());

        Client next = new Client();
        // 1:1 counts the one #PASSWD line and the one #PROMPT line sent above; the counters are
        // static and shared by all readers.
        assertEquals("1:1", next.ask("#CNTR"));
        // The one allowed console is in use, so a second login is refused.
        assertEquals("MAXED_OUT", next.ask("#UI admin,secret"));
        c.s.close();
        assertTrue(Fixture.waitFor(() -> ClientInfo.activeClientCount() == 0));
        // Once the first client's reader has seen the close, the slot is free and the same login
        // succeeds.
        assertEquals("VALID_USER", next.ask("#UI admin,secret"));
        // Empties the shared command list for the other tests.
        dc.getDominoCmdList().clear();
    }

    @Test
    public void rulesUnderLogIn()
    {
        // &amp; is replaced last, so &amp;lt; becomes &lt; and is not decoded a second time.
        assertEquals("<a> \"x' &lt;", AdminDataParser.parseXmlPreDeclaredEntities("&lt;a&gt; &quot;x&apos; &amp;lt;"));
        VerifyPassword v = new VerifyPassword();
        assertFalse(v.verifyUserPassword(null, "x"));
        assertFalse(v.verifyUserPassword("secret", null));
        // The lookup ignores case, and the stored hash is checked against secret.
        assertTrue(UserManager.findUser("ADMIN").checkPassword("secret"));
        assertNull(UserManager.findUser(null));
    }
}
