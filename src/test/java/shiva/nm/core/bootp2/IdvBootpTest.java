package shiva.nm.core.bootp2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;

import shiva.nm.core.BootpClient;

/**
 * Runs on the stand-in connector library, which plays the IDV BOOTP server on the port
 * IDV_BOOTP_PORT (set by the build).
 */
public class IdvBootpTest
{
    /**
     * If the variable is unset, getenv gives null and parseInt throws, so the class fails to load.
     */
    static final int IDV_PORT = Integer.parseInt(System.getenv("IDV_BOOTP_PORT"));

    /** Waits until an earlier test's connector has let the stand-in's port go. */
    @Before
    public void waitForThePort() throws Exception
    {
        BootpClient.waitForFreePort(IDV_PORT);
    }

    static void send(DatagramSocket client, byte[] request) throws Exception
    {
        // One send with no retry; callers loop when they need an answer.
        client.send(new DatagramPacket(request, request.length, InetAddress.getByName("127.0.0.1"), IDV_PORT));
    }

    @Test
    public void subSystemAnswersThroughTheConnector() throws Exception
    {
        IDVBootpSubSystem sub = new IDVBootpSubSystem();
        sub.setUserData(InternalBootpSubSystemTest.device());
        sub.start();
        try
        {
            byte[] reply = BootpClient.exchange(0, IDV_PORT, BootpClient.packet(1, "0080d3862800", "0.0.0.0", "0.0.0.0", "foo.vrom", 0x3001), 10000);
            assertEquals(2, reply[0]);
            assertEquals("00003001", BootpClient.field(reply, 4, 4));
            assertEquals("0a010203", BootpClient.field(reply, 16, 4));
            assertEquals("7f000001", BootpClient.field(reply, 20, 4));
            assertEquals("/fw/dev.vrom", BootpClient.text(reply, 108));
            reply = BootpClient.exchange(0, IDV_PORT, BootpClient.packet(1, "0080d3862800", "0.0.0.0", "0.0.0.0", "foo.conf", 0x3002), 10000);
            // A .conf request name picks the device's config path instead.
            assertEquals("/fw/dev.conf", BootpClient.text(reply, 108));
        }
        finally
        {
            sub.stop();
        }
    }

    /** Sends the request until the server hands on a packet that carries its xid; returns it. */
    static DatagramPacket handedOn(LinkedBlockingQueue<DatagramPacket> got, DatagramSocket client, int xid) throws Exception
    {
        byte[] request = BootpClient.packet(1, "0080d3862800", "0.0.0.0", "0.0.0.0", "foo.vrom", xid);
        // Up to 20 rounds of one send and a 1 s wait; a packet carrying another xid, such as one
        // handed on late from an earlier send, is skipped.
        for (int i = 0; i < 20; i++)
        {
            send(client, request);
            DatagramPacket p = got.poll(1, TimeUnit.SECONDS);
            if (p != null && BootpClient.field(p.getData(), 4, 4).equals(BootpClient.field(request, 4, 4)))
                return p;
        }
        throw new AssertionError("nothing handed on");
    }

    @Test
    public void serverHandsEachRequestItsOwnBytes() throws Exception
    {
        LinkedBlockingQueue<DatagramPacket> got = new LinkedBlockingQueue<DatagramPacket>();
        IDVBootpServer server = new IDVBootpServer(new MacAddress("0080d3862800").getBytes());
        // The observer gets each handed-on request as a DatagramPacket, and the queue carries it
        // to the test thread.
        server.addObserver((o, arg) -> got.add((DatagramPacket) arg));
        server.start();
        DatagramSocket client = new DatagramSocket();
        try
        {
            DatagramPacket first = handedOn(got, client, 0x5001);
            handedOn(got, client, 0x5002);
            // first is checked only after the second request was handed on, so it still shows xid
            // 5001 only if each packet kept its own buffer.
            assertEquals("00005001", BootpClient.field(first.getData(), 4, 4));
        }
        finally
        {
            server.stop();
            client.close();
        }
    }

    /** What DoesIDVDeviceNeedFirmware hands its observer while request (or nothing) is sent. */
    static Object firmwareCheck(byte[] request) throws Exception
    {
        // One-element arrays let the lambda hand its argument out; both are read and written under
        // the done monitor, so result is seen together with done.
        final Object[] result = new Object[1];
        final boolean[] done = new boolean[1];
        DoesIDVDeviceNeedFirmware check = new DoesIDVDeviceNeedFirmware(new MacAddress("0080d3af9400").getBytes());
        check.addObserver((o, arg) -> {
            synchronized (done)
            {
                result[0] = arg;
                done[0] = true;
            }
        });
        check.start();
        DatagramSocket client = new DatagramSocket();
        try
        {
            // 100 rounds of 100 ms give about 10 s; the request is resent each round until the
            // observer has answered.
            for (int i = 0; i < 100; i++)
            {
                synchronized (done)
                {
                    // With request null nothing is sent, and the check is expected to answer on
                    // its own, with null.
                    if (done[0])
                        return result[0];
                }
                if (request != null)
                    send(client, request);
                Thread.sleep(100);
            }
            throw new AssertionError("no answer");
        }
        finally
        {
            client.close();
        }
    }

    @Test
    public void firmwareCheckSaysWhetherTheRequestNamesABootFile() throws Exception
    {
        IDVBootpInfo info = (IDVBootpInfo) firmwareCheck(BootpClient.packet(1, "0080d3af9400", "0.0.0.0", "0.0.0.0", "fw.image", 1));
        // A request naming a boot file makes the check report that the device needs firmware; an
        // empty name reports that it does not.
        assertTrue(info.getNeedFirmware());
        // Each check binds the port, so the next one waits until the previous one has let it go.
        waitForThePort();
        info = (IDVBootpInfo) firmwareCheck(BootpClient.packet(1, "0080d3af9400", "0.0.0.0", "0.0.0.0", "", 2));
        assertFalse(info.getNeedFirmware());
        waitForThePort();
        assertNull(firmwareCheck(null));
    }

    @Test
    public void relayForwardsARequestToALocalPort() throws Exception
    {
        DatagramSocket target = new DatagramSocket();
        target.setSoTimeout(500);
        DatagramSocket client = new DatagramSocket();
        // The relay forwards to target's local port; target's 500 ms timeout and the 40 rounds
        // below cap the wait at about 20 s.
        IDVBootpRelayServer relay = new IDVBootpRelayServer(new byte[6], target.getLocalPort());
        relay.start();
        try
        {
            byte[] request = BootpClient.packet(1, "0080d3862800", "0.0.0.0", "0.0.0.0", "foo.vrom", 0x4001);
            DatagramPacket in = new DatagramPacket(new byte[1024], 1024);
            for (int i = 0; ; i++)
            {
                assertTrue("nothing forwarded", i < 40);
                send(client, request);
                try
                {
                    target.receive(in);
                    break;
                }
                catch (SocketTimeoutException e)
                {
                }
            }
            // The forwarded datagram must be the request byte for byte.
            assertArrayEquals(request, Arrays.copyOf(in.getData(), in.getLength()));
        }
        finally
        {
            relay.stop();
            client.close();
            target.close();
        }
    }

    @Test
    public void setAddressReplyReachesTheRequestingClient() throws Exception
    {
        IDVSetAddressData data = new IDVSetAddressData();
        data.setYourIPAddress(InetAddress.getByName("10.1.2.3"));
        data.setNetMask(InetAddress.getByName("255.255.255.0"));
        data.setDefGW(InetAddress.getByName("10.1.2.254"));
        data.setClientHardAddress("00:a0:c9:14:c8:29");
        byte[] reply = data.getData();
        assertEquals(300, reply.length);
        assertEquals(2, reply[0]);
        assertEquals("0a010203", BootpClient.field(reply, 16, 4));
        assertEquals("00a0c914c829", BootpClient.field(reply, 28, 6));
        assertEquals("63825363" + "000104ffffff00" + "03040a0102fe" + "ff", BootpClient.field(reply, 236, 18));

        IDVBootpConnector connector = new IDVBootpConnector();
        assertTrue(connector.initBootpSrvAccessWrapper());
        DatagramSocket client = new DatagramSocket();
        client.setSoTimeout(3000);
        try
        {
            // The request is sent first, so findBootpRequestWrapper has a request from that MAC to
            // find before the reply is sent.
            send(client, BootpClient.packet(1, "00a0c914c829", "0.0.0.0", "0.0.0.0", "", 5));
            assertTrue(connector.findBootpRequestWrapper(new MacAddress("00a0c914c829").getBytes()));
            connector.receiveBootpRequestWrapper();
            assertTrue(connector.sendBootpReplyWrapper(reply));
            DatagramPacket in = new DatagramPacket(new byte[1024], 1024);
            client.receive(in);
            // The client must get the 300-byte reply unchanged within its 3 s timeout.
            assertArrayEquals(reply, Arrays.copyOf(in.getData(), in.getLength()));
        }
        finally
        {
            connector.stopBootpSrvAccess();
            client.close();
        }
    }
}
