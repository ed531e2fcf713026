/*
 * Asks DoesIDVDeviceNeedFirmware about one fixed MAC address and prints the need-firmware flag it
 * reports through update.
 */
package shiva.nm.core.bootp2;

import java.util.Observable;
import java.util.Observer;

public class TestIfFwNeeded implements Observer {

	public static void main(String[] args) {
		new TestIfFwNeeded();
	}
	
	/**
	 * The field initializers below run before this body, so TestClass already exists when it is
	 * observed and started.
	 */
	public TestIfFwNeeded() {
		TestClass.addObserver(this);
		TestClass.start();
	}
	
	MacAddress AnAddress = new MacAddress("0080d3af9400");
	DoesIDVDeviceNeedFirmware TestClass = new DoesIDVDeviceNeedFirmware(AnAddress.getBytes());
	
	boolean Result;
	
	public void update(Observable theDoesObject, Object theBoolean) {
		if (theBoolean != null) {
			Result = ((IDVBootpInfo) theBoolean).getNeedFirmware();
			System.out.println("Result = " + Result);
		} else {
			System.out.println("Null returned from DoesIDVDeviceNeedFirmware");
		}
	}
}
