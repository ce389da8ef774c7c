package lotus.domino.console;

import java.io.File;
import java.util.Vector;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Reads the users of admindata.xml, and turns XML's predeclared entities back to characters. */
class AdminDataParser
{
    public static String parseXmlPreDeclaredEntities(String s)
    {
        if (s == null)
            return s;
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }

    /** The user table: a UserInfo for each user element of the file. */
    public static Vector readUsers(File adminData) throws Exception
    {
        Vector users = new Vector();
        NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(adminData).getElementsByTagName("user");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element e = (Element) nodes.item(i);
            users.addElement(new UserInfo(e.getAttribute("name"), e.getAttribute("password"),
                                          e.getAttribute("restrict").equalsIgnoreCase("yes"),
                                          e.getAttribute("fullaccess").equalsIgnoreCase("yes")));
        }
        return users;
    }
}
