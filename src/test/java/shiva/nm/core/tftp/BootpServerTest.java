/*
 * Tests BootMapFile, a store of named sections that each hold a device's MAC, address and boot
 * file paths, saved to and loaded from a file in a temporary folder. It also tests the BOOTPServer
 * that answers on port 67 from such a file. Lookups go by section name, MAC or address, and adding
 * an entry for a MAC already present replaces its section.
 */
package shiva.nm.core.tftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import shiva.nm.core.BootpClient;

public class BootpServerTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static BootMapEntry entry(String mac, String vrom, String image, String conf, String ip)
    {
        // slotFile is left unset here.
        BootMapEntry e = new BootMapEntry();
        e.macAddress = mac;
        e.vromFile = vrom;
        e.imagFile = image;
        e.confFile = conf;
        e.ipAddress = ip;
        return e;
    }

    BootMapFile twoSections() throws Exception
    {
        String map = new File(folder.getRoot(), "boot.map").getPath();
        BootMapFile file = new BootMapFile(map);
        file.open();
        file.addEntry(entry("0080d3862800", "/a/vrom", "/a/image", "null", "10.1.2.3"), "first");
        file.addEntry(entry("0080d3862801", "/b/vrom", "/b/image", "/b/conf", "10.1.2.4"), "second");
        file.saveFile();
        // A fresh object loads what was saved, so lookups read the file rather than the first
        // object's memory.
        BootMapFile loaded = new BootMapFile(map);
        loaded.open();
        loaded.loadFile();
        return loaded;
    }

    static void assertSecond(BootMapEntry e)
    {
        assertEquals("0080d3862801", e.macAddress);
        assertEquals("/b/vrom", e.vromFile);
        assertEquals("/b/image", e.imagFile);
        // An unset slot file reads back as the text "null".
        assertEquals("null", e.slotFile);
        assertEquals("/b/conf", e.confFile);
        assertEquals("10.1.2.4", e.ipAddress);
    }

    @Test
    public void lookupsFindTheSecondSection() throws Exception
    {
        BootMapFile map = twoSections();
        // Name and MAC lookups ignore case.
        assertSecond(map.getEntryOnName("SECOND"));
        assertSecond(map.getEntryOnMac("0080D3862801"));
        assertSecond(map.getEntryOnIP("10.1.2.4"));
        assertEquals("second", map.getEntryOnMac("0080d3862801").name);
        assertEquals("second", map.getEntryOnIP("10.1.2.4").name);
        assertNull(map.getEntryOnName("third"));
        assertNull(map.getEntryOnMac("0080d3862899"));
        assertNull(map.getEntryOnIP("10.1.2.9"));
        // A map with no file loaded finds nothing.
        assertNull(new BootMapFile().getEntryOnIP("10.1.2.9"));
    }

    @Test
    public void addEntryReplacesTheSectionOfAKnownMac() throws Exception
    {
        BootMapFile map = twoSections();
        map.addEntry(entry("0080d3862800", "/c/vrom", "/c/image", "null", "10.1.2.5"), "renamed");
        // The old section name is gone and the MAC now maps to the new section, while the other
        // section stays as it was.
        assertNull(map.getEntryOnName("first"));
        assertEquals("/c/vrom", map.getEntryOnName("renamed").vromFile);
        assertEquals("renamed", map.getEntryOnMac("0080d3862800").name);
        assertSecond(map.getEntryOnName("second"));
        BootMapFile nowhere = new BootMapFile(new File(folder.getRoot(), "none/boot.map").getPath());
        nowhere.open();
        // saveFile returns false when the folder it should write into does not exist.
        assertFalse(nowhere.saveFile());
    }

    @Test
    public void answersADeviceFromTheBootMap() throws Exception
    {
        File vrom = folder.newFile("dev.vrom");
        File image = folder.newFile("dev.img");
        File mapFile = folder.newFile("boot.map");
        BootMapFile map = new BootMapFile(mapFile.getPath());
        map.open();
        map.addEntry(entry("0080d3862800", vrom.getPath(), image.getPath(), "null", "10.1.2.3"), "router");
        map.saveFile();

        BootpClient.waitForFreePort(67);
        BOOTPServer server = new BOOTPServer(new BootMapFile(mapFile.getPath()));
        server.start();
        try
        {
            byte[] reply = BootpClient.exchange(68, 67, BootpClient.packet(1, "0080d3862800", "127.1.1.1", "0.0.0.0", "x/vrom.srec", 0x1234), 5000);
            assertEquals(2, reply[0]);
            assertEquals("00001234", BootpClient.field(reply, 4, 4));
            assertEquals("0a010203", BootpClient.field(reply, 16, 4));
            assertEquals(vrom.getPath(), BootpClient.text(reply, 108));

            reply = BootpClient.exchange(68, 67, BootpClient.packet(1, "0080d3862800", "127.1.1.1", "0.0.0.0", "x.image", 0x1235), 3000);
            assertEquals(image.getPath(), BootpClient.text(reply, 108));

            // An unknown MAC gets no reply, and neither does a .conf request for a device whose
            // config entry is "null".
            assertNull(BootpClient.exchange(68, 67, BootpClient.packet(1, "0080d3862899", "127.1.1.1", "0.0.0.0", "x.image", 0x1236), 1500));
            assertNull(BootpClient.exchange(68, 67, BootpClient.packet(1, "0080d3862800", "127.1.1.1", "0.0.0.0", "x.conf", 0x1237), 1500));
        }
        finally
        {
            server.stop();
        }
    }
}
