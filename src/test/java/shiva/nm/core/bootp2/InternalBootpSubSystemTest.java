/*
 * Tests the internal BOOTP sub-system on port 67, with the client bound to port 68. The factory
 * gives an InternalBootpSubSystem when port 67 is free and none when it is taken. The running
 * sub-system answers one configured device, picking the boot file by the extension of the
 * requested name.
 */
package shiva.nm.core.bootp2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.Before;
import org.junit.Test;

import shiva.nm.core.BootpClient;

public class InternalBootpSubSystemTest
{
    /**
     * Also used by IdvBootpTest, so both suites answer the same device.
     */
    static UserData device()
    {
        UserData data = new UserData();
        data.setMacAddress("0080d3862800");
        data.setName("router");
        data.setIPAddress("10.1.2.3");
        data.setVromFile("/fw/dev.vrom");
        data.setImageFile("/fw/dev.image");
        data.setConfigFile("/fw/dev.conf");
        data.setSlotFile("/fw/dev.slot");
        return data;
    }

    /** The reply to a request through a gateway at 127.1.1.1, read on port 68, or null. */
    static byte[] ask(int op, String mac, String file, int xid, int waitMs) throws Exception
    {
        // Client port 68 and server port 67 are fixed, and giaddr is set to 127.1.1.1.
        return BootpClient.exchange(68, 67, BootpClient.packet(op, mac, "0.0.0.0", "127.1.1.1", file, xid), waitMs);
    }

    /** Waits until an earlier test's server has let port 67 go. */
    @Before
    public void waitForPort67() throws Exception
    {
        BootpClient.waitForFreePort(67);
    }

    @Test
    public void factorySubSystemAnswersTheConfiguredDevice() throws Exception
    {
        BootpSubSystem sub = new BootpSubSystemFactory().getSubSystem();
        assertTrue(sub instanceof InternalBootpSubSystem);
        sub.setUserData(device());
        sub.start();
        try
        {
            byte[] reply = ask(1, "0080d3862800", "foo.vrom", 0x2001, 5000);
            assertEquals(2, reply[0]);
            assertEquals("00002001", BootpClient.field(reply, 4, 4));
            assertEquals("0a010203", BootpClient.field(reply, 16, 4));
            // siaddr in the reply is this host's own address.
            assertEquals(BootpClient.field(InetAddress.getLocalHost().getAddress(), 0, 4), BootpClient.field(reply, 20, 4));
            assertEquals("/fw/dev.vrom", BootpClient.text(reply, 108));
            // A .srec name gets the image path, .conf the config path and .slot the slot path.
            assertEquals("/fw/dev.image", BootpClient.text(ask(1, "0080d3862800", "foo.srec", 0x2002, 3000), 108));
            assertEquals("/fw/dev.conf", BootpClient.text(ask(1, "0080d3862800", "foo.conf", 0x2003, 3000), 108));
            assertEquals("/fw/dev.slot", BootpClient.text(ask(1, "0080d3862800", "foo.slot", 0x2004, 3000), 108));
            // a gateway address with zero octets is a gateway too
            assertNotNull(BootpClient.exchange(68, 67, BootpClient.packet(1, "0080d3862800", "0.0.0.0", "127.0.0.1", "foo.vrom", 0x2007), 3000));
            // An unknown MAC, and a request with op 2 (a reply rather than a request), get no
            // answer within 1.5 s.
            assertNull(ask(1, "0080d3862899", "foo.vrom", 0x2005, 1500));
            assertNull(ask(2, "0080d3862800", "foo.vrom", 0x2006, 1500));
        }
        finally
        {
            sub.stop();
        }
    }

    @Test
    public void factoryGivesNoneWhenPort67IsTaken() throws Exception
    {
        // Holding port 67 here makes the factory return null.
        DatagramSocket taken = new DatagramSocket(67);
        try
        {
            assertNull(new BootpSubSystemFactory().getSubSystem());
        }
        finally
        {
            taken.close();
        }
    }
}
