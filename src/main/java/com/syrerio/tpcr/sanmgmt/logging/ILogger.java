package com.syrerio.tpcr.sanmgmt.logging;

import com.ibm.tpcr.monitor.snmp.TpcSnmpLogInterface;
import com.ibm.tpcr.monitor.snmp.TpcSnmpLogRegistration;

/**
 * Basically a stub logger that forwards to the registered TpcSnmpLogInterface.
 */

public class ILogger 
{
  /**
   * Basically a stub of the real logger for what is needed to get stuff working.
   */


  public ILogger()
  {
     ; // not used
  }

  /**
   * Always true, so callers always build their messages; output then depends on a logger being
   * registered.
   */
  public boolean isLogging()
  {
	  // Indicate we are logging so messages go through to send them to the log
	  return true;
  }
  
  /**
   * Only the throwable is forwarded; type and msg are dropped.
   */
  public void exception(String type, Object classObj, String method, Throwable t, String msg)
  {
     // Looked up on each call, so a logger registered later takes effect at once.
     TpcSnmpLogInterface logger = TpcSnmpLogRegistration.getLogger();
     if( logger != null )
        logger.sendException(classObj, method, t);
  }

  public void message(String type, Object classObj, String method, String msg)
  {
     TpcSnmpLogInterface logger = TpcSnmpLogRegistration.getLogger();
     if( logger != null )
        logger.sendTrace(classObj, method, msg);
  }


} // end ILogger
