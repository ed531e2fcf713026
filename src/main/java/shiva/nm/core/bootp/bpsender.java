package shiva.nm.core.bootp;

import java.net.InetAddress;

/**
 * Class used bootp packet sending.  Sends an udpsender object
 * from port 68 to port 67.
 */

public class bpsender extends udpsender
{ 
    // Send from and to ports for sending BOOTP packets.
    private final static int BOOTP_SEND_TO_PORT =  67; 
    /**
     * 68 is the client port and 67 the server port, so this constructor sends toward the server
     * port.
     */
    private final static int BOOTP_FROM_PORT = 68; 

    public void run () {
        super.run();

    }

 
    public  bpsender(bootppacket bpPacket, InetAddress destIP)
    {
        super(bpPacket, destIP, BOOTP_FROM_PORT, BOOTP_SEND_TO_PORT);
        
    }

    /**
     * For callers that need other ports than the BOOTP pair.
     */
    public  bpsender(packet bpPacket, InetAddress destIP, int sourcePort, int destPort)
    {
        super(bpPacket, destIP, sourcePort, destPort);
        
    }

  
}
