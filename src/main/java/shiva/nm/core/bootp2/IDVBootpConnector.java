/*
 * Bridges Java to a native bootp server library that is loaded when the class initializes. Each
 * wrapper calls a void native method and then returns a field that no Java code here sets to true.
 * Its result therefore depends on the native side writing InitOK, RequestFound, WasPacketSent or
 * ServerRemote. Callers run init, then find for a MAC, then receive, optionally send a reply, and
 * finally stop.
 */
package shiva.nm.core.bootp2;

public class IDVBootpConnector
{

   static {   
       System.loadLibrary("IdvBootpConnector"); }

   boolean InitOK = false;
   boolean RequestFound = false;
   boolean WasPacketSent = false;
   boolean ServerRemote = false;
   
   long BootpServerHandle;
   byte [] MacAddrBytes;
   /**
    * One 300-byte buffer is reused by every receive and returned to callers, so each receive
    * overwrites bytes an earlier caller may still hold.
    */
   byte [] IncomingPacket = new byte[300];
   byte [] OutgoingPacket;
   int ifIndex;
   int ipAddressBytes ;

	public static void main(String[] args)
	{
		new IDVBootpConnector();
	}
   
   public boolean initBootpSrvAccessWrapper()
   {
      initBootpSrvAccess();
      return InitOK;
   }
   
   public boolean checkBootpSrvAccess()   
   {  if (InitOK == false)
      {
         isServerRemote();
      }
      return InitOK;
   }
   
   
   public boolean findBootpRequestWrapper(byte[] TheMacAddress)
   { 
     MacAddrBytes = TheMacAddress;
     // Cleared first so that a true left from an earlier search is not reported for this one.
     RequestFound = false;
     findBootpRequest( MacAddrBytes );
     return RequestFound;
   }
   
   public byte[] receiveBootpRequestWrapper()
   {
     receiveBootpRequest(IncomingPacket);
     return IncomingPacket;
   }
   
   public boolean sendBootpReplyWrapper(byte [] ReplyBytes)
   {
     System.out.println("IDVBootpConnector.sendBootpReplyWrapper() called with");
     System.out.println(new String(ReplyBytes));
     System.out.println("LENGTH OF REPLY = " + ReplyBytes.length);
     OutgoingPacket = ReplyBytes;
     WasPacketSent = false;
     sendBootpReply(OutgoingPacket);
     // On failure the whole session is rebuilt and the reply is sent once more; the returned flag
     // reflects that second attempt.
     if (WasPacketSent == false)
     {
        //  Reset and try to send again
        System.out.println("Need to RESET BootpConnector");
        resetBootpSrvAccess();
        sendBootpReply(OutgoingPacket);
     }
     return WasPacketSent;
   }
   
   /**
    * Replays the MAC stored by the last findBootpRequestWrapper call, so that call must come
    * first. The received packet lands in the same shared buffer.
    */
   public void resetBootpSrvAccess()
   {
      stopBootpSrvAccess();
      initBootpSrvAccess();
      findBootpRequest( MacAddrBytes );
      receiveBootpRequest(IncomingPacket);
   } 
   
   public void stopBootpSrvAccessWrapper()
   {
     stopBootpSrvAccess();
   }

   public boolean isServerRemoteWrapper()
   {
      // Once init has succeeded and the server has been seen as remote, the cached true is
      // returned without another native call. Otherwise the native query runs each time.
      if (InitOK == false || ServerRemote == false)
      {
         isServerRemote();
      }
      return ServerRemote;
   }
   
   public int getIfIndex() {
		return ifIndex;
   }

   /**
    * The int holds the address lowest byte first, so 0x0100007F becomes 127, 0, 0, 1.
    */
   public byte[] getIPAddress() {
   	byte[] addr = new byte[4];
   	addr[3] = (byte) ((ipAddressBytes >>> 24) & 0xFF);
   	addr[2] = (byte) ((ipAddressBytes >>> 16) & 0xFF);
   	addr[1] = (byte) ((ipAddressBytes >>> 8) & 0xFF);
   	addr[0] = (byte) ((ipAddressBytes) & 0xFF);
   	return addr;
   }
   
   public native void initBootpSrvAccess();
   public native void printGlobalInt();
   public native void findBootpRequest(byte [] macAddress);
   public native void receiveBootpRequest(byte [] packet);
   public native void sendBootpReply(byte [] reply);
   public native void stopBootpSrvAccess();
   public native void isServerRemote();
}
