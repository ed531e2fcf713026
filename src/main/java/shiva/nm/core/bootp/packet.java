package shiva.nm.core.bootp;

import java.net.InetAddress;

// This class should be extended to send and receive specific packets.

public class packet{


    // Pack bytes into packet.
    public void PackBytes( byte[] packetBytes)
    {
    }


    // Unpack bytes in packet.
    public void  UnpackBytes(byte[] packetBytes)
    {
    }


    // Here are some number packing and unpacking tools to make
    // packet construction easy.

   /**
    * Pack an integer into four octets of the byte array at offset nPos.
    *
    */
    public void PackInt(byte[] packetBytes, int nPos, int nValue)
    {
        // Integer.SIZE / 8 is 4, so this always writes four octets.
        PackNumber(packetBytes, nPos, nValue, Integer.SIZE / 8); // ex. if size was 32 bits, divide by 8 to get
                                                                        // the number of octets required to store such an item
    }


    /**
     * Pack an integer into the byte array at offset nPos.  Defines number of octets to use for storing.
     */
   public void PackInt(byte[] packetBytes, int nPos, int nValue, int nNumOctets) {
       PackNumber(packetBytes, nPos, nValue, nNumOctets);
   }

   /**
    * Pack a long into eight octets of the byte array at offset nPos.
    *
    */
   public void PackLong(byte[] packetBytes, int nPos, long lValue)
   {
        // Long.SIZE / 8 is 8, so this always writes eight octets.
        PackNumber(packetBytes, nPos, lValue, Long.SIZE / 8);
   }

   /**
    * Pack a long into the byte array at offset nPos.  Define number of octets to use for storing.
    */
   public void PackLong(byte[] packetBytes, int nPos, long lValue, int nNumOctets) {
       PackNumber(packetBytes, nPos, lValue, nNumOctets);
   }

   /**
    * Pack a number into a specified number of bytes.  Does not check that:
    * (# octets needed for value) < numOctets
    *
    * @param packetBytes        byte array to store the value in
    * @param nPos               packed value's position in packetBytes
    * @param lValue             value to store
    * @param nNumOctets         number of bytes with which to pack the value
    */
   public void PackNumber(byte[] packetBytes, int nPos, long lValue, int nNumOctets)
   {
       // Zero or negative octet counts write nothing.
       if (nNumOctets < 1)
       return;

       //Clear any bytes requested beyond the 8 octets a long can fill.
       int nTrailingOctets;
       if (nNumOctets < Long.SIZE/8) {
           nTrailingOctets = nNumOctets;
       }
       else
           nTrailingOctets = Long.SIZE / 8;

       for (int i = ((Long.SIZE/8) + 1); i <= nNumOctets; i++) {
           packetBytes[nPos + (i - (Long.SIZE/8) - 1)] = 0;
       }

       // The value fills the last eight octets, after the zeroed ones.
       nPos += nNumOctets - nTrailingOctets;
       nNumOctets = nTrailingOctets;

       // Store the value most significant octet first.
       for (int i = 1; i <= nNumOctets; i++) {
           // Most significant octet first, e.g. 0x1234 in two octets gives 0x12 then 0x34. Higher
           // bits that do not fit are dropped, so 0x12345 in two octets gives 0x23, 0x45.
           int nShiftFactor =  (8 * (nNumOctets - i));
           long lCurrentValue = (lValue >>> nShiftFactor);
           long lCurrentOctetValue = lCurrentValue & 0x00000000000000ff;
           packetBytes[nPos + (i - 1)] = (byte) lCurrentOctetValue;
        }
    }


    /**
     *
     * Pack a string into the byte array at offset nPos.
     */
    public void PackStringBuffer(byte[] packetBytes, int nPos, StringBuffer sBuffer)
    {

	String sString;
	sString = sBuffer.toString();
	// Copies the low eight bits of each char, one byte per char, the inverse of
	// UnPackStringBuffer.
	sString.getBytes(0, sString.length(), packetBytes, nPos);

    }


    /**
     *
     * Pack an internet address into the byte array at offset nPos.
     */
    public void PackInetAddress(byte[] packetBytes, int nPos, InetAddress ipAddress)
    {

	// Copies the first four address bytes in network order.
	byte[] address = ipAddress.getAddress();
	packetBytes[nPos] = address[0];
	packetBytes[nPos + 1] = address[1];
	packetBytes[nPos + 2] = address[2];
	packetBytes[nPos + 3] = address[3];
    }

    // Unpack an int.
    public int UnPackInt(byte[] packetBytes, int nPos, int nNumBytes)
    {
        long lUnPackedLong = UnPackNumber(packetBytes, nPos, nNumBytes);
        // The cast keeps the low 32 bits, so four octets FF FF FF 00 return -256.
        int nUnpackedOctet = (int)( lUnPackedLong & 0xffffffff);
        return nUnpackedOctet;
    }


    // Unpack a number.
    public long UnPackNumber(byte[] packetBytes, int nPos, int nNumOctets)
    {
        long lUnpackedNumber = 0;

        // Get 1 or more octet piece from the byte array.
        if (nNumOctets >= 1)
        {
            for (int i=0; i < nNumOctets; i++)
            {

                long lShiftedNumber = lUnpackedNumber << 8;
                // Masking treats each byte as unsigned, e.g. 0x01 0x02 gives 258. A count below 1
                // returns 0.
                long lNextByte =  packetBytes[nPos + i] & 0xff;
                lUnpackedNumber = lShiftedNumber + lNextByte;

            }

        }

        return lUnpackedNumber;

    }


    // Unpack a String Buffer.
    public StringBuffer UnPackStringBuffer(byte[] packetBytes, int nPos, int nNumBytes)
    {

        // The zero high byte maps each byte to one char in 0..255, so the buffer always has
        // nNumBytes chars.
        String myStr = new String(packetBytes, 0, nPos, nNumBytes);
        StringBuffer sbStringBuffer = new StringBuffer(myStr);
        return sbStringBuffer;
    }


    // Return size.
    public int GetSize() {
        // Default buffer size. Subclasses return their own packed size.
        return 1024;
    }
 
}
