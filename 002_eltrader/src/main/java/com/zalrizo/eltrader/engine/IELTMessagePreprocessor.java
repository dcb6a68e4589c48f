package com.zalrizo.eltrader.engine;

import com.zalrizo.eltrader.message.ELTAdminMessage;
import com.zalrizo.eltrader.message.ELTAppMessage;
import com.zalrizo.eltrader.message.ELTMessage;

import javax.annotation.Nonnull;

/**
 * Allows users sending and receiving messages to add specialized pre-processing
 */
public interface IELTMessagePreprocessor {

    /**
     * Pre-processes the app msg before sending
     * @param appMessage msg to pre-process
     * @return true if the processing is successful
     */
    boolean preprocessSentAppMessage(ELTAppMessage appMessage);

    /**
     * Pre-processes the app msg after receiving and before posting 
     * @param appMessage msg to pre-process
     * @return true if the processing is successful
     */
    boolean preprocessReceivedAppMessage(ELTAppMessage appMessage);

    /**
     * Pre-processes the app msg before posting to subscribers
     * @param appMessage msg to pre-process
     * @return true if the processing is successful
     */
    boolean preprocessPostedAppMessage(ELTAppMessage appMessage);

    /**
     * Pre-processes the admin msg before sending
     * @param adminMessage msg to pre-process
     * @return true if the processing is successful
     */
    boolean preprocessSentAdminMessage(ELTAdminMessage adminMessage);

    /**
     * Pre-processes the admin msg after receiving
     * @param adminMessage msg to pre-process
     * @return true if the processing is successful
     */
    boolean preprocessReceivedAdminMessage(ELTAdminMessage adminMessage);

    /**
     * Additional preprocessing before sending
     *
     * @param cached message to pre-process
     */
    void preprocessBeforeSending(ELTMessage cached);

    /**
     * Optimization method
     * @return true if preprocessBeforeSending needs to be called
     */
    boolean isPreprocessBeforeSendingImplemented();

    /**
     * Additional preprocessing after receiving a message
     *
     * @param message to pre-process
     */
    void preprocessAfterReceiving(ELTMessage message);

    /**
     * Post-processing after retrieval of a message from the log
     *
     * @param message to pre-process
     */
    void preprocessAfterRetrieval(ELTMessage message);

    /**
     * Preprocessing of a received message before saving to database.
     *
     * @param message received message to pre-process
     * @return true if the message is to be saved
     */
    boolean preprocessReceivedBeforeDB(ELTMessage message);

    /**
     * Additional preprocessing of a message before writing to the socket.
     * Supported, if isPreprocessBeforeWritingToSocketImplemented returns true.
     *
     * @param message to pre-process
     */
    void preprocessBeforeWritingToSocket(ELTMessage message);

    /**
     * Called after the message has been written to the socket. Whether it runs is not gated by
     * isPreprocessBeforeWritingToSocketImplemented.
     */
    void preprocessAfterWritingToSocket(ELTMessage message);

    /**
     * Optimization method.
     * @return true if the above method is implemented
     */
    boolean isPreprocessBeforeWritingToSocketImplemented();

    /**
     * Pre-processor configuration entry point.
     * The method called at preprocessor initialization. If it throws
     * an exception, initialization is considered as failed.
     * @param ctx pre-processor context. Must not be null.
     * @throws Exception if an error occurred during preprocessor configuration.
     */
    void configure(@Nonnull IELTMessagePreprocessorContext ctx) throws Exception;
}
