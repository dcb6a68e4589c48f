/*
 * Implements the "generateConfirmation" command (alias "confirm"), which shows or toggles a
 * generator that answers incoming order-single messages with execution reports. Turning it on
 * subscribes a ConfirmationGenerator listener to the engine proxy with the system ticket. Turning
 * it off unsubscribes that same listener with the same subscription data. The state string, the
 * listener and the subscription data are instance fields kept across calls, so switching on and
 * off must go through the same instance.
 */
package com.zalrizo.eltrader.engine.cmd;

import com.zalrizo.eltrader.ELT;
import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.ELTConnectionName;
import com.zalrizo.eltrader.engine.ELTEngineProxy;
import com.zalrizo.eltrader.engine.ELTInvalidConfigPropertiesException;
import com.zalrizo.eltrader.engine.esevent.ELTAppMessageEvent;
import com.zalrizo.eltrader.message.ELTAppMessage;
import com.zalrizo.eltrader.message.ELTMessageFactory;
import com.zalrizo.eltrader.message.ELTOrderSingle;
import com.zalrizo.eltrader.message.value.ELTValue;
import com.zalrizo.eltrader.util.ELTUtilityFunctions;
import com.zalrizo.util.IEventListener;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.xml.XMLData;

import java.io.Writer;

public class ELTCmdGenerateConfirmation extends ELTCmdSelfRegistrar
{
    private static final String ON_VALUE = "ON";
    private static final String OFF_VALUE = "OFF";
    private static final String GENERATOR_NAME = "Confirmation generator";
    private static final String TURNED_ON_PREFIX = GENERATOR_NAME + " is turned ";
    private static final String COMMAND = "generateConfirmation";
    private static final String[] COMMAND_ALIASES = { "confirm" };
    private static final String USAGE = "Usage: " + COMMAND + " [on|off]";
    private static final String DESCRIPTION =
    		"Displays state and controls orders confirmation generator. " + USAGE;
    
    private static final UserTicket SYSTEM_TICKET = UserTicket.getSystemTicket ();
    
    /**
     * Reused for both subscribe and unsubscribe; applySubscriptions rewrites its attributes before
     * each proxy call.
     */
    private final XMLData subscriptionData = new XMLData ();
    
    private IEventListener confirmationListener = null;
    
    private String state = OFF_VALUE;
    
    /**
     * With preReg true, the generator is switched on at construction by running the command with a
     * null writer and "ON".
     */
    public ELTCmdGenerateConfirmation (boolean preReg)
    {
    	if (preReg)
    	{
    		commandEntered (null, COMMAND, new String[] {ON_VALUE});
    	}
    }
    
	public String getCommand()
	{
		return COMMAND;
	}

	public String getDescription()
	{
		return DESCRIPTION;
	}

	public String[] getCommandAliases()
	{
		return COMMAND_ALIASES;
	}

	/**
	 * With no argument, prints the current state. A single argument is matched against ON and OFF
	 * case-insensitively, since it is upper-cased first. Asking for the state already in force
	 * only reprints it, which avoids subscribing a second listener. Returns -1 for wrong arguments
	 * or when the proxy throws ELTInvalidConfigPropertiesException, and 0 otherwise.
	 */
	public int commandEntered(Writer writer, String command, String[] args)
	{
		int retValue = 0;
    	if (args.length > 1)
    	{
    		UtilityFunctions.writeln (writer, USAGE);
    		retValue = -1;
    	}
    	else if (args.length == 0)
    	{
    		UtilityFunctions.writeln (writer, TURNED_ON_PREFIX + state);
    	}
    	else
    	{
    		String newState = args [0].toUpperCase ();
    		if (!newState.equals(ON_VALUE) && !newState.equals(OFF_VALUE))
    		{
    			UtilityFunctions.writeln (
    					writer, "Wrong parameters for " + 
    					GENERATOR_NAME + ". " + USAGE);
    			retValue = -1;
    		}
    		else
    		{
        		if (state.equals (newState))
        		{
        			UtilityFunctions.writeln (writer, TURNED_ON_PREFIX + state);
        		}
        		else
        		{	
	    			// The field is updated before the proxy call; the confirmation line below is
	    			// printed only when that call did not throw.
	    			state = newState;
	    			applySubscriptions (state.equals(ON_VALUE));
        			try
	    			{
						ELTEngineProxy engProxy = ELTSystem.getEngineProxy ();
		    			if (state.equals(ON_VALUE))
		    			{
		    				confirmationListener = new ConfirmationGenerator ();
		    				engProxy.subscribe (SYSTEM_TICKET, confirmationListener, subscriptionData);
		    			}
		    			else if (state.equals(OFF_VALUE))
		    			{
		    				engProxy.unsubscribe (SYSTEM_TICKET, confirmationListener, subscriptionData);
		    				confirmationListener = null;
		    			}
	    			}
	    			catch (ELTInvalidConfigPropertiesException ex)
	    			{
                        ex.printStackTrace ();
                        retValue = -1;
                    }
	    			if (retValue == 0)
	    			{
	    				UtilityFunctions.writeln (writer, TURNED_ON_PREFIX + state);
	    			}
        		}
    		}
    	}
		return retValue;
	}

	/**
	 * Applies to all connections ("*") and always subscribes for application messages. Connection
	 * info and admin messages are set to false when switching on and to true when switching off.
	 */
	private void applySubscriptions (boolean isOn)
	{
		boolean propertyValue = isOn ? false : true;
		subscriptionData.setAttributeValue ("connectionNames", "*");
		subscriptionData.setAttributeValue ("subscribeForConnInfo", propertyValue);
		subscriptionData.setAttributeValue ("subscribeForAdminMsgs", propertyValue);
		subscriptionData.setAttributeValue ("subscribeForAppMsgs", true);
	}
	
	/**
	 * Listener that reacts only to application messages that come from the counterparty and are of
	 * type order single; every other event is ignored.
	 */
	protected static class ConfirmationGenerator implements IEventListener
	{
		/**
		 * Static and never reset, so it is shared by all generator instances and ExecIDs keep
		 * rising across on/off cycles: the first confirmation gets "1" and the next gets "2".
		 */
		protected static int ExecID_ = 0;
		
	    /* (non-Javadoc)
	     * @see com.zalrizo.util.IEventListener#onEvent(java.lang.Object)
	     */
	    public void onEvent(Object eventObject)
	    {
	        if (eventObject instanceof ELTAppMessageEvent)
	        {
	            ELTAppMessage msg = ((ELTAppMessageEvent)eventObject).getMessage ();
	            if (ELTUtilityFunctions.isMessageFromCounterParty (msg) && msg.msgType ().equals (ELT.msgOrderSingle))
	            {
	                ELTOrderSingle msgOS = (ELTOrderSingle)msg;
	                ELTAppMessage confirmMsg = generateOrderConfirmation (msgOS);
	                confirmMsg.setClOrdID (msgOS.clOrdID ());
	                try
					{
						// The report is sent back on the connection the order arrived on. Send
						// failures are logged and do not reach the event source.
						ELTSystem.getEngineProxy ().sendMessage (
								SYSTEM_TICKET, 
								new ELTConnectionName (msg.connectionName ()), 
								confirmMsg);
					}
					catch (Exception ex)
					{
						ELTSystem.getLogFacility().error().write (ex);
					}
	            }
	        }
	    }
	    
		/**
		 * Builds an execution report, in the order's protocol version, describing a new and
		 * unfilled order. Cumulative, average and last quantities and prices are zero, and OrderID
		 * is "B." plus the order's ClOrdID, e.g. "B.42" for ClOrdID "42". Field 76 is copied as
		 * is, and fields 128 and 129 are copied into 115 and 116 when they are set and not null.
		 * The caller sets ClOrdID itself.
		 */
		protected ELTAppMessage generateOrderConfirmation (ELTOrderSingle orderSingle)
		{
			ELTAppMessage retMsg = (ELTAppMessage)ELTMessageFactory.createMessage (
					ELT.msgExecutionReport, orderSingle.protocolVersion ());
			ELTValue textVal = orderSingle.getFieldValueIfSet (76);
			if (textVal != null && !textVal.isNull ())
			{
				retMsg.setFieldValue (76, textVal);
			}
			textVal = orderSingle.getFieldValueIfSet (128);
			if (textVal != null && !textVal.isNull ())
			{
				retMsg.setFieldValue (115, textVal);
			}
			textVal = orderSingle.getFieldValueIfSet (129);
            if (textVal != null && !textVal.isNull ())
            {
                retMsg.setFieldValue (116, textVal);
            }
            retMsg.setOrderID ("B." + orderSingle.clOrdID ());
            retMsg.setExecID (String.valueOf (++ExecID_));
            retMsg.setExecTransType (ELT.EXECTRANSTYPE_NEW);
            retMsg.setOrdStatus (ELT.ORDSTATUS_NEW);
            retMsg.setSymbol (orderSingle.symbol ());
            retMsg.setSide (orderSingle.side ());
            retMsg.setOrderQty (orderSingle.orderQty ());
            retMsg.setCumQty (0);
            retMsg.setAvgPx (0);
            retMsg.setLastShares (0);
            retMsg.setLastPx (0);
            // For any wire protocol version other than "FIX.4.0", fields 151 and 150 are also
            // filled, with the order quantity and ORDSTATUS_NEW.
            if (!orderSingle.wireProtocolVersion ().equals ("FIX.4.0"))
            {
            	retMsg.setFieldValue (151, orderSingle.orderQty ());
            	retMsg.setFieldValue (150, ELT.ORDSTATUS_NEW);
            }
            return retMsg;
		}
	}
}
