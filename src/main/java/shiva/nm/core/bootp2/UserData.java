/*
 * Plain holder for one device's boot settings: a MAC address plus a name, an IP address and four
 * file paths. setMacAddress must run before either MAC getter, or they throw NullPointerException.
 * createTestUserData fills every field with fixed sample values.
 */
package shiva.nm.core.bootp2;

public class UserData {

	MacAddress TheMacAddress;
	String Name;
	String IPAddress;
	String VromFile;
	String ImageFile;
	String ConfigFile;
	String SlotFile;
	
	/**
	 * The string is parsed at once, so it needs at least 12 hex characters.
	 */
	public void setMacAddress(String AMac) {
		TheMacAddress = new MacAddress(AMac);
	}
	
	public void setName(String AName) {
		Name = AName;
	}
	
	public void setIPAddress(String AnAddress) {
		IPAddress = AnAddress;
	}
	
	public void setVromFile(String AFile) {
		VromFile = AFile;
	}
	
	public void setImageFile(String AFile) {
		ImageFile = AFile;
	}
	
	public void setConfigFile(String AFile) {
		ConfigFile = AFile;
	}
	
	public void setSlotFile(String AFile) {
		SlotFile = AFile;
	}
	
	
	public String getName() {
		return Name;
	}
	
	public String getIPAddress() {
		return IPAddress;
	}
	
	public String getVromFile() {
		return VromFile;
	}
	
	public String getImageFile() {
		return ImageFile;
	}
	
	public String getConfigFile() {
		return ConfigFile;
	}
	
	public String getSlotFile() {
		return SlotFile;
	}
	
	/**
	 * Returns the text as it was passed to setMacAddress, case included.
	 */
	public String getMacAddressString() {
		return TheMacAddress.toString();
	}
	
	public byte[] getMacAddressBytes() {
		return TheMacAddress.getBytes();
	}

	
	public void createTestUserData() {
		System.out.println("**********Am running createTestUserData method *********");
		this.setMacAddress("0080d3862800");
		this.setName("TestBox");
		this.setIPAddress("203.0.113.46");			// just make one up!
		this.setVromFile("n:\\netmgmt\\firmware\\605p4\\de705p4.vrm");
		this.setImageFile("n:\\netmgmt\\firmware\\605p4\\de605p4.img");
		this.setConfigFile("d:\\tester\\config_files\\d56_605.all");
		this.setSlotFile("n:\\netmgmt\\firmware\\605p4\\d605p4e.slt");
	}
}
