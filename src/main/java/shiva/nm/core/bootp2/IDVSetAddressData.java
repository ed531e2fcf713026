/*
 * Builds a 300-byte BOOTP reply in one buffer laid out by the standard BOOTP field offsets. The
 * constructor writes the header bytes, this host's address as server IP and a fixed server host
 * name, and zeroes the file and vendor areas. Callers then fill the client address, the hardware
 * address and optional netmask and gateway options, and take the bytes with getData. Options are
 * chained in the vendor area after the magic cookie, each new one written over the previous 255
 * end tag.
 */
package shiva.nm.core.bootp2;

import java.net.InetAddress;
import java.util.StringTokenizer;

public class IDVSetAddressData
{
  //  The bytes to send in the bootp reply (Should always be 300 bytes long)
  byte [] BufferToSend = new byte[300];

  //  Index used for filling in the buffer
  int BuffIndex;

  boolean VendorInfoPresent = false;

  public IDVSetAddressData()
  {
    //  Set the data in the buffer
    BufferToSend[0] = 2; //Operation code
    BufferToSend[1] = 1; //Hardware Type
    BufferToSend[2] = 6; //Hardware Byte length
    BufferToSend[3] = 0; //Number of Hops
    //  Transaction ID (Only 4, since there are 8 more null Secs bytes)
    BufferToSend[4] = 0;
    BufferToSend[5] = 1;
    BufferToSend[6] = 1; //Maybe this should be 2 or 3
    BufferToSend[7] = 1; //Maybe this should be 2 or 3
    BufferToSend[8] = 0; //Number of seconds
    BufferToSend[9] = 64;
    // A new array is already zero; these loops keep bytes 10 to 15 (flags and client IP) and 24 to
    // 27 (gateway IP) cleared.
    for (int i = 10; i < 16; i++) //for null secs
       BufferToSend[i] = 0;
    for (int j = 24; j < 28; j++)
       BufferToSend[j] = 0;

    setServerIPAddress();
    setBootFileName();
    setVendorSpecificToBlank();
    setServerHostName();

  }

  /**
   * Fills the your-IP field at bytes 16 to 19. Only the first four address bytes are copied, so an
   * IPv4 address is expected.
   */
  public void setYourIPAddress(InetAddress theAddress)
  {
    byte [] TheBytes = theAddress.getAddress();
    for (int i=0; i<4; i++)
       BufferToSend[i+16] = TheBytes[i];
  }

  public void setNetMask(InetAddress theAddress)
  {
    if (theAddress == null)
       return;

    // The first option writes the cookie at 236 to 239, a zero byte at 240, the option code at 241
    // and the length at 242. The four address bytes go to 243 to 246 and the end tag 255 to 247.
    if (VendorInfoPresent == false)
    {
       System.out.println("setNetMask: TheAddress is not null");
       setMagicCookie();
       BufferToSend[240] = 0; //Option Code
       BufferToSend[241] = 1; //Option Code
       BufferToSend[242] = 4; //Net Mask Length
       byte [] TheBytes = theAddress.getAddress();
       for (int i=0; i<4; i++)
          BufferToSend[i+243] = TheBytes[i];
       BufferToSend[247] = (byte) 255;
       VendorInfoPresent = true;
       return;
    }
    else
    {
      int EndPos = findEndTagByte();
      // A later option starts on the old end tag. With the end tag at 247, Offset is 6, so the
      // code goes to 247, the length to 248, the address to 249 to 252 and the new end tag to 253.
      // Once the end tag would pass index 299, the writes throw ArrayIndexOutOfBoundsException.
      int Offset = EndPos - 241;
      BufferToSend[241+Offset] = 1;
      BufferToSend[242+Offset] = 4; //Net Mask Length
      byte [] TheBytes = theAddress.getAddress();
      for (int i=0; i<4; i++)
         BufferToSend[i+243+Offset] = TheBytes[i];
      BufferToSend[247+Offset] = (byte) 255;
      VendorInfoPresent = true;
    }
  }

  public void setDefGW(InetAddress theAddress)
  {
    if (theAddress == null)
       return;
   
    if (VendorInfoPresent == false)
    {  setMagicCookie();
       BufferToSend[240] = 0; //Option Code
       BufferToSend[241] = 3; //Option Code
       BufferToSend[242] = 4; //Gateway Address Length
       byte [] TheBytes = theAddress.getAddress();
       for (int i=0; i<4; i++)
          BufferToSend[i+243] = TheBytes[i];
       BufferToSend[247] = (byte) 255;
       VendorInfoPresent = true;
       return;
    }
    else
    {
      int EndPos = findEndTagByte();
      int Offset = EndPos - 241;
      BufferToSend[241+Offset] = 3;
      BufferToSend[242+Offset] = 4; //Gateway Address Length
      byte [] TheBytes = theAddress.getAddress();
      for (int i=0; i<4; i++)
         BufferToSend[i+243+Offset] = TheBytes[i];
      BufferToSend[247+Offset] = (byte) 255;
      VendorInfoPresent = true;
    }
  }

  /**
   * Scans down from 299 and returns the first 255 it finds. Everything above the end tag is still
   * zero, so a 255 octet inside an earlier mask is never reached first. With no 255 above 240, it
   * returns 240.
   */
  protected int findEndTagByte()
  {
    int k;
    for (k = 299; k>240; k--)
  {
   if (BufferToSend[k] == (byte) 255)
      return k;
  }
  return k;
  }


  public void setMagicCookie()
  {
     //  Set Magic Cookie Bytes
     try
     {
       // A dotted literal is parsed without a lookup. Its bytes 99, 130, 83, 99 form the standard
       // BOOTP vendor magic cookie, written at 236 to 239.
       InetAddress TempAddr = InetAddress.getByName("99.130.83.99");
       byte [] TheBytes = TempAddr.getAddress();
       for (int i=0; i<4; i++)
          BufferToSend[i+236] = TheBytes[i];
       return;
     }
     catch (Exception e) {
        System.out.println("Problem setting Vendor-Specific Magic Cookie");
     }

  }

  public void setServerIPAddress()
  {
    InetAddress MyAddress=null;
    try
    {
      // Fills the server IP field at bytes 20 to 23. If the local host cannot be resolved, the
      // field keeps its earlier bytes.
      MyAddress = InetAddress.getLocalHost();
    }
    catch (Exception e) {
      System.out.println("Couldn't get Local Host IP Address");
      return;
    }
    byte [] MyBytes = MyAddress.getAddress();
    for (int i=0; i<4; i++)
       BufferToSend[i+20] = MyBytes[i];
  }

  public void setClientHardAddress(byte [] TheBytes)
  {
     if (TheBytes != null)
     {  
        // The client hardware field spans bytes 28 to 43: six MAC bytes followed by ten zero
        // bytes. The array must hold at least six bytes.
        for (int i=0; i<6; i++)
        {
          BufferToSend[i+28] = TheBytes[i];
        }
        for (int j=0; j<10; j++)
           BufferToSend[34+j] = 0;
     }
     else
     {
       System.out.println("Null hardware address byte array passed to IDVSetAddressData");
     }

  }

  public void setClientHardAddress(String TheAddress)
  {
  	if (TheAddress != null)
  	{
     System.out.println("HardAddress String in IDVSetAddressData = " + TheAddress);
  	 StringTokenizer TheTok = new StringTokenizer(TheAddress, ":");
  	 StringBuffer StrBuff = new StringBuffer();
  	 // Colons are dropped first, so 00:1A:2B:3C:4D:5E reaches MacAddress as 001A2B3C4D5E. A null
  	 // string leaves the buffer unchanged.
  	 while (TheTok.hasMoreTokens() )
  	 {
		StrBuff.append(TheTok.nextElement());
  	 }
  	 MacAddress TheMac = new MacAddress(StrBuff.toString());
  	 setClientHardAddress(TheMac.getBytes());
  	}
  }
  public void setServerHostName()
  {
     // clear out the previous data
     for (int l = 44; l < 108; l++)
       BufferToSend[l] = 0;
     //  Set Server Host Name field
     String HostNameString = new String("shiva_discovery3");
     // The server name field spans bytes 44 to 107 and is cleared first. The name is encoded with
     // the platform default charset.
     byte [] HostBytes = HostNameString.getBytes();
     for (int j=0; j<HostBytes.length; j++)
        BufferToSend[44+j] = HostBytes[j];
  }


  public void setBootFileName()
  {
    // An all-zero file field at bytes 108 to 235 names no boot file.
    for (int l = 108; l < 236; l++)
       BufferToSend[l] = 0;
  }


  public void setVendorSpecificToBlank()
  {
    for (int l = 236; l< 300; l++)
      BufferToSend[l] = 0;
  }


  public byte [] getData()
  {
     // Returns the live buffer, not a copy, so later setter calls change bytes already handed out.
     return BufferToSend;
  }


  private void appendToBuffer(byte TheByte)
  {
    BufferToSend[BuffIndex] = TheByte;
    BuffIndex++;
  System.out.println("BuffIndex = " + BuffIndex);
  }

  private void appendToBuffer(byte [] LittleBuff)
  {
    for (int i=0; i < LittleBuff.length; i++)
    {
      BufferToSend[BuffIndex+i] = LittleBuff[i];
    }
    BuffIndex += LittleBuff.length;
  System.out.println("BuffIndex = " + BuffIndex);
  }
  
  
  public static void main(String[] args)
{
	new IDVSetAddressData();
}
}
