/*
 * Accepts one inbound TCP connection from an instrument on a fixed port and, while no connection
 * exists, broadcasts UDP discovery datagrams every two seconds so instruments can find it. The
 * constructor starts two threads: a server thread that waits for the connection, and a connect
 * thread that runs the broadcasts. They share the connected flag. The server thread sets it once
 * the streams are ready, and the connect thread stops broadcasting while it is true. Any I/O
 * failure in the read or write helpers calls Restart, which tears everything down and listens
 * again.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class network {

	/**
	 * Written by the server thread and by StopTcpServer. It is read by the connect thread and by
	 * write, putData and read, which do nothing while it is false.
	 */
	public boolean connected;
	private Thread tcpServerThread;
	private Thread connectThread;
	private DataOutputStream out;
	private DataInputStream in;

	private Socket skt; // accepted inbound connection
	private ServerSocket srvr; // listens on 24870

	private final int TCP_PORT = 24870;
	private final int UDP_PORT = 24869;
	/**
	 * In milliseconds, applied as the read timeout on each accepted socket. A read that waits
	 * longer throws SocketTimeoutException, an IOException, so read() treats it as a failure and
	 * restarts the server.
	 */
	private final int SOCKET_TIMEOUT = 5000;
	private static final Logger logger = Logger.getLogger(Reflash.class .getName());

	/**
	 * Checked by the connect loop after each sleep.
	 */
	private boolean shutdown = false;
	private GuiEvent eventHandler; // ui events referred to this handler


	public network(GuiEvent handler) {
		connected = false;

		eventHandler = handler;

		// Start the TCP server
		StartTcpServer();

		// start the connect thread
		connectThread = new Thread(new ConnectStackshot());
		connectThread.start();

	}

	// Called when the software is exiting
	public void close() {
		// The connect loop stops at its next check, and the interrupt ends a pending two-second
		// sleep at once.
		shutdown = true;
		StopTcpServer();

		try {
			connectThread.interrupt();
		} catch (Exception ex) {
			;
		}
	}

	// Return true if connected to an instrument over the TCP socket
	public boolean isConnected() {
		return connected;
	}

	/**
	 * Returns true without sending anything while not connected. False only means a write threw
	 * and the server was restarted.
	 */
	public boolean write(byte[] data, int len)
	{
		boolean success = true;
		
		if(connected) {
			try {
				out.write(data, 0, len);		
			} catch (IOException e) {
				logger.log(Level.INFO, "Exception during write of " + Integer.toString(len) + " bytes.");
				success = false;
				Restart();
			}
		}
		return(success);
	}
	
	/**
	 * Same as write but starts at the given offset instead of 0.
	 */
	public boolean putData(byte[] data, int offset, int len) {
		boolean success = true;
		if(connected) {			
			try {
				out.write(data, offset, len);	
			} catch (IOException e) {
				logger.log(Level.INFO, "Exception during write of " + Integer.toString(len) + " bytes.");
				success = false;
				Restart();
			}
		}
		
		return(success);
	}
	
	/**
	 * Counts bytes readable without blocking. On failure it restarts the server and reports 0.
	 */
	public int rxReadyCount() {
		int bytesAvailable = 0;
		try {
			bytesAvailable = in.available();
		} catch (IOException ex) {
			logger.log(Level.INFO, "IO Exception");
			Restart();
		}
		return(bytesAvailable);
	}

	
	/**
	 * Replaces the 5000 ms read timeout set when the connection was accepted.
	 */
	public void setTimeout(int timeout) {
		try {
			skt.setSoTimeout(timeout);
		} catch (SocketException ex) {
			logger.log(Level.INFO, "Socket exception");
			Restart();
		}
	}

	public int getTimeout() {
		int timeout = 0;
		try {
			timeout=skt.getSoTimeout();
		} catch (SocketException ex) {
			logger.log(Level.INFO, "Socket exception");
			Restart();
		}
		return(timeout);
	}	
	
	/**
	 * Returns the count from DataInputStream.read, which is -1 once the peer has closed its side.
	 * Returns 0 when not connected or after a failure that triggered a restart.
	 */
	public int read(byte[] data, int off, int len) {
		int bytesRead = 0;
		
		if(connected) {
			try {
				bytesRead = in.read(data, off, len);
			} catch (IOException e) {
				logger.log(Level.INFO, "Exception during read");
				bytesRead = 0;
				Restart();
			}
		}
		return(bytesRead);
	}
	
	public void findStack() {
		Set<String> ipAddrs = new HashSet<String>();
		
		try (DatagramSocket serverSocket = new DatagramSocket()) {
			// Get a list of local broadcast addresses, avoiding virtual interfaces.
            serverSocket.setBroadcast(true);
  
			for (final NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces()))
			{
				if(!networkInterface.isVirtual()) {
					for (final InetAddress inetAddress : Collections.list(networkInterface.getInetAddresses()))
					{
						// Only IPv4 addresses have a dotted broadcast form
						if (!(inetAddress instanceof Inet4Address)) {
							continue;
						}
						String hostAddr = inetAddress.getHostAddress();
						String broadcast = hostAddr.substring(0, hostAddr.lastIndexOf('.')) + ".255";

						ipAddrs.add(broadcast);
					}
				}
			}
			
			for(String ip : ipAddrs) {
				// Broadcast the discovery messages over UDP
				InetAddress IPAddress = InetAddress.getByName(ip);
				System.out.println("Sending Discovery message to " + ip + " Via UDP port "
						+ UDP_PORT);
				// Two nine-byte messages go to each broadcast address. The array is refilled only
				// after the first packet is sent, so reusing it does not change what was sent.
				byte[] sendData = new byte[9];
				sendData[0] = 70;
				sendData[1] = 73;
				sendData[2] = 78;
				sendData[3] = 68;
				sendData[4] = 83;
				sendData[5] = 84;
				sendData[6] = 65;
				sendData[7] = 67;
				sendData[8] = 75;
				DatagramPacket stackSendPacket = new DatagramPacket(sendData,
						sendData.length, IPAddress, UDP_PORT);
				serverSocket.send(stackSendPacket);

				sendData[0] = 70;
				sendData[1] = 73;
				sendData[2] = 78;
				sendData[3] = 68;
				sendData[4] = 83;
				sendData[5] = 65;
				sendData[6] = 66;
				sendData[7] = 82;
				sendData[8] = 69;
				DatagramPacket sabreSendPacket = new DatagramPacket(sendData,
						sendData.length, IPAddress, UDP_PORT);
				serverSocket.send(sabreSendPacket);
			}
		} catch (UnknownHostException ex) {
			System.err.println("Unknown Host Exception\n");
		} catch (IOException ex) {
			System.err.println("I/O Exception\n");
		}
	}


	// Find attached instruments, and if any are found, connect to it
	private class ConnectStackshot implements Runnable {
		public void run() {
			do {
				try {
					if (connected == false) {
						findStack();// Look for instruments
					}

					Thread.sleep(2000);
				} catch (InterruptedException ex) {
					logger.log(Level.INFO, "Connect thread exiting");
					break; // end thread if interrupted
				}
			} while (shutdown != true);
		}
	}

	private void StartTcpServer() {
		// Start new TCP server thread
		this.tcpServerThread = new Thread(new TCPServer());
		tcpServerThread.start();
	}
	
	/**
	 * ServerSocket.accept does not respond to interrupt. Closing srvr is what makes a waiting
	 * accept throw and end the server thread. Close errors are ignored, and connected is cleared
	 * regardless.
	 */
	private void StopTcpServer() {
		try {
			// Close old TCP server Thread
			tcpServerThread.interrupt();
			
			if (out != null) out.close();
			if (in != null) in.close();
		
			if (skt != null) skt.close();
			if (srvr != null) srvr.close();

		} catch (Exception ex) {			
		}
		connected = false;
	}
	
	/**
	 * After this the connect loop sees connected false and resumes broadcasting until the
	 * instrument reconnects.
	 */
	private void Restart() {

		StopTcpServer();
		StartTcpServer();
	}
		
	
	private class TCPServer implements Runnable {
		/**
		 * Accepts a single connection and then the thread ends. Reconnecting needs a new thread
		 * from Restart. The streams are assigned before connected becomes true, so callers that
		 * see the flag find them ready.
		 */
		public void run() {

			try {
				// Listen on all interfaces (INADDR_ANY) for incoming TCP connections on TCP_PORT
				String localIP = InetAddress.getLocalHost().getHostAddress();					
				System.out.print("Starting TCP server on " + localIP + " port " + Integer.toString(TCP_PORT) + ".\n");  
				srvr = new ServerSocket(TCP_PORT);
								
				connected = false;
				
				// Listen for an incoming connection.  When we get one, return a socket connected to it.
				skt = srvr.accept(); 
				skt.setSoTimeout(SOCKET_TIMEOUT);
				skt.setTcpNoDelay(true);
				
				System.out.print("Server has inbound connection from "
						+ skt.getInetAddress().getHostAddress() + "\n");
				
				out = new DataOutputStream(skt.getOutputStream());
				in = new DataInputStream(skt.getInputStream());					

				connected = true;
				
				// The UI is told only after the connection is fully usable.
				eventHandler.event(GuiEventType.GUI_EVENT_DETECT, "Got something", false);
			} catch (Exception ex) {
				// Covers bind failures and the exception from a close during Restart. Nothing
				// retries from here.
				System.out.print("Uh oh:"+ex.toString()+"\n");
			}
		}		
	}
}
