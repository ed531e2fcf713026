/*
 * Builds and parses the 17-octet vendor area that gives a client its subnet mask and default
 * gateway. A four-octet cookie comes first, then each option as a tag octet, a length octet and a
 * four-octet value, and last an end tag. An option whose value is 0 is left out when packing. Each
 * left-out option moves the later fields six octets to the left, and UnpackBytes undoes this by
 * checking each tag octet.
 */
package shiva.nm.core.bootp;

import shiva.nm.utilities.Trace;

// Class used for packing and unpacking bpReplyInfo packets - these are sent
// back to the client to give it an address mask and default gateway.
public class bpReplyInfo extends packet {


    
    public long m_cookie;
    public int  m_subnetMaskTag;
    public int  m_subnetMaskLength;
    public int  m_subnetMask;
    public int  m_defGatewayTag;
    public int  m_defGatewayLength;
    public int  m_defGateway;
    public int  m_endTag;


    /**
     * Offsets for the layout with both options present; PackBytes and UnpackBytes subtract six for
     * each option left out.
     */
    private final static int cookieOffset = 0;
    private final static int subnetMaskTagOffset = 4;
    private final static int subnetMaskLengthOffset = 5;
    private final static int subnetMaskOffset = 6;
    private final static int defGatewayTagOffset = 10;
    private final static int defGatewayLengthOffset = 11;
    private final static int defGatewayOffset = 12;
    private final static int endTagOffset = 16;


    
    public  bpReplyInfo()
    {
        
        Trace.debug("Making bpReplyInfo...");
        // UnpackBytes never changes the tag fields, so they stay 1 and 3 and serve as the values
        // the incoming tag octets are compared against.
        m_cookie = 0x63825363;
        m_subnetMaskTag = 1;
        m_subnetMaskLength = 4;
        m_subnetMask = 0;
        m_defGatewayTag = 3;
        m_defGatewayLength = 4;
        m_defGateway = 0;
        m_endTag = 255;
        
    }
    
    // returns the size of the reply info sent to a client to set an IP address
    public int GetSize() {
        // Four cookie octets, two six-octet options and the end tag; it stays 17 when options are
        // left out, and the unused trailing octets keep whatever the array held.
        return 17;
    }
    
    public int GetSubnetMask() {
        return m_subnetMask;
    }
    
    public int GetDefGateway() {
        return m_defGateway;
    }
    
    public void SetSubnetMask(int subnetMask) {
        m_subnetMask = subnetMask;
    }
    
    public void SetDefGateway(int defGateway) {
        m_defGateway = defGateway;
    }
    

    
    
    
    // Pack bytes into packet.
    public void PackBytes( byte[] packetBytes)
    {
        int nAdjustOffset = 0;
        PackLong( packetBytes, cookieOffset, m_cookie, 4);
        
        // Example: mask 0 with a gateway set puts the gateway option at 4..9 and the end tag at
        // 10; both 0 put the end tag at 4.
        if (m_subnetMask != 0) {
            PackInt( packetBytes, subnetMaskTagOffset, m_subnetMaskTag, 1);
            PackInt( packetBytes, subnetMaskLengthOffset, m_subnetMaskLength, 1);
            PackInt( packetBytes, subnetMaskOffset, m_subnetMask, 4);
        }
        else
            nAdjustOffset = 6;

        if (m_defGateway != 0) {
            PackInt( packetBytes, defGatewayTagOffset - nAdjustOffset, m_defGatewayTag, 1);
            PackInt( packetBytes, defGatewayLengthOffset - nAdjustOffset, m_defGatewayLength, 1);
            PackInt( packetBytes, defGatewayOffset - nAdjustOffset, m_defGateway, 4);
        }
        else
            nAdjustOffset += 6;
        
        PackInt( packetBytes, endTagOffset - nAdjustOffset , m_endTag, 1);
    }
    
    
    
    
    
        // Unpack bytes in packet.
    public void UnpackBytes( byte[] packetBytes)
    {
        // The inverse of PackBytes: an option whose tag is not in its place is absent, reads as
        // 0, and the fields after it sit six octets to the left.
        int nAdjustOffset = 0;
        m_cookie = UnPackNumber( packetBytes, cookieOffset, 4);
        m_subnetMask = 0;
        m_defGateway = 0;
        // Tag octet 1 at offset 4 means a mask is present; any other octet there is taken as the
        // start of the next option.
        if (UnPackInt( packetBytes, subnetMaskTagOffset, 1) == m_subnetMaskTag) {
            m_subnetMaskLength = UnPackInt( packetBytes, subnetMaskLengthOffset, 1);
            m_subnetMask = UnPackInt( packetBytes, subnetMaskOffset, 4);
        }
        else
            nAdjustOffset = 6;
        if (UnPackInt( packetBytes, defGatewayTagOffset - nAdjustOffset, 1) == m_defGatewayTag) {
            m_defGatewayLength = UnPackInt( packetBytes, defGatewayLengthOffset - nAdjustOffset, 1);
            m_defGateway = UnPackInt( packetBytes, defGatewayOffset - nAdjustOffset, 4);
        }
        else
            nAdjustOffset += 6;
        // Depending on how many options were found, the end tag is read at 16, 10 or 4 and is not
        // checked against 255.
        m_endTag = UnPackInt( packetBytes, endTagOffset - nAdjustOffset, 1);
    }




    // debug toString
    public void Decode()
    {
        // Mask and gateway are logged as signed decimal ints, not in dotted form.
        Trace.debug ("Decoding bpReplyInfo...");
        Trace.debug("cookie - " + m_cookie);
        Trace.debug("subnet mask tag - " + m_subnetMaskTag);
        Trace.debug("subnet mask length - " + m_subnetMaskLength);
        Trace.debug("subnet mask - " + m_subnetMask);
        Trace.debug("def gateway tag - " + m_defGatewayTag);
        Trace.debug("def gateway length - " + m_defGatewayLength);
        Trace.debug("def gateway - " + m_defGateway);
        Trace.debug("end tag - " + m_endTag);     
    }
}
