package shiva.nm.core.tftp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;

import shiva.nm.core.bootp.pkthandler;

/**
 * Answers BOOTP requests by naming a file for the client to fetch. It looks first in the boot map
 * and then in /etc/bootptab.
 */
public class BootpUpgradeHandler
	extends pkthandler
{
	BootpUpgPacket	bootpRequest;

	DatagramSocket	sock;

	BOOTPTab		bootptab;

	BootMapFile		map;

	public static final int	BOOTP_SERVER	= 67;

	public static final int	BOOTP_CLIENT	= 68;


	public BootpUpgradeHandler( DatagramSocket sock, BOOTPTab bootptab )
	{
		this( sock, bootptab, null );
	}


	public BootpUpgradeHandler( DatagramSocket sock, BOOTPTab bootptab, BootMapFile mapFile )
	{
		this.sock = sock;
		this.bootptab = bootptab;
		// With no map given, it uses "boot.map" relative to the working directory. If that file is
		// missing, the buffer stays empty and every map lookup returns null.
		if (mapFile == null)
		{
			map = new BootMapFile();
		}
		else
		{
			map = mapFile;
		}
		if (map.open())
		{
			map.loadFile();
		}
		if (bootptab != null)
		{
			// If /etc/bootptab cannot be opened, the table is dropped and only map entries get
			// answered.
			if (!bootptab.open( "/etc/bootptab" ))
			{
				this.bootptab = null;
			}
		}
	}


	public void HandlePacket()
	{
		bootpRequest = (BootpUpgPacket) GetPacket();
		// The key is the 12-hex-digit MAC without separators, so map sections must store the MAC
		// in that form. Case does not matter.
		String clientMac = bootpRequest.GetClientHWAddressNoColonStr().toString();
		BootMapEntry entry = map.getEntryOnMac( clientMac );
		if (entry != null)
		{
			bootpMapReply( entry );
			return;
		}
		else if (bootptab == null)
		{
			return;
		}
		else
		{
			BootpEntry bootpEntry = null;
			try
			{
				// An IOException leaves bootpEntry null, and bootpTabReply then sends nothing.
				bootpEntry = bootptab.getByMac( clientMac );
			}
			catch (IOException e)
			{}
			bootpTabReply( bootpEntry );
		}

	}


	public static final int	BOOTP_REQUEST	= 1;

	public static final int	BOOTP_RESPONSE	= 2;


	// reply using the files named in the boot map entry
	public void bootpMapReply( BootMapEntry bootpEntry )
	{
		if (bootpEntry == null) return;

		BootpUpgPacket bootpReply = new BootpUpgPacket( BOOTP_RESPONSE );

		bootpReply.SetTransactionID( bootpRequest.GetTransactionID() );
		bootpReply.SetSeconds( bootpRequest.GetSeconds() );
		bootpReply.SetYourAddress( bootpEntry.getIPAsInt() );
		bootpReply.SetServerIPAddress( bootpReply.GetClientAddress() );
		bootpReply.SetClientAddress( 0 );
		bootpReply.SetGatewayIPAddress( bootpRequest.GetGatewayIPAddress() );
		bootpReply.SetClientMacAddress( bootpRequest.GetClientMacAddress() );
		bootpReply.setBroadcastFlag( true );

		String reqFile = bootpRequest.GetBootFile();
		boolean noFile = false;
		String upgFileName = "";

		try
		{
			// "vrom.srec" must be tested before ".srec", or vrom requests would get the image
			// file. Any other suffix leaves the name empty, the open below fails and no reply is
			// sent.
			if (reqFile.endsWith( "vrom.srec" ) || reqFile.endsWith( ".vrom" ))
			{
				upgFileName = bootpEntry.vromFile;
			}
			else if (reqFile.endsWith( ".srec" ) || reqFile.endsWith( ".image" ))
			{
				upgFileName = bootpEntry.imagFile;
			}
			else if (reqFile.endsWith( ".conf" ))
			{
				// The text "null" means no file is configured, and the request is left unanswered.
				if (bootpEntry.confFile.equalsIgnoreCase( "null" )) return;
				upgFileName = bootpEntry.confFile;
			}
			else if (reqFile.endsWith( ".slot" ))
			{
				if (bootpEntry.slotFile.equalsIgnoreCase( "null" )) return;
				upgFileName = bootpEntry.slotFile;
			}

			// see if the file exists.
			FileInputStream testStream = new FileInputStream( upgFileName );
			bootpReply.SetBootFile( upgFileName );
			testStream.close();
		}
		catch (FileNotFoundException e)
		{
			return; // can't send reply if the file doesn't exist
		}
		catch (IOException e)
		{}
		sendMessage( bootpReply );
	}


	/**
	 * Names are built from the bootptab entry, e.g. hd "/tftpboot" and bf "r1":
	 * "/tftpboot/r1vrom.srec", "/tftpboot/r1image.srec", "/tftpboot/r1.conf" and
	 * "/tftpboot/r1.slot".
	 */
	public void bootpTabReply( BootpEntry bootpEntry )
	{
		if (bootpEntry == null)
			return; // no point in trying
		// to reply if we
		// don't know whom to respond
		// to

		BootpUpgPacket bootpReply = new BootpUpgPacket( BOOTP_RESPONSE );

		// ready to build the bootpreply packet now

		bootpReply.SetTransactionID( bootpRequest.GetTransactionID() );
		bootpReply.SetSeconds( bootpRequest.GetSeconds() );
		bootpReply.SetYourAddress( bootpEntry.getIPAsInt() );
		bootpReply.SetServerIPAddress( bootpReply.GetClientAddress() );
		bootpReply.SetClientAddress( 0 );

		bootpReply.SetGatewayIPAddress( bootpRequest.GetGatewayIPAddress() );
		bootpReply.SetClientMacAddress( bootpRequest.GetClientMacAddress() );

		bootpReply.setBroadcastFlag( true );

		String reqFile = bootpRequest.GetBootFile();
		boolean noFile = true;

		String upgFileName = "";

		if (bootpEntry.bf != null)
		// if it is null then just return the file as it's requested
		{
			// if I have a file from the tab entry then we make a decision about it
			try
			{
				if (reqFile.endsWith( "vrom.srec" ) || reqFile.endsWith( ".vrom" ))
				{
					upgFileName = bootpEntry.hd + "/" + bootpEntry.bf + "vrom.srec";
				}
				else if (reqFile.endsWith( ".srec" ) || reqFile.endsWith( ".image" ))
				{
					upgFileName = bootpEntry.hd + "/" + bootpEntry.bf + "image.srec";
				}
				else if (reqFile.endsWith( ".conf" ))
				{
					upgFileName = bootpEntry.hd + "/" + bootpEntry.bf + ".conf";
				}
				else if (reqFile.endsWith( ".slot" ))
				{
					upgFileName = bootpEntry.hd + "/" + bootpEntry.bf + ".slot";
				}

				// see if the file exists by opening and closing it.
				FileInputStream testStream = new FileInputStream( upgFileName );
				bootpReply.SetBootFile( upgFileName );
				testStream.close();
				noFile = false;
			}
			catch (FileNotFoundException e)
			{
				noFile = true;
			}
			catch (IOException e)
			{}

			// now see if we have a file in the host name version
			try
			{
				// When it is there, the host's own file is the one named.
				FileInputStream testStream = new FileInputStream( upgFileName + "." + bootpEntry.getName() );
				bootpReply.SetBootFile( upgFileName + "." + bootpEntry.getName() );
				noFile = false;
				testStream.close();
			}
			catch (FileNotFoundException e)
			{}
			catch (IOException e)
			{}
		}

		if (noFile)
		{
			// filename = homedir + / + whatever was in the msg + . + hostname
			// first see if there is a file with the suffix
			String filenamestring = bootpEntry.hd + "/" + reqFile + "." + bootpEntry.getName();

			// the requested file has to lie within the home directory
			if (!isWithinDir( bootpEntry.hd, bootpEntry.hd + "/" + reqFile )
					|| !isWithinDir( bootpEntry.hd, filenamestring ))
			{
				return;
			}

			try
			{
				FileInputStream testStream = new FileInputStream( filenamestring );
				bootpReply.SetBootFile( filenamestring );
				testStream.close();
			}
			catch (FileNotFoundException e)
			{
				bootpReply.SetBootFile( bootpEntry.hd + "/" + reqFile );
			}
			catch (IOException e)
			{}
		}

		sendMessage( bootpReply );
	}


	/**
	 * Canonical paths resolve ".." and symbolic links before the parent chain is walked. Example:
	 * dir "/tftpboot" and path "/tftpboot/../etc/passwd" give "/etc/passwd", whose parents never
	 * equal the base, so the result is false. An IOException also gives false.
	 */
	private static boolean isWithinDir( String dir, String path )
	{
		try
		{
			File base = new File( dir + "/" ).getCanonicalFile();
			for (File f = new File( path ).getCanonicalFile(); f != null; f = f.getParentFile())
			{
				if (f.equals( base ))
					return true;
			}
		}
		catch (IOException e)
		{}
		return false;
	}


	public InetAddress getInetDest( int address )
	{
		InetAddress destIP = null;
		boolean ex = false;

		int byte1 = (address & 0xFF000000) >>> 24;
		int byte2 = (address & 0x00FF0000) >>> 16;
		int byte3 = (address & 0x0000FF00) >>> 8;
		int byte4 = (address & 0x000000FF);
		try
		{
			destIP = InetAddress.getByName( byte1 + "." + byte2 + "." + byte3
					+ "." + byte4 );
		}
		catch (UnknownHostException e)
		{
			ex = true;
		}
		if (ex)
		{ // try the all 1's broadcast address
			try
			{
				destIP = InetAddress.getByName( "255.255.255.255" );
			}
			catch (UnknownHostException e)
			{} // don't expect to hit here

		}
		return destIP;
	}


	// send the bootp reply over UDP
	public void sendMessage( BootpUpgPacket bootpReply )
	{
		System.out.println( "Sending response" );
		InetAddress destIP;
		try
		{
			int destPort = BOOTP_CLIENT;
			System.out.println( "GetGatewayIPAddress = " + bootpRequest.GetGatewayIPAddress() );
			if (bootpRequest.GetClientAddress() != 0)
				destIP = getInetDest( bootpRequest.GetClientAddress() );

			else
			{
				if (bootpRequest.GetGatewayIPAddress() != 0)
				{
					destIP = getInetDest( bootpRequest.GetGatewayIPAddress() );
					destPort = BOOTP_SERVER;
					bootpReply.setBroadcastFlag( true );
				}

				else
					destIP = InetAddress.getByName( "255.255.255.255" );
			}
			System.out.println( "destIP = " + destIP.getHostAddress() );
			// The buffer is sized from GetSize, and PackBytes fills it.
			byte[] message = new byte[ bootpReply.GetSize() ];
			bootpReply.PackBytes( message );
			DatagramPacket packet = new DatagramPacket( message, bootpReply.GetSize(), destIP, destPort );

			sock.send( packet );
		}
		catch (IOException e)
		{
			// the send failed; give up on this reply and carry on with the next request
		}

	}

}
