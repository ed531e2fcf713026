/*
 * Connects an IDVBootpServer to per-packet handlers. start() creates the server for the MAC in the
 * user data, registers this object as its observer and starts it. Each packet the server reports
 * arrives in update and is handed to a new BootpPacketHandler. setUserData must come before
 * start(), and start() before stop(), since both use fields that are null until then.
 */
package shiva.nm.core.bootp2;

import java.net.DatagramPacket;
import java.util.Observable;
import java.util.Observer;

public class IDVBootpSubSystem
  implements BootpSubSystem, Observer {

   IDVBootpServer TheServer;

   UserData TheUserData;

   public IDVBootpSubSystem() {
   }

   public static void main (String[] args)
   {
      UserData SomeTestData = new UserData();
      SomeTestData.createTestUserData();
      IDVBootpSubSystem TheSubSystem = new IDVBootpSubSystem();
      TheSubSystem.setUserData(SomeTestData);
      TheSubSystem.start();
   }


    //  Observer interface implementation
    public void update(Observable TheBootpServer, Object ThePacket)
    {
      System.out.println("update method called");
      // Runs on the server's thread. The cast holds because IDVBootpServer only notifies with
      // DatagramPacket objects.
      BootpPacketHandler TheHandler = new BootpPacketHandler(this,
                                               (DatagramPacket) ThePacket);
      //  Give responsibility for handling packet to handler
      TheHandler.start();
    }

    public void setUserData(UserData AUserData)
    {
      TheUserData = AUserData;
      System.out.println("IDVBootpSubSystem:  UserData set.  MacAddress = " +
                         TheUserData.getMacAddressString());
    }

    public UserData getUserData()
    {
      return TheUserData;
    }

    public BootpServerInt getBootpServer()
    {
      return TheServer;
    }

    public void start()
    {
      // We need the MAC address from the UserData
      TheServer = new IDVBootpServer(TheUserData.getMacAddressBytes());
      TheServer.addObserver(this);
      TheServer.start();
    }

    public void stop()
    {
      TheServer.stop();
    }



}
