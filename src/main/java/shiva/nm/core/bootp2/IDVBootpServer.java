package shiva.nm.core.bootp2;

import java.net.DatagramPacket;
import java.util.Observable;

/**
 * Polls the IDV server once a second for requests from one MAC and hands each one to observers as
 * a DatagramPacket on this thread.
 */
class IDVBootpServer
  extends Observable
  implements Runnable, BootpServerInt {


 //And, a reference to the thread.
 Thread TheThread;
 IDVBootpConnector TheIDVConnector;
 byte [] TheMacBytes;
 byte [] ThePacketBuff;
 volatile boolean ShouldIRun = true;

  public IDVBootpServer(byte[] AMacAddress)
   {
     System.out.println("Am in constructor for IDVBootpServer");
     TheMacBytes = AMacAddress;
     TheThread = new Thread(this, "Internal Bootp Server Thread");
   }
   
   public void start()
   {
      TheThread.start();
   }
   

   public void stop()
   {
      ShouldIRun = false;
   }
   
   public void run() {

       try
       {
           TheIDVConnector = new IDVBootpConnector();

           //  Initialize access to the IDVBootp Server
           if (TheIDVConnector.initBootpSrvAccessWrapper() == false)
           {
             System.out.println("Failed to Initialize IDVBootp Server Access");

             return;
           }

           while (ShouldIRun == true)
           {
                 //  sleep for a second
                Thread.sleep(1000);
                // Checked again after the sleep so that a stop() during it does not handle one
                // more request.
                if (ShouldIRun == false)
                	continue;
                //  Look for requests associated with this MAC address
                if (TheIDVConnector.findBootpRequestWrapper(TheMacBytes) == false)
                {
                     continue;
                }
                System.out.println("IDVBootpServer: bootp request found");

                 //  Read data for request
                ThePacketBuff = TheIDVConnector.receiveBootpRequestWrapper();
                if (ThePacketBuff == null)
                {
                     System.out.println("Failed to retreive packet from IDV Server");
                     continue;
                }
                System.out.println("IDVBootpServer: got packet from IDV server");
                // The packet has no address or port. It wraps a copy of the connector's reused
                // buffer, so the next receive leaves the bytes a handler was given alone.
                DatagramPacket ANewPacket = new DatagramPacket(ThePacketBuff.clone(),
                                                      ThePacketBuff.length);
                setChanged();
                notifyObservers(ANewPacket);
           }
           TheIDVConnector.stopBootpSrvAccess();
           System.out.println("in thread at very end - stopping thread");
           return;
       }
       catch (Exception e)
       {  System.out.println(e);
       }
  }
  /**
   * Needs the connector from run(), which is null until then.
   */
  public void sendReply(DatagramPacket APacket)
  {
     System.out.println("IDVBootpServer: Will send reply - " +
            new String(APacket.getData()));
     boolean PacketSent = TheIDVConnector.sendBootpReplyWrapper(APacket.getData());
     System.out.println("IDVBootpServer:  reply sent boolean value = " + PacketSent);
  }
  
  /**
   * Null until run() has started.
   */
  public IDVBootpConnector getIDVBootpConnector()
  {
  	return TheIDVConnector;
  }
}
