/*
 * Callbacks a TFTP transfer handler uses to vet a client address and file name, and to report a
 * transfer's start, progress and end.
 */
package shiva.nm.core.tftp;

import java.net.InetAddress;

public interface TftpParent
{
	public boolean tftpValidFileRequest(String filename);
    public boolean isIPAddressCorrect(InetAddress clientAddress);
	public void tftpSessionStarts(String clientHost, String filename);
	public void tftpSessionEnds(String clientHost, String filename);
	public void tftpSessionUpdate(long totalSize, long transferred);
	
}
