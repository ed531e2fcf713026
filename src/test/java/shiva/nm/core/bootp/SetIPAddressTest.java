/*
 * Tests the bootp package on loopback. A bpreceiver thread passes each BOOTP packet or raw UDP
 * datagram to an installed handler. The handler's HandlePacket pushes it onto a static blocking
 * queue, which the test thread polls with a timeout. Set-address packets are checked by packing
 * them into a 300-byte buffer and reading the vendor area, and by unpacking those bytes into a
 * second packet. Each receiver is stopped or has its socket closed in finally, so its thread ends
 * before the next test.
 */
package shiva.nm.core.bootp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class SetIPAddressTest
{
    /**
     * Written from the receiver's thread and read by the test thread; poll waits up to its timeout
     * and returns null when nothing came.
     */
    static final LinkedBlockingQueue<bootppacket> handled = new LinkedBlockingQueue<bootppacket>();

    /**
     * Installed with InstallBOOTPHandler, so the test expects GetPacket to yield the decoded
     * bootppacket.
     */
    public static class RecordingHandler extends pkthandler
    {
        public void HandlePacket()
        {
            handled.add((bootppacket) GetPacket());
        }
    }

    static final LinkedBlockingQueue<DatagramPacket> datagrams = new LinkedBlockingQueue<DatagramPacket>();

    /**
     * Installed with InstallUDPHandler, where GetPacket is expected to yield the raw
     * DatagramPacket.
     */
    public static class DatagramHandler extends pkthandler
    {
        public void HandlePacket()
        {
            datagrams.add((DatagramPacket) GetPacket());
        }
    }

    static InetAddress ip(String address) throws Exception
    {
        return InetAddress.getByName(address);
    }

    static byte[] pack(packet p)
    {
        // 300 bytes is the BOOTP packet size that BootpClient and the asserts below use; PackBytes
        // fills the given array.
        byte[] bytes = new byte[300];
        p.PackBytes(bytes);
        return bytes;
    }

    static int[] vendor(byte[] bytes, int length)
    {
        int[] v = new int[length];
        // The vendor area starts at 236, after the fixed header that ends with the 128-byte file
        // name; masking with 0xff turns a byte such as 0xff into 255 rather than -1.
        for (int i = 0; i < length; i++)
            v[i] = bytes[236 + i] & 0xff;
        return v;
    }

    @Test
    public void receiverHandlerGetsTheSetAddressPacket() throws Exception
    {
        bpreceiver receiver = new bpreceiver(-1);
        // Receivers and the handler are installed before StartReceiving, so the first packet
        // already has somewhere to go.
        receiver.InstallReceivers();
        receiver.InstallBOOTPHandler(new RecordingHandler());
        receiver.StartReceiving();
        try
        {
            bpSetIPaddrpacket sent = new bpSetIPaddrpacket("00:80:d3:86:28:00", ip("10.1.2.3"), ip("255.255.255.0"), ip("10.1.2.254"));
            sent.SetServerName("srv");
            assertEquals("srv", sent.GetServerName());
            // The destination port is read back from the receiver's socket, so the test never
            // fixes a port.
            new bpsender(sent, ip("127.0.0.1"), 0, receiver.GetSocket().getLocalPort()).send();
            bootppacket got = handled.poll(5, TimeUnit.SECONDS);
            assertNotNull(got);
            assertEquals(2, got.GetOp());
            assertEquals("00:80:d3:86:28:00", got.GetClientHWAddressStr().toString());
            assertEquals(0x0a010203, got.m_yiaddr);
            byte[] bytes = pack(got);
            assertArrayEquals(new int[] { 0x63, 0x82, 0x53, 0x63, 1, 4, 0xff, 0xff, 0xff, 0, 3, 4, 10, 1, 2, 0xfe, 0xff }, vendor(bytes, 17));

            // Built with other values, so the asserts below pass only if UnpackBytes reads mask
            // and gateway back from the vendor bytes.
            bpSetIPaddrpacket unpacked = new bpSetIPaddrpacket("00:00:00:00:00:00", ip("0.0.0.0"), ip("1.1.1.1"), ip("1.1.1.1"));
            unpacked.UnpackBytes(bytes);
            assertEquals(0xffffff00, unpacked.m_bpReplyInfo.GetSubnetMask());
            assertEquals(0x0a0102fe, unpacked.m_bpReplyInfo.GetDefGateway());
        }
        finally
        {
            receiver.stop();
            receiver.CloseSocket();
        }
    }

    @Test
    public void vendorAreaFollowsTheOptionsGiven() throws Exception
    {
        // gateway only: its option moves to offset 4 and the end tag to 10
        byte[] gatewayOnly = pack(new bpSetIPaddrpacket("00:80:d3:86:28:00", ip("10.1.2.3"), null, ip("10.1.2.254")));
        assertArrayEquals(new int[] { 0x63, 0x82, 0x53, 0x63, 3, 4, 10, 1, 2, 0xfe, 0xff }, vendor(gatewayOnly, 11));
        bpSetIPaddrpacket unpacked = new bpSetIPaddrpacket("00:00:00:00:00:00", ip("0.0.0.0"), ip("1.1.1.1"), ip("1.1.1.1"));
        unpacked.UnpackBytes(gatewayOnly);
        // With no mask option in the bytes, the unpacked mask reads as 0.
        assertEquals(0, unpacked.m_bpReplyInfo.GetSubnetMask());
        assertEquals(0x0a0102fe, unpacked.m_bpReplyInfo.GetDefGateway());

        // neither: the vendor area is left as it was
        bpSetIPaddrpacket neither = new bpSetIPaddrpacket("00:80:d3:86:28:00", ip("10.1.2.3"), null, null);
        neither.SetVendorSpecific(new byte[] { 1, 2, (byte) 0x99 });
        // The fourth byte being 0 shows that nothing, not even an end tag, is written after the
        // given vendor bytes.
        assertArrayEquals(new int[] { 1, 2, 0x99, 0 }, vendor(pack(neither), 4));
    }

    @Test
    public void macAsTextAndAsBytesPackTheSameChaddr() throws Exception
    {
        byte[] fromText = pack(new bpSetIPaddrpacket("00:80:d3:86:28:ab", ip("10.1.2.3")));
        byte[] fromBytes = pack(new bpSetIPaddrpacket(new byte[] { 0, (byte) 0x80, (byte) 0xd3, (byte) 0x86, 0x28, (byte) 0xab }, ip("10.1.2.3")));
        // Bytes 28 to 43 are the 16-byte chaddr field; the six MAC octets fill 28 to 33, so the
        // last octet 0xab lands at 33.
        assertArrayEquals(Arrays.copyOfRange(fromText, 28, 44), Arrays.copyOfRange(fromBytes, 28, 44));
        assertEquals((byte) 0xab, fromText[33]);
    }

    @Test
    public void eachUdpHandlerKeepsItsOwnDatagram() throws Exception
    {
        bpreceiver receiver = new bpreceiver(-1);
        receiver.InstallUDPHandler(new DatagramHandler());
        receiver.StartReceiving();
        DatagramSocket client = new DatagramSocket();
        try
        {
            for (String text : new String[] { "one", "two" })
                client.send(new DatagramPacket(text.getBytes(), 3, ip("127.0.0.1"), receiver.GetSocket().getLocalPort()));
            DatagramPacket[] handed = { datagrams.poll(5, TimeUnit.SECONDS), datagrams.poll(5, TimeUnit.SECONDS) };
            // Each handed packet is read only after both arrived, so if the receiver reused one
            // buffer both would read the same text; sorting removes any dependence on the order
            // they were handed on.
            String[] got = { new String(handed[0].getData(), 0, 3), new String(handed[1].getData(), 0, 3) };
            Arrays.sort(got);
            assertArrayEquals(new String[] { "one", "two" }, got);
        }
        finally
        {
            client.close();
            receiver.CloseSocket();
        }
    }

    @Test
    public void closeSocketEndsTheReceiverWithOrWithoutASocket() throws Exception
    {
        bpreceiver receiver = new bpreceiver(-1);
        receiver.StartReceiving();
        // Closing the socket must end the receiver's thread; join waits at most 5 s before isAlive
        // is checked.
        receiver.CloseSocket();
        receiver.join(5000);
        assertFalse(receiver.isAlive());

        DatagramSocket taken = new DatagramSocket();
        try
        {
            // The port is held by taken, so this receiver gets no socket, and CloseSocket must
            // still end its thread.
            receiver = new bpreceiver(taken.getLocalPort());
            assertNull(receiver.GetSocket());
            receiver.StartReceiving();
            receiver.CloseSocket();
            receiver.join(5000);
            assertFalse(receiver.isAlive());
        }
        finally
        {
            taken.close();
        }
    }
}
