/*
 * Signals that an adapter could not be created or connected, keeping the underlying failure as its
 * cause. Each static factory wraps a cause and tags it with one of the error-code strings below
 * through the inherited setErrorCode, so callers can tell the failing stage apart.
 * RPTAdaptersFactory picks a "Creation" variant when building an inward adapter throws
 * RemoteException, and a plain variant when connect() throws CannotConnectException.
 */
package com.zalrizo.report.distribution;

import com.zalrizo.directory.DirectorySystem;
import com.zalrizo.report.RPTException;

/**
 * The RPTCannotConnectException class is designed to represent failure to
 * establish a connection to an adapter object.
 * 
 *
 */
public class
    RPTCannotConnectException extends RPTException
{
    /**
     * A constructor. 
     */
    protected
    RPTCannotConnectException()
    {}
    
    /**
     * Leaves the error code unset; the factories below call setErrorCode on the result before
     * handing it out.
     */
    public
    RPTCannotConnectException(Throwable cause)
    {
      super(cause);
    }

    private static final long serialVersionUID = 1L;

    static protected final String
    ERR_DEFAULT = "Default";

    /**
     * Each constant is the text passed to setErrorCode by one factory method, so changing a value
     * changes what callers see as the error code.
     */
    static protected final String
    ERR_INWARD_ADAPTER = "InwardAdapter";

    static protected final String
    ERR_OUTWARD_ADAPTER = "OutwardAdapter";

    static protected final String
    ERR_ASSISTANT_INWARD_ADAPTER = "AssistantInwardAdapter";

    static protected final String
    ERR_ASSISTANT_OUTWARD_ADAPTER = "AssistantOutwardAdapter";

    static protected final String
    ERR_DOMAIN_MANAGER_ADAPTER = "DomainManagerAdapter";

    static protected final String
    ERR_COMPLEX_LISTENER_ADAPTER = "ComplexListenerAdapter";

    static protected final String
    ERR_COMPLEX_REPORT_ADAPTER = "ComplexReportAdapter";

    /**
     * Its string reads InwardDomainReportManagerAdapter, not the constant's name, so that text is
     * what the error code carries.
     */
    static protected final String
    ERR_DOMAIN_MANAGER_ADAPTER_CREATION = "InwardDomainReportManagerAdapter";

    static protected final String
    ERR_COMPLEX_LISTENER_ADAPTER_CREATION = "ComplexListenerAdapterCreation";

    static protected final String
    ERR_ASSISTANT_INWARD_ADAPTER_CREATION = "AssistantInwardAdapterCreation";


    static public RPTCannotConnectException
    createInwardAdapter(Throwable t)
    {
      // Every factory follows the same two steps: wrap the cause, then set the code. The exception
      // is returned, not thrown, so callers write "throw createX(e)".
      RPTCannotConnectException retVal = new RPTCannotConnectException(t);
      retVal.setErrorCode(ERR_INWARD_ADAPTER);
      return retVal;
    }

    static public RPTCannotConnectException
    createOutwardAdapter(Throwable t)
    {
      RPTCannotConnectException retVal = new RPTCannotConnectException(t);
      retVal.setErrorCode(ERR_OUTWARD_ADAPTER);
      return retVal;
    }

    static public RPTCannotConnectException
    createInwardAssistantAdapter(Throwable t)
    {
      RPTCannotConnectException retVal = new RPTCannotConnectException(t);
      retVal.setErrorCode(ERR_ASSISTANT_INWARD_ADAPTER);
      return retVal;
    }

    static public RPTCannotConnectException
    createOutwardAssistantAdapter(Throwable t)
    {
      RPTCannotConnectException retVal = new RPTCannotConnectException(t);
      retVal.setErrorCode(ERR_ASSISTANT_OUTWARD_ADAPTER);
      return retVal;
    }

    /**
     * Shared by the plain and the replicated outward domain manager paths when connect() throws
     * CannotConnectException, so the code alone cannot tell those two apart.
     */
    static public RPTCannotConnectException
    createDomainManagerAdapter(Throwable t)
    {
      RPTCannotConnectException retVal = new RPTCannotConnectException(t);
      retVal.setErrorCode(ERR_DOMAIN_MANAGER_ADAPTER);
      return retVal;
    }

    static public RPTCannotConnectException
    createComplexListenerAdapter(Throwable t)
    {
      RPTCannotConnectException retVal = new RPTCannotConnectException(t);
      retVal.setErrorCode(ERR_COMPLEX_LISTENER_ADAPTER);
      return retVal;
    }

    /**
     * Used when connect() on an outward report adapter throws CannotConnectException.
     */
    static public RPTCannotConnectException
    createComplexReportAdapter(Throwable t)
    {
      RPTCannotConnectException retVal = new RPTCannotConnectException(t);
      retVal.setErrorCode(ERR_COMPLEX_REPORT_ADAPTER);
      return retVal;
    }

    /**
     * Used when building an inward assistant adapter throws RemoteException; a failed connect() on
     * it maps to createInwardAssistantAdapter instead.
     */
    static public RPTCannotConnectException
    createInwardAssistantAdapterCreation(Throwable t)
    {
      RPTCannotConnectException retVal = new RPTCannotConnectException(t);
      retVal.setErrorCode(ERR_ASSISTANT_INWARD_ADAPTER_CREATION);
      return retVal;
    }

    /**
     * Shared by the plain and the replicated inward domain manager adapters when their constructor
     * throws RemoteException.
     */
    static public RPTCannotConnectException
    createDomainManagerAdapterCreation(Throwable t)
    {
      RPTCannotConnectException retVal = new RPTCannotConnectException(t);
      retVal.setErrorCode(ERR_DOMAIN_MANAGER_ADAPTER_CREATION);
      return retVal;
    }

    /**
     * Used when building an inward report adapter throws RemoteException, while a failed connect()
     * maps to createComplexListenerAdapter.
     */
    static public RPTCannotConnectException
    createComplexListenerAdapterCreation(Throwable t)
    {
      RPTCannotConnectException retVal = new RPTCannotConnectException(t);
      retVal.setErrorCode(ERR_COMPLEX_LISTENER_ADAPTER_CREATION);
      return retVal;
    }


    public static void
    main( String[] arg0 )
    {
      try
      {
        // The directory system is initialized before any exception is built or printed.
        DirectorySystem.initializeDefault("C:/Sample/Projects/Directory");

        // Built through the public constructor, so no error code is set; its printed form sits
        // beside the coded ones for comparison.
        System.err.println(new RPTCannotConnectException(new Exception("1")));
        System.err.println(createComplexListenerAdapterCreation(new Exception("1")));
        System.err.println(createComplexListenerAdapter(new Exception("2")));
        System.err.println(createComplexReportAdapter(new Exception("3")));
        System.err.println(createDomainManagerAdapterCreation(new Exception("4")));
        System.err.println(createDomainManagerAdapter(new Exception("5")));
        System.err.println(createInwardAdapter(new Exception("6")));
        System.err.println(createInwardAssistantAdapterCreation(new Exception("7")));
        System.err.println(createInwardAssistantAdapter(new Exception("8")));
        System.err.println(createOutwardAdapter(new Exception("9")));
        System.err.println(createOutwardAssistantAdapter(new Exception("10")));
       } catch(Exception e)
       {
         // Any failure, including during initialization, is only printed to standard error.
         e.printStackTrace();
       }
    }
}
