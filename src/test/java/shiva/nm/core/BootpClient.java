package shiva.nm.core;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

/**
 * Test client: builds BOOTP packets and trades them with a server on 127.0.0.1.
 */
public class BootpClient
{
    /** A 300-byte BOOTP packet; mac is 12 hex digits. */
    public static byte[] packet(int op, String mac, String ciaddr, String giaddr, String file, int xid) throws Exception
    {
        byte[] p = new byte[300];
        p[0] = (byte) op;
        p[1] = 1;
        p[2] = 6;
        for (int i = 0; i < 4; i++)
            p[4 + i] = (byte) (xid >>> (24 - 8 * i));
        System.arraycopy(InetAddress.getByName(ciaddr).getAddress(), 0, p, 12, 4);
        System.arraycopy(InetAddress.getByName(giaddr).getAddress(), 0, p, 24, 4);
        for (int i = 0; i < 6; i++)
            p[28 + i] = (byte) Integer.parseInt(mac.substring(2 * i, 2 * i + 2), 16);
        byte[] name = file.getBytes();
        System.arraycopy(name, 0, p, 108, name.length);
        return p;
    }

    /**
     * Sends the request from clientPort (0: any) to 127.0.0.1:serverPort, again each second, and
     * returns the first reply with the request's xid, or null after waitMs.
     */
    public static byte[] exchange(int clientPort, int serverPort, byte[] request, int waitMs) throws Exception
    {
        DatagramSocket client = new DatagramSocket(clientPort);
        try
        {
            long end = System.currentTimeMillis() + waitMs;
            long nextSend = 0;
            while (System.currentTimeMillis() < end)
            {
                if (System.currentTimeMillis() >= nextSend)
                {
                    client.send(new DatagramPacket(request, request.length, InetAddress.getByName("127.0.0.1"), serverPort));
                    nextSend = System.currentTimeMillis() + 1000;
                }
                byte[] buf = new byte[1024];
                DatagramPacket reply = new DatagramPacket(buf, buf.length);
                client.setSoTimeout(200);
                try
                {
                    client.receive(reply);
                }
                catch (SocketTimeoutException e)
                {
                    continue;
                }
                if (reply.getLength() >= 300 && field(buf, 4, 4).equals(field(request, 4, 4)))
                    return Arrays.copyOf(buf, reply.getLength());
            }
            return null;
        }
        finally
        {
            client.close();
        }
    }

    /**
     * Waits up to 15 s until the port can be bound: a socket closed while a thread is blocked on
     * it lets its port go only when that thread has woken.
     */
    public static void waitForFreePort(int port) throws Exception
    {
        for (int i = 0; i < 150; i++)
        {
            try
            {
                new DatagramSocket(port).close();
                return;
            }
            catch (java.net.SocketException e)
            {
                Thread.sleep(100);
            }
        }
    }

    /** The bytes from..from+length as lower-case hex. */
    public static String field(byte[] data, int from, int length)
    {
        StringBuilder s = new StringBuilder();
        for (int i = from; i < from + length; i++)
            s.append(String.format("%02x", data[i] & 0xff));
        return s.toString();
    }

    /** The NUL-ended text at offset from. */
    public static String text(byte[] data, int from)
    {
        int end = from;
        while (end < data.length && data[end] != 0)
            end++;
        return new String(data, from, end - from);
    }
}
