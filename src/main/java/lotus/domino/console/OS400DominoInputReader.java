package lotus.domino.console;

class OS400DominoInputReader extends Thread
{
    private DominoMsgList MsgList;
    private boolean stopflag = false;
	private static final String sTIDToken=     "tr=\"";
	private static final String sPIDToken=     "pi=\"";


    public native String getOutputString();

    public OS400DominoInputReader (DominoMsgList ml)
	{
		MsgList = ml;
    }

    public void setstop()
	{
		stopflag = true;
		this.interrupt();
	}
	
	/*
	 * Track server state changes, or pass a line of server output on
	 * to the message list
	 */
    public void sendMessage(String ln)
	{

		// drop the leading prompt marker from the message text
		String msg;
		if (ln.startsWith("> ")) {
			if (ln.length() == 2)
				msg = "\n";
			else
				msg = ln.substring(2);
		} else {
			msg = ln;
		}

		// check if we are changing server state
		int start = ln.indexOf("ss=\"");
    	if (start != -1)
		{
    		String st=null;
        	// we want to know the whole string is between the "s

			// advance past leading quote
			start += "ss=\"".length();
			// search for trailing quote
			int end = ln.indexOf("\"", start);

			// String length error - missing trailing doublequote 
			if (end == -1)
        		st = ln.substring(start); 
			else
				st = ln.substring(start, end); 
			if( st.equalsIgnoreCase("Ready"))
				OS400DominoStarter.setDominoIsServing(true);
			else if (st.equalsIgnoreCase("Quit"))
				OS400DominoStarter.setDominoIsQuiting(true);
			return;
		}

		msg = convertPID(convertTID(msg));
    	MsgInfo mi = new MsgInfo(999,msg);
    	MsgList.addElement(mi); 
	}

	/**
	 * Convert the hex thread ID pair in the tr="..." field to decimal
     *
     * @param ln The message line
     * @return The message line with a converted tid field
	 */
    public String convertTID(String ln) {

		// if string is null, then there is no trace token
        if (ln == null)
			return(ln);

		// Catch any errors caused by the NATIVE conversion
		try {
			int start = ln.indexOf(sTIDToken);

			if (start <= 0)
				return(ln);
			// advance past leading quote character
			start += sTIDToken.length();
			// search for the separating dash
			int end = ln.indexOf("-",start);
			int tid1 = Integer.parseInt(ln.substring(start,end),16);
			int next = end + 1;
			// search for trailing quote character
			int close = ln.indexOf("\"",next);
			int tid2 = Integer.parseInt(ln.substring(next,close),16);
			ln = ln.substring(0, start) + tid1 + "-" + tid2 + ln.substring(close, ln.length());
		} catch(Exception ex) {
			System.out.println ("Exception in ConvertTID : "+ln);
			ex.printStackTrace();
		}

        return(ln);
    }

    private String convertPID(String ln) {

        if (ln == null)
            return(ln);

        try {

            int start = ln.indexOf(sPIDToken);

            if (start <= 0)
                return(ln);

            // advance past leading quote character
            start += sPIDToken.length();
            // search for trailing quote character
            int end = ln.indexOf("\"",start);
            int pi = Integer.parseInt(ln.substring(start,end),16);

            ln = ln.substring(0, start) + pi + ln.substring(end, ln.length());
        } catch(Exception ex) {
            System.out.println ("Exception in ConvertPID : "+ln);
            ex.printStackTrace();
        }

        return(ln);
    }

    public void run( ) 
	{
		while (!stopflag) 
		{
			try {
                // this method returns either <null> or the next available line of data
                String outputString = getOutputString();
                if (outputString != null && outputString.length() > 1) {

                    if (outputString.startsWith("> ")) {
						outputString = outputString.substring(2);
					}
                    sendMessage(outputString);
                    continue;
                }

                Thread.sleep(75);
            }
            catch (InterruptedException ex) {
            }
            catch (Exception ex) {
                System.out.println("OS400DominoInputReader: "+ex.getMessage());
                ex.printStackTrace();
            }
        }
    }


    public static void printHexBytes(byte bytes[], int len)
    {
        for (int x=0; x<len; x++)
        {
            System.out.print(Integer.toHexString(bytes[x]));
        }
        System.out.println();
    }

    public static void stopOtherDominoThreads(Thread java_starter)
    {
        ThreadGroup tGroup = java_starter.getThreadGroup();
        try {
            tGroup.checkAccess();
            Thread threads[] = new Thread[tGroup.activeCount()];
            int y =tGroup.enumerate(threads,false);
            for (int x=0; x<y; x++)
            {
                if (threads[x] == java_starter)
                    continue;
                threads[x].checkAccess();
                if (threads[x] instanceof OS400DominoWriter) {
                    ((OS400DominoWriter) threads[x]).setstop();
                }
            } // end for
        } catch(SecurityException ex) {    // We can't stop this thread
            System.out.println("No Permission to stop thread "+tGroup.getName());
        }
    }
}
