package shiva.nm.core.bootp2;

import java.net.DatagramPacket;
import java.util.Observable;
import java.util.Observer;

public class InternalBootpSubSystem implements BootpSubSystem, Observer {

	InternalBootpServer		TheServer;
	UserData 				TheUserData;
	
	
	// This is used for testing only
	public static void main(String[] args) {
		UserData SomeTestData = new UserData();
		SomeTestData.createTestUserData();
		new InternalBootpSubSystem(SomeTestData).start();
	}
	
	
	public InternalBootpSubSystem(UserData AUserData) {
		TheUserData = AUserData;
	}


	public InternalBootpSubSystem() {
		
	}
	
	
	/**
	 * This creates the server, registers as its observer and starts it
	 */
	public void start() {
		TheServer = new InternalBootpServer();
		TheServer.addObserver(this);
		TheServer.start();
	}
	
	/**
	 * This stops the server
	 */
	public void stop() {
		System.out.println("InternalBootpSubSystem: stop() called");
		TheServer.stop();
	}
	
	/**
	 * This updates us when a packet is received in the server
	 */
	public void update(Observable TheBootpServer, Object ThePacket) {
		System.out.println("update method called");
		new BootpPacketHandler(this, (DatagramPacket) ThePacket).start();
	}
	
	/**
	 * This lets callers set a single UserData object to be used by the bootp sub system
	 * @param AUserData
	 */
	public void setUserData(UserData AUserData) {
		TheUserData = AUserData;
	}
	
	/**
	 * Returns the 'built-in' UserData object.
	 * @return 
	 */
	public UserData getUserData() {
		return TheUserData;
	}
	
	/**
	 * A means to get hold of the Java Bootp Server
	 * @return BootpServerInt
	 */
	public BootpServerInt getBootpServer() {
		return TheServer;
	}
}
