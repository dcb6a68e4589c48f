/*
 * Contract for a broker simulator: an event listener, initialized once per connection, that may
 * expose custom order processors, each handling its own message types and a console command.
 */
package com.zalrizo.eltrader.engine.test;

import com.zalrizo.eltrader.message.ELTAppMessage;
import com.zalrizo.util.IAutonomicCmdHandler;
import com.zalrizo.util.IEventListener;
import com.zalrizo.util.IInitializable;
import com.zalrizo.util.xml.XMLData;

public interface IELTBrokerSimulator extends IEventListener {
	
	public static interface IOrderProcessor {
		
		void processMessage(ELTAppMessage msg);
		
		void processCorrectionMultilegOrder(ELTAppMessage correctionMultilegOrder);
		
		void processOrderSingle(ELTAppMessage orderSingle);
		
		void processOrderMultiLeg(ELTAppMessage multilegOrder);
		
		void processCancelOrReplace(ELTAppMessage msgCancelOrReplace);
		
		void processCancel(ELTAppMessage cancel);
		
		void processStatusRequest(ELTAppMessage statusRequest);
		
		void processExecutionReport(ELTAppMessage executionReport);
		
		void processTradeCaptureReport(ELTAppMessage tradeCaptureReport);
		
	}
	
	/**
	 * Processor that claims messages through isMessageForProcessor and also supplies the command,
	 * aliases and description the container uses to register it.
	 */
	public static interface ICustomOrderProcessor extends IOrderProcessor, IAutonomicCmdHandler, IInitializable {
		
		boolean isMessageForProcessor(ELTAppMessage msg);
		
	}
	
	void initialize(String connectionName, XMLData extParams);	
	
	/**
	 * Null or empty means no processors.
	 */
	ICustomOrderProcessor[] getCustomOrderProcessors();
	
}
