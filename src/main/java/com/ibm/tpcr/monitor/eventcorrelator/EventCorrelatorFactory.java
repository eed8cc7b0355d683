/*
 * Shared message and trace loggers for the SNMP forwarding classes.
 */
package com.ibm.tpcr.monitor.eventcorrelator;

import com.syrerio.tpcr.sanmgmt.logging.ILogger;

/**
 * Generic Event Correlator Factory
 * <p>
 */
public class EventCorrelatorFactory {
    /**
     * Output is dropped until a logger is registered.
     */
    public static final ILogger msgLogger = new ILogger();
    public static final ILogger traceLogger = new ILogger();
}
