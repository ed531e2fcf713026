/*
 * Adds accessors over the base BOOTP packet's fields (transaction ID, seconds, addresses, hardware
 * address, boot file, vendor text), plus the datagram sender address kept here. A handler copies
 * request values into a reply through these accessors. It looks up the client by the colon-free
 * MAC string.
 */
package shiva.nm.core.tftp;

import java.net.InetAddress;

import shiva.nm.core.bootp.bootppacket;

public class BootpUpgPacket
	extends bootppacket
{

	InetAddress srcAddress;


	public BootpUpgPacket()
	{
		super();
	}


	public BootpUpgPacket( int nOp )
	{
		super( nOp );
	}


	public void SetYourAddress( int address )
	{
		m_yiaddr = address;
	}


	public int GetYourAddress()
	{
		return m_yiaddr;
	}


	public void SetServerIPAddress( int address )
	{
		m_siaddr = address;
	}


	public int GetServerIPAddress()
	{
		return m_siaddr;
	}


	public void SetGatewayIPAddress( int address )
	{
		m_giaddr = address;
	}


	public int GetGatewayIPAddress()
	{
		return m_giaddr;
	}


	public void SetBootFile( String sFile )
	{
		m_file.setLength( 0 );
		m_file.append( sFile );
	}


	public String GetBootFile()
	{
		// The name ends at the first NUL, and the buffer itself is cut there, so later reads also
		// see the shorter text.
		for (int i = 0; i < m_file.length(); i++)
		{
			if (m_file.charAt( i ) == '\0')
			{
				m_file.setLength( i );
				return m_file.toString().substring( 0, m_file.length() );
			}
		}
		return m_file.toString().substring( 0, m_file.length() );
	}


	public void SetVendorExt( String sExt )
	{
		m_vend.setLength( 0 );
		m_vend.append( sExt );
	}


	public String GetVendorExt()
	{
		return m_vend.toString();
	}


	public long GetTransactionID()
	{
		return m_xid;
	}


	public void SetTransactionID( long sxid )
	{
		m_xid = sxid;
	}


	public void SetSeconds( int secs )
	{
		m_secs = secs;
	}


	public int GetSeconds()
	{
		return m_secs;
	}


	public void SetClientAddress( int address )
	{
		m_ciaddr = address;
	}


	public int GetClientAddress()
	{
		return m_ciaddr;
	}


	public int[] GetClientMacAddress()
	{
		return m_chaddr;
	}


	public void SetClientMacAddress( int[] address )
	{
		// Stores the caller's array itself, so a reply and a request share it when the MAC is
		// copied across.
		m_chaddr = address;
	}


	// Return hw address as a string, without the colons
	public StringBuffer GetClientHWAddressNoColonStr()
	{
		StringBuffer sbEthernetAddress = new StringBuffer();

		// Reads the first six entries, and each becomes two lowercase hex digits: longer strings
		// keep their last two and single digits get a leading "0", so {0x0, 0x1a, ...} gives
		// "001a...".
		for (int i = 0; i < 6; i++)
		{
			int nAddressByte = m_chaddr[i];
			String byteToAdd;
			String hexString = Integer.toHexString( nAddressByte );
			int nHexStringLen = hexString.length();

			if (nHexStringLen > 1)
			{
				byteToAdd = hexString.substring( nHexStringLen - 2, nHexStringLen );
			}
			else
			{
				byteToAdd = "0" + hexString;
			}
			sbEthernetAddress.append( byteToAdd );
		}

		return sbEthernetAddress;
	}


	public void setSrcAddress( InetAddress src )
	{
		srcAddress = src;
	}


	public InetAddress getSrcAddress()
	{
		return srcAddress;
	}

}
