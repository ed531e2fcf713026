/*
 * Sends one packed packet as a single UDP datagram on a thread of its own. The constructor chosen
 * decides the socket: either one is bound to the given source port and closed after the send, or
 * the caller's socket is used and left open. send() starts the thread, and run() packs the packet
 * into a buffer sized by GetSize before sending; I/O errors are printed, not rethrown.
 */
package shiva.nm.core.bootp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class udpsender extends Thread
{
	packet m_packet;
	InetAddress m_destIP;
	int m_destPort;
	int m_sourcePort;
	DatagramSocket m_socket;
	boolean m_bCloseSocketAfterSend;
	
	public void run()
	{
		try 
		{
			byte message[] = new byte[m_packet.GetSize()];
			m_packet.PackBytes(message);

			DatagramPacket packet = new DatagramPacket(message, m_packet.GetSize(), m_destIP, m_destPort);
			
			// Only the source-port constructor leaves the socket null, so the socket is created
			// here rather than at construction.
			if (m_socket == null)
			{
				m_socket = new DatagramSocket(m_sourcePort);
			}
			
			m_socket.send(packet);
			if (m_bCloseSocketAfterSend)
			{
				m_socket.close();
			}
		}
		catch (IOException  ioe)
		{
			ioe.printStackTrace();
			// The null check covers a failure while binding the new socket, when there is nothing
			// to close.
			if (m_bCloseSocketAfterSend && m_socket != null)
			{
				m_socket.close();
			}
		}
	}	

	/**
	 * A Thread can be started only once, so each udpsender sends at most one datagram.
	 */
	public void send()
	{
		start();
	}	
	
	public void setDestIP(InetAddress destIP)
	{
		m_destIP = destIP;
	}
		
	/** creates a sender thread, creating a new socket for each send **/
	public udpsender(packet udpData, InetAddress destIP, int sourcePort, int destPort)
	{
		m_destIP = destIP;
		m_packet = udpData;
		m_sourcePort = sourcePort;
		m_destPort = destPort;
		m_socket = null;
		m_bCloseSocketAfterSend = true;
	}
	
	
	/** uses provided socket.. does not close socket / or create a new socket after done **/
	public udpsender(packet udpData, InetAddress destIP, int destPort, DatagramSocket sendFromSocket)
	{
		m_destIP = destIP;
		m_packet = udpData;
		m_sourcePort = 0;
		m_destPort = destPort;
		m_socket = sendFromSocket;
		m_bCloseSocketAfterSend = false;
	}

}
