/*
 * Runs an internal and an IDV subsystem side by side, passing start, stop and setUserData to both,
 * with the internal one always called first. The user data is also kept here so getUserData can
 * return it.
 */
package shiva.nm.core.bootp2;

public class CombinedBootpSubSystem implements BootpSubSystem
{
	InternalBootpSubSystem InternalSub = new InternalBootpSubSystem();
	IDVBootpSubSystem IDVSub = new IDVBootpSubSystem();
	UserData TheUserData;
	IDVBootpServer TheServer;

	public void setUserData(UserData AUserData)	
	{
		InternalSub.setUserData(AUserData);
		IDVSub.setUserData(AUserData);

		TheUserData = AUserData;
	}

	public UserData getUserData()
	{
		return TheUserData;
	}

	public BootpServerInt getBootpServer()
	{
		System.out.println("CombinedBootpSubSystem.getBootpServer() called - ***fxf*** - need to fix if this is called");
		return TheServer;
	}

	public void start()
	{
		InternalSub.start();
		IDVSub.start();
	}

	public void stop()
	{
		InternalSub.stop();
		IDVSub.stop();

		System.out.println("************* Stopped.\n");
	}

}
