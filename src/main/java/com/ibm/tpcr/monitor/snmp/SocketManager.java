package com.ibm.tpcr.monitor.snmp;

import com.ibm.tpcr.monitor.eventcorrelator.EventCorrelatorFactory;
import com.syrerio.tpcr.sanmgmt.logging.ILogger;
import com.syrerio.tpcr.sanmgmt.logging.IRecordType;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

/**
 * 
 * This class is responsible for doing the following: 1) connecting to the
 * original SNMP trap port to receive messages 2) checking periodically for a
 * connection to that port 3) listening on the forwarding port (49152) for
 * listeners registering themselves 4) the listener thread forwards every
 * message to all registered listeners.
 * 
 * 
 */
public class SocketManager extends Thread {

	static ILogger msgLogger = EventCorrelatorFactory.msgLogger;
	static ILogger traceLogger = EventCorrelatorFactory.traceLogger;
	/**
	 * 162 is the standard SNMP trap port. These fields are static, so the two-argument constructor
	 * changes them for every instance.
	 */
	private static int originalPort = 162;
	private static int forwardingPortNumber = 49152;
	private static int ReconnectWaitSeconds = 60;
	private volatile boolean stop = false;
	private PortListener originalListener = null;

	
	public SocketManager() {
		// Only this constructor names the thread.
		super("SnmpSocketMgr");
	}


	// Sets the SNMP trap port and the forwarding port
	public SocketManager(int trapPort, int forwardingPort) {
		originalPort = trapPort;
		forwardingPortNumber = forwardingPort;

	} // end SocketManager()

	
	// Request to Stop the thread
	public void requestStop() {
		stop = true; 
	} // end requestStop()


	/**
	 * The method that does the work
	 */
	@Override
	public void run() {
		boolean connected = false;
		while (!stop) {
            if (traceLogger.isLogging()) {
                traceLogger.message(IRecordType.TYPE_INFO, this,"run",
                                    "SNMP trap forwarding code is checking to see if SNMP port, " + originalPort + ", is not currently in use.");
            }
			// Fails while another application holds the trap port, and is retried after the wait.
			connected = makePortConnection();

			if (connected) {
                if (traceLogger.isLogging()) {
                    traceLogger.message(IRecordType.TYPE_INFO, this,"run",
                                        "Successfully connected to SNMP trap port: " + originalPort);
                }

				DatagramSocket registrationSocket = null;
				DatagramPacket packet;
				try {
					registrationSocket = new DatagramSocket(forwardingPortNumber);
					// A timeout of 0 blocks forever, so stop is seen only after the next
					// registration arrives.
					registrationSocket.setSoTimeout(0);

					while (!stop) {
						// Registrations longer than 10 bytes are cut off; "1:49153" is 7 bytes.
						byte buffer[] = new byte[10];			   // To Hold Port the SNMP Listener is on
						packet = new DatagramPacket(buffer, 10);

						registrationSocket.receive(packet);
						ConnectionManager.addListener(packet);

					} // end while
				}

				catch (IOException ioe) {
                    if (traceLogger.isLogging()) {
                        traceLogger.exception(IRecordType.TYPE_ERROR_EXC,
                                              this, "run", ioe,
                                              "Error working with forwarding port, " + forwardingPortNumber + ".");
                    }
					// Trap forwarding stops and all listeners are forgotten; they must register
					// again after the next connection.
					if (originalListener != null) {
						originalListener.requestStop();
						ConnectionManager.clearListeners();
					}

				} // end inner catch
				finally {
					// Frees the forwarding port for the next session.
					if (registrationSocket != null)
						registrationSocket.close();
				}

			} // end outer if

			// Reconnect Wait
			try {
                if (traceLogger.isLogging()) {
                    traceLogger.message(IRecordType.TYPE_INFO, this,"run",
                                        "Unable to connect to SNMP port (another application may already be connected and forwarding messages), will retry later.");
                }
				// Waits 60 seconds between attempts, including after a session ends.
				sleep((ReconnectWaitSeconds) * 1000);
			} catch (InterruptedException ie) {
				// ignore this exception because don't care if thread was
				// interuppted while it was sleeping
			}
		}
		
		// Stops the current trap listener so its thread ends with this one.
		if( originalListener != null )
			originalListener.requestStop();

	} // end run


	/**
	 * Method to connect to the SNMP port
	 */
	private boolean makePortConnection() {
		DatagramSocket socket = null;

		// Connecting to original port
		try {
			// On a failed bind the socket stays null, no listener starts, and false is returned.
			socket = new DatagramSocket(originalPort);
			// Replaced on every successful connection.
			originalListener = new PortListener(socket);
			originalListener.start();				// Starting Listener Thread
		}

		catch (Exception e) {
		}

		return socket != null;

	} // end makePortConnection()


	/**
	 * Runs with the default ports, 162 and 49152.
	 */
	public static void main(String args[]) {
		TpcSnmpLogRegistration.registerLogger(new TpcSnmpConsoleLogger());
		SocketManager snmpListener = new SocketManager();
		snmpListener.start();
	} // end main()

} // end SocketManager
