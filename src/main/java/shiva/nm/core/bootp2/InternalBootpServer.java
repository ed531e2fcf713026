/*
 * Serves bootp on this host's UDP port 67 from its own thread. run() binds the port and loops,
 * receiving each datagram into a fresh 1024-byte buffer and passing the packet to observers.
 * sendReply sends a reply back through the same socket, redirecting it to the relay gateway when
 * the packet names one. stop() clears the flag and closes the socket, which ends a blocked receive
 * with an exception so run() exits through its catch.
 */
package shiva.nm.core.bootp2;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Observable;

class InternalBootpServer
  extends Observable
  implements Runnable, BootpServerInt {

 //A variable that is the DatagramSocket.
 DatagramSocket TheSocket;

 //And, a reference to the thread.
 Thread TheThread;

 //And a boolean that will end the run method when false...
 //It's true to begin with, though!!!
 boolean ShouldIRun = true;

  public InternalBootpServer()
   {
     System.out.println("Am in constructor for InternalBootpServer");
     //Make a new Thread.
     TheThread = new Thread(this, "Internal Bootp Server Thread");
   }
   
   public void start()
   {
      TheThread.start();
   }
   
   public void stop()
   {  
      System.out.println("InternalBootpServer: stop() called");
      ShouldIRun = false;
      // TheSocket is null until run() has bound the port, so stop() must not come earlier.
      TheSocket.close();
   }
   
   public void run() {
       try
       {
          // If the port is held or cannot be bound, the exception is printed and the thread ends
          // without notifying any observer.
          TheSocket = new DatagramSocket(67);
           while (ShouldIRun == true)
           {
                //  Retrieve the packet
                byte [] ANewBuffer = new byte[1024];
                DatagramPacket ANewPacket = new DatagramPacket(ANewBuffer,
                                                      ANewBuffer.length);
                TheSocket.receive(ANewPacket);
                 //  notify the observer
                setChanged();
                notifyObservers(ANewPacket);
           }
       }
       catch (Exception e)
       {  System.out.println(e);
       }
  }

  public void sendReply(DatagramPacket APacket)
  {
     // Without a gateway address, the reply goes to whatever address and port the packet already
     // carries.
     if (GatewayFieldContainsAddress(APacket))
     {
        MakeGWTheDest(APacket);
     }
         
     try
     {  TheSocket.send(APacket); }
     catch (Exception e)
     {  System.out.println("Error sending reply from InternalBootpServer"); }
  }

  protected boolean GatewayFieldContainsAddress(DatagramPacket APacket)
  {
     boolean AddressPresent = false;
     byte [] TheData = APacket.getData();
     int OctetCount = 0;
     for (int i = 0; i<4; i++)
     {
       // Bytes 24 to 27 are the BOOTP gateway IP field; any nonzero octet counts as an address.
       if (TheData[24+i] != 0)
       	{ OctetCount++; }
     }
     if (OctetCount > 0)
       AddressPresent = true;
     return AddressPresent;
  }

  public void MakeGWTheDest(DatagramPacket APacket)
  {
     InetAddress TheAddress = null;
     byte [] TheData = APacket.getData();

     //  Make sure the gateway field is not all zero before
     //  calling this method
     byte [] GwBytes = new byte[4];
     for (int i = 0; i<4; i++)
     {  GwBytes[i] = TheData[i+24]; }
     // Masking with 0xff turns signed bytes into 0 to 255, so bytes -64, -88, 1, 1 give
     // 192.168.1.1. getByName parses that literal without a lookup, and the packet's port is left
     // unchanged.
     String AddrString = (GwBytes[0] & 0xff) + "." + (GwBytes[1] & 0xff) + "."
                           + (GwBytes[2] & 0xff) + "." + (GwBytes[3] & 0xff);
     try
     {  TheAddress = InetAddress.getByName(AddrString); }
     catch (Exception e)
     {  System.out.println("Error creating InetAddress for GW in bootp reply" + e); }
     APacket.setAddress(TheAddress);
  }
}
