package shiva.nm.core.tftp;

import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.util.Vector;

import shiva.nm.core.bootp.udpreceiver;

// A BOOTP/DHCP Packet Receiver

public class BpUpgreceiver extends udpreceiver
{
	public void run()
	{
		super.run();
	}	
    
    public BpUpgreceiver(int nListenOnPort)
    {
        super(nListenOnPort);    
    }

    Vector m_InstalledBOOTPReceivers = new Vector();
    Vector m_InstalledBOOTPHandlers = new Vector();
    
    public byte macAdd[];
    /** 
     * Install default Receivers in the system 
     */
    public void InstallReceivers()
    {
        // Install UDPReceiver for our Base UDP class
        InstallUDPReceiver(CreateReceivePktMethod("ReceiveBPPacket")); 
    }
    
    /**
     * Receive a BOOTP Packet from the UDP Base Class. 
     * Parse the packet and call the Receivers 
     * @param receivePacket UDP Packet
     */
    public void ReceiveBPPacket(Object receivePacket)
    {
        // Create a BOOTP Packet to receive UDP/IP packet
        BootpUpgPacket receivedBOOTPpacket = new BootpUpgPacket(1);
       
        // Parse the incoming Packet
        receivedBOOTPpacket.UnpackBytes(((DatagramPacket) receivePacket).getData());
        macAdd = receivedBOOTPpacket.GetClientHWAddress();
        System.out.println("macAdd in BpUgreceiver.ReceiveBPPacket() is = "+macAdd);
        
        // Also put the src IP Address
        receivedBOOTPpacket.setSrcAddress(((DatagramPacket) receivePacket).getAddress());
        
        // Empty the Receivers, if any
        ProcessBootPReceivers(receivedBOOTPpacket);
    } //end of receiveBPPacket()

        
    /**
     * Process all the Packet Receivers Installed by the Application 
     * @param receivedBOOTPPacket BOOTP Packet
     */
    public void ProcessBootPReceivers(BootpUpgPacket receivedBOOTPPacket)
    {
        for (int i = 0; i < m_InstalledBOOTPReceivers.size(); i++)
        {
            Method thisMethod = (Method) m_InstalledBOOTPReceivers.elementAt(i);
            // Call the receiver
            CallPktReceiver(thisMethod, receivedBOOTPPacket);
        }
    }

    /**
     * Pass the packet to all the installed BOOTP Packet handlers 
     * @param receivedBOOTPPacket BOOTP Packet
     */
    public void ProcessBootPHandlers(BootpUpgPacket receivedBOOTPPacket)
    {
        for (int i = 0; i < m_InstalledBOOTPHandlers.size(); i++)
        {
            ProcessHandler(m_InstalledBOOTPHandlers.elementAt(i), receivedBOOTPPacket);
        }
    }

    /**
     * Install a BootpPacket Receiver in the System 
     * @param MyReceiver Reflection Method to manage call back procedure 
     */
    public void InstallBOOTPReceiver(Method MyReceiver)
    {
        m_InstalledBOOTPReceivers.addElement(MyReceiver);
    }

    /**
     * Install a BOOTP Packet Handlers in the System 
     * @param MyBOOTPHandler Object that will handle WorkItems
     */
    public void InstallBOOTPHandler(Object MyBOOTPHandler)
    {
        m_InstalledBOOTPHandlers.addElement(MyBOOTPHandler);
    }

}
