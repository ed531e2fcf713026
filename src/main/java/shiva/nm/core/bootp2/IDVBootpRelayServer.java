/*
 * Relays bootp requests between the native IDV server and a UDP listener on this host. run() opens
 * connector access, then every five seconds asks for a request from one MAC. When the returned
 * buffer holds data, it sends the whole buffer to the local host on TheSendToPort, and replies
 * travel back through sendReply into the connector. stop() only clears the flag, so the loop ends
 * after its current sleep and pass, and access is then stopped. The shown code never notifies
 * observers.
 */
package shiva.nm.core.bootp2;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Observable;

public class IDVBootpRelayServer
  extends Observable
  implements Runnable, BootpServerInt {


 //And, a reference to the thread.
 Thread TheThread;
 IDVBootpConnector TheIDVConnector;
 byte [] TheMacBytes;
 byte [] ThePacketBuff;
 /**
  * Volatile so that a stop() call from another thread is seen by the loop.
  */
 volatile boolean ShouldIRun = true;
 int TheSendToPort;

  public IDVBootpRelayServer(byte[] AMacAddress, int ASendToPort)
   {
     System.out.println("Am in constructor for IDVBootpRelayServer");
     TheMacBytes = AMacAddress;
     TheSendToPort = ASendToPort;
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
                 //  sleep for a few seconds
                Thread.sleep(5000);

                //  Look for requests associated with this MAC address
                TheIDVConnector.findBootpRequestWrapper(TheMacBytes);
                System.out.println("IDVBootpRelayServer: bootp request issued");
                 //  Read data for request
                ThePacketBuff = TheIDVConnector.receiveBootpRequestWrapper();
                System.out.println("IDVBootpRelayServer: ThePacketBuff = " +
                                   ThePacketBuff[0]);
                if (checkPacketForData(ThePacketBuff) == false)
                {
                   System.out.println("No packet yet from IDV Server");
                   continue;
                }    
                System.out.println("IDVBootpRelayServer: got packet from IDV server");
                // The full 300-byte buffer is sent, whatever the request's length, through a
                // socket opened for this packet and closed in the finally block.
                DatagramPacket ANewPacket = new DatagramPacket(ThePacketBuff,
                                                      ThePacketBuff.length,
                                                      InetAddress.getLocalHost(),
                                                      TheSendToPort);
                DatagramSocket OutSocket = new DatagramSocket();
                try
                {  OutSocket.send(ANewPacket); }
                finally
                {  OutSocket.close(); }
           }
           TheIDVConnector.stopBootpSrvAccess();
           return;
       }
       catch (Exception e)
       {  System.out.println(e);
          // An exception ends the loop too, so access is stopped here as well.
          TheIDVConnector.stopBootpSrvAccess();
       }
  }

  /**
   * A BOOTP request starts with op code 1, so a received request passes this test. An all-zero
   * first 8 bytes counts as no data.
   */
  protected  boolean checkPacketForData(byte[] ThePacket)
  {
     for (int i=0; i<8; i++)
     {  if (ThePacket[i] != 0)
           return true;
     }
     return false;
  }
  
  /**
   * Needs run() to have created the connector, because TheIDVConnector is null before that. The
   * reply goes out through the connector's send-and-retry logic, and its success flag is dropped.
   */
  public void sendReply(DatagramPacket APacket)
  {
     System.out.println("IDVBootpRelayServer: Will send reply - " +
            new String(APacket.getData()));
     TheIDVConnector.sendBootpReplyWrapper(APacket.getData());
     System.out.println("IDVBootpRelayServer:  reply sent");
  } 
}
