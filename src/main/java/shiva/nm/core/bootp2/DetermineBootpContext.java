/*
 * Probes which bootp setup can run here and reduces the answer to a number from 0 to 3, matching
 * the NONE, INTERNALONLY, IDVONLY and BOTH constants. The constructor fills BooleanArray with test
 * results, index 0 for local port 67 and index 1 for the native IDV server.
 * TallyEnvironmentTestResults then packs these flags into Context, which getContext returns.
 */
package shiva.nm.core.bootp2;

import java.net.DatagramSocket;

public class DetermineBootpContext {
   public static int NONE = 0;
   public static int INTERNALONLY = 1;
   public static int IDVONLY = 2;
   public static int BOTH = 3;
   
   
   int Context = NONE;
   IDVBootpConnector ATestConnector;
   boolean CanGetToIDV;
   String OS;
   BootpSubSystem TheSubSystem;
   boolean[] BooleanArray = new boolean[3];

   public DetermineBootpContext() {
      //  Initialize Boolean array to false
      for (int i = 0; i < BooleanArray.length; i++)
           BooleanArray[i] = false;
           
      //  Check access to port 67    
      BooleanArray[0] = checkAccessToPort67();
      
      //  Only check IDV if we have Win OS 
      if (System.getProperty("os.name").startsWith("Win"))
      {
           ATestConnector = new IDVBootpConnector();
           // The assignment happens inside the test. When the IDV server answers, index 0 is
           // overwritten with the remote-server result, so the port 67 result is discarded.
           if ( (BooleanArray[1] = ATestConnector.checkBootpSrvAccess()) == true)
           {  
              BooleanArray[0] = ATestConnector.isServerRemoteWrapper();
              System.out.println("isServerRemoteWrapper() returned " + BooleanArray[0]);           
           }
       }
       // Port 67 free with no IDV access gives 1, INTERNALONLY. IDV reachable and remote gives 1 +
       // 2 = 3, BOTH.
       Context = TallyEnvironmentTestResults();
   }
   
 
 
 
 protected int TallyEnvironmentTestResults()
 {
     int Temp = 0;
     for (int i=0; i < BooleanArray.length; i++)
     {
         if (BooleanArray[i] == true) {
            //  Each true value sets the bit at its index
            Temp += (int) Math.pow(2, i);
            System.out.println("Temp = " + Temp);
         }
     }
     return Temp;
 }
 
 
 
 public int getContext()
 {
    return Context;
 }
  
 protected boolean checkAccessToPort67()
 {
   boolean CanAccess;
   DatagramSocket InSocket = null;
   try
   {
      // Binding fails when another process holds port 67 or the process may not bind it. The
      // socket is closed at once so a server started later can take the port.
      InSocket = new DatagramSocket(67);
      InSocket.close();
      CanAccess = true;
   }
   catch (Exception e)
   {
     CanAccess = false;
     if (InSocket != null)
        InSocket.close();
   }
   return CanAccess;
 }
}
