/*
 * Reads and rewrites a bootptab text file in which each line is a device name followed by
 * colon-separated tag=value fields. One of the open methods must succeed first, because the other
 * methods work through the File and the input stream it sets. Every lookup rereads the whole file.
 * Every change builds a new full text and overwrites the file through writeTable.
 */
package shiva.nm.core.tftp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 * This class opens, reads and writes the bootptab file.
 */
 
public class BOOTPTab
{
    /**
     * Set by open; writeTable creates its output on this same File.
     */
    File bootpTab;
    /**
     * Stays open across calls; readTable rewinds it each time.
     */
    FileInputStream bootpTabStream;
    FileOutputStream bootpTabOutStream;
    /**
    * Opens the given bootptab file
    * Uses <CODE>new File()</CODE> and <CODE>new FileInputStream()</CODE>
    */

    public boolean open (String filename)
    {
        try
        {
            // A null name makes new File throw NullPointerException, which becomes false.
            bootpTab = new File(filename);
        }
        catch (NullPointerException e)
        {
            return false;
        }

        try
        {
            bootpTabStream = new FileInputStream(bootpTab);
        }
        catch (IOException e)
        {
            return false;
        }
        return true;
    }

    /**
     * Tries /etc/bootptab first and falls back to a file named bootptab in the working directory
     * only when the first cannot be found.
     */
    public boolean open()
    {
        String filename="/etc/bootptab";
        boolean noFile=false;
        
        try
        {
            bootpTab = new File(filename);
        }
        catch (NullPointerException e)
        {
            return false;
        }
        
        try
        {
            bootpTabStream = new FileInputStream(filename);
        }
        catch (FileNotFoundException e)
        {
            noFile=true;
        }
        catch (IOException e)
        {
        }
        //if we didn't find the bootptab in etc, try the cwd
        if(noFile)
        {
            filename="bootptab";
        
        
            try
            {
                bootpTab = new File(filename);
            }
            catch (NullPointerException e)
            {
                return false;
            }
        
            try
            {
                 bootpTabStream = new FileInputStream(bootpTab);
            }
            catch (FileNotFoundException e)
            {
        
                return false;
            }
        
            catch (IOException e)
            {}
        }
        return true;
    }
    /**
    *This will close the opened bootptab and return 
    *false on failure
    */

    public boolean close()
    {
       try
       {
            // Needs a successful open first, or the stream is null.
            bootpTabStream.close();
       }
        catch (IOException e)
        {
            return false;
        }
        return true;
    }

    /**
    * Reads the whole of the open bootptab file.
    * returns a byte array the size of the file containing the read in data
    */
    
    public byte[] readTable()
    {
        // The size is taken at call time, so the next read sees in full whatever writeTable last
        // wrote.
        int length = (int)bootpTab.length();
        byte[] buf = new byte[length];
        int noread=0;
        int justRead=0;
        
        // start from the beginning of the file on every call
        try
        {
            // Without this rewind, a second read would start at end of file and leave the buffer
            // zeroed.
            bootpTabStream.getChannel().position(0);
        }
        catch (IOException e)
        {
        }
        
        // read may return fewer bytes than asked, so this loops until the buffer is full or -1
        // signals end of file.
        while(noread<length && justRead!=-1)
        {
            try
            {
                justRead=bootpTabStream.read(buf,noread,(length -noread));
                noread+=justRead;
            }
            catch (ArrayIndexOutOfBoundsException e)
            {
            }
            catch (IOException e)
            {
            }
        }
        
        return buf;
    }
     
    public boolean writeTable(byte[] buf)
    {
        int length = buf.length;
        int nowritten=0;
        int justWritten=0;
        
       try
       {
            // FileOutputStream truncates the file, so buf must hold the whole table and not just
            // the change.
            bootpTabOutStream = new FileOutputStream(bootpTab);
            bootpTabOutStream.write(buf,0,buf.length);
            bootpTabOutStream.close();
       }
        catch (IOException e)
        {
            return false;
        }
        return true;
    }
    
    
    /******************** getByMac method ***************************************/
    
     public BootpEntry getByMac(String clientMac) throws IOException
     {
		int i=0;
		
		String read = "";
		
		byte[] buf = readTable();
		String bootpTabString = new String(buf);
		
		// search specifically for specified MAC address.
		String macAddress = clientMac;	
		boolean found = false;
	
		// Delimiters come back as tokens. The loop then calls nextToken with "\r\n:", which also
		// makes carriage returns separate tokens.
		StringTokenizer st = new StringTokenizer (bootpTabString, "\n:", true);
		BootpEntry entry = new BootpEntry();
		String tag = "";
		String val = "";
		String prevToken = "\n";
		while (st.hasMoreTokens())
		{
			read = st.nextToken("\r\n:");
			// Names, fields and comments enter here. Delimiters and tokens starting with a control
			// character such as "\r" fall to the bottom, the only place prevToken is updated, so
			// prevToken holds the last separator seen.
			if (read != null && !read.equals("\n") && !read.equals(":") && !read.equals("\\") && read.charAt(0)>=' ') //line one with devname
			{
				// Switches the delimiter to "\n" to swallow the rest of the comment, then back to
				// "\n:".
				if (read.substring(0,1).equals("#"))		// comment line, skip it
				{
					read=st.nextToken();	// next token off should be a ":".
					if (read.equals(":"))
					{
						if (st.hasMoreTokens())
						read = st.nextToken("\n");
						if (read.equals("\n")){}
						else
						{
							if (st.hasMoreTokens())
							read = st.nextToken("\n:");
						}
					}
					continue;
				}
				
				if (prevToken.equals(":"))
				{
					// split into tag and value when long enough
					if (read.length()>=4)
					{
						tag = read.substring(0,2);
						val = read.substring(3);
					}

					if (tag.equalsIgnoreCase("ht"))		entry.setHT(val);
					else if (tag.equalsIgnoreCase("tc"))	entry.setTC(val);
					else if (tag.equalsIgnoreCase("ha"))
					{
						entry.setMAC(val);
						// The stored ha value carries a "0x" prefix, as in "0x0080d3862800", so
						// clientMac is matched as bare hex and ignoring case.
						String end = val.substring(2);
						if (macAddress.equalsIgnoreCase(end))	found = true;
					}
					else if (tag.equalsIgnoreCase("ip"))	entry.setIP(val);
					else if (tag.equalsIgnoreCase("hd"))	entry.setHD(val);
					else if (tag.equalsIgnoreCase("bf"))	entry.setBF(val);
					continue;
				}
				else if (prevToken.equals("\n"))	// no token on the line -> new entry
				{
					// A name after a newline starts the next entry, so a match from the previous
					// entry is returned before its fields are reset.
					if (found)
					{	
						return entry;
					}
					else
					{
						// The reset leaves the MAC as it was; the next ha field replaces it.
						entry.setTC("");
						entry.setHT("");
						entry.setBF(null);
						entry.setIP(null);
						entry.setHD(null);
						entry.setName(read);
					}
				}
				continue;
			}	
			prevToken = read;							// save the previous token.
			if (read.equals("\n"))						// newline on its own, also new entry
			{
				if (found)							// found previously
				{
					return entry;
				}
			}
		}
		// A match in the last entry is returned only here, because no later name or blank line
		// reaches the earlier returns.
		return found ? entry : null;
     }
    

       
    /******************** EO getByMac method ************************************/    

    /******************** getHWType ********************************************/

    public String getHWType(long type)
    {

    // Only the listed codes give "tokenring"; any other value, such as 1 or 7, gives "ethernet".
    switch((int)type)
    {
        case (6):
        case (8):
        case (10):
        case (12):
        case (14):
        case (18):
        case (21):
        case (23):
        case (26):
                return("tokenring");
        default:
                    return("ethernet");
        }
    }
   
   /******************** EO getHWType ****************************************/


    /******************** addEntry method **************************************/

    public boolean addEntry(String devName, long devType, String mac,
                String devAddress, String directory)
    {
        // bootpTab stays null until an open call has run.
        if (bootpTab==null)
        {
            return false;
        }
        String ht = getHWType(devType);

        
        String entry = devName+":ht="+ht+":hd="+directory+":hn:ha=0x"+
                mac+":ip="+devAddress;
        byte[] buf = readTable();
        // An empty file gives false, and nothing is written.
        if (buf.length==0)
        {
           return false;
        }
        String bootpTabString = new String(buf);
        entry = entry.concat("\n");
        // The new line goes at the top of the table.
        bootpTabString = entry.concat(bootpTabString);
        buf = bootpTabString.getBytes();
        return writeTable(buf);
    }
                
    /******************** delEntry method **************************************/

    public boolean delEntry(String address)
    {
        byte[] buf = readTable();
        String bootpTabString = new String(buf);
        // Matches the first occurrence anywhere in the text, whether that lies in a name, a MAC or
        // an IP field.
        int index = bootpTabString.indexOf(address);
        if (index == -1)
        {
            return false;
        }
        // the entry's line runs from the newline before the address to the one after it
        int start = bootpTabString.lastIndexOf('\n', index) + 1;
        index += address.length()+1;
        bootpTabString = bootpTabString.substring(0, start) + bootpTabString.substring(Math.min(index, bootpTabString.length()),bootpTabString.length());

        buf = bootpTabString.getBytes();
	    return writeTable(buf);
    }

}
