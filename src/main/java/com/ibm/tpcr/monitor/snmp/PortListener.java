package com.ibm.tpcr.monitor.snmp;

import com.ibm.tpcr.monitor.eventcorrelator.EventCorrelatorFactory;
import com.syrerio.tpcr.sanmgmt.logging.ILogger;
import com.syrerio.tpcr.sanmgmt.logging.IRecordType;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

/**
 * 
 * This class listens on a specified UDP port for SNMP messages & forwards all
 * it receives on to webappcontainers (or other listeners)
 * 
 * 
 */
public class PortListener extends Thread
{

	private DatagramSocket	SNMPSocket		= null;
	/**
	 * Volatile so a stop requested from another thread is seen by the loop.
	 */
	private volatile boolean notStopped		= true;
	/**
	 * A datagram longer than this is truncated by receive.
	 */
	private static int 		maxArrayLength  = 16000;
	static ILogger          msgLogger       = EventCorrelatorFactory.msgLogger;
	static ILogger          traceLogger     = EventCorrelatorFactory.traceLogger;


	/**
	 * PortListener constructor (passing it the datagram socket to listen on)
	 * DGramSocket
	 */
	public PortListener(DatagramSocket socket)
	{
		SNMPSocket = socket;
	} // end PortListener()


	/**
	 * private constructor
	 */
	private PortListener()
	{
		; // not used
	}


	// Request to Stop the thread
	public void requestStop()
	{
		// Closing the socket ends a receive that is waiting and frees the port.
		notStopped = false;
		SNMPSocket.close();
	} // end requestStop()


	/**
	 * The method that does the work
	 */
	@Override
	public void run()
	{
		DatagramPacket packet;
		// With no socket the thread ends at once.
		if (SNMPSocket != null) {
			try {
				while (notStopped) {

					byte buffer[]  = new byte[maxArrayLength];
					packet = new DatagramPacket(buffer, maxArrayLength);

					// Blocks until a datagram arrives.
					SNMPSocket.receive(packet);

					/*
					 * if we have a packet, forward it to each and every registered
					 * listener
					 */
					if (packet != null)
						ConnectionManager.outputToListeners(packet.getData(), packet.getLength());

				} // end while
			} catch (IOException e) {
                // Any receive error ends the loop; the socket is then closed. The close in
                // requestStop() is no error and is not logged.
                if (notStopped && traceLogger.isLogging()) {
                    traceLogger.exception(IRecordType.TYPE_ERROR,
                                          this, "run", e,
                                          "An error occurred trying to listen for SNMP data: " + e.getMessage());
                }
			}

			try {
				// Errors on close are ignored.
				SNMPSocket.close();
			} catch (Exception e) {
			}

		} // outermost if

	} // end run

} // end PortListener
