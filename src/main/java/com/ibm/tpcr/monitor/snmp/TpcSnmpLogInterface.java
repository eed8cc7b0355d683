package com.ibm.tpcr.monitor.snmp;

/**
 * The interface to inform a logger of SNMP messages/stuff
 */
public interface TpcSnmpLogInterface 
{	
    /**
     * Receives the text from ILogger.message; the record type is not passed.
     */
    public void sendTrace(Object source, String method, String traceMsg);
    /**
     * Receives only the throwable from ILogger.exception, not its message text.
     */
    public void sendException(Object source, String method, Throwable t);
    
} // end TpcSnmpLogInterface
