/*
 * Answers once, on a separate thread, whether a device's pending bootp request names a boot file.
 * run() drives a fresh IDVBootpConnector through setup, a search for the request of the given MAC
 * and a receive of its packet. It then scans the packet's file field and asks whether the server
 * is remote, before stopping access. Observers must be registered before start(), since every
 * outcome is delivered only from run().
 */
package shiva.nm.core.bootp2;

import java.util.Observable;

/**
 * One-shot check on its own thread. Observers get null on any failure, an exception included, or
 * an IDVBootpInfo whose needFirmware is true when the request carries a boot file name.
 */
public class DoesIDVDeviceNeedFirmware
  extends Observable
  implements Runnable {


 //And, a reference to the thread.
 Thread TheThread;
 IDVBootpConnector TheIDVConnector;
 byte [] TheMacBytes;
 byte [] ThePacketBuff;
 boolean FileNamePresent = false;
 byte [] BootFileName = new byte[128];
 boolean ObserverNotified = false;

  public DoesIDVDeviceNeedFirmware(byte[] AMacAddress)
   {
     System.out.println("Am in constructor for DoesIDVDeviceNeedFirmware");
     TheMacBytes = AMacAddress;
     // Prints the calling thread's stack trace to standard error, which shows where the check was
     // created.
     Thread.dumpStack();
     // The thread is created here but does nothing until start() is called.
     TheThread = new Thread(this, "Internal Bootp Server Thread");
   }
   
   public void start()
   {
      TheThread.start();
   }   
      
   public void run() {

       try
       {
           TheIDVConnector = new IDVBootpConnector();

           //  Initialize access to the IDVBootp Server
           if (TheIDVConnector.initBootpSrvAccessWrapper() == false)
           {
             System.out.println("Failed to Initialize IDVBootp Server Access");
             setChanged();
             notifyObservers(null);
             return;
           }
           
           //  Look for requests associated with this MAC address
           if (TheIDVConnector.findBootpRequestWrapper(TheMacBytes) == false)
           {
             System.out.println("DoesIDVDeviceNeedFirmware.java: Failed to find bootp request");
             TheIDVConnector.stopBootpSrvAccess();
             setChanged();
             notifyObservers(null);
             return;
           }
           System.out.println("DoesIDVDeviceNeedFirmware: bootp request found");
           //  Read data for request
           ThePacketBuff = TheIDVConnector.receiveBootpRequestWrapper();
           if (ThePacketBuff == null)
           {
                System.out.println("Failed to retreive packet from IDV Server");
                TheIDVConnector.stopBootpSrvAccess();
                setChanged();
                notifyObservers(null);
                return;
           }
           System.out.println("DoesIDVDeviceNeedFirmware: got packet from IDV server");
           checkForFileNamePresence();
           boolean isRemote = TheIDVConnector.isServerRemoteWrapper();
           // Access is stopped before observers run, so they receive the result with the connector
           // already released.
           TheIDVConnector.stopBootpSrvAccess();
           setChanged();
           notifyObservers(new IDVBootpInfo(FileNamePresent, isRemote));
       }
       catch (Exception e)
       {  System.out.println(e);
          setChanged();
          notifyObservers(null);
       }
      return;
  }
  
  /**
   * Bytes 108 to 235 are the 128-byte boot file field of the BOOTP layout, so the buffer must hold
   * at least 236 bytes; the connector's buffer holds 300. With Limit at 0, one nonzero byte is
   * enough: a name such as boot.bin gives NonBlanks 8 and sets the flag. This method only sets the
   * flag and never clears it.
   */
  public void checkForFileNamePresence()
  {
     int NonBlanks = 0;
     int Limit = 0;
     for (int t = 0; t < 128; t++)
     {
        if (ThePacketBuff[108+t] != 0)
        {
           NonBlanks++;
           System.out.println("non-blank found at position: " + t);
        }
     }
     if (NonBlanks > Limit)
        FileNamePresent = true;
  }
  
}
