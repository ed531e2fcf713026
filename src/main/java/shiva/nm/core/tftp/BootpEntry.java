/*
 * Holds one host's boot record as plain strings (name, hardware type, template host, MAC, IP, home
 * directory, boot file) and turns its dotted IP text into a 32-bit integer. inetaddr() parses the
 * text with the first octet in the low byte. ntohl() then swaps the byte order for getIPAsInt().
 */
package shiva.nm.core.tftp;

import java.util.StringTokenizer;

public class BootpEntry
{
	public String	name;
	public String	ht;
	public String	tc;
	public String	ha;
	public String	ip;
	public String	hd;
	public String	bf;


	public String getName()
	{
		return name;
	}


	public void setBF( String val )
	{
		bf = val;
	}


	public void setHT( String val )
	{
		ht = val;
	}


	public void setTC( String val )
	{
		tc = val;
	}


	public void setMAC( String val )
	{
		ha = val;
	}


	public void setIP( String val )
	{
		ip = val;
	}


	public void setName( String val )
	{
		name = val;
	}


	public void setHD( String val )
	{
		hd = val;
	}


	public int getIPAsInt()
	{
		return (int) ntohl( inetaddr( ip ) );
	}


	// reverse the byte order
	private long ntohl( long netlong )
	{
		return (((netlong & 0xFF000000) >> 24) | ((netlong & 0x00FF0000) >> 8)
				| ((netlong & 0x0000FF00) << 8) | ((netlong & 0x000000FF) << 24));

	}


	// Returns the IP address as a 32 bit value in a long
	// A 'return' value of -1 indicates an error condition
	public long inetaddr( String val )
	{
		// A trailing dot is rejected here because StringTokenizer skips empty fields, so
		// "1.2.3.4." would still count four tokens.
		if (val.endsWith( "." ))
			return -1;

		StringTokenizer csl
			= new StringTokenizer( val, "." );
		// must have exactly four fields
		if (csl.countTokens() != 4)
			return -1;
		long addr = 0;

		while (csl.hasMoreTokens())
		{
			String token = csl.nextToken();
			try
			{
				int field = Integer.parseInt( token );
				if (field < 0 || field > 255)
					return -1; // must be 0 to 255

				int shifted = (field << 24);
				// Each field enters at the top byte while earlier ones move down; the mask stops
				// the int from sign-extending for fields of 128 or more, since 200 << 24 is
				// negative as an int.
				addr = addr >> 8;
				addr = addr | (shifted & 0x00000000ffffffffL);
			}
			catch (NumberFormatException nfe)
			{
				return -1;
			}

		}
		return addr;

	}


	public String toString()
	{
		StringBuffer str = new StringBuffer();

		str.append( "\nname " + name );
		str.append( "\nhardware Type " + ht );
		str.append( "\ntemplate host " + tc );
		str.append( "\nharware Addr " + ha );
		str.append( "\nip address " + ip );
		str.append( "\nHome directory " + hd );
		str.append( "\nboot file " + bf );

		return str.toString();

	}

}
