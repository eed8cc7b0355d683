/*
 * Writes the standalone program's log stream to the console, with each trace as one line on
 * standard output and each exception as one line on standard error, both prefixed by source and
 * method.
 */
package com.ibm.tpcr.monitor.snmp;

/**
 * Log interface for the standalone program: traces go to standard output,
 * exceptions to standard error.
 */
public class TpcSnmpConsoleLogger implements TpcSnmpLogInterface
{

	/**
	 * Prints one line with the source, the method and the message.
	 */
	public void sendTrace(Object source, String method, String traceMsg)
	{
		System.out.println(source + " " + method + ": " + traceMsg);
	} // end sendTrace()


	/**
	 * Prints the source, the method and the throwable.
	 */
	public void sendException(Object source, String method, Throwable t)
	{
		System.err.println(source + " " + method + ": " + t);
	} // end sendException()

} // end TpcSnmpConsoleLogger
