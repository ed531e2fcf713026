package shiva.nm.core.tftp;

import java.net.InetAddress;

public class BOOTPServer implements TftpParent
{
    InetAddress ipAddress;
    public String macAddress;
    public BootpUpgReceiver receiver;
    BootMapFile bootmapfile;
    
    // Default constructor, used when running BOOTPServer as a standalone server
    public BOOTPServer()
    {
    }
    
    public BOOTPServer(BootMapFile mapFile)
    {
        bootmapfile = mapFile;
    }
    
    public void start()
    {
        // Begin the BOOTP receiver and the BOOTP handler
        receiver = new BootpUpgReceiver();
        BootpUpgradeHandler handler = new BootpUpgradeHandler(receiver.GetSocket(), null, bootmapfile);
        receiver.InstallBootpHandler(handler);
        receiver.StartReceiving();
    }
    
    public void stop()
    {
        if (receiver != null)
        {
            // closing the socket ends the receiver's run
            receiver.interrupt();
            receiver.CloseSocket();
            receiver = null;
        }
    }
    
    // Standalone BOOTP/TFTP server application main()
    public static void main(String[] args)
    {
        BOOTPServer server = new BOOTPServer();
        TFTPServer tftpServer = new TFTPServer(server);
        if (!tftpServer.openSocket(69))
        {
            return;
        }
        
        // Begin the BOOTP server
        server.start();
        
        // And begin the TFTP server
        tftpServer.start();
    }
    
    // TftpParent implementation
    public boolean isIPAddressCorrect(InetAddress anAddress)
    {
        return true;
    }
    
    public void tftpSessionStarts(String address, String file)
    {}
    
    public void tftpSessionEnds(String address, String file)
    {}
    
    public boolean tftpValidFileRequest(String reqFile)
    {
        return true;
    }
    
    public void tftpSessionUpdate(long fileSize, long transferred)
    {}
}
