package com.zalrizo.eltrader.message;

/**
 * Represents MessageCracker free messages process listener.
 *
 */
public interface IELTAppMessageObserver extends IELTMessageObserver {
    /**
     * Callback method. Processes a segment of the fix message object.
     *
     * @param m
     *            Message
     */
    void preprocess(ELTAppMessage m);

    /**
     * Callback method. Processes the message.
     *
     * @param m
     *            Message
     */
    void postprocess(ELTAppMessage m);

    /**
     * Callback method. Processes the message.
     *
     * @param m
     *            ELTOrderSingle
     */
    void process(ELTOrderSingle m);

    /**
     * Callback method. Processes the message.
     *
     * @param m
     *            ELTOrderStatusRequest
     */
    void process(ELTOrderStatusRequest m);

    /**
     * Callback method. Processes the message.
     *
     * @param m
     *            ELTOrderCancelReject
     */
    void process(ELTOrderCancelReject m);

    /**
     * Callback method. Processes the message.
     *
     * @param m
     *            ELTOrderCancelReplaceRequest
     */
    void process(ELTOrderCancelReplaceRequest m);

    /**
     * Callback method. Processes the message.
     *
     * @param m
     *            ELTOrderCancelRequest
     */
    void process(ELTOrderCancelRequest m);

    /**
     * Callback method. Processes the message.
     *
     * @param m
     *            ELTExecutionReport
     */
    void process(ELTExecutionReport m);

    /**
     * Callback method. Processes the message.
     *
     * @param m
     *            ELTDontKnowTrade
     */
    void process(ELTDontKnowTrade m);

    /**
     * Callback method. Processes the message.
     *
     * @param m
     *            ELTIndicationOfInterest
     */
    void process(ELTIndicationOfInterest m);

    /**
     * Callback method. Processes the message.
     *
     * @param m
     *            ELTQuoteRequest
     */
    void process(ELTQuoteRequest m);

    /**
     * Callback method. Processes the message.
     *
     * @param m
     *            ELTQuote
     */
    void process(ELTQuote m);
}
