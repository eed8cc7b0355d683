package com.ibm.tpcr.monitor.snmp;

import com.ibm.tpcr.monitor.eventcorrelator.EventCorrelatorFactory;
import com.syrerio.tpcr.sanmgmt.logging.ILogger;
import com.syrerio.tpcr.sanmgmt.logging.IRecordType;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * This class stores a list of webappcontainers (or other listeners) & forwards
 * received SNMP messages to all of them.
 * 
 */

public class ConnectionManager
{

	static ILogger			msgLogger	= EventCorrelatorFactory.msgLogger;
	static ILogger			traceLogger	= EventCorrelatorFactory.traceLogger;
	/*
	 * Implemented as static methods to guarantee that there is only one
	 * instance of this class
	 */
	/*
	 * All listeners will be registered using a hashtable with the key being the
	 * udp port to forward SNMP msgs
	 */
	private static Hashtable	registration	= new Hashtable();
	/**
	 * Minutes a registration stays valid without a new one. At 300, an entry older than 18000
	 * seconds is dropped on the next forward.
	 */
	public static int			registrationPeriod = 300;		// in minutes

	/**
	 * private constructor
	 */
	private ConnectionManager()
	{
		;  // not used
	}


	/*
	 * This method adds a listener (webappcontainer)
	 */
	public static synchronized void addListener(DatagramPacket packet)
	{

		// Forwarded traps go only to the local host, so registrations from other hosts are dropped
		// without being stored.
		if (!isLocalAddress(packet.getAddress())) {
            if (traceLogger.isLogging()) {
                traceLogger.message(IRecordType.TYPE_INFO, "ConnectionManager", "addListener",
                                    "Registration message from non-local address, " + packet.getAddress() + ", ignored.");
            }
			return;
		}

		// Only the received length is decoded; the rest of the buffer is ignored.
		String msg = new String(packet.getData(), 0, packet.getLength());
		// msg string contains <version #>:<udp port #>
		try {
			// With no colon, indexOf gives -1 and substring throws, which the catch below logs.
			// For example, "1:5000" registers port 5000.
			int colonIndex = msg.indexOf(':');
			Integer.valueOf(msg.substring(0, colonIndex)); // version number, parsed only to throw on a bad format
			Integer udpPortNumber = Integer.valueOf(msg.substring(colonIndex + 1, msg.length())); // udp port number
			// Keyed by port, so a repeat registration for the same port only refreshes its
			// timestamp.
			registration.put(udpPortNumber, new Date()); // cur datetime used to
															// determine how old
															// registration is
		} catch (Exception e) {
            if (traceLogger.isLogging()) {
                traceLogger.exception(IRecordType.TYPE_ERROR_EXC,
                                      "ConnectionManager", "addListener", e,
                                      "Registration message," + msg + ", not in expected <version>:<udp port> format.");
            }
		}

	} // end addListener()


	/*
	 * Listeners run on this host, so registrations are taken only from
	 * addresses that belong to this host.
	 */
	private static boolean isLocalAddress(InetAddress address)
	{
		if (address == null)
			return false;
		if (address.isLoopbackAddress() || address.isAnyLocalAddress())
			return true;
		try {
			// Non-null only when some interface on this host owns the address.
			return NetworkInterface.getByInetAddress(address) != null;
		} catch (SocketException e) {
			return false;
		}
	} // end isLocalAddress()


	/*
	 * This method removes all listeners
	 */
	public static synchronized void clearListeners()
	{
		registration.clear();
	} // end clearListeners()


	/*
	 * Method iterates thru all listeners & forwards SNMP msg to everyone of
	 * them.
	 */
	public static synchronized void outputToListeners(byte msg[], int length)
	{
		// A new socket on an ephemeral port is opened for each forwarded message and closed after it.
		DatagramSocket socket = null;

		try {
			socket = new DatagramSocket();

			Date now = new Date();
			// Entries are removed through the iterator, and both methods lock the class, so the
			// map is not changed mid-iteration.
			for (Iterator iter = registration.keySet().iterator(); iter.hasNext();) {
				try {
					int registrationKey = ((Integer) iter.next()).intValue();
					Date registrationDate = (Date) registration.get(registrationKey);
					// Age in seconds against the period in seconds; at 300 minutes the limit is
					// 18000 seconds.
					if (((now.getTime() - registrationDate.getTime()) / 1000) > (registrationPeriod * 60)) {
						// Remove a listener that hasn't re-registered with us,
						// it is out of date
						iter.remove();
						continue;
					}
					// A send failure for one port is logged and the loop continues with the next.
					socket.send(new DatagramPacket(msg, length, InetAddress.getLocalHost(), registrationKey));
				}

				catch (IOException ioe) {
	                if (traceLogger.isLogging()) {
	                    traceLogger.exception(IRecordType.TYPE_ERROR_EXC,
	                                          "ConnectionManager", "run", ioe,
	                                          "Problem occurred while trying to send a packet over temporary UDP socket: " + socket);
	                }
				}

			}
		} catch (Exception e) {
            // Reached when the socket cannot be created; nothing is forwarded for this message.
            if (traceLogger.isLogging()) {
                traceLogger.exception(IRecordType.TYPE_ERROR_EXC,
                                      "ConnectionManager", "run", e,
                                      "Unable to create temporary UDP socket over which to forward SNMP msgs.");
            }
		} finally {
			if (socket != null)
				socket.close();
		}

	} // end outputToListeners()

} // end ConnectionManager
