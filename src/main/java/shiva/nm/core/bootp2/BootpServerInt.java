/*
 * Declares the one operation a BOOTP server offers: sending a reply datagram.
 */
package shiva.nm.core.bootp2;

import java.net.DatagramPacket;

interface BootpServerInt
{
	public void sendReply(DatagramPacket ThePacket);
}
