/*
 * Keeps a boot map as one text buffer of bracketed sections: a "[name]" line followed by lines for
 * MAC address, vrom file, image file, slot file, conf file and IP address. open() binds the File
 * that loadFile(), saveFile() and delete() then use, so it must run first. loadFile() fills the
 * buffer and saveFile() writes it back whole. The three lookups scan the buffer with a
 * StringTokenizer and return a new BootMapEntry or null. addEntry() edits only the buffer, so its
 * changes reach disk only through saveFile().
 */
package shiva.nm.core.tftp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class BootMapFile
{
	/**
	 * Set only by open(); every later file operation works on whatever path open() last bound.
	 */
	File	mapFile;
	String	mapFileBuf	= "";
	String	mapFileName	= "boot.map";


	public BootMapFile()
	{
		System.out.println("BootMap constructor called for \"boot.map");
	}


	public BootMapFile( String fileName )
	{
		System.out.println("BootMap constructor called for: " + fileName);
		mapFileName = fileName;
	}


	public boolean delete()
	{
		if (open())
		{
			System.out.println("greetings from inside BootMapFile.delete()");
			return mapFile.delete();
		}
		// A map file that does not exist counts as already deleted.
		return true;
	}


	public void empty()
	{
		mapFileBuf = "";
	}


	public boolean open()
	{
		mapFile = new File(mapFileName);
		System.out.println("Opening MapFile: " + mapFileName);
		if (!mapFile.exists())
		{
			return false;
		}
		return true;
	}


	public boolean loadFile()
	{
		FileInputStream inStream;
		try
		{
			inStream = new FileInputStream(mapFile);
		}
		catch (FileNotFoundException e)
		{
			return false;
		}

		// The array is sized from the file length taken once; the loop repeats read() because one
		// call may return fewer bytes than asked for.
		int length = (int) mapFile.length();
		byte[] buf = new byte[length];
		int noread = 0;
		int justRead = 0;
		while ( ( noread < length) && ( justRead != -1))
		{
			try
			{
				justRead = inStream.read(buf, noread, length - noread);
				noread += justRead;
			}
			catch (ArrayIndexOutOfBoundsException e)
			{
				return false;
			}
			catch (IOException e)
			{
				try { inStream.close(); } catch (IOException f) {}
				return false;
			}
		}

		// Bytes are decoded with the platform default charset.
		mapFileBuf = new String(buf);

		try
		{
			inStream.close();
		}
		catch (IOException e)
		{}
		return true;
	}


	/**
	 * Returns false when opening or writing the file fails.
	 */
	public boolean saveFile()
	{
		FileOutputStream outStream = null;
		try
		{
			outStream = new FileOutputStream(mapFile);
			outStream.write(mapFileBuf.getBytes());
			outStream.close();
		}
		catch (IOException e)
		{
			if (outStream != null) try { outStream.close(); } catch (IOException f) {}
			return false;
		}
		return true;
	}


	public BootMapEntry getEntryOnName( String name )
	{
		// The leading newline makes the text before the first "[" a token of its own, so the
		// loop's nextToken("[") skips it and nextToken("[]") yields the name; e.g. "[r1]\nAA..."
		// gives "\n" then "r1".
		StringTokenizer st = new StringTokenizer("\n" + mapFileBuf, "[");
		BootMapEntry entry = new BootMapEntry();
		String read;
		do
		{
			if (!st.hasMoreTokens())
				return null;
			read = st.nextToken("[");
			if (st.hasMoreTokens())
				read = st.nextToken("[]");
		}
		while (!read.equalsIgnoreCase(name));
		entry.name = name;
		if (st.hasMoreTokens())
			read = st.nextToken("]\n\r");
		entry.macAddress = read;
		if (st.hasMoreTokens())
			entry.vromFile = st.nextToken();
		if (st.hasMoreTokens())
			entry.imagFile = st.nextToken();
		if (st.hasMoreTokens())
			entry.slotFile = st.nextToken();
		if (st.hasMoreTokens())
			entry.confFile = st.nextToken();
		if (st.hasMoreTokens())
			entry.ipAddress = st.nextToken();
		return entry;
	}


	public BootMapEntry getEntryOnMac( String mac )
	{
		StringTokenizer st = new StringTokenizer("\n" + mapFileBuf, "[");
		BootMapEntry entry = new BootMapEntry();
		do
		{
			if (!st.hasMoreTokens())
				return null;
			String read = st.nextToken("[");
			try
			{
				// With "]" as the delimiter the token starts at the "[" the previous call stopped
				// on, so substring(1) drops it: "[r1" becomes "r1".
				read = st.nextToken("]").substring(1);
			}
			catch (NoSuchElementException e)
			{
				return null;
			}
			entry.name = read;
			if (st.hasMoreTokens())
				read = st.nextToken("]\n\r");
			entry.macAddress = read;
		}
		while (!entry.macAddress.equalsIgnoreCase(mac));
		if (st.hasMoreTokens())
			entry.vromFile = st.nextToken();
		if (st.hasMoreTokens())
			entry.imagFile = st.nextToken();
		if (st.hasMoreTokens())
			entry.slotFile = st.nextToken();
		if (st.hasMoreTokens())
			entry.confFile = st.nextToken();
		if (st.hasMoreTokens())
			entry.ipAddress = st.nextToken();
		return entry;
	}



	public BootMapEntry getEntryOnIP( String ip )
	{
		StringTokenizer st = new StringTokenizer("\n" + mapFileBuf, "[");
		BootMapEntry entry = new BootMapEntry();
		// Skips the text before the first section once; each loop pass then reads one whole
		// section, and the "[]\n\r" delimiters let the next pass start at the following name.
		String read = st.nextToken("[");
		do
		{
			if (!st.hasMoreTokens())
				return null;
			if (st.hasMoreTokens())
				read = st.nextToken("[]\n\r");
			entry.name = read;
			if (st.hasMoreTokens())
				read = st.nextToken("]\n\r");
			entry.macAddress = read;
			if (st.hasMoreTokens())
				entry.vromFile = st.nextToken();
			if (st.hasMoreTokens())
				entry.imagFile = st.nextToken();
			if (st.hasMoreTokens())
				entry.slotFile = st.nextToken();
			if (st.hasMoreTokens())
				entry.confFile = st.nextToken();
			if (st.hasMoreTokens())
				entry.ipAddress = st.nextToken();
		}
		while (!ip.equalsIgnoreCase(entry.ipAddress));
		return entry;
	}


	public boolean addEntry( BootMapEntry entry, String name )
	{
		// An existing section is found first by its exact bracketed name, then by the entry's MAC
		// through getEntryOnMac(); that section is rewritten under the new name, otherwise a new
		// one is appended.
		int index = mapFileBuf.indexOf("[" + name + "]");
		if (index == -1)
		{
			BootMapEntry macEntry = getEntryOnMac(entry.macAddress);
			if (macEntry != null) index = mapFileBuf.indexOf("[" + macEntry.name + "]");
		}
		if (index == -1)
		{
			// Null fields are written as the text "null" by string concatenation.
			mapFileBuf = mapFileBuf.concat("\n[" + name + "]" + "\n");
			mapFileBuf = mapFileBuf.concat(entry.macAddress + "\n");
			mapFileBuf = mapFileBuf.concat(entry.vromFile + "\n");
			mapFileBuf = mapFileBuf.concat(entry.imagFile + "\n");
			mapFileBuf = mapFileBuf.concat(entry.slotFile + "\n");
			mapFileBuf = mapFileBuf.concat(entry.confFile + "\n");
			mapFileBuf = mapFileBuf.concat(entry.ipAddress + "\n\n");
		}
		else
		{
			String head = mapFileBuf.substring(0, index);
			// The section ends where the next "[" begins; searching from index + 1 skips its own
			// bracket, so in "[a]...[b]..." replacing a keeps the tail "[b]...", while replacing
			// the last section drops everything after it.
			int index2 = mapFileBuf.indexOf("[", index + 1);
			String tail;
			if (index2 != -1)
			{
				tail = mapFileBuf.substring(index2);
			}
			else
			{
				tail = new String();
			}
			head = head.concat("[" + name + "]" + "\n");
			head = head.concat(entry.macAddress + "\n");
			head = head.concat(entry.vromFile + "\n");
			head = head.concat(entry.imagFile + "\n");
			head = head.concat(entry.slotFile + "\n");
			head = head.concat(entry.confFile + "\n");
			head = head.concat(entry.ipAddress + "\n\n");
			mapFileBuf = head + tail;
		}
		// Always reports success; nothing is checked or saved here.
		return true;
	}

}
