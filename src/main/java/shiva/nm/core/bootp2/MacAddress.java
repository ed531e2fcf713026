/*
 * Holds a six-byte hardware address as both a 12-character hex string and a 6-byte array, built
 * from either form. The string constructor parses character pairs into bytes through StringToBytes
 * and convertTwoCharStringToHexByte. The byte constructor renders upper-case hex through
 * convertHexBytesToString. getBytes hands out copies, so callers cannot change the stored array.
 */
package shiva.nm.core.bootp2;

public class MacAddress {

	String AddressAsString;				// 0080d3862800 (12 bytes)
	byte[] AddressAsBytes = new byte[6];// 0x00 0x80 0xd3 0x86 0x28 0x00 (6 bytes)
	

	public static void main(String[] args) {
		MacAddress AnAddress = new MacAddress("0080d3862800");
		System.out.println("The string in MacAddress intsnce = " + AnAddress.toString());
		System.out.println("The length of byte array in AnAddress = " + AnAddress.getBytes().length);
		System.out.println("The value of the bytes in AnAddress = " + AnAddress.convertHexBytesToString(AnAddress.getBytes()));
	}


	/**
	 * This takes in raw bytes and converts each into two upper case hex
	 * characters, giving "0080D3862800" for example
	 */
	protected String convertHexBytesToString(byte[] ABuff) {
		byte[] TempBuff = new byte[ABuff.length * 2];
		int FirstIndex = 0;
		int SecondIndex = 1;
		for (int j=0;j<ABuff.length;j++) {
			byte FirstChar = ABuff[j];
			byte SecondChar = ABuff[j];
			// Masking and shifting right four bits gives the high nibble, and shifting left four
			// bits first gives the low nibble. So 0xd3 yields 13 and 3, which the additions below
			// turn into 'D' (13+55) and '3' (3+48).
			FirstChar = (byte) ((FirstChar & 0xff) >>> 4);
			SecondChar <<= 4;
			SecondChar = (byte) ((SecondChar & 0xff) >>> 4);
			if (FirstChar < 10)
				FirstChar += 48;
			else 
				FirstChar += 55;
			if (SecondChar < 10)
				SecondChar += 48;
			else
				SecondChar += 55;
			
			TempBuff[FirstIndex] = FirstChar;
			TempBuff[SecondIndex] = SecondChar;
			FirstIndex += 2;
			SecondIndex += 2;
		}
			
		return new String(TempBuff);
	}


	/**
	 * toString returns this string exactly as given, so "0080d3862800" keeps its lower case,
	 * whereas the byte constructor stores upper case.
	 */
	public MacAddress(String AString) {		// "0080d3862800" 12 bytes
		this.AddressAsString = AString;
		StringToBytes(AString, this.AddressAsBytes);
	}

	/**
	 * The array must hold at least six bytes, and only the first six are stored.
	 */
	public MacAddress(byte[] AByteArray) {	// 0x00 0x80 0xd3 0x86 0x28 0x00 6 bytes
		for (int i=0;i<AddressAsBytes.length;i++)
			AddressAsBytes[i] = AByteArray[i];
		AddressAsString = this.convertHexBytesToString(AByteArray);
	}

	protected void StringToBytes(String AString, byte[] AByteArray) {
		// Upper-casing first puts 'a'-'f' into the 65-70 range handled by
		// convertTwoCharStringToHexByte; the string needs at least 12 characters.
		String TempString = AString.toUpperCase();
		for (int g=0;g<12;g+=2) {
			String ChunkString = TempString.substring(g,g+2);
			AByteArray[g/2] = this.convertTwoCharStringToHexByte(ChunkString);
		}
	}

	public String toString() {
		return new String(this.AddressAsString);
	}

	/**
	 * Returns a copy of the bytes that represent this address
	 * @return byte[]
	 */
	public byte[] getBytes() {
		byte[] CopyBytes = new byte[6];
		for (int i=0;i<CopyBytes.length;i++)
			CopyBytes[i] = AddressAsBytes[i];
		return CopyBytes;
	}

	protected byte convertTwoCharStringToHexByte(String AString) {
		byte TempByte1 = 0x0;
		byte TempByte2 = 0x0;
		byte ABuff[] = AString.getBytes();
		for (int k = 0; k < 2; k++) {
			if ((ABuff[k] >= 48) & (ABuff[k] <= 57))
				ABuff[k] -= 48;
			else if ((ABuff[k] >= 65) & (ABuff[k] <= 70))
				ABuff[k] -= 55;
		}
		// The high digit goes into the top four bits and is ORed with the low one, so "D3" becomes
		// 13<<4 | 3 = 0xD3.
		TempByte1 = (byte) (ABuff[0] << 4);
		TempByte2 = (byte) (TempByte1 | ABuff[1]);
		return TempByte2;
	}
}
