package shiva.nm.core.bootp;

import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.util.Vector;

/**
 * This class is responsible for listening for the BOOTP packets coming back
 * from users.  Handling of BOOTP packets is through callback functions.
 */

public class bpreceiver extends udpreceiver
{

    public void run() {
        super.run();
    }

    /**
     * The instance initializer below creates both lists after super returns and before the rest of
     * this constructor runs.
     */
    public bpreceiver(int nListenOnPort)
    {
        super(nListenOnPort);
    }

    Vector m_InstalledBOOTPReceivers;
    Vector m_InstalledBOOTPHandlers;


    // Initialize the receiver and handler lists.
    {

        m_InstalledBOOTPReceivers = new Vector();
        m_InstalledBOOTPHandlers = new Vector();
    }

    /**
     * The callback must be a public method taking Object; otherwise CreateReceivePktMethod returns
     * null.
     */
    public void InstallReceivers()
    {

        // Install upd receiver function to run when BOOTP packet are detected.
        InstallUDPReceiver(CreateReceivePktMethod("ReceiveBPPacket"));
    }


    // This is a callback function to decode the received BOOTP packet
    // and pass it on to installed BOOTP receivers and handlers.
    public void ReceiveBPPacket(Object receivePacket)
    {
        // The opcode constructor is used so m_chaddr and the buffers exist. UnpackBytes then
        // overwrites op and every header field. The datagram buffer must hold at least 300 bytes.
        bootppacket receivedBOOTPpacket = new bootppacket(1);


        // Decode BOOTP parts of packet.
        receivedBOOTPpacket.UnpackBytes(((DatagramPacket)receivePacket).getData());


        // Call BOOTP receivers.
        ProcessBootPReceivers(receivedBOOTPpacket);

        // Call BOOTP handelers.
        ProcessBootPHandlers(receivedBOOTPpacket);

    }

    // Call BOOTP receiver functions.
    public void ProcessBootPReceivers(bootppacket receivedBOOTPPacket)
    {

        //Go through installed receivers, call them.
        for (int i=0; i < m_InstalledBOOTPReceivers.size(); i++)
        {

            // Runs synchronously on the listening thread, in install order, before any handler
            // starts. All receivers and handlers get the same packet object.
            Method bootpReceiverMethod = (Method)m_InstalledBOOTPReceivers.elementAt(i);
            CallPktReceiver( bootpReceiverMethod, receivedBOOTPPacket);

        }

    }


    // Pkt handlers process received BOOTP packet without blocking the
    // receiver thread.
    public void ProcessBootPHandlers( bootppacket receivedBOOTPPacket)
    {

        //Go through installed clones of handlers, start them.
        for (int i=0; i < m_InstalledBOOTPHandlers.size(); i++)
        {
            // Each entry acts as a prototype that is cloned per packet. Each handler adds a 20 ms
            // pause before the next packet is read.
            ProcessHandler(m_InstalledBOOTPHandlers.elementAt(i), receivedBOOTPPacket);
        }

    }

    // This function allows you to install a receiver function to be called
    // when packets arrive.  These receivers are run in the BOOTP listening thread,
    // so they should exit quickly and be threadsafe.
    public void InstallBOOTPReceiver(Method receivePacketMethod)
    {
        // Methods are invoked on this receiver object, so they must be declared on its class or a
        // supertype.
        m_InstalledBOOTPReceivers.addElement(receivePacketMethod);
    }

	
    //Clone of a handler (based off of the pkthandler class)  is set up and passed in here.
    //When the receiving thread receives a BOOT packet, it will call your handler method
    //running in its own thread.
    public void InstallBOOTPHandler(Object myBOOTPHandler)
    {
        // Must be a pkthandler, or ProcessHandler fails with ClassCastException.
        m_InstalledBOOTPHandlers.addElement(myBOOTPHandler);
    }

}
