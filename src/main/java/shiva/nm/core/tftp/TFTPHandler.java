/*
 * Serves one TFTP transfer on its own thread and its own UDP port, starting from the request
 * packet the server hands over. run opens the socket, reads opcode, file name and mode from the
 * request bytes, checks the client address and file name with the TftpParent, then loops: act on
 * the current opcode, wait up to TIMEOUT for the next packet, and turn a timeout into the
 * RETRANSMIT case. A read sends 512-byte DATA blocks, each after the ACK of the one before; a
 * write acknowledges each DATA block and appends it to the file. On every way out the socket and
 * files are closed and the server drops this handler.
 */
package shiva.nm.core.tftp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

class TFTPHandler extends Thread {

	public static final short RRQ =			1;
	public static final short WRQ =			2;
	public static final short DATA =		3;
	public static final short ACK =			4;
	public static final short ERROR =		5;
	/**
	 * Not sent on the wire; run sets it itself when a receive times out.
	 */
	public static final short RETRANSMIT =	6;
	/**
	 * The check is "greater than", so a run of timeouts gives five resends (count 0 to 4) before
	 * the transfer stops on the sixth.
	 */
	public static final int MAX_RETRANSMIT = 4;
	public static final int TIMEOUT =		2000; // in ms
	/**
	 * A block shorter than this ends the transfer; a full packet is 516 bytes with the 4-byte
	 * header.
	 */
	public static final int MAXDATALENGTH = 512;

	/**
	 * Indexed by TFTP error code, so sendError accepts only codes 0 to 7.
	 */
	String[] errors = {"Undefined","File not found","Access Violation","Disk Full/Allocation exceeded",
		                  "Illegal TFTP operation","Unknown Transfer ID","File already exists","No such user"};

	String[] opcodes = {"undefined","RRQ","WRQ","DATA","ACK","ERROR","RETRANSMIT"};

    DatagramSocket      sock;
	DatagramPacket      incoming, outgoing;

	public  InetAddress clientAddress;
	int                 clientPort;
	FileInputStream     fileIn;
	FileOutputStream    fileOut;
	byte[]              RQ;
	byte[]				bq = new byte[516];
	ByteArrayInputStream  bais;
	DataInputStream       inStream;
	ByteArrayOutputStream baos;
	DataOutputStream      outStream;
	public  String		file_name;
	public  long		file_size;
	public  int			transferred;
	int					retransmit_count;
	boolean				readReq = true;
	boolean				finished;
	/**
	 * True once the short final block is out; the next matching ACK then ends the loop.
	 */
	boolean             sentLast = false;
	int					newport;
	/**
	 * Last block number sent on a read, or last received on a write.
	 */
	int					blocknum;
	int                 opcode;
	TFTPServer          parent;
	TftpParent			tftpParent;
	/**
	 * Marks a transfer ended by refusal, error or too many retries; tftpSessionEnds is then
	 * skipped.
	 */
	boolean				premature = false;

	public TFTPHandler (DatagramPacket incoming, int newport, byte[] RQ, TFTPServer parent, TftpParent tftpParent) {
		this.incoming = incoming;
		this.tftpParent = tftpParent;
		this.RQ = RQ;
		this.newport = newport;
		this.parent = parent;
		finished = false;
		sentLast = false;
	}

	/**
	returns true if last packet
	**/

	public boolean sendDataPacket() throws IOException {
		boolean done1 = false;
		baos = new ByteArrayOutputStream();
		outStream = new DataOutputStream(baos);
		try {
			outStream.writeShort(DATA);
		}
		catch (IOException e) {
			return false;
		}
		blocknum++;
		try {
		 	// writeShort keeps only the low 16 bits, so block 65536 goes out as 0; the ACK case
		 	// masks blocknum the same way.
		 	outStream.writeShort(blocknum);
		}
		catch (IOException e) {
			return false;
		}

		//now we copy the next DATALENGTH bytes from the File into the
		//byte[] bq array following the opcode & blocknumber.

		int j=0;
		byte[] bytes = new byte[MAXDATALENGTH];
		j = fileIn.read(bytes,0,MAXDATALENGTH);

		if (j>0) {
			baos.write(bytes,0,j);
		}

		//This is the last packet if j < DATALENGTH.
		//Therefore, copy only j+4 bytes (+4 for opcode + blocknum), and end the transfer

		if (j < MAXDATALENGTH) {
			done1 = true;
			bq = new byte[j+4]; //we need to trim the length of bq to get rid of the extra 0s.
		}
		else {
			bq = new byte[MAXDATALENGTH+4]; //+4 for header info
		}

		bq = baos.toByteArray();
		outgoing = new DatagramPacket(bq,bq.length,clientAddress,clientPort);

		sock.send(outgoing);

		transferred = transferred + Math.max(j, 0);
		tftpParent.tftpSessionUpdate(file_size, transferred);
		return done1;
	}

	/**
	 * Sends an ERROR packet of opcode, code and the message text; a failed send is ignored.
	 */
	public void sendError(short code) {

		baos = new ByteArrayOutputStream();
		outStream = new DataOutputStream(baos);
		try {
			outStream.writeShort(ERROR);
		}
		catch (IOException e) {
			return;
		}
		try {
		 	outStream.writeShort(code);
		}
		catch (IOException e) {
			return;
		}
		try {
			outStream.writeBytes(errors[code]);
		}
		catch (IOException e) {
			return;
		}
		bq = new byte[MAXDATALENGTH+4]; //+4 for header info
		bq = baos.toByteArray();
		outgoing = new DatagramPacket(bq,bq.length,clientAddress,clientPort);
		try { sock.send(outgoing); } catch (IOException e) { };
	}

	public void run() {
		premature = false;
		// the finally below closes and calls back on every way out, an early return included
		try {
		try {
			sock = new DatagramSocket(newport);
		}
		catch (SocketException e) {
			return;
		}
		// set socket timeout to 2 seconds
		try {
			// With a timeout, receive throws InterruptedIOException after 2 seconds, which the
			// loop's catch turns into RETRANSMIT.
			sock.setSoTimeout(TIMEOUT);
		}
		catch (SocketException e) {
			return;
		}

		// The client's own port; every reply from the new port goes there.
		clientAddress = incoming.getAddress();
		clientPort = incoming.getPort();

		// The request is a 2-byte opcode followed by a zero-terminated file name and a
		// zero-terminated mode; each byte is turned into a string on its own.
		bais = new ByteArrayInputStream(RQ);
		inStream = new DataInputStream(bais);
		baos = new ByteArrayOutputStream();
		outStream = new DataOutputStream(baos);

		// parse request packet

		try {
			opcode = inStream.readShort();
		}
		catch (IOException e) {
			return;
		}

		byte filename;
		try {
			filename = inStream.readByte();  // read first byte of filename
		}
		catch (IOException e) {
			return;
		}

		file_name = new String();

		while (filename != 0) {
			byte[] name = {filename};
			String st = new String(name,0,name.length);
			file_name = file_name.concat(st);
			try {
				filename = inStream.readByte();
			}
			catch (IOException e) {
				return;
			}
		}

		byte end1 = filename;
		// read the next Byte
		try {
			filename = inStream.readByte();
		}
		catch (IOException e) {
			return;
		}

		String mode_name = new String();

		while (filename != 0) {
			byte[] name = {filename};
			String st = new String(name,0,name.length);
			mode_name = mode_name.concat(st);
			try {
				filename = inStream.readByte();
			}
			catch (IOException e) {
				return;
			}
		}

		int end2 = filename;
		blocknum = 0;

        // The address is checked first: a refused client gets no error packet, only an end. The
        // file name is checked only for reads and writes, and a refusal sends code 2.
        if (!tftpParent.isIPAddressCorrect(clientAddress))
        {
            finished = true;
            premature = true;
        }
        else if ((opcode == RRQ || opcode == WRQ) && !tftpParent.tftpValidFileRequest(file_name))
        {
            sendError((short)2);
            finished = true;
            premature = true;
        }

		while (!finished)
		{
			switch (opcode)
			{
				// Opens the file, records its length for progress, announces the session and sends
				// block 1.
				case RRQ: readReq = true;
						  try {
					          fileIn = new FileInputStream(file_name);
						  }
						  catch (FileNotFoundException e) {
							  sendError((short)1);
							  finished = true;
							  premature = true;
							  continue;
						  }

                          File file = new File(file_name);
                          file_size = file.length();
                          tftpParent.tftpSessionStarts(clientAddress.getHostAddress(), file_name);
						  try {
						      blocknum = 0;
						      sentLast = sendDataPacket();
							  break;
						  }
						  catch (IOException e) {
							  return;
						  }

				// Acknowledges block 0 before opening the output file, so a failed open is
				// reported as code 2 after that ACK.
				case WRQ: baos = new ByteArrayOutputStream();
			 	          outStream = new DataOutputStream(baos);
			              blocknum = 0;
			              try {
			                  outStream.writeShort(ACK);
			                  outStream.writeShort(blocknum);
			              }
			              catch (IOException e) {
			          	      return;
			              }
			              bq = new byte[MAXDATALENGTH+4]; //+4 for header info
			              bq = baos.toByteArray();
			              outgoing = new DatagramPacket(bq,bq.length,clientAddress,clientPort);
			              try {
				              sock.send(outgoing);
						  }
			              catch (IOException e) {
							return;
			              }
			              // start the FileOutputStream
			              try {
							fileOut = new FileOutputStream(file_name);
			              }
			              catch (IOException e) {
							sendError((short)2);
							finished = true;
							premature = true;
							continue;
			              }
				          break;

				case DATA: int j;
						   // Strips the 4-byte header: a 516-byte datagram carries 512 data bytes.
						   int pktLength = incoming.getLength()-4;
						   // The short cast matches readShort's signed value: after block 32767
						   // both give -32768.
						   int expected = (short) (blocknum + 1);
						   try {
							   // read blocknum
							   blocknum = inStream.readShort();
						   }
						   catch (IOException e) {
							   return;
						   }
						   byte[] bytes = new byte[pktLength];
						   // The stream is already past the opcode and block number, so this reads
						   // only the data.
						   j = bais.read(bytes,0,pktLength);
						   try {
							   // a block sent again after a lost ACK is acknowledged, not written twice
							   if (blocknum == expected)
								   fileOut.write(bytes,0,j);
						   }
						   catch (IOException e) {
							   return;
						   }
						   baos = new ByteArrayOutputStream();
	 		   			   outStream = new DataOutputStream(baos);

					 	   try {
					 		   outStream.writeShort(ACK);
							   outStream.writeShort(blocknum);
					 	   }
						   catch (IOException e) {
							   return;
						   }

						   // A block under 512 bytes is the last: a 100-byte datagram holds 96, so
						   // this ACK ends the write.
						   if (pktLength < MAXDATALENGTH) {
							   finished = true;
							   bq = new byte[j+4]; //we need to trim the length of bq to get rid of the extra 0s.
							   bq = baos.toByteArray();
							   outgoing = new DatagramPacket(bq,bq.length,clientAddress,clientPort);
							   try {
								   sock.send(outgoing);
							   }
						       catch (IOException e) {
								   return;
						       }
						   }
						   else { // not last packet
							   bq = new byte[MAXDATALENGTH+4]; //+4 for header info
							   bq = baos.toByteArray();
							   outgoing = new DatagramPacket(bq,bq.length,clientAddress,clientPort);
							   try {
								   sock.send(outgoing);
							   }
						       catch (IOException e) {
								   return;
						       }
						   }
						   break;

				case ACK: int ack;
						  try {
							  // Read unsigned, 0 to 65535, to compare with the masked block
							  // number.
							  ack = inStream.readUnsignedShort();
						  }
						  catch (IOException e) {
							  return;
					 	  }
					      // A matching ACK either ends the transfer after the last block or sends
					      // the next one; any other number resends the last packet.
					      if ((blocknum & 0xffff) == ack) {
						      if (sentLast) {
							      finished = true;
							      continue;
						      }
						      else {
								  try {
						              sentLast = sendDataPacket();
								      break;
								  }
								  catch (IOException e) {
							          return;
						          }
					          }
					  	  }
					   	  else {
						  	  try {
						  		  sock.send(outgoing);
							  }
							  catch (IOException e) {

							  }
					     	  break;
						  }

				// An ERROR from the client ends the transfer as premature, whatever code it
				// carries.
				case ERROR:
						int error = 0;
						try {
			 				error = inStream.readUnsignedShort();
		 				}
					  	catch (IOException e) {
						}
						finished = true;
						premature = true;
						continue;

				case RETRANSMIT: if (retransmit_count > MAX_RETRANSMIT) {
									 finished = true;
									 premature = true;
									 continue;
								 }
			  				     // Resends the last packet, whatever it was: DATA, ACK or ERROR.
			  				     retransmit_count++;
			  				     try {
									sock.send(outgoing);
			  				     }
								 catch (IOException e) {

								 }
								 break;
			}

			try {

				// A fresh 516-byte buffer each time, so no bytes of an earlier packet remain past
				// the new one.
				RQ = new byte[MAXDATALENGTH+4];
				incoming = new DatagramPacket(RQ,RQ.length);
				sock.receive(incoming);
				bais = new ByteArrayInputStream(RQ);
                inStream = new DataInputStream(bais);
                opcode = inStream.readShort();
                // Reset only when a packet arrives, so the limit counts timeouts in a row.
                retransmit_count = 0;
			}
			catch (InterruptedIOException e) {
			    // receive timed out
			    opcode = RETRANSMIT;
			}
			catch (IOException e) {
				// Any other receive failure ends the thread.
				return;
			}
		}
		}
		finally {
		// Finished
        if (sock != null) sock.close();
        if (fileIn != null) try { fileIn.close();   } catch (IOException e) {}
        if (fileOut != null) try { fileOut.close(); } catch (IOException e) {}
        // Frees the server, which starts a handler only when none is registered, to accept the
        // next request.
        parent.handlerCallback(this);
		}
        // A return inside the try leaves after the finally and never reaches here, so
        // tftpSessionEnds runs only when the loop ends normally.
        if (premature) return;
        tftpParent.tftpSessionEnds(clientAddress.getHostAddress(), file_name);
	}
}
