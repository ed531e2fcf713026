/*
 * Holds the fixed 300-octet BOOTP header as fields and converts it to and from a byte array with
 * the packing helpers inherited from packet. The int constructor fills defaults for a new packet.
 * PackBytes writes each field big-endian at its fixed offset and UnpackBytes reads the fields
 * back, both driven by the same offset constants. The client hardware address can be set from a
 * colon-separated hex string or from raw bytes, and read back as text or as six bytes. Address
 * ints keep the first octet in the top byte.
 */
package shiva.nm.core.bootp;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Random;

// Class used for packing and unpacking BOOTP packets
public class bootppacket extends packet {

    
    public int  m_op;      /* Packet opcode type */
    public int  m_htype;   /* Hardware addr type */
    public int  m_hlen;    /* Hardware addr length */
    public int  m_hops;    /* Gateway hops */
    public long m_xid;      /* Unique to identify request */
    public int  m_secs;    /* Time since request sent */
    public int  m_flags;   /* Flags (broadcast bit) */
    
    public int  m_ciaddr;  /* IP address (if known) */
    public int  m_yiaddr;  /* IP address assigned to client */
    public int  m_siaddr;  /* Server IP address */
    public int  m_giaddr;  /* Gateway IP address */

    /**
     * Sixteen entries, each one octet on the wire; the setters write only as many entries as they
     * are given and leave the rest unchanged.
     */
    public int[]  m_chaddr; /* Client hardware address */
    public StringBuffer m_sname; /* Server host name */
    public StringBuffer m_file;  /* Boot filename */
    public StringBuffer m_vend;  /* Vendor specific area */


    /**
     * Octet offsets of each header field, shared by PackBytes and UnpackBytes; the vendor area at
     * 236 plus its 64 octets ends at 300, the value GetFieldsSize returns.
     */
    private final static int opOffset = 0;
    private final static int htypeOffset = 1;
    private final static int hlenOffset = 2;
    private final static int hopsOffset = 3;
    private final static int xidOffset = 4;
    private final static int secsOffset = 8;
    private final static int flagsOffset = 10;
    private final static int ciaddrOffset = 12;
    private final static int yiaddrOffset = 16;
    private final static int siaddrOffset = 20;
    private final static int giaddrOffset = 24;
    private final static int chaddrOffset = 28;
    private final static int snameOffset = 44;
    private final static int fileOffset = 108;
    private final static int vendOffset = 236;
    

    
    /**
     * Leaves the array and buffer fields null, so PackBytes and UnpackBytes, which index m_chaddr,
     * need the int constructor or these fields set first.
     */
    public  bootppacket()
    {

    }

    
    public  bootppacket(int nOp)
    {

        m_op = nOp;
	m_htype = 1;
	m_hlen = 6;
	m_hops = 0;
	Random myRandom = new Random();
	// nextInt can be negative; PackBytes writes only its low four octets and UnpackBytes reads
	// them back unsigned, so -1 returns as 4294967295.
	m_xid = myRandom.nextInt();
	m_secs = 0;
        InetAddress myAddr;
        try {
            myAddr = InetAddress.getLocalHost();
            byte[] myAddrBytes = myAddr.getAddress();
            // Builds the big-endian int from the first four address octets; masking each shifted
            // byte drops Java's sign extension, e.g. octet 0xC0 in position 2 adds 0xC000 rather
            // than 0xFFFFC000.
            m_ciaddr = (myAddrBytes[3] & 0xff) +
                           ((myAddrBytes[2] << 8) & 0x0000ff00) +
	                   ((myAddrBytes[1] << 16) & 0x00ff0000) +
			   ((myAddrBytes[0] << 24) & 0xff000000);
        }
        catch (UnknownHostException e) {
             e.printStackTrace();
             m_ciaddr = 0;
        }
	m_flags = 0;
	m_yiaddr = 0;
	m_siaddr = 0;
	m_giaddr = 0;
	m_chaddr = new int[16];
	m_sname = new StringBuffer();
	m_file = new StringBuffer();
	m_vend = new StringBuffer();

    }


 
    public int GetOp() {

        return m_op;
    }

    public int GetCIAddr() {
         return m_ciaddr;
    }

    
    public int  GetSize()
    {

        int size = 0;

        size = GetFieldsSize() + GetDataSize();

        return size;
    }


    
    public int  GetFieldsSize()
    {

        return 300;

    }


    
    public int  GetDataSize()
    {

        return 0;
    }

    
    public void  SetServerName(String sName)
    {
    	// PackBytes copies every char, so the name must fit the 64-octet sname field to stay out
    	// of the file field that follows.
    	m_sname.setLength(0);
        m_sname.append(sName);

    }

    public String GetServerName() {
    	String sName = m_sname.toString();
    	// Caps the result at 16 chars; after UnpackBytes the buffer holds all 64 octets, so a
    	// shorter name comes back followed by chars from the field's padding.
    	String sNameFirst16 = sName.substring(0,Math.min(16, sName.length()));
    	return sNameFirst16;
    }
    
    /*
     * Set the vendor specific data for the request.
     */
     
    public void  SetVendorSpecific(byte[] vendorSpecific)
    {
        // Each byte becomes one char 0..255, as UnPackStringBuffer does, and the buffer object is
        // replaced rather than written into.
        String tempString = new String(vendorSpecific, 0);
        StringBuffer tempStringBuffer = new StringBuffer(tempString);
        m_vend = tempStringBuffer;

    }





    // Pack bytes into packet.
    public void  PackBytes(byte[] packetBytes)
    {
	   // Writes the header in layout order; packetBytes must reach at least offset 236 plus the
	   // length of the vendor buffer.
	   PackInt( packetBytes, opOffset, m_op, 1);
	   PackInt( packetBytes, htypeOffset, m_htype, 1);
	   PackInt( packetBytes, hlenOffset, m_hlen, 1);
	   PackInt( packetBytes, hopsOffset, m_hops, 1);
	   
	   PackLong( packetBytes, xidOffset, m_xid, 4);
	   
	   PackInt( packetBytes, secsOffset, m_secs, 2);
	   // Two octets (10..11), including the broadcast bit.
	   PackInt( packetBytes, flagsOffset, m_flags, 2);

	   PackInt(packetBytes, ciaddrOffset, m_ciaddr);
	   PackInt(packetBytes, yiaddrOffset, m_yiaddr);
	   PackInt(packetBytes, siaddrOffset, m_siaddr);
	   PackInt(packetBytes, giaddrOffset, m_giaddr);
	   // All 16 entries are packed as their low octet, so a sign-extended -1 from
	   // setClientHWAddressFromByte goes out as 0xFF.
	   for (int i=0; i < 16; i++) {
	       PackInt( packetBytes, (chaddrOffset + i), m_chaddr[i], 1);
	   }
	   // PackStringBuffer copies only the buffer's chars, with no padding or terminator; the rest
	   // of each field keeps what packetBytes already held, zero in a newly allocated array.
	   PackStringBuffer(packetBytes, snameOffset, m_sname);
	   PackStringBuffer(packetBytes, fileOffset, m_file);
	   PackStringBuffer(packetBytes, vendOffset, m_vend);
	   
    }


    // Unpack bytes in packet.
    public void UnpackBytes(byte[] packetBytes)
    {
       // Reads every field from its offset, so packetBytes must hold at least 300 octets and
       // m_chaddr at least 16 entries.
       m_op = UnPackInt( packetBytes, opOffset, 1);
       m_htype = UnPackInt( packetBytes, htypeOffset, 1);
       m_hlen = UnPackInt( packetBytes, hlenOffset, 1);
       m_hops = UnPackInt( packetBytes, hopsOffset, 1);
       
       m_xid = UnPackNumber( packetBytes, xidOffset, 4);
       m_secs = UnPackInt( packetBytes, secsOffset, 2);
       m_flags = UnPackInt( packetBytes, flagsOffset, 2);
       m_ciaddr = UnPackInt( packetBytes, ciaddrOffset, 4);
       m_yiaddr = UnPackInt( packetBytes, yiaddrOffset, 4);
       m_siaddr = UnPackInt( packetBytes, siaddrOffset, 4);
       m_giaddr = UnPackInt( packetBytes, giaddrOffset, 4);

       for (int i=0; i < 16; i++) {
           m_chaddr[i] = UnPackInt( packetBytes, (chaddrOffset + i), 1);
       }

       m_sname = UnPackStringBuffer( packetBytes, snameOffset, 64);
       m_file = UnPackStringBuffer( packetBytes, fileOffset, 128);
       m_vend = UnPackStringBuffer( packetBytes, vendOffset, 64);
    }
    
    // returns client hardware address string in format 09:08:07:00:01:02 
    public StringBuffer GetClientHWAddressStr() {
        StringBuffer sbEthernetAddress = new StringBuffer();
        for (int i=0; i < 6; i++) {
           int nAddressByte = m_chaddr[i];
           String hexString = Integer.toHexString(nAddressByte);
           int nHexStringLen = hexString.length();
           String byteToAdd;
           // Keeps the last two hex digits, so a sign-extended -1 ("ffffffff") shows as ff; a
           // single digit gets a leading zero, so 5 shows as 05 and 0 as 00.
           if (nHexStringLen > 1)
               byteToAdd = hexString.substring(nHexStringLen - 2, nHexStringLen);
           else
               byteToAdd = "0" + hexString;

           sbEthernetAddress.append(byteToAdd);
           if (i < 5)
               sbEthernetAddress.append(":");
       }
       return sbEthernetAddress;

    }
    
    // debug output
    public void Decode(){

       DecodeIPAddress("ciaddr", m_ciaddr);
       DecodeIPAddress("yiaddr", m_yiaddr);
       DecodeIPAddress("siaddr", m_siaddr);
       StringBuffer sbStringBuffer = GetClientHWAddressStr();
       sbStringBuffer.toString();

    }
    
    public void DecodeIPAddress(String sLabel, int nIPAddress) {
        System.out.print(sLabel + "- " + IPAddressIntToStr(nIPAddress));
    }
    
    // Converts an int IP address to dotted decimal form, e.g. "9.8.7.4".
    public String IPAddressIntToStr(int nIPAddress) {
       String sIPAddress = "";
       // The unsigned shift and mask give each octet as 0..255 even for a negative int; e.g.
       // 0xC0A80001 gives 192.168.0.1.
       int nOctet = (nIPAddress >>> 24) & 0x000000ff;
       sIPAddress = Integer.toString(nOctet) + ".";
       nOctet = (nIPAddress >>> 16) & 0x000000ff;
       sIPAddress = sIPAddress + Integer.toString(nOctet) + ".";
       nOctet = (nIPAddress >>> 8) & 0x000000ff;
       sIPAddress = sIPAddress + Integer.toString(nOctet) + ".";
       nOctet = nIPAddress  & 0x000000ff;
       sIPAddress = sIPAddress + Integer.toString(nOctet);
       return sIPAddress;
    }
    
    //take ethernet address in string format like this 00:08:02:02:02:02 
    //and stores it in internal representation of chaddr. 
    public void setClientHWAddressFromStr(String sbEthernetAddressStr) {
       // Walks the pieces between colons: for "00:08:0a" the spans 0..2, 3..5 and 6..end parse as
       // hex 0, 8 and 10 into entries 0, 1 and 2.
       int lastcolonindex = 0;
	int colonindex = 0;
       int arrayindex = 0;
       boolean bfinish = false;
       while (bfinish == false) {
           try {
              colonindex = lastcolonindex;
              lastcolonindex = sbEthernetAddressStr.indexOf(":",lastcolonindex);         
              bfinish = (lastcolonindex == -1) ? true : false;  
                                 
              String hexString;
              if (!bfinish) 
                  hexString = sbEthernetAddressStr.substring(colonindex, lastcolonindex);
              else 
                  hexString = sbEthernetAddressStr.substring(colonindex, sbEthernetAddressStr.length());
                 
              int nAddressByte = Integer.parseInt(hexString,16);
              m_chaddr[arrayindex] = nAddressByte;             
              
              arrayindex++;
              lastcolonindex++; 

           }
           catch(StringIndexOutOfBoundsException e) {
               // Parsing stops at the first piece that is not valid hex, such as an empty piece,
               // and keeps the entries already stored; an empty input stores nothing.
               bfinish = true;
           }
           catch(NumberFormatException f) {
               bfinish = true;
           }

       }
       return;
    }
    
    //take ethernet address in byte format like this {00:08:02:02:02:02} 
    //and stores it in internal representation of chaddr.
    public void setClientHWAddressFromByte(byte[] sbEthernetAddressByte) {
       int arrayindex = 0;     
       try {
          Byte bAddressByte;
          // Copies at most 16 bytes; Byte.intValue sign-extends, so a 0xFF octet is stored as -1.
          for (arrayindex=0; arrayindex < m_chaddr.length && arrayindex < sbEthernetAddressByte.length; arrayindex++) {
             bAddressByte = new Byte(sbEthernetAddressByte[arrayindex]);
             m_chaddr[arrayindex] = bAddressByte.intValue();
          }      
       }
       catch(ArrayIndexOutOfBoundsException f){}//guards against edge condition, if mac length > m_chaddr.length                 
       return;
    }
    
    // converts back to byte hw address
    public byte[] GetClientHWAddress() {
       byte[] hwAddress = new byte[6];
       for (int i = 0; i < 6; i++) {
           hwAddress[i] = (byte) m_chaddr[i];
       }
	   return hwAddress;        
    }
    
    public boolean getBroadcastFlag() {
        if ((0x8000 & m_flags) > 0)
            return true;
        else
            return false;
    }
    
    public void setBroadcastFlag(boolean bc) {
        // Clearing with 0x7fff also clears every bit above bit 15, leaving the value within two
        // octets.
        if (bc)
            m_flags |= 0x8000; //set bc flag to 1
        else
           m_flags &= 0x7fff; //set bc flag to 0
    }
 
}
