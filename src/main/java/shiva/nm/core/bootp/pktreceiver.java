package shiva.nm.core.bootp;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * The base class from which other packet receivers should extend.
 */
public class pktreceiver extends Thread {

    // GUI object for this receiver.
    // It may be null
    Object m_gui;




    public void run () {



   }

   // Start the receiver thread.
   public void StartReceiving()
   {

      start();
   }


   // Create a method from a string that can be used to install
   // packet receivers.  Receiver functions must take a packet of type Object.
   public Method CreateReceivePktMethod( String methodName)
   {
       try {

 	  Class[] parameters = new Class[1];
          Class thisClass = getClass();
          // getMethod finds only public methods whose single parameter is exactly Object.
          parameters[0] = Class.forName("java.lang.Object");


          // Lookup failures return null rather than throwing.
          Method m = thisClass.getMethod(methodName,parameters);
          return m;
      }
      catch (ClassNotFoundException e) {
       return null;
      }
      catch (NoSuchMethodException f) {
       return null;

      }

   }

   // This calls a receiver method, passes the packet as a parameter.
   public void CallPktReceiver( Method receiveMethod, Object packet)
   {

       Object parameters[] = new Object[1];
       parameters[0] = packet;

       try {


          // Called on this receiver. Access, argument and exceptions thrown inside the callback
          // are all swallowed, so a failing receiver does not stop the others.
          receiveMethod.invoke(this, parameters);

      }
      catch(IllegalAccessException e) {  }
      catch(IllegalArgumentException e) {  }
      catch(InvocationTargetException e) {  }



   }


   // A pktreceiver can pass the packet to a clone of a handler.
   // This gets it's own thread to handle the packet.
   // Doing it this way eliminates the possibility of locking
   // up the recieve thread.
   public void ProcessHandler(Object handler, Object receivedPacket)
   {

          // Clone the handler class
          pkthandler myHandler = ((pkthandler)handler);


          // The installed handler is only a template and is never started itself. The clone
          // carries the packet.
          myHandler = (pkthandler)myHandler.clone();

          myHandler.SetPacket(receivedPacket);

          // Start it's thread.
          myHandler.Handle();

	  // Allow a little time for receiver threads to run.
	  ReceiverSleep();

   }

 // Sleep receiver briefly to give other threads time to run.
    public void ReceiverSleep()
    {

         try {
            // Each call delays the listening thread by 20 ms.
            Thread.sleep(20);
         }
         catch(InterruptedException e) {}

    }
    

 }
