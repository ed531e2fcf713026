package shiva.nm.core.bootp;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Vector;

import shiva.nm.core.bootp2.BootpSubSystem;
import shiva.nm.core.bootp2.DetermineBootpContext;
import shiva.nm.core.bootp2.IDVBootpRelayServer;
import shiva.nm.core.bootp2.MacAddress;

/**
 * Listens on one UDP socket and hands each received datagram first to every installed receiver
 * method, then to every installed handler object.
 */
public class udpreceiver extends pktreceiver
{
	DatagramPacket m_receivePacket;
	DatagramSocket m_listenOnSocket;
	
	Vector m_InstalledUDPReceivers;		
	Vector m_InstalledUDPHandlers;
	
	
	BootpSubSystem TheBootpSubSystem;
	IDVBootpRelayServer TheRelayServer;
	int Context;
	
	/**
	 * Every received datagram goes through both dispatch lists in turn. Returns when there is no
	 * socket, or when the receive fails, as it does once CloseSocket has closed the socket.
	 */
	public void run()
	{
		if (m_listenOnSocket == null)
			return;
		for (;;)
		{
			/* listen for packet */
			try 
			{
				// Blocks until a datagram arrives. Each round gets a packet and buffer of its own,
				// so a handler thread keeps the bytes it was given.
				m_receivePacket = new DatagramPacket(new byte[1024], 1024);
				m_listenOnSocket.receive(m_receivePacket);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				return;
			}
			
			/* if it is of interest to any.. then send the packet to it */
			ProcessUDPReceivers(m_receivePacket);
			ProcessUDPHandlers(m_receivePacket);
		}
	}

	/**
	 * A negative port binds any free port, and port 67 chooses its setup from the BOOTP context.
	 * Any other port is bound directly.
	 */
	public udpreceiver(int nListenOnPort)
	{
		// Datagrams longer than 1024 bytes are cut to fit this buffer.
		byte message[] = new byte[1024];
		m_receivePacket = new DatagramPacket(message, message.length);
		
		try 
		{
			if (nListenOnPort < 0)
			{
				m_listenOnSocket = new DatagramSocket();
			}
			else if (nListenOnPort == 67) // BOOTP server port
			{
				
				DetermineBootpContext TheDetermineBootpContext = new DetermineBootpContext();
				Context = TheDetermineBootpContext.getContext();
				System.out.println("Returned Context = " + Context);
				
				// Context 1 binds port 67. Context 2 binds a free port and starts a relay server
				// on it, and 3 binds 67 with a relay server. Context 0 and other values create no
				// socket.
				switch(Context)
				{
					case 0:
					{
						// Need to Display Dialog box to the user.
						System.out.println("No Bootp Server Available.  Need to Display Dialog");
						break;
					}
					
					case 1:
					{
						m_listenOnSocket = new DatagramSocket(nListenOnPort);
						break;
					}
					
					case 2:
					{
						// The relay server is given this socket's local port, so the port must be
						// read after binding.
						m_listenOnSocket = new DatagramSocket(); // any free port
						MacAddress TestMacAddress = new MacAddress("000000000000");
						TheRelayServer = new IDVBootpRelayServer(TestMacAddress.getBytes(), m_listenOnSocket.getLocalPort());
						TheRelayServer.start();
						break;
					}
					case 3:
					{
				// create socket on Bootp port, and the bootp RelayServer
									
						m_listenOnSocket = new DatagramSocket(nListenOnPort);
						MacAddress TestMacAddress = new MacAddress("000000000000");
						TheRelayServer = new IDVBootpRelayServer(TestMacAddress.getBytes(), nListenOnPort);
						TheRelayServer.start();
						break;
					}							
					default:
					{
						break;
					}
				}	
			}
			else
			{
				m_listenOnSocket = new DatagramSocket(nListenOnPort);
			}
		}
		catch (SocketException e)
		{
			e.printStackTrace();
		}

		// The lists are created even when socket setup failed, so install calls still work.
		m_InstalledUDPReceivers = new Vector();		
		m_InstalledUDPHandlers = new Vector();
	}

	
	public udpreceiver()
	{
		this(-1);
	}

	/**
	 * The relay server is stopped only in the IDVONLY and BOTH contexts, and only if one was
	 * started. There is no socket to close when binding failed or the context gave none.
	 */
	public void CloseSocket()
	{
		if (m_listenOnSocket != null)
			m_listenOnSocket.close();
		System.out.println("udpreceiver: Am closing socket");
		
		if ((Context == DetermineBootpContext.IDVONLY) ||
			(Context == DetermineBootpContext.BOTH))
		{
			if (TheRelayServer != null)
			{
				TheRelayServer.stop();
			}
		}
	
	}
	
	/* pass the packet to each installed receiver method */
	public void ProcessUDPReceivers(DatagramPacket receivePacket)
	{
		for (int i = 0; i < m_InstalledUDPReceivers.size(); i++)
		{
			Method udpReceiverMethod = (Method)m_InstalledUDPReceivers.elementAt(i);

			CallPktReceiver(udpReceiverMethod, receivePacket);	
		
		}
	}
	public void ProcessUDPHandlers(DatagramPacket receivePacket)
	{
		for (int i = 0; i < m_InstalledUDPHandlers.size(); i++)
		{
			ProcessHandler(m_InstalledUDPHandlers.elementAt(i), receivePacket);
		}
	}
	
	public void InstallUDPReceiver(Method receivePacketMethod)
	{
		m_InstalledUDPReceivers.addElement(receivePacketMethod);	
	}
	
	public void InstallUDPHandler(Object myUDPHandler)
	{
		m_InstalledUDPHandlers.addElement(myUDPHandler);
	}

	public DatagramSocket GetSocket()
	{
		return m_listenOnSocket;
	}
	
	/**
	 * Both lists are null afterwards, so no install or dispatch may follow.
	 */
	public void cleanup()
	{
		/* execute the "stop" method of m_InstalledUDPReceivers and remove all of the elements */
		for (int i = 0; i < m_InstalledUDPReceivers.size(); i++)
		{
			Object currHandler = m_InstalledUDPReceivers.elementAt(i);
			if (currHandler instanceof Thread)
			{
				((Thread) currHandler).stop();	
			}
		}
		m_InstalledUDPReceivers.removeAllElements();
		m_InstalledUDPReceivers = null;
		
		for (int i = 0; i < m_InstalledUDPHandlers.size(); i++)
		{
			Object currHandler = m_InstalledUDPHandlers.elementAt(i);
			if (currHandler instanceof Thread)
			{
				((Thread) currHandler).stop();	
			}
		}

		m_InstalledUDPHandlers.removeAllElements();
		m_InstalledUDPHandlers = null;

	}
}
