/*
 * Listens as the BOOTP server on port 67 and passes each packet with op BOOTP_REQUEST to every
 * handler added with InstallBootpHandler(), in the order they were added; other packets are
 * dropped.
 */
package shiva.nm.core.tftp;

import java.util.Vector;

public class BootpUpgReceiver
	extends BpUpgreceiver
{

	public void run()
	{
		super.run();
	}


	public BootpUpgReceiver()
	{
		// The handler Vector's initialiser runs after super() returns, so the Vector exists before
		// InstallReceivers() below.
		super( BOOTP_SERVER );
		InstallReceivers();
	}


	Vector m_installedBootpHandlers
		= new Vector();


	// Creates a receive-packet method for ReceiveBootpUpgPacket, looked up by name,
	// and installs it as the BOOTP receiver.
	public void InstallReceivers()
	{
		super.InstallReceivers();

		InstallBOOTPReceiver( CreateReceivePktMethod( "ReceiveBootpUpgPacket" ) );
	}


	private static final int BOOTP_SERVER = 67;


	public void ReceiveBootpUpgPacket( Object receivePacket )
	{
		BootpUpgPacket receivedPacket = (BootpUpgPacket) receivePacket;
		if (PacketIsInteresting( receivedPacket ))
		{
			ProcessBootPHandlers( receivedPacket );
		}
	}


	public void ProcessBootPHandlers( BootpUpgPacket bpPacket )
	{
		for (int i = 0; i < m_installedBootpHandlers.size(); i++)
		{
			// Each handler receives the same packet object.
			ProcessHandler( m_installedBootpHandlers.elementAt( i ), bpPacket );
		}
	}


	public void InstallBootpHandler( Object myHandler )
	{
		m_installedBootpHandlers.addElement( myHandler );
	}


	public static int	BOOTP_REQUEST	= 1;

	public static int	BOOTP_REPLY		= 2;


	// is this packet for me?
	public boolean PacketIsInteresting( BootpUpgPacket receivedPacket )
	{
		// Only op 1 passes; replies (op 2) and any other value are ignored.
		if (receivedPacket.m_op != BOOTP_REQUEST)
			return false;
		return true;
	}

}
