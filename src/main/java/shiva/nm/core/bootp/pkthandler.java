package shiva.nm.core.bootp;

/**
 * The is the base class for threads that handle received packets.
 * The purpose of handlers is to process the packets without blocking the
 * receiver thread.  Each packet handler class must implement HandlePacket.
 */
public class pkthandler implements Runnable, Cloneable {

    // This is the received packet.
    Object m_packet;

   // The handle function kicks off the handle thread run function.
   public void run() {
          // Runs on the new thread that Handle starts for this handler.
          HandlePacket();
   }


   // Cleanup function to allow memory to be cleaned. 
   public void cleanup() {

	// This method can be overridden if any additional cleanup is required for memory.
         m_packet = null;
		 
   }
  

   // Clone function required to allow cloning.
   public Object clone() {
     try {
            // If cloning fails this returns null.
            return super.clone();
         }
     catch (CloneNotSupportedException e) {
            return null;
       }
   }





   //Here the the receiver thread sets  up the received packet
   //and starts this thread.
   public void SetPacket(Object packet) {

      // Set on the clone before Handle starts it.
      m_packet = packet;
   }


    // Return the last packet received
    public Object GetPacket() {
          return m_packet;
    }

   // This is where the receiver thread starts this thread.
   public void Handle() {
          // Each packet's clone runs on a new thread of its own.
          new Thread(this).start();
   }



   // This should be overridden in a child class.  It should process
   // the packet.
   public void HandlePacket() {


   }


}
