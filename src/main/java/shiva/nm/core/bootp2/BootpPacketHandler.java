package shiva.nm.core.bootp2;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.StringTokenizer;

class BootpPacketHandler extends Thread
{
	BootpSubSystem TheSubSystem;
	DatagramPacket ThePacket;
	UserData TheUserData;
	BootpServerInt TheBootpServer;


	byte[] IncomingDataArray;	
	byte OpCode;
	byte HardType;
	byte HardAddrLen;
	byte HopCount;
	byte[] TXID = new byte[4];
	byte[] Seconds = new byte[2];

	byte[] ClientIP = new byte[4];
	byte[] YourIP = new byte[4];
	byte[] ServerIP = new byte[4];

	byte[] GateIP = new byte[4];
	byte[] ClientHardAddr = new byte[6];
	byte[] ServerHostName = new byte[64];
	byte[] RawBootFileName = new byte[128];

	byte[] VendorSpecific = new byte[64];


	// Strings that will be populated
	String TXIDString;
	String SecondsString;

	String ClientHardAddrString;

	String UserMacAddress;
	String UserDeviceName;
	String UserIPAddress;
	String UserVromFile;
	String UserImageFile;
	String UserConfigFile;
	String UserSlotFile;
	
	String LocalIPAddress;
	
	String RequestedFileName;

	byte[] OutgoingDataArray = new byte[300];
	DatagramPacket OutgoingPacket;


	BootpPacketHandler(BootpSubSystem ASubSystem, DatagramPacket APacket)
	{
		super();
		TheSubSystem = ASubSystem;
		ThePacket = APacket;
	}

	public void run()
	{
		byte[] ReceivedData = ThePacket.getData();
		IncomingDataArray = new byte[300];
		System.arraycopy(ReceivedData, ThePacket.getOffset(), IncomingDataArray, 0,
			Math.min(ThePacket.getLength(), IncomingDataArray.length));
		populateIncomingFields();
		printIncomingFields();
		getUserData();

		boolean ShouldWeRespond = true;

		ShouldWeRespond = shouldWeRespond();

		if (ShouldWeRespond == false)
		{
			System.out.println("We will not respond to this packet");
			return;
		}

		System.out.println("This request packet is from target device. We will reply");

		TheBootpServer = TheSubSystem.getBootpServer();

		OutgoingPacket = generateReply();

		System.out.println("Am about to send reply");
		TheBootpServer.sendReply(OutgoingPacket);
	}

	protected void populateIncomingFields()
	{
		OpCode = IncomingDataArray[0];
		HardType = IncomingDataArray[1];
		HardAddrLen = IncomingDataArray[2];
		HopCount = IncomingDataArray[3];

		assignIncomingBytes(TXID, IncomingDataArray, 4);


		assignIncomingBytes(Seconds, IncomingDataArray, 8);
		assignIncomingBytes(ClientIP, IncomingDataArray, 12);
		assignIncomingBytes(YourIP, IncomingDataArray, 16);
		assignIncomingBytes(ServerIP, IncomingDataArray, 20);
		assignIncomingBytes(GateIP, IncomingDataArray, 24);
		assignIncomingBytes(ClientHardAddr, IncomingDataArray, 28);
		//need to convert raw bytes to string
		ClientHardAddrString = convertHexBytesToString(ClientHardAddr);
		assignIncomingBytes(ServerHostName, IncomingDataArray, 44);
		assignIncomingBytes(RawBootFileName, IncomingDataArray, 108);
		//need to convert raw bytes to string
		RequestedFileName = new String(RawBootFileName);
		System.out.println("populateIncomingFields: RequestedFileName = " +  RequestedFileName);
		RequestedFileName = stripZeroes(RequestedFileName);

		
		assignIncomingBytes(VendorSpecific, IncomingDataArray, 236);

	}

	public String stripZeroes(String aString)
	{
		int Index;

		Index = aString.indexOf('\u0000');
		
		if (Index != -1)
		{
			String Temp = aString.substring(0,Index);
			return Temp;
		}
		
		return aString;


	}

	public void printIncomingFields()
	{
		System.out.println("OpCode = " + Byte.toString(OpCode));
		System.out.println("HardType = " + Byte.toString(HardType));
		System.out.println("HardAddrLen = " + Byte.toString(HardAddrLen));
		System.out.println("HopCount = " + Byte.toString(HopCount));

		TXIDString = fourByteArrayToIntToString(TXID);
		SecondsString = twoByteArrayToIntToString(Seconds);

		System.out.println("TXIDString = " + TXIDString);
		System.out.println("SecondsString = " + SecondsString);
		System.out.println("ClientIP = " + new String(convertAddrBytesToAscii(ClientIP)));
		System.out.println("YourIP = " + new String(convertAddrBytesToAscii(YourIP)));
		System.out.println("ServerIP = " + new String(convertAddrBytesToAscii(ServerIP)));
		System.out.println("GateIP = " + new String(convertAddrBytesToAscii(GateIP)));
		System.out.println("ClientHardAddrString = " + ClientHardAddrString);
		System.out.println("ServerHostName = " + new String(ServerHostName));
		System.out.println("RequestedFileName = " + RequestedFileName);
		System.out.println("VendorSpecific = " + new String(VendorSpecific));



	}
	
	protected String convertAddrBytesToAscii(final byte[] Buff)
	{
		byte TempBuff[] = new byte[Buff.length];
		
		for (int i=0; i<Buff.length; i++)
		{
			TempBuff[i] =  Buff[i];
			TempBuff[i] += (byte)'0';
		}
		
		return new String(TempBuff);
		
	}	
	
	protected String convertHexBytesToString(final byte[] ABuff)
	{
		byte[] TempBuff = new byte[ABuff.length *2];
		int FirstIndex = 0;
		int SecondIndex = 1;
		byte FirstChar = 0;
		byte SecondChar = 0;
		
		for (int j=0; j<ABuff.length; j++)
		{
			FirstChar = ABuff[j];
			SecondChar = ABuff[j];			
									
			FirstChar = (byte) ((FirstChar&0xFF)>>>4 );
			SecondChar = (byte) (SecondChar<<4);
			SecondChar = (byte) ((SecondChar&0xFF)>>>4);
			
			if (FirstChar < 10)
			{
				FirstChar += '0';
			}
			else
			{
				FirstChar += 'A'-10;
			}
			
			if (SecondChar < 10)
			{
				SecondChar += '0';
			}
			else
			{
				SecondChar += 'A'-10;
			}
			
			TempBuff[FirstIndex] = FirstChar;
			TempBuff[SecondIndex] = SecondChar;
			
			FirstIndex += 2;
			SecondIndex +=2;
		}
		
		
		return new String(TempBuff);
		
	}

	private void assignIncomingBytes(byte[] To, byte[] From, int Start)
	{
		int i;
		
		for (i=0; i<To.length; i++)
		{
			To[i] = From[Start+i];
		}
	}

	protected String fourByteArrayToIntToString(byte[] TheArray)
	{
		int ByteOne = 0;
		int ByteTwo = 0;
		int ByteThree = 0;
		int ByteFour = 0;
		int FinalValue = 0;

		ByteOne = TheArray[0] & 0xff;
		ByteTwo = TheArray[1] & 0xff;
		ByteThree = TheArray[2] & 0xff;
		ByteFour = TheArray[3] & 0xff;

		ByteOne = ByteOne << 24;
		ByteTwo = ByteTwo << 16;
		ByteThree = ByteThree << 8;

		FinalValue = ByteOne+ByteTwo+ByteThree+ByteFour;

		return Integer.toString(FinalValue);
	}


	protected String twoByteArrayToIntToString(byte[] TheArray)
	{
		int ByteOne = 0;
		int ByteTwo = 0;
		int FinalValue = 0;

		ByteOne = TheArray[0] & 0xff;
		ByteTwo = TheArray[1] & 0xff;

		ByteOne = ByteOne << 8;

		FinalValue = ByteOne+ByteTwo;

		return Integer.toString(FinalValue);

	}

	protected boolean shouldWeRespond()
	{
		if (UserMacAddress.equals(ClientHardAddrString.toUpperCase()) && (OpCode == 1))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	protected void getUserData()
	{
		TheUserData = TheSubSystem.getUserData();

		UserMacAddress = TheUserData.getMacAddressString().toUpperCase();
	
		UserDeviceName = TheUserData.getName();
		UserIPAddress = TheUserData.getIPAddress();
		UserVromFile = TheUserData.getVromFile();
		UserImageFile = TheUserData.getImageFile();
		UserConfigFile = TheUserData.getConfigFile();
		UserSlotFile = TheUserData.getSlotFile();
	}

	protected DatagramPacket generateReply()
	{
		DatagramPacket ANewDatagramPacket;
		byte TempAddrBytes[];
		byte TempLocalAddrBytes[] = null;

		// BOOTREPLY, Ethernet, 6-byte hardware address, 0 hops
		OutgoingDataArray[0] = 0x02;
		OutgoingDataArray[1] = 0x01;
		OutgoingDataArray[2] = 0x06;
		OutgoingDataArray[3] = 0x00;

		assignOutgoingBytes(OutgoingDataArray, TXID, 4);

		assignOutgoingBytes(OutgoingDataArray, Seconds, 8);



		//Clear flags, then setup client IP
		OutgoingDataArray[10] = 0x00;
		OutgoingDataArray[11] = 0x00;
		assignOutgoingBytes(OutgoingDataArray, ClientIP, 12);

		TempAddrBytes = ipAddrStringToBytes(UserIPAddress);
		assignOutgoingBytes(OutgoingDataArray, TempAddrBytes, 16);

		if (TheBootpServer instanceof IDVBootpServer)
		{
			TempLocalAddrBytes = ((IDVBootpServer) TheBootpServer).getIDVBootpConnector().getIPAddress();

			System.out.println("LocalIPAddress from IDV = "+ TempLocalAddrBytes[0] + " " + TempLocalAddrBytes[1] + " " + TempLocalAddrBytes[2] + " " + TempLocalAddrBytes[3]);


		 }
		 else
		 {
		   	try
			{
				LocalIPAddress = InetAddress.getLocalHost().getHostAddress();
			}
			catch(Exception e)
			{
				System.out.println("Error getting local IP Address" );
				LocalIPAddress = "0.0.0.0";
			}

			System.out.println("LocalIPAddress = " + LocalIPAddress);

			TempLocalAddrBytes = ipAddrStringToBytes(LocalIPAddress);
		}


		assignOutgoingBytes(OutgoingDataArray, TempLocalAddrBytes, 20);

		assignOutgoingBytes(OutgoingDataArray, GateIP, 24);
		assignOutgoingBytes(OutgoingDataArray, ClientHardAddr, 28);


		//Assign Server Name Response
		byte ServerHostNameResponse[] = new byte[64];
		int g;

		for (g=0; g<ServerHostNameResponse.length; g++)
		{
			ServerHostNameResponse[g] = 0x0;
		}
		assignOutgoingBytes(OutgoingDataArray, ServerHostNameResponse, 44);


		assignOutgoingFileName();


		//Assign Vendor Specific

		byte VendorSpecResponse[] = new byte[64];
		for (g=0; g<VendorSpecResponse.length; g++)
		{
			VendorSpecResponse[g] = 0x0;
		}
		assignOutgoingBytes(OutgoingDataArray, VendorSpecResponse, 236);

		try
		{
			ANewDatagramPacket = new DatagramPacket(OutgoingDataArray, 300,
				InetAddress.getByName("255.255.255.255"), 68);


			return ANewDatagramPacket;
		}
		catch (Exception e)
		{
			System.out.println("Error creating OutGoing Datagram");
			DatagramPacket AnotherDatagramPacket = new DatagramPacket(OutgoingDataArray, 300);
                	return AnotherDatagramPacket;

		}

	}

	private void assignOutgoingBytes(byte[] To, byte[] From, int Start)
	{
		int i;

		for (i=0; i<From.length; i++)
		{
			To[Start+i] = From[i];
		}
	}

	protected void assignOutgoingFileName()
	{
		byte[] tempBytes;
		
		String RequestLower = RequestedFileName.toLowerCase();

		System.out.println("BootpPacketHandler: RequestedFileName = " + RequestLower );
		if (RequestLower.endsWith("vrom.srec") || RequestLower.endsWith("vrom"))
		{
			String TempFileName = UserVromFile;
			System.out.println("BootpPacketHandler:  Will assign UserVromFile name");
			assignOutgoingBytes(OutgoingDataArray, TempFileName.getBytes(), 108);

			tempBytes = new byte[128-TempFileName.length()];

			assignOutgoingBytes(OutgoingDataArray, tempBytes, 108+TempFileName.length());
		}
		else if (RequestLower.endsWith(".srec") || RequestLower.endsWith("image"))
		{
			String TempFileName = UserImageFile;

			assignOutgoingBytes(OutgoingDataArray, TempFileName.getBytes(), 108);

			tempBytes = new byte[128-TempFileName.length()];

			assignOutgoingBytes(OutgoingDataArray, tempBytes, 108+TempFileName.length());
		}
		else if (RequestLower.endsWith(".conf"))
		{
			String TempFileName = UserConfigFile;

			assignOutgoingBytes(OutgoingDataArray, TempFileName.getBytes(), 108);

			tempBytes = new byte[128-TempFileName.length()];

			assignOutgoingBytes(OutgoingDataArray, tempBytes, 108+TempFileName.length());
		}
		else if (RequestLower.endsWith(".slot"))
		{
			String TempFileName = UserSlotFile;

			assignOutgoingBytes(OutgoingDataArray, TempFileName.getBytes(), 108);

			tempBytes = new byte[128-TempFileName.length()];

			assignOutgoingBytes(OutgoingDataArray, tempBytes, 108+TempFileName.length());
		}

	}


	public void printUserData()
	{
		System.out.println("Mac address from User = " + UserMacAddress);
		System.out.println("Device Name From User = " + UserDeviceName);
		System.out.println("IP Address From User = " + UserIPAddress);
		System.out.println("VromFile From User = " + UserVromFile);
		System.out.println("ImageFile From User = " + UserImageFile);
		System.out.println("ConfigFile From User = " + UserConfigFile);
		System.out.println("SlotFile From User = " + UserSlotFile);

	}

	public byte[] ipAddrStringToBytes(String AnIPAddress)
	{

		StringTokenizer TheTok;

		TheTok = new StringTokenizer(AnIPAddress, ".");

		byte[] TheBytes = new byte[4];

		int i;

		i = 0;

		while (TheTok.hasMoreTokens())
		{
			byte[] TempBytes = TheTok.nextToken().getBytes();
			int j;

			for (j=0; j<TempBytes.length; j++)
			{
				TempBytes[j] -= '0';
			}

			int q=0;
			int k;
			for (k=TempBytes.length-1; k>=0; k--)
			{
				TempBytes[k] = (byte)(TempBytes[k]*Math.pow(10,q++));
			}

			byte FinalValue = 0;
			int z;

			for (z=0; z<TempBytes.length; z++)
			{
		    		FinalValue += TempBytes[z];
			}

			TheBytes[i] = FinalValue;

			i++;
	    }

	    StringBuffer AddrString = new StringBuffer();

	 	for (int q=0; q<TheBytes.length; q++)
	 	{
			AddrString.append(Byte.toString(TheBytes[q]));
		}

		System.out.println("TheBytes before return = " + AddrString);
		return TheBytes;
  	}


}
