/*
 * Holds one boot map entry as public fields, with the file names defaulting to the text "null",
 * and converts the dotted IP address to an int.
 */
package shiva.nm.core.tftp;

import java.util.StringTokenizer;

/**
 * Class for holding a single entry form the boot map file, includes the device name and all the
 * fields read in from the file.
 */
public class BootMapEntry {
    public String   name, vromFile = "null", imagFile = "null", slotFile = "null", confFile = "null", ipAddress,
                    macAddress;
    public int      deviceType = 0;
    
    public int getIPAsInt()
    {
        return (int)(ntohl(inetaddr(ipAddress)));
    }
    
    private long ntohl(long netlong)
    {
        return (((netlong&0xff000000)>>24)|
        ((netlong&0x00ff0000L)>>8)|
        ((netlong&0x0000ff00L)<<8)|
        ((netlong&0x000000ffL)<<24));
    }
    
    public long inetaddr(String val)
    {
      StringTokenizer csl;

      // The tokenizer ignores a trailing dot, so without this check "1.2.3.4." would count as four
      // parts.
      if(val.endsWith(".")) 
        return(-1);

      csl = new StringTokenizer(val,".");
      if(csl.countTokens()!=4) 
          return(-1);

      long addr=0;

      while(csl.hasMoreTokens())
      {
            try
            {
                int field=Integer.parseInt(csl.nextToken());
                if(field<0||field>255) 
                    return(-1);
                addr=(addr>>8) | ((long)field<<24);
            }
	            catch(NumberFormatException nfe) 
                  { 
                      return(-1);
                  }
      }
        
      return(addr);
    }

    public BootMapEntry()
    {

    }
}
