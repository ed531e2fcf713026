/*
 * Tests TFTPServer on port 69 with a BOOTPServer as its parent, which can refuse a file and is
 * told when a session ends. The tests send hand-built TFTP packets: read (opcode 1) or write
 * (opcode 2) requests in octet mode, 512-byte DATA blocks, ACKs and ERROR packets. A DATA block
 * shorter than 512 bytes ends the transfer. Each test waits for port 69 and starts its own server,
 * and @After stops it even when the test failed.
 */
package shiva.nm.core.tftp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import shiva.nm.core.BootpClient;

public class TftpServerTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    TFTPServer server;

    void startServer(TftpParent parent) throws Exception
    {
        BootpClient.waitForFreePort(69);
        server = new TFTPServer(parent);
        // openSocket returns false when the port could not be bound, so the test fails at once
        // rather than sending to no server.
        if (!server.openSocket(69))
            throw new IllegalStateException("port 69 is taken");
        server.start();
    }

    @After
    public void stopServer()
    {
        if (server != null)
            server.stop();
    }

    byte[] content(int size)
    {
        byte[] data = new byte[size];
        // Seeded with the size, so the same size always gives the same bytes; the malformed-packet
        // test relies on this to compare with a freshly made array.
        new Random(size).nextBytes(data);
        return data;
    }

    static byte[] request(int opcode, String file)
    {
        byte[] name = file.getBytes();
        // Layout: 2-byte opcode, file name, 0, "octet", 0; the 6 is the mode's 5 letters plus its
        // terminator, and the zeroed array supplies every 0. For file "a" and opcode 1 that is 0,
        // 1, 'a', 0, octet, 0, 10 bytes.
        byte[] rq = new byte[2 + name.length + 1 + 6];
        rq[1] = (byte) opcode;
        System.arraycopy(name, 0, rq, 2, name.length);
        System.arraycopy("octet".getBytes(), 0, rq, 3 + name.length, 5);
        return rq;
    }

    static DatagramPacket receive(DatagramSocket client) throws Exception
    {
        // 600 bytes holds the largest packet, a 4-byte header plus 512 data bytes.
        DatagramPacket in = new DatagramPacket(new byte[600], 600);
        client.receive(in);
        return in;
    }

    static int word(DatagramPacket p, int at)
    {
        // Big-endian unsigned 16 bits: bytes 0x01 0x02 give 258.
        return ((p.getData()[at] & 0xff) << 8) | (p.getData()[at + 1] & 0xff);
    }

    /** Reads a file; returns its bytes, or throws with the TFTP error code. */
    static byte[] read(String file) throws Exception
    {
        DatagramSocket client = new DatagramSocket();
        client.setSoTimeout(5000);
        try
        {
            byte[] rq = request(1, file);
            client.send(new DatagramPacket(rq, rq.length, InetAddress.getByName("127.0.0.1"), 69));
            ByteArrayOutputStream got = new ByteArrayOutputStream();
            while (true)
            {
                DatagramPacket in = receive(client);
                // Opcode 5 is ERROR, whose next word is the error code; anything else must be
                // DATA, opcode 3.
                if (word(in, 0) == 5)
                    throw new TftpError(word(in, 2));
                assertEquals(3, word(in, 0));
                got.write(in.getData(), 4, in.getLength() - 4);
                byte[] ack = { 0, 4, in.getData()[2], in.getData()[3] };
                // The ACK echoes the block number and goes to the DATA packet's source, which may
                // be a port other than 69.
                client.send(new DatagramPacket(ack, 4, in.getSocketAddress()));
                // A packet under 516 bytes carries under 512 data bytes and ends the file: 1500
                // bytes arrive as 512, 512 and 476.
                if (in.getLength() < 516)
                    return got.toByteArray();
            }
        }
        finally
        {
            client.close();
        }
    }

    static class TftpError extends Exception
    {
        int code;

        TftpError(int code)
        {
            super("TFTP error " + code);
            this.code = code;
        }
    }

    @Test
    public void readsAFileOfSeveralBlocks() throws Exception
    {
        startServer(new BOOTPServer());
        byte[] data = content(1500);
        File file = folder.newFile("image.srec");
        Files.write(file.toPath(), data);
        assertArrayEquals(data, read(file.getPath()));
    }

    @Test
    public void missingFileGetsError1() throws Exception
    {
        startServer(new BOOTPServer());
        try
        {
            read(new File(folder.getRoot(), "none.srec").getPath());
            throw new AssertionError("no error");
        }
        catch (TftpError e)
        {
            // Code 1 is TFTP's file-not-found error.
            assertEquals(1, e.code);
        }
    }

    @Test
    public void writesAFileOfSeveralBlocks() throws Exception
    {
        startServer(new BOOTPServer());
        byte[] data = content(1300);
        File file = new File(folder.getRoot(), "written.conf");
        DatagramSocket client = new DatagramSocket();
        client.setSoTimeout(5000);
        try
        {
            byte[] rq = request(2, file.getPath());
            client.send(new DatagramPacket(rq, rq.length, InetAddress.getByName("127.0.0.1"), 69));
            DatagramPacket ack = receive(client);
            assertEquals(4, word(ack, 0));
            // The server accepts the write with ACK block 0, and later data goes to the address
            // that ACK came from.
            assertEquals(0, word(ack, 2));
            SocketAddress handler = ack.getSocketAddress();
            // at <= data.length sends a final empty block when the size is a multiple of 512; for
            // 1300 bytes the blocks hold 512, 512 and 276, and the loop ends at 1536. Only the low
            // byte of the block number is set, which is enough for three blocks.
            for (int block = 1, at = 0; at <= data.length; block++, at += 512)
            {
                int n = Math.min(512, data.length - at);
                byte[] out = new byte[4 + n];
                out[1] = 3;
                out[3] = (byte) block;
                System.arraycopy(data, at, out, 4, n);
                client.send(new DatagramPacket(out, out.length, handler));
                assertEquals(block, word(receive(client), 2));
                if (block == 1)
                {
                    // as after a lost ACK: the block again is acknowledged again, not written again
                    client.send(new DatagramPacket(out, out.length, handler));
                    assertEquals(block, word(receive(client), 2));
                }
            }
        }
        finally
        {
            client.close();
        }
        // The file equals the data only if the repeated block 1 was not written twice.
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void refusedFileGetsError2() throws Exception
    {
        startServer(new BOOTPServer()
        {
            public boolean tftpValidFileRequest(String reqFile)
            {
                return false;
            }
        });
        File file = folder.newFile("secret.conf");
        try
        {
            read(file.getPath());
            throw new AssertionError("no error");
        }
        catch (TftpError e)
        {
            // A refusal by the parent comes back as code 2, TFTP's access violation.
            assertEquals(2, e.code);
        }
    }

    @Test
    public void malformedPacketsLeaveTheServerServing() throws Exception
    {
        startServer(new BOOTPServer());
        File file = folder.newFile("image.srec");
        Files.write(file.toPath(), content(700));
        DatagramSocket client = new DatagramSocket();
        try
        {
            byte[] unended = new byte[512];
            Arrays.fill(unended, (byte) 'a');
            unended[0] = 0;
            unended[1] = 1;
            // A 512-byte read request with no 0 after the name; the sleeps give the server time to
            // handle each stray packet before the next read shows it still serves.
            client.send(new DatagramPacket(unended, 512, InetAddress.getByName("127.0.0.1"), 69));
            Thread.sleep(300);
            assertArrayEquals(content(700), read(file.getPath()));
            // an ACK with no session, once the read's session has ended
            Thread.sleep(300);
            byte[] stray = { 0, 4, 0, 0 };
            client.send(new DatagramPacket(stray, stray.length, InetAddress.getByName("127.0.0.1"), 69));
            Thread.sleep(300);
            assertArrayEquals(content(700), read(file.getPath()));
        }
        finally
        {
            client.close();
        }
    }

    @Test
    public void closedSocketEndsTheServer() throws Exception
    {
        startServer(new BOOTPServer());
        // The thread is fetched before the socket closes; closing must end it within the 5 s join.
        Thread thread = server.thread;
        server.closeSocket();
        thread.join(5000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void writeThatCannotBeMadeEndsNoSession() throws Exception
    {
        final boolean[] ended = new boolean[1];
        startServer(new BOOTPServer()
        {
            public void tftpSessionEnds(String address, String file)
            {
                ended[0] = true;
            }
        });
        DatagramSocket client = new DatagramSocket();
        client.setSoTimeout(5000);
        try
        {
            byte[] rq = request(2, new File(folder.getRoot(), "none/written.conf").getPath());
            client.send(new DatagramPacket(rq, rq.length, InetAddress.getByName("127.0.0.1"), 69));
            // The server first acknowledges the write with block 0, then sends error 2 when the
            // file cannot be made, and tftpSessionEnds must not be called.
            assertEquals(4, word(receive(client), 0));
            DatagramPacket error = receive(client);
            assertEquals(5, word(error, 0));
            assertEquals(2, word(error, 2));
            Thread.sleep(300);
            assertFalse(ended[0]);
        }
        finally
        {
            client.close();
        }
    }
}
