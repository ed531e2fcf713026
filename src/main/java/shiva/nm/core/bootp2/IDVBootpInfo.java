/*
 * A mutable holder for two flags from the firmware check: whether the device's bootp request named
 * a boot file, and whether the IDV server is remote.
 */
package shiva.nm.core.bootp2;

public class IDVBootpInfo {

	boolean needFirmware = false;
	boolean isRemote = false;

	public IDVBootpInfo() {
	}

	public IDVBootpInfo(boolean needFirmware, boolean isRemote) {
		this.needFirmware = needFirmware;
		this.isRemote = isRemote;
	}


	public boolean getNeedFirmware()
	{  return needFirmware;  }
	
	
	public boolean getIsRemote()
	{  return isRemote;  }
	
	
	public void setNeedFirmware(boolean value)
	{  needFirmware = value;  }
	
	
	public void setIsRemote(boolean value)
	{  isRemote = value;  }

}
