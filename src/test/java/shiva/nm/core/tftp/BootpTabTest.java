/*
 * Tests BOOTPTab, which reads a table of colon-separated lines, each a host name followed by
 * tag=value fields. It also tests BootpUpgradeHandler.bootpTabReply, which answers a request from
 * one entry. @Before writes four lines into a temporary folder: a comment, r1 with a boot file, r2
 * without one, and r4 with only a hardware address.
 */
package shiva.nm.core.tftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import shiva.nm.core.BootpClient;

public class BootpTabTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    String dir;
    BOOTPTab tab;

    @Before
    public void writeTable() throws Exception
    {
        dir = folder.getRoot().getPath();
        File table = folder.newFile("bootptab");
        // The comment line uses r2's MAC, so finding r2 by that MAC shows comment lines are
        // skipped; hd points at the temporary folder, and the last line has no newline.
        Files.write(table.toPath(), ("# sample:ha=0x0080d3862801:ip=9.9.9.9\n"
                + "r1:ht=ethernet:hd=" + dir + ":bf=r1:ha=0x0080d3862800:ip=10.1.2.3\n"
                + "r2:ht=ethernet:hd=" + dir + ":ha=0x0080d3862801:ip=10.1.2.4\n"
                + "r4:ht=ethernet:ha=0x0080d3862804").getBytes());
        tab = new BOOTPTab();
        assertTrue(tab.open(table.getPath()));
    }

    /** The boot file of the handler's reply to a request for file, or null when none comes. */
    String reply(BootpEntry entry, String file) throws Exception
    {
        // The reply is awaited on port 68, and the handler gets its own socket on any free port.
        DatagramSocket client = new DatagramSocket(68);
        DatagramSocket serverSock = new DatagramSocket();
        try
        {
            BootpUpgradeHandler handler = new BootpUpgradeHandler(serverSock, null);
            BootpUpgPacket request = new BootpUpgPacket(1);
            // ha values start with 0x, so substring(2) leaves the 12 hex digits BootpClient.packet
            // expects.
            request.UnpackBytes(BootpClient.packet(1, entry.ha.substring(2), "127.1.1.1", "0.0.0.0", file, 7));
            handler.bootpRequest = request;
            handler.bootpTabReply(entry);
            client.setSoTimeout(1000);
            DatagramPacket in = new DatagramPacket(new byte[1024], 1024);
            client.receive(in);
            assertEquals(2, in.getData()[0]);
            // yiaddr, bytes 16 to 19, must be the entry's address.
            assertEquals(entry.ip, InetAddress.getByAddress(Arrays.copyOfRange(in.getData(), 16, 20)).getHostAddress());
            return BootpClient.text(in.getData(), 108);
        }
        catch (SocketTimeoutException e)
        {
            // No reply within the 1 s timeout counts as none.
            return null;
        }
        finally
        {
            client.close();
            serverSock.close();
        }
    }

    @Test
    public void answersTheSameDeviceTwiceFromTheTable() throws Exception
    {
        folder.newFile("r1vrom.srec");
        folder.newFile("r1image.srec");
        // With bf=r1, a vrom.srec request gets r1vrom.srec under hd, and a .image request gets
        // r1image.srec.
        assertEquals(dir + "/r1vrom.srec", reply(tab.getByMac("0080d3862800"), "x/vrom.srec"));
        assertEquals(dir + "/r1image.srec", reply(tab.getByMac("0080d3862800"), "x.image"));
        // only the host's own file is there
        folder.newFile("r1.conf.r1");
        assertEquals(dir + "/r1.conf.r1", reply(tab.getByMac("0080d3862800"), "x.conf"));
    }

    @Test
    public void entryWithoutBootFileGetsTheRequestedFile() throws Exception
    {
        BootpEntry r2 = tab.getByMac("0080D3862801");
        assertEquals("r2", r2.getName());
        assertNull(r2.bf);
        assertEquals("10.1.2.4", r2.ip);
        // Without bf, the requested name is used under hd; once fw.bin.r2 exists, the name with
        // the entry's name appended is preferred. A path climbing out of hd gets no reply.
        assertEquals(dir + "/fw.bin", reply(r2, "fw.bin"));
        folder.newFile("fw.bin.r2");
        assertEquals(dir + "/fw.bin.r2", reply(r2, "fw.bin"));
        assertNull(reply(r2, "../etc/passwd"));
        // the last line, which has neither, takes no ip or hd from the lines before it
        BootpEntry r4 = tab.getByMac("0080d3862804");
        assertEquals("r4", r4.getName());
        assertNull(r4.ip);
        assertNull(r4.hd);
    }

    @Test
    public void delEntryTakesOutOnlyTheLineOfTheAddress() throws Exception
    {
        // Deleting by address drops only r2's line; the comment line that shares its MAC stays.
        assertTrue(tab.delEntry("10.1.2.4"));
        String table = new String(tab.readTable());
        assertEquals("# sample:ha=0x0080d3862801:ip=9.9.9.9\n"
                + "r1:ht=ethernet:hd=" + dir + ":bf=r1:ha=0x0080d3862800:ip=10.1.2.3\n"
                + "r4:ht=ethernet:ha=0x0080d3862804", table);
        assertFalse(tab.delEntry("10.9.9.9"));
        // An address not in the table returns false and leaves the table as it was.
        assertEquals(table, new String(tab.readTable()));
    }

    @Test
    public void addEntryPutsTheNewLineFirst() throws Exception
    {
        // A table never opened refuses addEntry.
        assertFalse(new BOOTPTab().addEntry("r0", 1, "0080d3862802", "10.1.2.5", dir));
        assertTrue(tab.addEntry("r3", 6, "0080d3862803", "10.1.2.6", dir));
        // Type code 6 is written as tokenring, and the new line comes before the existing ones.
        assertTrue(new String(tab.readTable()).startsWith("r3:ht=tokenring:hd=" + dir + ":"));
        BootpEntry r3 = tab.getByMac("0080d3862803");
        assertEquals("r3", r3.getName());
        assertEquals("tokenring", r3.ht);
        assertEquals("10.1.2.6", r3.ip);
        assertEquals("r1", tab.getByMac("0080d3862800").bf);
    }
}
