package com.ibm.tpcr.monitor.snmp;

/**
 * Register the log interface.
 *
 */
public class TpcSnmpLogRegistration 
{
   /**
    * The logger to which to send stuff.
    */
   private static TpcSnmpLogInterface logInterface = null;


   /**
    * Replaces any earlier logger; passing null turns off log output.
    */
   public static final void registerLogger(TpcSnmpLogInterface logger)
   { 
      logInterface = logger;
   }


   /**
    * Null until a logger is registered.
    */
   public static final TpcSnmpLogInterface getLogger()
   {
      return logInterface;
   }


} // end TpcSnmpLogRegistration
