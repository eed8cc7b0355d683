/*
 * Runs a SocketManager end to end over loopback. Each test gives it two system-chosen ports,
 * registers listener sockets through the forwarding port or directly through ConnectionManager,
 * sends traps to the trap port and checks which listeners receive them. A logger that feeds two
 * queues lets tests wait for reported traces and exceptions. ConnectionManager keeps its listeners
 * and registration period in static fields shared by all tests, so tearDown clears the listeners
 * and restores the period.
 */
package com.ibm.tpcr.monitor.snmp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.management.ManagementFactory;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.PortUnreachableException;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.management.UnixOperatingSystemMXBean;

/**
 * Runs a SocketManager on free ports and talks to it with real datagrams on localhost.
 */
public class SocketManagerTest
{

	/**
	 * A fixed payload; tests only compare it byte for byte with what listeners receive.
	 */
	private static final byte[]	TRAP	= { 0x30, 0x26, 0x02, 0x01, 0x01, 0x04, 0x06, 'p', 'u', 'b' };

	/** Records what the forwarder logs. */
	private final BlockingQueue<String>	traces		= new LinkedBlockingQueue<String>();
	private final BlockingQueue<String>	exceptions	= new LinkedBlockingQueue<String>();
	/**
	 * Captured when the test instance is built, before any test changes the static period, so
	 * tearDown can put it back.
	 */
	private final int			savedPeriod	= ConnectionManager.registrationPeriod;
	private int			trapPort;
	private int			forwardingPort;
	private SocketManager		manager;


	@BeforeEach
	public void setUp() throws Exception
	{
		// Registered before the manager is built so that every trace and exception from it lands
		// in the queues.
		TpcSnmpLogRegistration.registerLogger(new TpcSnmpLogInterface() {
			public void sendTrace(Object source, String method, String traceMsg)
			{
				traces.add(traceMsg);
			}

			public void sendException(Object source, String method, Throwable t)
			{
				exceptions.add(source + " " + method + " " + t);
			}
		});
		// Ports chosen by the system keep tests from colliding with each other or with fixed
		// ports.
		trapPort = freePort();
		forwardingPort = freePort();
		manager = new SocketManager(trapPort, forwardingPort);
	}


	@AfterEach
	public void tearDown()
	{
		// The manager ends only after its blocking receive returns; its ports are not reused.
		manager.requestStop();
		TpcSnmpLogRegistration.registerLogger(null);
		// Without this, listeners registered in one test would still receive traps in the next.
		ConnectionManager.clearListeners();
		ConnectionManager.registrationPeriod = savedPeriod;
		new SocketManager(162, 49152); // puts the static ports back
	}


	@Test
	public void forwardsTrapToEveryRegisteredListener() throws Exception
	{
		manager.start();
		DatagramSocket first = listener();
		DatagramSocket second = listener();
		register(first);
		register(second);

		send(trapPort, TRAP);

		assertArrayEquals(TRAP, receive(first));
		assertArrayEquals(TRAP, receive(second));

		// Forwarding leaves no socket open behind it.
		DatagramSocket agent = new DatagramSocket();
		// Needs a Unix JVM whose operating system bean is a UnixOperatingSystemMXBean.
		long open = openDescriptors();
		for (int trap = 0; trap < 50; trap++) {
			// One reused sending socket keeps the test's own descriptors flat, so growth can only
			// come from forwarding.
			agent.send(new DatagramPacket(TRAP, TRAP.length, InetAddress.getLoopbackAddress(), trapPort));
			assertArrayEquals(TRAP, receive(first));
		}
		// A slack of 10 tolerates noise, while one leaked socket per trap would add about 50.
		assertTrue(openDescriptors() < open + 10, "sockets left open by forwarding");
	}


	@Test
	public void freesForwardingPortWhenStopped() throws Exception
	{
		manager.start();
		// The retry loop in send returns only once the forwarding port is bound, so the stop is
		// requested on a running manager.
		send(forwardingPort, "1:9".getBytes());
		manager.requestStop();
		send(forwardingPort, "1:9".getBytes()); // the stop is seen once this arrives

		DatagramSocket rebound = null;
		// Up to 50 tries 100 ms apart, about five seconds for the manager to release the port.
		for (int attempt = 0; rebound == null && attempt < 50; attempt++) {
			try {
				rebound = new DatagramSocket(forwardingPort);
			} catch (BindException e) {
				Thread.sleep(100);
			}
		}
		assertTrue(rebound != null, "forwarding port still bound after stop");
		rebound.close();
	}


	@Test
	public void ignoresMalformedAndForeignRegistrations() throws Exception
	{
		manager.start();
		// Text with no port after a colon should be reported through sendException, not
		// registered.
		send(forwardingPort, "abc".getBytes());
		String reported = exceptions.poll(5, TimeUnit.SECONDS);
		assertTrue(reported.startsWith("ConnectionManager addListener"), reported);

		DatagramSocket foreign = listener();
		DatagramSocket local = listener();
		byte[] data = ("1:" + foreign.getLocalPort()).getBytes();
		// Registers a listener as if the request came from another host; the check below expects
		// no trap at that listener.
		ConnectionManager.addListener(new DatagramPacket(data, data.length, InetAddress.getByName("203.0.113.7"), 9));
		register(local);

		send(trapPort, TRAP);

		assertArrayEquals(TRAP, receive(local));
		assertNull(receive(foreign));
	}


	@Test
	public void dropsRegistrationNotRenewedWithinPeriod() throws Exception
	{
		// With a period of 0 and a pause of over a second, only the listener registered again
		// after the pause is still current when the trap comes.
		ConnectionManager.registrationPeriod = 0;
		manager.start();
		DatagramSocket stale = listener();
		DatagramSocket renewed = listener();
		register(stale);
		register(renewed);
		Thread.sleep(1100);
		register(renewed);

		send(trapPort, TRAP);

		assertArrayEquals(TRAP, receive(renewed));
		assertNull(receive(stale));
		// Once dropped, a registration stays dropped.
		ConnectionManager.registrationPeriod = savedPeriod;
		send(trapPort, TRAP);
		assertArrayEquals(TRAP, receive(renewed));
		assertNull(receive(stale));
	}


	@Test
	public void reportsTrapPortInUseAndForwardsNothing() throws Exception
	{
		// Holding the trap port first makes the manager's bind fail.
		DatagramSocket holder = new DatagramSocket(trapPort);
		holder.setSoTimeout(2000);
		DatagramSocket waiting = listener();
		byte[] data = ("1:" + waiting.getLocalPort()).getBytes();
		// Registered directly because the manager, once started, is not expected to forward
		// anything.
		ConnectionManager.addListener(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), 9));
		manager.start();

		String trace;
		// Skips unrelated traces until the expected one appears or five seconds pass with no trace
		// at all.
		do {
			trace = traces.poll(5, TimeUnit.SECONDS);
		} while (trace != null && !trace.startsWith("Unable to connect to SNMP port"));
		assertTrue(trace != null, "no report that the trap port is in use");

		send(trapPort, TRAP);
		// The trap reaches the socket holding the port, showing the manager never took it.
		assertArrayEquals(TRAP, receive(holder));
		assertNull(receive(waiting));
		holder.close();
	}


	private static int freePort() throws Exception
	{
		// Port 0 asks the system for a free port, which is then released for the manager to bind.
		DatagramSocket socket = new DatagramSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}


	private static long openDescriptors()
	{
		return ((UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getOpenFileDescriptorCount();
	}


	private static DatagramSocket listener() throws Exception
	{
		DatagramSocket socket = new DatagramSocket(0);
		// After one second receive returns null, which is how tests assert that nothing arrived.
		socket.setSoTimeout(1000);
		return socket;
	}


	private void register(DatagramSocket listener) throws Exception
	{
		send(forwardingPort, ("1:" + listener.getLocalPort()).getBytes());
	}


	/**
	 * Sends from a connected socket, again while the port answers unreachable (the forwarder
	 * binds it after start), then waits a little so the forwarder has taken the datagram.
	 */
	private static void send(int port, byte[] data) throws Exception
	{
		DatagramSocket socket = new DatagramSocket();
		// Connecting makes an ICMP port-unreachable reply surface as PortUnreachableException on
		// receive.
		socket.connect(InetAddress.getLoopbackAddress(), port);
		socket.setSoTimeout(100);
		try {
			for (int attempt = 0; attempt < 100; attempt++) {
				socket.send(new DatagramPacket(data, data.length));
				try {
					// No reply is expected; a timeout means the datagram was not refused, and the
					// 100 ms wait gives the forwarder time to read it.
					socket.receive(new DatagramPacket(new byte[1], 1));
				} catch (PortUnreachableException e) {
					Thread.sleep(50);
					continue;
				} catch (SocketTimeoutException e) {
					return;
				}
			}
		} finally {
			socket.close();
		}
		// Reached only after 100 refusals, roughly 15 seconds of 50 ms pauses and 100 ms waits.
		throw new AssertionError("port " + port + " never bound");
	}


	/** The next datagram's bytes, or null when none arrives within the socket's timeout. */
	private static byte[] receive(DatagramSocket socket) throws Exception
	{
		// A 100-byte buffer is enough for the 10-byte payload; longer datagrams would be cut.
		DatagramPacket packet = new DatagramPacket(new byte[100], 100);
		try {
			socket.receive(packet);
		} catch (SocketTimeoutException e) {
			return null;
		}
		// Trimmed to the received length so array comparison ignores the rest of the buffer.
		return Arrays.copyOf(packet.getData(), packet.getLength());
	}

} // end SocketManagerTest
