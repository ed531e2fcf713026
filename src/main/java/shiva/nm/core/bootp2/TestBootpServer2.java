/*
 * Builds one BOOTP request by concatenating digit strings, patches a real MAC address and the
 * digit values into the bytes, and sends them from port 68 to port 67 on the local host.
 * Everything happens in the constructor. The BufferToSend helpers keep their own index and are
 * separate from that path.
 */
package shiva.nm.core.bootp2;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

// Notes: opcode = 1 -> bootrequest ; 2 -> bootreply

class TestBootpServer2 {
	
	byte[] BufferToSend = new byte[300];
	int BuffIndex;
	byte OpCode = 1;
	String HardType = "1";
	String HardAddrLen = "6";
	String HopCount = "0";
	String TXID = "1234";
	String Seconds = "35";
	String Unused = "00";
	String ClientIP = "1234";
	String YourIP = "5678";
	String ServerIP = "9123";
	String GatewayIP = "4567";
	String ClientMac = "ABCDEF0000000000";
	String ServerHostName = "start00000000000000000000000000000000000000000000000000000000end";
	String BootFileName = "xxxx.vrom00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
	String VendorSpecific = "0000000000000000000000000000000000000000000000000000000000000000";
	DatagramPacket TheOutGoingPacket;
	DatagramSocket TheSocket;
	
	MacAddress TheMacAddress = new MacAddress("0080D3862800");
	byte[] MacBytes = new byte[6];
	

	public TestBootpServer2() {
		
		System.out.println("OpCode = " + Byte.toString(OpCode));
		
		// Each single-digit character lands in its own byte, so the first 28 characters line up
		// with the BOOTP fixed header: op, htype, hlen and hops at 0-3, xid at 4-7, secs at 8-9,
		// then two unused bytes, then ciaddr, yiaddr, siaddr and giaddr at 12, 16, 20 and 24.
		String TheBigOne = Byte.toString(OpCode) + HardType + HardAddrLen + HopCount + TXID + Seconds + Unused + ClientIP + YourIP + ServerIP + GatewayIP + ClientMac + ServerHostName + BootFileName + VendorSpecific;
		byte[] TheBigByteBuff = TheBigOne.getBytes();
		
		// Now insert the mac address into the bytes in the correct place
		MacBytes = TheMacAddress.getBytes();
		// Bytes 28-33 are the start of chaddr; the six MAC bytes replace the first six characters
		// of ClientMac.
		for (int fx=0;fx<6;fx++) {
			TheBigByteBuff[28+fx] = MacBytes[fx];
		}
		
		// Now substract 48 (ascii offset) from the first portion
		for (int g=0;g<28;g++) {
			// Turns ASCII digits into their values, so TXID "1234" becomes the bytes 1, 2, 3, 4;
			// the MAC bytes from 28 onward lie outside this range and stay intact.
			TheBigByteBuff[g] -= 48;
		}
		
		// The setting bootp.test.address puts one address in both ciaddr and giaddr
		String TestAddress = System.getProperty("bootp.test.address");
		// This runs after the subtraction so that the real address bytes are not shifted down by
		// 48.
		if (TestAddress != null) {
			try {
				byte[] AddressBytes = InetAddress.getByName(TestAddress).getAddress();
				for (int a=0;a<4;a++) {
					TheBigByteBuff[12+a] = AddressBytes[a];
					TheBigByteBuff[24+a] = AddressBytes[a];
				}
			} catch (Exception e) {
				System.out.println("Couldn't read bootp.test.address " + e);
			}
		}
		
		Seconds.getBytes();
	
		System.out.println("length of TheBigByteBuff = " + TheBigByteBuff.length);
		
		try {
			
			TheOutGoingPacket = new DatagramPacket(TheBigByteBuff, TheBigByteBuff.length, InetAddress.getLocalHost(), 67);
			
		} catch (Exception e) {
			
		}
		
		try {
			
			TheSocket = new DatagramSocket(68);
			TheSocket.send(TheOutGoingPacket);
			
		} catch (Exception e) {
			System.out.println("Either couldn't create DatagramSocket 0n 68, or couldn't send packet" + e);
		}	
	}
	
	private void appendToBuffer(byte TheByte) {
		// More than 300 appends in total throw ArrayIndexOutOfBoundsException.
		BufferToSend[BuffIndex] = TheByte;
		BuffIndex++;
		System.out.println("BuffIndex = " + BuffIndex);
	}
	
	private void appendToBuffer(byte[] LittleBuff) {
		for (int i=0;i<LittleBuff.length;i++)
			BufferToSend[BuffIndex+i] = LittleBuff[i];
		BuffIndex += LittleBuff.length;
		System.out.println("BuffIndex = " + BuffIndex);
	}


	public static void main(String[] args) {
		new TestBootpServer2();
	}
}
