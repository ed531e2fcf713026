package shiva.nm.core.bootp;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

/**
 * Class used for packing and unpacking BOOTP packets -particular for setting the IP address
 * of a user.
 */

public class bpSetIPaddrpacket extends  bootppacket
{

   /**
    * Only the constructors given a mask and gateway create this; otherwise it stays null and the
    * vendor area is not touched.
    */
   bpReplyInfo m_bpReplyInfo;

   /**
    * @param deviceHWAddress     String representation of client hardware address
    */
   public  bpSetIPaddrpacket(String deviceHWAddress)
   {
       // Opcode 2 is a BOOTP reply. The superclass constructor also fills ciaddr from the local
       // host.
       super(2);
       setClientHWAddressFromStr(deviceHWAddress);
   }

   /**
    * @param deviceHWAddress     String representation of client hardware address
    * @param yIPaddr             InetAddress representation of new IP address
    */
   public bpSetIPaddrpacket(String deviceHWAddress, InetAddress yIPaddr) {
       super(2);
       setClientHWAddressFromStr(deviceHWAddress);
       setYIPaddr(yIPaddr);
   }

   /**
    * @param deviceHWAddress     String representation of client hardware address
    * @param yIPaddr             InetAddress representation of new IP address
    * @param subnetMask          InetAddress representation of subnet mask
    * @param defGateway          InetAddress representation of default gateway
    */
   public  bpSetIPaddrpacket(String deviceHWAddress, InetAddress yIPaddr, InetAddress subnetMask, InetAddress defGateway)
   {
       super(2);
       setClientHWAddressFromStr(deviceHWAddress);
       setYIPaddr(yIPaddr);
       m_bpReplyInfo = new bpReplyInfo();
       setMaskAndGateway(subnetMask, defGateway);
    }


   /**
    * @param deviceHWAddressByte byte representation of client hardware address
    * @param yIPaddr             InetAddress representation of new IP address
    */
   public  bpSetIPaddrpacket(byte[] deviceHWAddressByte, InetAddress yIPaddr)
   {
       super(2);
       setClientHWAddressFromByte(deviceHWAddressByte);
       setYIPaddr(yIPaddr);
   }

   /**
    * @param deviceHWAddressByte byte representation of client hardware address
    * @param yIPaddr             InetAddress representation of new IP address
    * @param subnetMask          InetAddress representation of subnet mask
    * @param defGateway          InetAddress representation of default gateway
    */
   public  bpSetIPaddrpacket(byte[] deviceHWAddressByte, InetAddress yIPaddr, InetAddress subnetMask, InetAddress defGateway)
   {
       super(2);
       setClientHWAddressFromByte(deviceHWAddressByte);
       setYIPaddr(yIPaddr);
       m_bpReplyInfo = new bpReplyInfo();
       setMaskAndGateway(subnetMask, defGateway);
   }

   /**
    * yIPaddr must be non-null. Octets are combined most significant first into m_yiaddr.
    */
   public void setYIPaddr(InetAddress yIPaddr) {
       byte[] myAddrBytes = yIPaddr.getAddress();
       m_yiaddr = (myAddrBytes[3] & 0xff) +
                  ((myAddrBytes[2] << 8) & 0x0000ff00) +
                  ((myAddrBytes[1] << 16) & 0x00ff0000) +
                  ((myAddrBytes[0] << 24) & 0xff000000);
   }

   /**
    * Has no effect unless a reply info object exists. A null argument becomes 0, which drops that
    * option when packing.
    */
   public void setMaskAndGateway(InetAddress subnetMask, InetAddress defGateway) {
       int nSubnetMask = 0;
       int nDefGateway = 0;
       if (m_bpReplyInfo != null) {
           if (subnetMask != null) {
               byte[] subnetMaskBytes = subnetMask.getAddress();
               nSubnetMask = (subnetMaskBytes[3] & 0xff) +
                             ((subnetMaskBytes[2] << 8) & 0x0000ff00) +
 	                     ((subnetMaskBytes[1] << 16) & 0x00ff0000) +
			     ((subnetMaskBytes[0] << 24) & 0xff000000);
           }

           if (defGateway != null) {
              byte[] defGatewayBytes = defGateway.getAddress();
              nDefGateway = (defGatewayBytes[3] & 0xff) +
                            ((defGatewayBytes[2] << 8) & 0x0000ff00) +
 	                    ((defGatewayBytes[1] << 16) & 0x00ff0000) +
			    ((defGatewayBytes[0] << 24) & 0xff000000);
           }
           m_bpReplyInfo.SetSubnetMask(nSubnetMask);
           m_bpReplyInfo.SetDefGateway(nDefGateway);
           // PackBytes leaves the vendor area alone without options, so drop what it put there.
           if (nSubnetMask == 0 && nDefGateway == 0)
               m_vend.setLength(0);
       }
   }

   
            // Pack bytes into packet.


   
            public void PackBytes(byte[] packetBytes)
    {
                // This must run before super.PackBytes, which copies m_vend into the packet. When
                // both values are zero, the vendor area keeps its earlier contents.
                if (m_bpReplyInfo != null && (m_bpReplyInfo.GetSubnetMask() != 0 || m_bpReplyInfo.GetDefGateway() != 0)) {
		    byte[] bpReplyInfoMessage = new byte[m_bpReplyInfo.GetSize()];
                    m_bpReplyInfo.PackBytes(bpReplyInfoMessage);
                    SetVendorSpecific(bpReplyInfoMessage);
                }
               super.PackBytes(packetBytes);

    }

	
	   // Unpack bytes in packet.
	   
    public void UnpackBytes(byte[] packetBytes)
    {
        // After the header unpack, m_vend holds all 64 vendor chars. Each char goes back to one
        // byte 0..255 before the reply info is parsed.
        super.UnpackBytes(packetBytes);
	String tempString = new String();
	tempString = m_vend.toString();
	if (m_bpReplyInfo != null)
	    m_bpReplyInfo.UnpackBytes(tempString.getBytes(StandardCharsets.ISO_8859_1));
    }

    // debug toString
    public void Decode() {
        super.Decode();
        if (m_bpReplyInfo != null)
            m_bpReplyInfo.Decode();
    }
	
  
}
