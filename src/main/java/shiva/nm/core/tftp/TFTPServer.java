package shiva.nm.core.tftp;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Random;
import java.util.Vector;

public class TFTPServer implements Runnable
{
	DatagramSocket server;
	public DatagramPacket incomingPacket;
	Random rnd = new Random();
	TftpParent tftpParent;
    Vector handlers  = new Vector();
    volatile boolean keepRunning = true;
	byte[] RQ;
	int port;
	Thread thread;

	public TFTPServer(TftpParent tftpParent)
	{
		this.tftpParent   = tftpParent;
	}

	public boolean openSocket(int port)
	{

		try {
			server = new DatagramSocket(port);
		}
		catch (SocketException e) {
			server = null;
			return false;
		}
		this.port = port;
		return true;
	}

	public void closeSocket()
	{
		server.close();
	}

	public void run()
	{
			serve: while (keepRunning)
			{
				// flush incommingPacket
				RQ = new byte[TFTPHandler.MAXDATALENGTH];
				incomingPacket = new DatagramPacket(RQ,RQ.length);
				try {
					server.receive(incomingPacket);
				}
				catch (IOException e) {
					// the socket is closed or broken: nothing more comes in
					break;
				}

				// parse request packet

				String file_name = new String();

				ByteArrayInputStream  bais = new ByteArrayInputStream(RQ);
                DataInputStream       inStream = new DataInputStream(bais);
                byte filename;

				try {
					  inStream.readShort(); //get the opcode from the incoming request
				}
				catch (IOException e) {
					return;
				}

				// read filename

                try {
					filename = inStream.readByte();  // read first byte of filename
				}
				catch (IOException e) {
					return;
				}

				while (filename != 0) {
					byte[] name = {filename};
					String st = new String(name,0,name.length);
					file_name = file_name.concat(st);
					try {
						filename = inStream.readByte();
					}
					catch (IOException e) {
						// no end to the name in the request: ignore it
						continue serve;
					}
				}

				if (handlers.size() > 0) {  // busy, don't do anything
				}
				else { //start a new handler
					int newport = Math.abs(rnd.nextInt() % 32000) + 1024;
					//make a new Handler
					TFTPHandler handler = new TFTPHandler(incomingPacket,newport,RQ,this,tftpParent);
					handlers.addElement(handler);
					handler.start();
				}
			}
			// we've been stopped
			closeSocket();
	}

	public void handlerCallback(TFTPHandler handler) {
		handlers.removeElement(handler);
	}

	public void start() {
		thread = new Thread(this);
        keepRunning = true;
        thread.start();
	}

	public void stop() {
		if (thread != null) {
			keepRunning = false;
			// closing the socket wakes the receive, and run ends
			thread.interrupt();
			closeSocket();
			thread = null;
		}
	}

}
