/*
 * Lifecycle, user data and server access that each BOOTP subsystem provides.
 */
package shiva.nm.core.bootp2;

public interface BootpSubSystem
{
	public void start();
	public void stop();
	public void setUserData(UserData AUserData);
	public UserData getUserData();
	public BootpServerInt getBootpServer();
}
