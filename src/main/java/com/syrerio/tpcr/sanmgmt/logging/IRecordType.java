package com.syrerio.tpcr.sanmgmt.logging;

/**
 * Basically a stub of the record types used by the logger.
 * 
 */
public class IRecordType 
{

  public IRecordType()
  {
	  ; // not used
  }
  
  /**
   * Passed to ILogger, which does not forward the type.
   */
  public static final String TYPE_ERROR_EXC = "TYPE_ERROR_EXC";
  public static final String TYPE_INFO = "TYPE_INFO";
  public static final String TYPE_ERROR = "TYPE_ERROR";
  	

    
} // end IRecordType
