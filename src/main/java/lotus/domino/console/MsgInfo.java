package lotus.domino.console;

/** One message of the message list: the text that goes to the log and to the console clients. */
class MsgInfo
{
    private int msgNumber;
    private String msgText;
    private int msgType;

    public MsgInfo(int number, String text)
    {
        this(number, text, 0);
    }

    public MsgInfo(int number, String text, int type)
    {
        msgNumber = number;
        msgText = text;
        msgType = type;
    }

    public String getText()
    {
        return msgText;
    }
}
