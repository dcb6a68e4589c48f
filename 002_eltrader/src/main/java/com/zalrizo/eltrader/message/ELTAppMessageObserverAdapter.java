package com.zalrizo.eltrader.message;

import com.zalrizo.eltrader.ELT;

/**
 * ELTAppMessageObserverAdapter is an abstract class which can be overriden or
 * implemented to form concrete ELTAppMessageObserver in order to listen and
 * interact with application messages.
 * 
 */
public abstract class ELTAppMessageObserverAdapter implements
		IELTAppMessageObserver {

	/**
	 * Admin messages are dropped before any hook runs, so preprocess and postprocess see only
	 * application messages.
	 */
	@Override
	public void process(ELTMessage m) {
		// The test must come before the cast below, because an admin message cast to ELTAppMessage
		// would throw ClassCastException.
		if (m.isAdminType())
			return;
		// delegates processing functions according to the message type
		{
			// preprocess runs for every application message, including message types that no
			// branch below matches.
			preprocess((ELTAppMessage) m);
			// Each branch casts to the class named by msgType, so a message whose type string and
			// class disagree throws ClassCastException here.
			String msgType = m.msgType();
			// msgType is compared with equals on the message's value, so a null msgType throws
			// NullPointerException before any branch is taken.
			if (msgType.equals(ELT.msgExecutionReport)) 
				process((ELTExecutionReport) m);
			else if (msgType.equals(ELT.msgOrderCancelReject))
				process((ELTOrderCancelReject) m);
			else if (msgType.equals(ELT.msgOrderSingle))
				process((ELTOrderSingle) m);
			else if (msgType.equals(ELT.msgOrderCancelRequest)) 
				process((ELTOrderCancelRequest) m);
			else if (msgType.equals(ELT.msgOrderCancelReplaceRequest)) 
				process((ELTOrderCancelReplaceRequest) m);
			else if (msgType.equals(ELT.msgOrderStatusRequest)) 
				process((ELTOrderStatusRequest) m);
			else if (msgType.equals(ELT.msgDontKnowTrade)) 
				process((ELTDontKnowTrade) m);
			else if (msgType.equals(ELT.msgIndicationOfInterest)) 
				process((ELTIndicationOfInterest) m);
			else if (msgType.equals(ELT.msgQuoteRequest)) 
				process((ELTQuoteRequest) m);
			else if (msgType.equals(ELT.msgQuote)) 
				process((ELTQuote) m);
			else if (msgType.equals(ELT.msgAdvertisements)) 
				process((ELTAdvertisements) m);
			else if (msgType.equals(ELT.msgEmail))
				process((ELTEmail) m);
			else if (msgType.equals(ELT.msgNews))
				process((ELTNews) m);
			else if (msgType.equals(ELT.msgAllocation))
				process((ELTAllocation) m);
			else if (msgType.equals(ELT.msgAllocationAck))
				process((ELTAllocationAck) m);
			else if (msgType.equals(ELT.msgNewOrderList))
				process((ELTNewOrderList) m);
			else if (msgType.equals(ELT.msgListExecute))
				process((ELTListExecute) m);
			else if (msgType.equals(ELT.msgListStatus))
				process((ELTListStatus) m);
			else if (msgType.equals(ELT.msgListStatusRequest)) 
				process((ELTListStatusRequest) m);
			else if (msgType.equals(ELT.msgListCancelRequest)) 
				process((ELTListCancelRequest) m);
			else if (msgType.equals(ELT.msgSettlementInstructions)) 
				process((ELTSettlementInstructions) m);
			// postprocess runs only if preprocess and the specific handler return without
			// throwing; an exception skips it.
			postprocess((ELTAppMessage) m);
		}
	}

	/**
	 * An user or developer implemented the concrete class derived from this class
	 *  should implement this method to call for any type of ELTAppMessage before
	 *  it is further processed by a more specific ELTAppMessage type processor function. 
	 * @param elttMessage It's actually an object of the most specific ELTAppMessage type
	 */
	@Override
	public void preprocess(ELTAppMessage elttMessage) {
	}
	
	/**
	 * An user or developer implemented the concrete class derived from this class
	 *  should implement this method to call for any type of ELTAppMessage 
	 * 
	 * @param elttMessage It's actually an object of the most specific ELTAppMessage type
	 */
	@Override
	public void postprocess(ELTAppMessage elttMessage) {
	}
	
	/**
	 * An user or developer implemented the concrete class derived from this class
	 *  should implement this method to call for any ELTOrderSingle
	 * @param msg
	 */
	@Override
	public void process(ELTOrderSingle msg) {
	}

	/**
	 * An user or developer implemented the concrete class derived from this class
	 *  should implement this method to call for any ELTOrderStatusRequest
	 * @param msg
	 */
	@Override
	public void process(ELTOrderStatusRequest msg) {
	}

	/**
	 * An user or developer implemented the concrete class derived from this class
	 *  should implement this method to call for any ELTOrderCancelReject
	 * @param msg
	 */
	@Override
	public void process(ELTOrderCancelReject msg) {
	}

	/**
	 *An user or developer implemented the concrete class derived from this class
	 *  should implement this method to call for any ELTOrderCancelReplaceRequest
	 * @param msg
	 */
	@Override
	public void process(ELTOrderCancelReplaceRequest msg) {
	}

	/**
	 * An user or developer implemented the concrete class derived from this class
	 *  should implement this method to call for any ELTOrderCancelRequest
	 * @param msg
	 */
	@Override
	public void process(ELTOrderCancelRequest msg) {
	}

	/**
	 * An user or developer implemented the concrete class derived from this class
	 *  should implement this method to call for any ELTExecutionReport
	 * @param msg
	 */
	@Override
	public void process(ELTExecutionReport msg) {
	}

	/**
	 * An user or developer implemented the concrete class derived from this class
	 *  should implement this method to call for any ELTDontKnowTrade
	 * @param msg
	 */
	@Override
	public void process(ELTDontKnowTrade msg) {
	}

	/**
	 * An user or developer implemented the concrete class derived from this class
	 *  should implement this method to call for any ELTIndicationOfInterest
	 * @param msg
	 */
	@Override
	public void process(ELTIndicationOfInterest msg) {
	}

	/**
	 * An user or developer implemented the concrete class derived from this class
	 *  should implement this method to call for any ELTQuoteRequest
	 * @param msg
	 */
	@Override
	public void process(ELTQuoteRequest msg) {
	}

	/**
	 * An user or developer implemented the concrete class derived from this class
	 *  should implement this method to call for any ELTQuote
	 * @param msg
	 */
	@Override
	public void process(ELTQuote msg) {
	}

	/**
	 * An user or developer implemented the concrete class derived from this class
	 *  should implement this method to call for any ELTAdvertisements
	 * @param msg
	 */
	public void process(ELTAdvertisements msg) {
	}

	/**
	 * An user or developer implemented the concrete class derived from this class
	 *  should implement this method to call for any ELTEmail
	 * @param msg
	 */
	public void process(ELTEmail msg) {
	}

	/**
	 * An user or developer implemented the concrete class derived from this class
	 *  should implement this method to call for any ELTNews
	 * @param msg
	 */
	public void process(ELTNews msg) {
	}

	/**
	 * An user or developer implemented the concrete class derived from this class
	 *  should implement this method to call for any ELTAllocation
	 * @param msg
	 */
	public void process(ELTAllocation msg) {
	}

	/**
	 * An user or developer implemented the concrete class derived from this class
	 *  should implement this method to call for any ELTAllocationAck
	 * @param msg
	 */
	public void process(ELTAllocationAck msg) {
	}

	/**
	 * An user or developer implemented the concrete class derived from this class
	 *  should implement this method to call for any ELTNewOrderList
	 * @param msg
	 */
	public void process(ELTNewOrderList msg) {
	}

	/**
	 * An user or developer implemented the concrete class derived from this class
	 *  should implement this method to call for any ELTListExecute
	 * @param msg
	 */
	public void process(ELTListExecute msg) {
	}

	/**
	 * An user or developer implemented the concrete class derived from this class
	 *  should implement this method to call for any ELTListStatus
	 * @param msg
	 */
	public void process(ELTListStatus msg) {
	}

	/**
	 * An user or developer implemented the concrete class derived from this class
	 *  should implement this method to call for any ELTListStatusRequest
	 * @param msg
	 */
	public void process(ELTListStatusRequest msg) {
	}

	/**
	 * An user or developer implemented the concrete class derived from this class
	 *  should implement this method to call for any ELTListCancelRequest
	 * @param msg
	 */
	public void process(ELTListCancelRequest msg) {
	}

	/**
	 * An user or developer implemented the concrete class derived from this class
	 *  should implement this method to call for any ELTSettlementInstructions
	 * @param msg
	 */
	public void process(ELTSettlementInstructions msg) {
	}

}
