package com.zalrizo.eltrader.engine.fix;

import com.zalrizo.eltrader.ELT;
import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.ELTConnectionState;
import com.zalrizo.eltrader.engine.ELTDispatcher;
import com.zalrizo.eltrader.engine.ELTEngineDefs;
import com.zalrizo.eltrader.engine.ELTEngineUtil;
import com.zalrizo.eltrader.engine.ELTLogFacilityUtil;
import com.zalrizo.eltrader.engine.ELTMessageLogFacility;
import com.zalrizo.eltrader.engine.ELTMessageLogSubstitute;
import com.zalrizo.eltrader.engine.ELTValidationMode;
import com.zalrizo.eltrader.engine.IELTConnectionStatePublisher;
import com.zalrizo.eltrader.engine.IELTDispatcherRep;
import com.zalrizo.eltrader.engine.IELTMessageLogFacility;
import com.zalrizo.eltrader.engine.IELTMessageLogIterator;
import com.zalrizo.eltrader.engine.IELTMessagePublisher;
import com.zalrizo.eltrader.engine.fix.crypt.FIXEncryptionHandler;
import com.zalrizo.eltrader.engine.fix.crypt.IFIXEncryptionHandler;
import com.zalrizo.eltrader.engine.fix.message.FIXAdminMessage;
import com.zalrizo.eltrader.engine.hybriddb.ELTHybridMessageLogFacility;
import com.zalrizo.eltrader.message.ELTBadCRCException;
import com.zalrizo.eltrader.message.ELTFieldGroup;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.eltrader.message.ELTMessageSendException;
import com.zalrizo.eltrader.message.fieldgroup.indexed.ELTIndexedFixUtilities;
import com.zalrizo.eltrader.message.value.ELTValue;
import com.zalrizo.util.AccessibleByteArrayOutputStream;
import com.zalrizo.util.BadInputStreamException;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.PersistentStorageException;
import com.zalrizo.util.TimerTask;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.crypt.CryptException;
import com.zalrizo.util.log.ILogger;
import com.zalrizo.util.xml.XMLData;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Represents the FIX protocol state of the connection.
 * <p>
 * This class is a common superclass for the FIX dispatcher representations.
 */
public abstract class FIXDispatcherRep implements IELTDispatcherRep {

  private static final boolean ignoreResendRequest = Boolean.getBoolean("ignoreResendRequest");
  
  /**
   * Interval between heartbeat messages in milliseconds.
   */
  protected int heartBeatInterval_ = 20000;

  /**
   * Maximum silence interval. If nothing has been received for this long - the physical connection
   * is probably lost.
   */
  protected int maxSilenceInterval_ = 27000;

  /**
   * The number of milliseconds to wait for successful logon confirmation to be received.
   */
  protected int logonTimeout_ = 30000;

  /**
   * The number of milliseconds to wait for confirmation of a request to logout
   */
  protected int logoutTimeout_ = 30000;

  /**
   * How many out-of-sequence messages to receive before disconnecting.
   */
  protected int maxOutOfSeqMsgsBeforeDisconnect_ = 100;

  /**
   * How many out-of-sequence messages have been received.
   */
  protected int outOfSeqMsgsCount_ = 0;

  /**
   * Whether to automatically respond to ResendRequest messages.
   */
  protected boolean respondToResendRequests_ = true;
  
  /**
   * Whether an EndSeqNo of 999999 in received ResendRequest messages means infinity
   * irrespective of connection version
   */  
  protected boolean endSeqNo41_ = false;  
  
  protected final AtomicInteger lastInSeqNumber_  = new AtomicInteger();
  protected final AtomicInteger lastOutSeqNumber_ = new AtomicInteger();

  /**
   * Flag indicating that a resend request has been sent.
   */
  protected boolean waitingForResendFlag_;

  /**
   * Flag indicating that a resend request has just been sent.
   */
  protected boolean justSentResendRequest_;

  /**
   * Flag indicating that a logon has just been rejected.
   */
  protected boolean justRejectedLogon_;
  
  /**
   * Timer task calling sender resume.
   */
  protected TimerTask resumeSenderTimerTask_;
  
  protected AtomicBoolean resetRequestWasSent_ = new AtomicBoolean(false);
  
  protected String protocolVersion_ = null;

  protected String wireProtocolVersion_;

  protected IFIXEncryptionHandler encryptionHandler_;
  
  protected final ELTDispatcher owner_;
  
  protected boolean lastReceivedHadIncorrectProtocolVersion_ = false;

  protected boolean lastReceivedMessageWasInvalid_ = false;
  
  protected byte[]  crcBuffer_ = new byte[3];

  /**
   * Flag indicating that a second TestRequest has been sent in CME 1.x mode.
   */
  boolean secondTestRequestHasBeenSent_;

  /**
   * Creates a FIXDispatcherRep for the corresponding ELTDispatcher owner.
   * 
   * @param owner The ELTDispatcher.
   */
  protected FIXDispatcherRep(ELTDispatcher owner) {

    owner_ = owner;

    // Reset incoming and outgoing sequence numbers to "negative infinity".
    //
    resetIncomingSeqNumber();
    resetOutgoingSeqNumber();

    // Initialize the dispatcher by getting its various parameters from its property list.
    //
    initialize();
  }

  protected void initialize() {

    // Initialize all connection-protocol-state data from property list.
    //
    XMLData proplist = owner_.getConnectionProperties();

    heartBeatInterval_ = proplist.getAttributeIntegerValue("heartbeatInterval", 20000);

    maxSilenceInterval_ = proplist.getAttributeIntegerValue("silenceInterval", 0);

    // some times user set heartbeatInterval big enough and while he doesn't set silenceInterval
    // at all we don't want to receive alert too early (according to reasonable heartbeat timeout 
    // below). 
    if ( heartBeatInterval_ >= maxSilenceInterval_ ) 
    {
      maxSilenceInterval_ = heartBeatInterval_ + owner_.reasonableTransmissionTime();
    }
    

    logonTimeout_ = proplist.getAttributeIntegerValue("logonTimeout", (owner_.getPeer()
        .getEngineProperties().getAttributeIntegerValue("logonTimeout", 30000)));

    logoutTimeout_ = proplist.getAttributeIntegerValue("logoutTimeout", 30000);

    maxOutOfSeqMsgsBeforeDisconnect_ = proplist.getAttributeIntegerValue(
        "maxOutOfSeqMessagesBeforeDisconnect", 100);

    respondToResendRequests_ = proplist.getAttributeBooleanValue("resendInEngine", true);

    endSeqNo41_ = proplist.getAttributeBooleanValue("endSeqNo41", false);

    String encriptionHandlerClassName_ = proplist.getAttributeStringValue(
        "encryptionHandlerClass", null);

    // The handler is built only once. A subclass may set it before this runs, and then it is kept.
    if (null == encryptionHandler_) {
      if (null != encriptionHandlerClassName_) {

        try {
          encryptionHandler_ = (IFIXEncryptionHandler)Class.forName(encriptionHandlerClassName_)
              .newInstance();
        }
        catch (Exception exception_) {

          ELTSystem.getLogFacility().error().write(
              owner_,
              new Object[] {"Will use default encryption handler. Failed to create ",
                  encriptionHandlerClassName_, ": ", exception_});
        }
      }

      if (null == encryptionHandler_) {

        // If the configured handler class cannot be loaded, the default handler is used.
        encryptionHandler_ = new FIXEncryptionHandler(owner_);
      }

      encryptionHandler_.setConnectionProperties(getEncryptionConnectionProps());
    }
  }

  @Override
  public void activate() {
    // Reset incoming and outgoing sequence numbers to "negative infinity".
    resetIncomingSeqNumber();
    resetOutgoingSeqNumber();
  }

  @Override
  public void deactivate() {}

  private void resetIncomingSeqNumber() {
    // Sequence numbers start at -100000, so "next" reads as -99999; getIncomingSeqNumber and
    // getOutgoingSeqNumber treat that as unset and load the real value from the message log on
    // first use.
    lastInSeqNumber_.set(-100000);
  }

  private void resetOutgoingSeqNumber() {
    lastOutSeqNumber_.set(-100000);
  }

  @Override
  public synchronized void setOutgoingSeqNumber(
      int nextSeqNumber,
      IELTConnectionStatePublisher statePublisher) {

    // Sending the new seq number to the other side.
    //
    if (owner_.isSessionActive()) {

      // if connection is established, we are sending the new seq number by sending sequence reset
      //
      try {

        sendSequenceReset(nextSeqNumber, statePublisher);
      }
      catch (SocketException socexc_) {

        ELTSystem.getLogFacility().error().write(owner_, 2, socexc_);
        owner_.stopRunning(statePublisher);
      }
      catch (PersistentStorageException e) {

        ELTSystem.getLogFacility().error().write(owner_, 0, e);
      }
    }
    else {

      // if connection is not established, it's sufficient just to set the value
      //
      lastOutSeqNumber_.set(nextSeqNumber - 1);
    }

    // Regardless of whether the previous steps succeeded, set the new outgoing seq number in the log.
    //
    try {

      owner_.getMessageLogFacility().setSessionInfo(
          ELTMessageLogFacility.format(System.currentTimeMillis()), owner_.getConnectionName(),
          lastOutSeqNumber_.get(), true, false);
    }
    catch (PersistentStorageException e) {

      ELTSystem.getLogFacility().error().write(owner_, 0, e);
    }
  }

  @Override
  public synchronized void setIncomingSeqNumber(int nextSeqNumber) {

    // Here we cannot do more then just set this new value.
    // We just change our local record.
    // Counterparty of the connection should handle that
    // either by sending us ResetRequest or re-sending messages from new position.
    // And that part is counterparty's business.

    lastInSeqNumber_.set(nextSeqNumber - 1);
    // Regardless of previous steps succeeded, set new incoming seq number in the log.
    //
    try {

      owner_.getMessageLogFacility().setSessionInfo(
          ELTMessageLogFacility.format(System.currentTimeMillis()), owner_.getConnectionName(),
          lastInSeqNumber_.get(), false, false);
    }
    catch (PersistentStorageException e) {

      ELTSystem.getLogFacility().error().write(owner_, e);
    }

  }

  @Override
  public void fillMessageGap(
      int firstMsgToSkip,
      int firstMsgToAccept,
      IELTConnectionStatePublisher statePublisher) {

    try {

      // The NewSeqNo sent is firstMsgToAccept.
      sendFillGap(firstMsgToSkip, firstMsgToAccept, false, statePublisher);
    }
    catch (SocketException socexc_) {

      ELTSystem.getLogFacility().error().write(owner_, 2, socexc_);
      owner_.stopRunning(statePublisher);
    }
    catch (PersistentStorageException e) {

      ELTSystem.getLogFacility().error().write(owner_, 0, e);
    }
  }

  /**
   * Sends an arbitrary message to the communication peer terminated on the other end of the
   * connection.
   * 
   * @param message The message.
   */
  @Override
  public final synchronized int send(
      ELTMessage message,
      IELTMessagePublisher sentMsgPublisher,
      IELTConnectionStatePublisher statePublisher) throws SocketException, PersistentStorageException {

    boolean incrementSeqNum = false;
    boolean newSeqNoIsSet = false;
    int oldOutSeqNo = 0;
    
    // Possible duplicates, gap fills and application messages that already carry a sequence
    // number keep their existing seqnum. All other messages are assigned a new one (the
    // dispatcher's placeholders are negative: Integer.MIN_VALUE, or the pend table's counter).
    //
    if (message.isPossibleDup() || (message.isAdminType() && ((FIXAdminMessage)message).isFillingGap())  || (0 < message.msgSeqNum())
        && (!message.isAdminType())) {

      // Do nothing. This message keeps its sequence number.
      //
    }
    else {

      // If logout is in progress, if message isn't admin-type, skip the message.
      //
      if (owner_.getState().isStateActive(ELTEngineDefs.CONNECTION_STATE_LOGOUT_IN_PROGRESS)
          && !message.isAdminType()) {

        // Did not send message.

        if (!owner_.getConnectionConfig().getReleasePendingAppMessagesOnConnect()) {

          ELTSystem.getLogFacility().info().write(
              owner_,
              0,
              new Object[] {"Logout is in progress. Message will not be sent: ",
                  ELTSystem.protocol().userFunctions().messageSummary(message)});
        }

        // -1 tells the caller that nothing was sent and the counter was not touched.
        return -1;
      }

      // Determine if this message is a SequenceReset-Reset.
      // If this is such a message then we do not increment the outgoing-sequence-number counter by 1.
      // Instead we use the value of field 36 (NewSeqNo) and assign it to the outgoing-sequence-number
      // counter after the message has been sent.
      //
      if (message.isAdminType() && message.msgType().equals(FIX.msgSequenceReset)) {

        int counterNewSeqNo = ((FIXAdminMessage)message).newSeqNo();

        // We expect the new sequence number NewSeqNo to be at least two more than the last
        // outgoing sequence number.
        //
        if (counterNewSeqNo < lastOutSeqNumber_.get() + 2) {

          ELTSystem.getLogFacility().info().write(
              owner_,
              0,
              new Object[] {"Cannot send sequence reset with new seq number less than ",
                  new Integer(lastOutSeqNumber_.get() + 2), ". Msg summary: ",
                  ELTSystem.protocol().userFunctions().messageSummary(message)});

          return -1; // returns -1 because the message was not sent.
        }

        // Just flag that a sequence reset-reset is to be performed ...
        //
        newSeqNoIsSet = true;

      }

      // Keep the previous value of field 34 (MsgSeqNum); it is passed on to the owner when sending.
      ELTValue replayedMsgSeqNum = message.getFieldValue(34);

      // The old field 34 value goes to owner_.send. Integer.MIN_VALUE marks an unset field and is
      // passed as 0.
      oldOutSeqNo = replayedMsgSeqNum.intValue();

      // Integer.MIN_VALUE is a marker value indicating no current value.
      if (oldOutSeqNo == Integer.MIN_VALUE) {

        oldOutSeqNo = 0;
      }

      // Once we have the old field-value, we assign the outgoing sequence number to field 34.
      //
      replayedMsgSeqNum.setValue(lastOutSeqNumber_.get() + 1);

      // We need to set the outgoing flag so that in case the message was sent, that the outgoing
      // seq-num is incremented by 1 in a safe fashion.
      //
      incrementSeqNum = true;

      // Remove BodyLength (9) and CheckSum (10) fields that may have been set previously.
      //
      message.getFields().removeField(9);

      message.getFields().removeField(10);
    }

    try {

      // send it

      int result = owner_.send(message, oldOutSeqNo, sentMsgPublisher, statePublisher);

      // The counter moves only after owner_.send returns. On a send exception the message keeps
      // its number but the counter stays unchanged.
      if (incrementSeqNum) {

        if (newSeqNoIsSet) {
          // In case we sent a sequence reset-reset use the new sequence number,
          // otherwise increment normally.
          //
          lastOutSeqNumber_.set(((FIXAdminMessage)message).newSeqNo() - 1);
        }
        else {
          lastOutSeqNumber_.incrementAndGet();
        }
      }

      if (message.msgType().equals(ELT.MSGTYPE_SEQUENCE_RESET)) {

        FIXAdminMessage sequenceResetMessage = (FIXAdminMessage)message;

        // Any SequenceReset whose NewSeqNo is at or past the counter is stored in the session info
        // table. This includes gap fills, which the code above did not renumber.
        if (sequenceResetMessage.newSeqNo() - 1 >= lastOutSeqNumber_.get()) {

          ELTSystem.getLogFacility().debug().write(owner_,
              "Saving \"(NewSeqNo=" + sequenceResetMessage.newSeqNo() + ") - 1\" in " +
              "sessionInfo table.");
          owner_.getMessageLogFacility().setSessionInfo(owner_.getConnectionName(),
              sequenceResetMessage.newSeqNo() - 1, true, false);
        }
      }

      return result;
    }
    catch (ELTMessageSendException e) {

      ELTSystem.getLogFacility().error().write(owner_, 0,
          new Object[] {"Could not send message:", message});

      // if the message is a heartbeat or a test request - stop connection
      if (message.msgType().equals(FIX.msgHeartbeat)
          || message.msgType().equals(FIX.msgTestRequest)) {
        owner_.stopRunning(statePublisher);
      }
      
      Throwable cause = e.getCause();
      // A RuntimeException cause is rethrown unwrapped. Anything else is wrapped, so callers never
      // see ELTMessageSendException.
      if (cause instanceof RuntimeException) {
        throw (RuntimeException)cause;
      } else {
        throw new RuntimeException(e);
      }
    }
  }

  /**
   * Handles an arbitrary message received from the communication peer terminated on the other end
   * of the connection.
   * 
   * @param message The received message.
   */
  @Override
  public void receive(
      ELTMessage message,
      ELTConnectionState connectionState,
      IELTConnectionStatePublisher statePublisher) throws SocketException, PersistentStorageException {

    String lastMessageType = message.msgType();

    // Validate the message (security/sanity check etc). In this case we first check validation mode 
    // set for this connection_ in configuration file and based on received message setup temporary 
    // local message variable to true or false - is message is valid or not according to that mode.

    boolean messageIsValid = true;
    String messageInvalidReason_ = null;

    // If connection_ is set to do message validation (any mode except OFF), and last received
    // message was marked to be invalid
    //    
    if ((owner_.getValidateIncommingMessages() != ELTValidationMode.OFF)
        && (lastReceivedMessageWasInvalid()) ) {   
      // we read the incorrect field value
      ELTValue incorrectValueField_ = message.getFieldValueIfSet(16584);
      if (incorrectValueField_ != null)
      {
        messageIsValid = false;
        messageInvalidReason_ = incorrectValueField_.stringValue();
      }  
    }    
    // Get the specified sequence number of the message. If the message is invalid,
    // treat it's w/o a seq number. That is, set its seqnum to the sequence
    // number which is expected.
    //
    int specifiedSeqNumber = (!messageIsValid) ? lastInSeqNumber_.get() + 1 : message.msgSeqNum();

    // Set the just-sent-resend-request flag to false so that unless it gets set to true later on
    //    
    justSentResendRequest_ = false;

    // In case this is a reset sequence message, treat this case specially:
    // Simply set the lastInSeqNumber := newSeqNumber, after subtracting 1.
    //

    if (owner_.getLastMessageReceived().equals(FIX.msgSequenceReset) &&
    		!((FIXAdminMessage)message).isFillingGap()) {

      // The specified sequence number becomes the sequence number that we
      // received.
      //
      specifiedSeqNumber = ((FIXAdminMessage)message).newSeqNo() - 1;

      ELTSystem.getLogFacility().info().write(
          owner_,
          0,
          new Object[] {"Resetting last incoming sequence number from ",
              new Integer(lastInSeqNumber_.intValue()), " to ", new Integer(specifiedSeqNumber)});

      justSentResendRequest_ = false;

      // This is just a tiny modification: we assume that the specified sequence number of the
      // received message is the sequence number of the counter-party. So in fact we treat
      // this new number as a correct sequence number...
      //
      lastInSeqNumber_.set(specifiedSeqNumber - 1);
    }
    else if (specifiedSeqNumber > lastInSeqNumber_.get() + 1) {

      // Hanlder checking if process sequence reset. If it provoke MsgSeqNumber gap detection.
      if (owner_.getLastMessageReceived().equals(FIX.msgSequenceReset) && ((FIXAdminMessage)message).isFillingGap()) {

          String msg = new StringBuffer(200).
            append("Received gap fill message with sequence number: ").append(specifiedSeqNumber).
            append("; expected: ").append(lastInSeqNumber_.get() + 1).
            append(". Stopping connection. Manual intervention is required.").toString();
        
          ELTSystem.getLogFacility().error().write(owner_, 0, msg);
          owner_.getState().enterState(ELTEngineDefs.CONNECTION_STATE_OUT_OF_SEQ_GAP_FILL);
          logout(msg, false, statePublisher);
          owner_.stopRunning(statePublisher);
          return;
      }
      
      // This message has a higher sequence number than what we next-expect to read next.
      // Issue a resend request and ignore this message for now.
      //
      if (lastInSeqNumber_.get() + 1 != ELTEngineDefs.SEQNUM_UNDEFINED) {

        ELTSystem.getLogFacility().info().write(
            owner_,
            0,
            new Object[] {"Received message sequence number: ", new Integer(specifiedSeqNumber),
                "; expected: ", new Integer(lastInSeqNumber_.get() + 1)});
      }
      else {

        ELTSystem.getLogFacility().info().write(
            owner_,
            0,
            new Object[] {"Received message sequence number: ", new Integer(specifiedSeqNumber),
                "."});
      }

      // A ResendRequest that arrives too high is still answered first, then the missing messages
      // are requested.
      if (owner_.getLastMessageReceived().equals(FIX.msgResendRequest)) {

        // If a resend request arrives with too-high sequence number,
        // then process that message and afterwards send a resend request.
        //
        normalMessageProcessing(message, connectionState, statePublisher);

        sendResendRequest(lastInSeqNumber_.get() + 1, specifiedSeqNumber, statePublisher);

        return;
      }
      else {

        // If we were in the process of logging out and we receive a logout confimation with
        // too-high sequence number, let's not bother with requesting the missing messages
        // and simply process the logout confirmation as if the sequence number was correct.
        //
        if (owner_.getLastMessageReceived().equals(FIX.msgLogout)) {

          // During our own logout a too-high Logout is taken as the confirmation; no resend is
          // requested.
          if (connectionState.isStateActive(ELTEngineDefs.CONNECTION_STATE_LOGOUT_IN_PROGRESS)) {

            ELTSystem.getLogFacility().info().write(
                owner_,
                new Object[] {"Logout confirmation has been received ",
                    "with sequence number (", new Integer(specifiedSeqNumber),
                    ") greater than expected (", new Integer(lastInSeqNumber_.get() + 1),
                    "). Session will terminate."});

            normalMessageProcessing(message, connectionState, statePublisher);

            // Skip all the intermediate steps and terminate the connection immediately.
            // Note that we do not introduce a check for msgType being Logout.
            // This will be done in the normalMessageProcessing method.
            //
            return;
          }

          sendResendRequest(lastInSeqNumber_.get() + 1, specifiedSeqNumber, statePublisher);

          normalMessageProcessing(message, connectionState, statePublisher);

          return;
        }
        else if (owner_.getLastMessageReceived().equals(FIX.msgLogon)) {

          if (isInServerMode()) {

            ELTSystem.getLogFacility().info().write(
                owner_,
                0,
                "Sequence numbers will be re-assigned if message log is available.");
          }

          // In server mode an expected logon is processed below like an in-sequence message.
          //
          if (!isInServerMode() || isUnexpectedLogon(message)) {

            normalMessageProcessing(message, connectionState, statePublisher);

            waitingForResendFlag_ = false;

            /**
             * If enableNextExpectedMsgSeqNumHandling is true then server has already asked for the 
             * messages from proper seqnum so we do not need to request resend if this is a reset 
             * message. However, for some CME cases, the 35=4 is required. In that case we still
             * need sendResendRequest.
             */ 
            if (!owner_.getEnableNextExpectedMsgSeqNumHandling() || isUnexpectedLogon(message) )
            {  
              sendResendRequest(lastInSeqNumber_.get() + 1, specifiedSeqNumber, statePublisher);
            }  
            
            return;
          }
        }
        else if (waitingForResendFlag_
            && owner_.getLastMessageReceived().equals(ELT.MSGTYPE_REJECT)
            && !message.isPossibleDup()) {
          waitingForResendFlag_ = false;

          String msg = "Resend request was rejected by counterparty. Terminating the session.";

          ELTSystem.getLogFacility().error().write(owner_, 0, msg);
          owner_.getState().enterState(ELTEngineDefs.CONNECTION_STATE_EXPLICIT_LOGOUT);
          logout(msg, false, statePublisher);
          owner_.stopRunning(statePublisher);

          return;
        }
        // Increment the out-of-sequence message counter. If this number exceeds maximum then issue
        // a logout and drop the connection: we've been receiveing too many out-of-order messages.
        //
        else if (++outOfSeqMsgsCount_ > maxOutOfSeqMsgsBeforeDisconnect_) {

          ELTSystem.getLogFacility().warning().write(
              owner_,
              0,
              "Max number of OutOfSequence messages (" + maxOutOfSeqMsgsBeforeDisconnect_
                  + ") " + "has been reached for connection '" + owner_.getConnectionName() + "'.");

          owner_.getState().enterState(ELTEngineDefs.CONNECTION_STATE_REACHED_LIMIT_OUT_OF_SEQ_MSGS);

          handleOutOfSeqCountExceededMax(statePublisher);

          // Reset out-of-sequence messages count to zero.
          //
          outOfSeqMsgsCount_ = 0;

          return;
        }
        else {

          ELTSystem.getLogFacility().info().write(
              owner_,
              0,
              new Object[] {"Ignoring received message ", new Integer(specifiedSeqNumber)});

          if (owner_.isCME_1x_Mode()) {
            ELTSystem.getLogFacility().info().write(owner_, 0, "CME 1.x mode: sending another ResendRequest.");
          }

          sendResendRequest(lastInSeqNumber_.get() + 1, specifiedSeqNumber, statePublisher);

          return;
        }
      }

    }

    // A Logon with ResetSeqNumFlag and number 1 is accepted even though 1 is not above the current
    // counter.
    if ((1 == specifiedSeqNumber && owner_.getLastMessageReceived().equals(FIX.msgLogon) && ((FIXAdminMessage)message).isResetSeqNum())
        || (specifiedSeqNumber > lastInSeqNumber_.get())) {

      if (messageIsValid) {

        if (outOfSeqMsgsCount_ > 0) {
          outOfSeqMsgsCount_ = 0;
        }

        waitingForResendFlag_ = false;
        // do message processing
        //
        normalMessageProcessing(message, connectionState, statePublisher);

      }
      else {
        
        sendReject(message, "Message Failed Validity Check: "
            + ((messageInvalidReason_ != null) ? messageInvalidReason_ : "Unknown Reason."),
            statePublisher);
      }


      // Otherwise, the connection is still valid.
      //

      if (owner_.getLastMessageReceived().equals(FIX.msgSequenceReset) && ((FIXAdminMessage)message).isFillingGap()) {

        int newSeqNumInResetFillingGap = ((FIXAdminMessage)message).newSeqNo() - 1;
        
        // The counter only moves forward on a gap fill. A fill whose NewSeqNo is not past the
        // expected number leaves the counter as it is.
        if (newSeqNumInResetFillingGap >= lastInSeqNumber_.get() + 1) {

          ELTSystem.getLogFacility().info().write(
              owner_,
              0,
              new Object[] {"Filling gap from ", new Integer(lastInSeqNumber_.get()), " to ",
                  new Integer(newSeqNumInResetFillingGap)});

          // No further processing is needed. We have filled the gap:
          //
          lastInSeqNumber_.set(newSeqNumInResetFillingGap);

          // Update the sequence number in the log
          owner_.getMessageLogFacility().setSessionInfo(owner_.getConnectionName(), newSeqNumInResetFillingGap, false, false);
        }
      }
      else if (!justSentResendRequest_ && !justRejectedLogon_ ) {

        // If logon, update always.
        if (owner_.getLastMessageReceived().equals(FIX.msgLogon))
        {
          lastInSeqNumber_.set(specifiedSeqNumber);
        }  
        // For others update only if the message is in sequence.
        else if ( !isMessageOutOfSequence(message) ) 
        {
          lastInSeqNumber_.set(specifiedSeqNumber);
        }  
      }

    }
    else if (message.isPossibleDup()) {

      // A possible duplicate with an already received sequence number is ignored.

      ELTSystem.getLogFacility().info().write(
          owner_,
          1,
          new Object[] {" a possible duplicate message ", new Integer(specifiedSeqNumber),
              " has been received"});

      return;
    }
    else {

      String errmsg = "Received a new message of type '" + lastMessageType
          + "' with sequence number equal to " + specifiedSeqNumber
          + ". Expected number was " + (lastInSeqNumber_.get() + 1)
          + ". Session will terminate.";

      owner_.setBadSequenceNumberInfo(lastInSeqNumber_.get() + 1, specifiedSeqNumber);

      // Always stop the connection_ with a logout if the condition is true.
      //
      owner_.getState().enterState(ELTEngineDefs.CONNECTION_STATE_EXPLICIT_LOGOUT);

      logout(errmsg, false, statePublisher);

      owner_.stopRunning(statePublisher);

      return;
    }
  }
  
  /**
   * This method is to be implemented differently for dependedn dispatchers.
   * 
   * @param statePublisher state publisher referenced in message handling context
   */
  protected abstract void handleOutOfSeqCountExceededMax( IELTConnectionStatePublisher statePublisher );

  /**
   * Does the processing appopriate for a received normal FIX message.
   * 
   * @param message The received message.
   */
  protected void normalMessageProcessing(
      ELTMessage message,
      ELTConnectionState connectionState,
      IELTConnectionStatePublisher statePublisher) throws SocketException, PersistentStorageException {

    // Check protocol version
    //
    if (lastReceivedHadIncorrectProtocolVersion())
    {
    sendReject(message, "Incorrect protocol version. The correct version is: " +
          wireProtocolVersion_, statePublisher);
    
    setLastReceivedHadIncorrectProtocolVersion(false);

    return;
    }
    
    if (!message.isAdminType()) {

      // This takes care of engine-mode FIX application message.
      //
      return;
    }

    FIXAdminMessage adminMessage = (FIXAdminMessage)message;

    // Possible duplicates are not processed again.
    //
    if (adminMessage.isPossibleDup()) {

      return;

    }

    else if (owner_.getLastMessageReceived().equals(FIX.msgTestRequest)) {

      sendHeartbeat(adminMessage.testReqID(), statePublisher);
    }
    else if (owner_.getLastMessageReceived().equals(FIX.msgLogon)) {

      if (isUnexpectedLogon(adminMessage)) {

        String rejectMsg = "Ignoring unexpected logon message: connection is already active";

        ELTSystem.getLogFacility().error().write(
            owner_,
            0,
            new Object[] {"Ignoring unexpected logon message: connection is already active."});

        sendReject(adminMessage, rejectMsg, statePublisher);
        
      }
      else {
          onLogon(adminMessage, connectionState, statePublisher);
      }
    }
    else if (owner_.getLastMessageReceived().equals(FIX.msgLogout)) {

      // The peer started the logout: we confirm, stay in logout state for a second so the Logout
      // can go out, then stop.
      if (!connectionState.isStateActive(ELTEngineDefs.CONNECTION_STATE_LOGOUT_IN_PROGRESS)) {

        owner_.getState().enterState(ELTEngineDefs.CONNECTION_STATE_EXPLICIT_LOGOUT);

        logout("confirming logout", false, statePublisher);

        owner_.getState().enterState(ELTEngineDefs.CONNECTION_STATE_LOGOUT_IN_PROGRESS);
        
        try {

          Thread.sleep(1000);
        }
        catch (InterruptedException ie_) {
          // Ignore.
        }
        
        owner_.getState().leaveState(ELTEngineDefs.CONNECTION_STATE_LOGOUT_IN_PROGRESS);

        owner_.stopRunning(statePublisher);

        owner_.getState().leaveState(ELTEngineDefs.CONNECTION_STATE_EXPLICIT_LOGOUT);
      }
      else {

        owner_.stopRunning(statePublisher);
      }
    }
    else if (owner_.getLastMessageReceived().equals(FIX.msgResendRequest)) {

      onResendRequest(adminMessage, statePublisher);
    }
  }

  /**
   * Called when a logon is received by the dispatcher. Adjusts the silence interval and handles
   * sequence number resets and the NextExpectedMsgSeqNum field.
   * 
   * @param message The Logon message.
   * @throws SocketException
   */
  protected void onLogon(
      FIXAdminMessage message,
      ELTConnectionState connectionState,
      IELTConnectionStatePublisher statePublisher) throws SocketException, PersistentStorageException {

    // Upon receiving a Logon message, adjust the maximum silence interval to agree with
    // the heart-beat interval sent by the counterparty.
    //
    if (connectionState.isStateActive(ELTEngineDefs.CONNECTION_STATE_LOGON_IN_PROGRESS)) {

      // HeartBtInt (108) is given in seconds. The silence limit becomes that interval plus
      // transmission slack, and 0 or less turns silence checks off. This is done only during a
      // logon in progress.
      int receivedHeartBeatInterval = (1000) * message.getFieldValue(108).intValue();

      if (receivedHeartBeatInterval > 0) {

        maxSilenceInterval_ = receivedHeartBeatInterval + owner_.reasonableTransmissionTime();
      }
      else {
        maxSilenceInterval_ = 0;
      }
    }

    // Now do the regular processing that pertains to this message.
    //    
    if (message.isResetSeqNum()) {

      // A reset logon must carry number 1. Number 1 with our own request outstanding is the
      // reciprocal reply; otherwise the peer started the reset and we answer with our own reset
      // Logon.
      if (message.msgSeqNum() == 1) {
        // this is the reply to our own reset request
        if (resetRequestWasSent_.get()) {
          this.resetRequestWasSent_.set(false);

          ELTSystem.getLogFacility().debug().write(0,
              "onLogon(): Received reciprocal Logon message with 34:SeqNum = 1 and 141:ResetSeqNumFlag = 'Y'");
        }
        else {
          // if we did not initiate reset but other side want to reset
          // we will do it

          FIXAdminMessage reply = new FIXAdminMessage(FIX.msgLogon, protocolVersion_);

          reply.setFieldValue(108, heartBeatInterval_ / 1000);
          reply.setResetSeqNumFlag(true);
          // With the counter at 0, send gives the reply Logon number 1.
          lastOutSeqNumber_.set(0);

          Date resetTime = new Date(System.currentTimeMillis());

          try {

            owner_.getMessageLogFacility().setResetConnectionTime(owner_.getConnectionName(),
                resetTime);
          } catch (PersistentStorageException exception_) {

            ELTSystem.getLogFacility().error().write(exception_);
          }

          owner_.setLastResetTime(resetTime);
          
          send(reply, owner_.getEventServiceMsgPublisher(), statePublisher);
        }
      }
      else {

        sendReject(
            message,
            "In order to reset sequnce numbers Logon(A) message should have seqNum(34)=1 and ResetSeqNumFlag(141)=Y.",
            statePublisher);
      }
    }
    else if (!isInServerMode()) {
      /**
       * Check next expected seq num field. In case if we do not send correct seq number we receive another one 
       * in the logon message. Counterparty try to reset connection. And in that case we help him
       * by sending message with next expected value. Otherwise if we just send him Logout - fix 
       * can go in infinite loop a we just reconnect without seq num change.
       */
      int expectedSeqNumber = this.lastOutSeqNumber_.get() + 1; 
      int counterpartySeqNumber = expectedSeqNumber; // normal processing we consider that it receives correct one
      boolean enableNextExpectedMsgSeqNumHandling = false; // normal processing this is false, if field is set its changed
      
      if ( owner_.getConnectionConfig().getEnableNextExpectedMsgSeqNumHandling()) {

        ELTValue nextExpected = message.getFieldValue(789);

        if (! nextExpected.isNull()){

          enableNextExpectedMsgSeqNumHandling = true;
          counterpartySeqNumber = nextExpected.integerValue();
          reportReceivedNextExpectedMsgSeqNum(counterpartySeqNumber, expectedSeqNumber);
        }
      }
      
      owner_.setEnableNextExpectedMsgSeqNumHandling(enableNextExpectedMsgSeqNumHandling) ;
      
      // The peer expects a number we have not sent yet, which cannot be reconciled, so the session
      // ends. If it expects a lower number, everything from there up to our last sent message is
      // resent.
      if ( counterpartySeqNumber > expectedSeqNumber)
      {
        String errorMsg = createNextExpectedMsgSeqNumMismatchErrorMsg(counterpartySeqNumber,expectedSeqNumber);
        ELTSystem.getLogFacility().error().write(0, errorMsg);
  
        // expected number is higher than we wish to assign to the next
        // outgoing message. Need to terminate the session
        //
        logout(errorMsg, false, statePublisher);
        owner_.stopRunning(statePublisher);
      }
      else if ( counterpartySeqNumber < expectedSeqNumber )
      {
        // expected number is lower. Let's resend messages from proper one till our last one
        onResendRequest(counterpartySeqNumber, expectedSeqNumber - 1, statePublisher );
      } 
      // when we are here this means that next expected is same as we are going assign.
    }
  }

  /**
   * Sends a heart-beat message to the other side.
   * 
   * @param testReqId optional test-request id
   * @throws SocketException
   */
  protected void sendHeartbeat(String testReqId, IELTConnectionStatePublisher statePublisher)
      throws SocketException, PersistentStorageException {

    FIXAdminMessage heartbeatMessage = new FIXAdminMessage(FIX.msgHeartbeat, protocolVersion_);

    heartbeatMessage.setTestReqID(testReqId);

    send(heartbeatMessage, owner_.getEventServiceMsgPublisher(), statePublisher);

  }

  /**
   * Sends a test request message to the other side.
   * 
   * @throws SocketException
   */
  protected void sendTestRequest(IELTConnectionStatePublisher statePublisher)
      throws SocketException, PersistentStorageException {

    // Send a Test-Request together with the current date and time.
    //
    FIXAdminMessage testRequestMessage = new FIXAdminMessage(FIX.msgTestRequest, protocolVersion_);

    SimpleDateFormat dateFormatter = ELTSystem.protocol().getTimeFormatter();

    // The shared formatter is not thread-safe.
    synchronized (dateFormatter) {

      testRequestMessage.setTestReqID(dateFormatter.format(new Date()).toString());
    }

    send(testRequestMessage, owner_.getEventServiceMsgPublisher(), statePublisher);

  }

  protected void sendResendRequest(
      int beginMsgSeqNum,
      int endMsgSeqNum,
      IELTConnectionStatePublisher statePublisher) throws SocketException, PersistentStorageException {

    // return if we're waiting for a resend message
    //
    if (waitingForResendFlag_ && !owner_.isCME_1x_Mode()) {
      return;
    }

    // get configuration value
    if (!owner_.getConnectionConfig().getSendResendRequest()) {
      ELTSystem.getLogFacility().info().write(
          new Object[] { "Not sending resend request for [", Integer.valueOf(beginMsgSeqNum),
              ":", Integer.valueOf(endMsgSeqNum),
              "] msgSeqNum range due to configuration ", "sendResendRequest", "=",
              Boolean.FALSE, "." });

      // With resend requests turned off in configuration, the gap is accepted: the next expected
      // number jumps past endMsgSeqNum.
      setIncomingSeqNumber(endMsgSeqNum + 1);
      return;
    }

    FIXAdminMessage message = new FIXAdminMessage((FIX.msgResendRequest),
        (null == protocolVersion_ ? ELTSystem.protocol().getDefaultVersion() : protocolVersion_));

    int maxResendRequestMessageCount = owner_.getConnectionConfig()
        .getMaxResendRequestMessageCount();

    // if property "MaxResendRequestMessageCount" is set to 0 then ELTrader is compatible 
    // with old version behavior, anyway this feature is better, and the recommendation 
    // is not to use value 0 if possible

    if (maxResendRequestMessageCount == 0) {

        // Simply send a resend-request.
        //
        message.setBeginSeqNum(beginMsgSeqNum);

        // set end sequence number according to configuration
        //
        message.setEndSeqNum(owner_.getConnectionConfig().getRequestResendTillInfinity() ? owner_
            .getInfinityIndicator() : endMsgSeqNum);

        waitingForResendFlag_ = true;
        // Send resend-request to the peer.
        //
        send(message, owner_.getEventServiceMsgPublisher(), statePublisher);

        // Flag that we just sent a resend-request. This helps in cases where we receive an incoming
        // message with a message-sequence number too high
        // - the remedial action is to send a resend-request. Here I set the flag so that afterwards 
        // on
        // we do not send another request and instead wait for the counterparty to comply with the 
        // request.
        //
      justSentResendRequest_ = true;
    } 
    else {
    	waitingForResendFlag_ = true;
    	// First, determine the number of messages represented in the resend
        // request.
        //
        int n = endMsgSeqNum - beginMsgSeqNum + 1;
         
        // Split the range into batches of at most maxResendRequestMessageCount messages.
        //
        int from = beginMsgSeqNum, batch;
        while (n > 0) {
        	  batch = ((n <= maxResendRequestMessageCount) ? n : maxResendRequestMessageCount); 
            message.setBeginSeqNum(from);
            message.setEndSeqNum(from + batch - 1);

            n -= batch;
            from += batch;

            // Send resend-request to the peer.
            //
            send(message, owner_.getEventServiceMsgPublisher(), statePublisher);
        }

        justSentResendRequest_ = true;
    }
  }

  /**
   * Constructs a sequence-reset message with a new sequence number and sends this new message to
   * the channel.
   * 
   * @param newSeqNo The new sequence number.
   */
  protected void sendSequenceReset(int newSeqNo, IELTConnectionStatePublisher statePublisher)
      throws SocketException, PersistentStorageException {

    // A non-negative NewSeqNo at or below the last sent number is refused. A negative one means
    // one past the last number sent.
    if ((0 <= newSeqNo) && (newSeqNo <= lastOutSeqNumber_.get())) {

      ELTSystem.getLogFacility().error().write(owner_, "Cannot reset sequence number to smaller than expected.");

      return;
    }

    FIXAdminMessage seqResetMsg = new FIXAdminMessage(FIX.msgSequenceReset, protocolVersion_);

    // if the specified new-sequence number is negative, modify that so that it is set 1
    // number larger than before. This new number will be communicated to the counterparty.
    //
    if (newSeqNo < 0) {

      newSeqNo = lastOutSeqNumber_.get() + 1;
    }

    seqResetMsg.setNewSeqNo(newSeqNo);
    
    int preNum = lastOutSeqNumber_.get();

    send(seqResetMsg, owner_.getEventServiceMsgPublisher(), statePublisher);
    //
    // Now we assign the new sequence number into the counter.
    //
    if (preNum == lastOutSeqNumber_.get() - 1) // check if it was incremented to reset it
    { 
      lastOutSeqNumber_.set(newSeqNo - 1);
    }
  }

  /**
   * Constructs a sequence-reset-fill-gap message with a new sequence number and sends this new
   * message to the channel.
   * 
   * @param gapFillStartNum The 34 message sequence field value.
   * @param lastFilledNum The 36 new sequence number.
   * @param possDupFlag PossDupFlag(43) should be 'Y' yes or no (when ResendRequest(35=2) was
   *          received and gap should be filled)
   */

  protected void sendFillGap(
      int gapFillStartNum,
      int lastFilledNum,
      boolean possDupFlag,
      IELTConnectionStatePublisher statePublisher) throws SocketException, PersistentStorageException {

    FIXAdminMessage seqResetMsg = new FIXAdminMessage(FIX.msgSequenceReset, protocolVersion_);
    seqResetMsg.setNewSeqNo(lastFilledNum);
    // Field 34 is preset, so send keeps this number instead of assigning a new one. The first gap
    // number is carried in field 34 and the NewSeqNo is the first number after the gap.
    seqResetMsg.setFieldValue(34, gapFillStartNum);
    seqResetMsg.setGapFillFlag(true);
    if (possDupFlag) {
      seqResetMsg.setFieldValue(43, true);
    }
    send(seqResetMsg, owner_.getEventServiceMsgPublisher(), statePublisher);
  }

  /**
   * Sends a reject message to the counterparty.
   * 
   * @param message The incorrectly-formed message.
   */
  protected void sendReject(ELTMessage message, String text, IELTConnectionStatePublisher statePublisher)
      throws SocketException, PersistentStorageException {

    // Construct and send a reject message. Set the ref-seq-num field (field 45) to be the
    // sequence number of the incorrectly-formed message, RefMsgType (372) to its type and
    // the text to the given reason.
    //
    FIXAdminMessage rejectMessage = new FIXAdminMessage(
        (FIX.msgReject),
        (null == protocolVersion_ ? ELTSystem.protocol().getDefaultVersion() : protocolVersion_));

    rejectMessage.setRefSeqNum(message.msgSeqNum());
    rejectMessage.setFieldValue(372, message.msgType());
    rejectMessage.setText(text);

    send(rejectMessage, owner_.getEventServiceMsgPublisher(), statePublisher);

  }

  /**
   * Sends a logout message. When waiting for confirmation, first sends a TestRequest and waits
   * for the Heartbeat, then waits for the counterparty's Logout after sending ours.
   * 
   * @param waitForConfirmation Whether to exchange a TestRequest before and wait for the
   *          counterparty's Logout after sending the logout message.
   */
  @Override
  public void logout(
      String text,
      boolean waitForConfirmation,
      IELTConnectionStatePublisher statePublisher) throws SocketException, PersistentStorageException {

    owner_.getState().enterState(ELTEngineDefs.CONNECTION_STATE_LOGOUT_IN_PROGRESS);

    FIXAdminMessage logoutRequest = new FIXAdminMessage((FIX.msgLogout),
        (null == protocolVersion_ ? ELTSystem.protocol().getDefaultVersion() : protocolVersion_));

    try {

      // A graceful logout first checks the link with TestRequest and Heartbeat, then waits up to
      // logoutTimeout_ for the peer's Logout.
      if (waitForConfirmation) {

        // If logging out gracefully, then before telling the counterparty that this side wants to
        // logout, we need to send a TestRequest. Afterwards wait for the
        // counterparty to confirm this by sending us a heartbeat with field
        // TestReqId set to the TestReqID previously from TestRequest.
        //
        // Indicate the message-type being waited for. After that, send a test-request.
        //      
        owner_.prepareToWaitForMessage(FIX.msgHeartbeat);

        sendTestRequest(statePublisher);

        // Await a Heartbeat for twice the reasonable transmission time.
        //
        owner_.waitForMessage(
            FIX.msgHeartbeat,
            (2 * owner_.reasonableTransmissionTime()),
            statePublisher);

        // Before sending a Logout message, we would like to wait for Logout reply.
        //
        owner_.prepareToWaitForMessage(FIX.msgLogout);
      }

      logoutRequest.setText(text);

      // Send a LogoutRequest
      send(logoutRequest, owner_.getEventServiceMsgPublisher(), statePublisher);

      if (waitForConfirmation) {
        // Wait for a Logout message.
        //
        owner_.waitForMessage(FIX.msgLogout, logoutTimeout_, statePublisher);
      }

    }
    finally {

      // The session is always marked inactive and the state published, even if sending or waiting
      // fails.
      if (waitForConfirmation) {

        owner_.stopWaitingForMessage();
      }

      owner_.getState().leaveState(ELTEngineDefs.CONNECTION_STATE_LOGOUT_IN_PROGRESS);
      owner_.setSessionActive(false);
      statePublisher.publish();
    }

  }

  /**
   * Resets the sequence numbers of this connection by sending a Logon with ResetSeqNumFlag and
   * waiting for the reciprocal Logon.
   */
  @Override
  public void resetConnection(IELTConnectionStatePublisher statePublisher) {

    // This method does not work for pre-v4.1 protocol versions.
    //
    if (wireProtocolVersion_.equals("FIX.4.0")) {
      throw new UnsupportedOperationException(
          "resetConnection() is not supported in versions earlier than FIX.4.1");
    }

    // To reset, construct a logon message and set reset-seq-number flag to true.
    //
    FIXAdminMessage logonMsg = new FIXAdminMessage(FIX.msgLogon, protocolVersion_);

    // Add the logon parameters to the logon message. We use a utility function to remove all
    // session-critical fields from the logon parameters. Later on we'll deal with these session-
    // critical fields ourselves.
    //
    ELTFieldGroup logonParams = owner_.getLogonParameters();

    if (logonParams != null) {
      ELTEngineUtil.removeSessionCriticalFields(logonParams);
      logonMsg.getFields().addNonEmptyFieldsFromGroup(logonParams);
    }

    // Here we set the values of the HeartBtInt and ResetSeqNumFlag fields. The values of
    // other fields like SenderCompID will be set by send.
    //
    logonMsg.setFieldValue(108, heartBeatInterval_ / 1000);
    logonMsg.setResetSeqNumFlag(true);

    // Keep the previous outgoing-sequence number value: in case of something going horribly wrong
    // we need to restore it.
    //
    int preNum = lastOutSeqNumber_.get();

    try {

      // Before-hand send a test request since not all exchanges support
      // send resetConnection unexpectedly
      owner_.prepareToWaitForMessage(FIX.msgHeartbeat);
      sendTestRequest(statePublisher);

      // Await a Heartbeat for twice the reasonable transmission time.
      //
      owner_.waitForMessage(
          FIX.msgHeartbeat,
          (2 * owner_.reasonableTransmissionTime()),
          statePublisher);

      // Mark the logon as in progress.
      //
      owner_.getState().enterState(ELTEngineDefs.CONNECTION_STATE_LOGON_IN_PROGRESS);


      // Set up to wait for the reciprocal Logon message.
      //
      owner_.prepareToWaitForMessage(FIX.msgLogon);

      // Set the outgoing-sequence number to 0.
      //
      synchronized (this) {
        lastOutSeqNumber_.set(0);
        // From now on we are awaiting/accepting a reciprocal Logon with MsgSeqNum = 1
        // and ResetSeqNumFlag = 'Y'; otherwise just ignore the message.
        //
        resetRequestWasSent_.set(true);
        // Now send the Logon message.
        //
        send(logonMsg, owner_.getEventServiceMsgPublisher(), statePublisher);
      }

      // Await a Logon message. See if the confirmation comes in before reaching logon timeout.
      //
      owner_.waitForMessage(FIX.msgLogon, logonTimeout_, statePublisher);
    }
    catch (SocketException exception_) {

      ELTSystem.getLogFacility().info().write(owner_, 0, exception_);

      // Restore the outgoing-sequence number.
      //
      lastOutSeqNumber_.set(preNum);
    }
    catch (PersistentStorageException e) {

      ELTSystem.getLogFacility().info().write(owner_, 0, e);

      // Restore the outgoing-sequence number.
      //
      lastOutSeqNumber_.set(preNum);
    }
    finally {
    
    owner_.getState().leaveState(ELTEngineDefs.CONNECTION_STATE_LOGON_IN_PROGRESS);
    // The flag is always cleared, so a late reset Logon from the peer is taken as its own reset
    // request.
    resetRequestWasSent_.set(false);
    owner_.stopWaitingForMessage();
    }
  }

  /**
   * Sends a test-request message via the channel and waits for a heartbeat to come back.
   * Returns true if the connection is still there, otherwise false.
   */
  @Override
  public boolean pingConnection(int timeout,
                  IELTConnectionStatePublisher statePublisher) {

    boolean success = false;
    boolean storageFailed = false;

    try {

      int i = 0;

      while (true) {
        // Another wait is already active: poll every 100 ms up to twice the transmission time
        // before giving up.
        if (!owner_.isWaitingForMessage()) {
          // Indicate the message-type being waited for. After that,
          // send a test-request.
          //
          owner_.prepareToWaitForMessage(FIX.msgHeartbeat);

          sendTestRequest(statePublisher);

          // Await a Heartbeat for twice the reasonable transmission time.
          //
          owner_.waitForMessage(
              FIX.msgHeartbeat,
              (2 * owner_.reasonableTransmissionTime()),
              statePublisher);

          break;
        }
        else {

          try {

            Thread.sleep(100);
          }
          catch (InterruptedException ignore_) {
            // Ignore
          }

          i += 100;

          if (i >= (2 * owner_.reasonableTransmissionTime())) {

            return false;
          }
        }
      }
    }
    catch (SocketException exception_) {

      ELTSystem.getLogFacility().info().write(owner_, 0, exception_);

      owner_.stopRunning(statePublisher);
    }
    catch (PersistentStorageException e) {
      
      ELTSystem.getLogFacility().info().write(owner_, 0, e);

      storageFailed = true;
    }
    finally {
    // Success means the link is still connected and no storage error happened. A missed heartbeat
    // does not count as failure here.
    success = !storageFailed && owner_.isConnected();
    owner_.stopWaitingForMessage();
  }

    return success;
  }

  /**
   * To handle a "msgResendRequest(2)" message.
   * 
   * @param message The received message.
   */
  protected synchronized void onResendRequest(
      FIXAdminMessage message,
      IELTConnectionStatePublisher statePublisher) throws SocketException, PersistentStorageException {

    onResendRequest(message.beginSeqNum(), message.endSeqNum(), statePublisher);
  }

  /**
   * To handle a "msgResendRequest(2)" message.
   */
  protected synchronized void onResendRequest(
      int beginSeqNum,
      int endSeqNum,
      IELTConnectionStatePublisher statePublisher) throws SocketException, PersistentStorageException {

    // The ignoreResendRequest system property turns off all responses to resend requests,
    // including gap fills.
    if (ignoreResendRequest ) return;
    
    ILogger debugLogger = ELTSystem.getLogFacility().debug();
    try {
        
        // Cancel the timer task of sender resume if it exists
        //
        if (resumeSenderTimerTask_ != null) {
            resumeSenderTimerTask_.cancel();
            resumeSenderTimerTask_ = null;
        }
        
      // Pause the low-level sender first!
      //
      debugLogger.write(owner_, 2, "pausing sender...");
      // Outbound traffic is paused while old messages are replayed, so new messages cannot be
      // interleaved with the resend and the gap fills.
      owner_.pauseSender();

      // The version strings are compared lexically. "FIX.4.0" and "FIX.4.1" count as 4.1 or lower,
      // and every later string counts as 4.2 or higher.
      boolean is41OrLower = (wireProtocolVersion_.compareTo("FIX.4.1") <= 0);
      boolean is42OrHigher = (wireProtocolVersion_.compareTo("FIX.4.1") > 0);
      
      // 999999 marks an open end up to 4.1 and 0 marks it from 4.2 on. endSeqNo41 also accepts
      // 999999 on any version. An open end becomes Integer.MAX_VALUE so later range checks need no
      // special case.
      boolean endSeqNumIsInfinity = (is41OrLower && 
                                     endSeqNum == FIX.MAX_MESSAGE_SEQUENCE_NUMBER) ||
                                    (is42OrHigher && 
                                     endSeqNum == FIX.MAX_MESSAGE_SEQUENCE_NUMBER_AFTER_FIX41) || 
                                      endSeqNo41_==true && endSeqNum == FIX.MAX_MESSAGE_SEQUENCE_NUMBER;
      
      if (endSeqNumIsInfinity) {
        endSeqNum = Integer.MAX_VALUE;
      }

      int resendFromSeqNo = beginSeqNum;
      int lastResent = beginSeqNum;

      // Nothing is replayed when engine resending is off or when a substitute log is in use. The
      // closing gap fill below then skips the whole requested range.
      if (!respondToResendRequests_ || owner_.getMessageLogFacility() instanceof ELTMessageLogSubstitute) {
          // Nothing is resent from the message log.
      }
      else if (owner_.getMessageLogFacility() instanceof ELTHybridMessageLogFacility) {
        //
        // Read the messages from the log in batches.
        //
        
        int messagesPerOperation = ELTLogFacilityUtil.getMessageLogFacilityBatchSize();
        debugLogger.write(owner_, "Resending messages with batches by " + messagesPerOperation);
          
        int allNumOfMessages = 0;
        int allSentMessages = 0;
        Vector readMessages = null; 
        
        int fromSeqNum = beginSeqNum;
        // The hybrid log is read only up to the last number actually sent. An open end (MAX_VALUE)
        // is trimmed here, which stops the batch loop.
        int toSeqNum = Math.min(endSeqNum, lastOutSeqNumber_.get());
        if(toSeqNum < endSeqNum) {
            debugLogger.write(owner_, 2, 
                "EndSeqNo is greater than lastOutSeqNumber_ - using lastOutSeqNumber_ (" + lastOutSeqNumber_.get() + ") instead");
        }
        
        // This socket is required to check that socket was changed during resend operation.
        //
        Socket socketUponResendInProcess = owner_.getSocket();
        
        do {
            // Each batch covers messagesPerOperation numbers. Example: from 1 with batch 500 reads
            // 1..500, then 501..1000, capped at toSeqNum.
            int upTo = fromSeqNum + messagesPerOperation - 1;
            int maxSeqNum = (upTo > toSeqNum ? toSeqNum : upTo);
            
            String messagesRange = "in range ["+fromSeqNum+"..."+maxSeqNum+"]"; 
            
            debugLogger.write(owner_, 2, 
                "Retrieving messages " + messagesRange + "..."); 
            
            try {
              readMessages = owner_.getMessageLogFacility().readMessagesForResend(
                owner_.getConnectionName(), 
                owner_.getLastResetTime(), 
                fromSeqNum, 
                maxSeqNum, 
                protocolVersion_);
            }
            catch (PersistentStorageException e) {
              ELTSystem.getLogFacility().error().write(owner_, e);
              readMessages = null;
            }
            finally {
            // fromSeqNum is advanced in finally, so a failed read skips that batch instead of
            // retrying it forever.
            fromSeqNum = maxSeqNum + 1;
          } 
          
          int num = (readMessages != null ? readMessages.size() : 0);
          
          allNumOfMessages += num;
          
          debugLogger.write(owner_, 2, "..." + num + " messages were retrieved from DB");
          
          if(readMessages != null && readMessages.size() > 0) {
            int[] resendResults = resendFromIterator(lastResent, 
                resendFromSeqNo, 
                new IELTMessageLogIterator.CollectionIterator(readMessages),
                statePublisher);
            
            lastResent = resendResults[0];
            resendFromSeqNo = resendResults[1];

            int sentMessages = resendResults[2];
            
            allSentMessages += sentMessages;
            
            debugLogger.write(owner_, 2,
                sentMessages + " messages (out of " + num + 
                  " read from DB)" + 
                  " " + messagesRange + 
                  " were resent to the counter-party"); 
          }
          
          // Stop when the whole range was read or the socket was changed.
          if (maxSeqNum >= toSeqNum || socketUponResendInProcess != owner_.getSocket()) {
            break;
          }
        } while (true); 
        
        if (allNumOfMessages > 0) {
          debugLogger.write(owner_,
              "Totally " + allSentMessages + " messages (out of " + allNumOfMessages + " read from DB" + 
              " in range [" + beginSeqNum + "..." + toSeqNum + "])" + 
              " were resent to the counter-party");
        }
      }
      else {
          IELTMessageLogFacility messageLog = owner_.getMessageLogFacility();
          
          ELTSystem.getLogFacility().info().write(owner_, "Starting resending messages");
          
          IELTMessageLogIterator messagesToResend = 
              messageLog.getMessagesToResend(
                  owner_.getConnectionConfig(),
                  owner_.getLastResetTime(), 
                  beginSeqNum, 
                  endSeqNum);

          int[] resendResults = resendFromIterator(lastResent, resendFromSeqNo, messagesToResend, statePublisher);
          
          lastResent = resendResults[0];
          resendFromSeqNo = resendResults[1];
          
          int sentMessages = resendResults[2];
          int readMessages = resendResults[3];
          
          ELTSystem.getLogFacility().debug().write(
              owner_,
              new Object[] { 
                  "Finished resending ", new Integer(sentMessages), " messages out of ",
                  new Integer(readMessages), " retrieved from DB."});
        }
      
      // If the resend did not pass endSeqNum, lastResent is moved past the range so the closing
      // gap fill covers the tail. With an open end it goes one past the last outgoing number. With
      // a bounded end it becomes endSeqNum + 1, the NewSeqNo of the fill.
      if (lastResent <= endSeqNum) {
        if (endSeqNumIsInfinity) {
          // If all pending messages were resent, then we must send a sequence-reset-gap-fill message.
          //
          if(lastOutSeqNumber_.get() > lastResent) {
            lastResent = lastOutSeqNumber_.get() + 1;
          }
          else {
            lastResent++;
          }

          // Makes sure the fill spans at least one number when the open-end case would otherwise
          // produce an empty gap fill.
          if (resendFromSeqNo == lastResent) {
            lastResent++;
          }
        } else {
          lastResent = endSeqNum + 1;
        }
      }

      // No fill is sent when the resent messages already reach lastResent.
      if (resendFromSeqNo < lastResent) {
        // Now fill-gap up to the last resent message.
        //
        // Note that if lastResent is greater than lastOutSeqNumber_, here we need to update lastOutSeqNumber_ value too
        // otherwise gap won't be filled.
        if (lastResent > lastOutSeqNumber_.get()) {
            lastOutSeqNumber_.set(lastResent - 1);
        }
        sendFillGap(resendFromSeqNo, lastResent, true, statePublisher);
      }
    }
    finally {

      // Use the last timer task for resuming sender if available
      //
      if (resumeSenderTimerTask_ == null) {  
          // The sender resumes 2 seconds after the last resend request is handled. A task still
          // pending from an earlier request is cancelled at entry, so back-to-back requests keep
          // the sender paused.
          resumeSenderTimerTask_ = new TimerTask() { 
              protected void onTimerEvent() {
                debugLogger.write(owner_, 2, "resuming sender...");
                owner_.resumeSender();
              }
          };
      }
    // Resume sender after 2 seconds
    //
    GlobalSystem.getTimer().schedule(resumeSenderTimerTask_, 2000L);
    }
  }

  private int[] resendFromIterator(int lastResent, int resendFromSeqNo, IELTMessageLogIterator messagesToResend, IELTConnectionStatePublisher statePublisher) throws PersistentStorageException, SocketException {

    int messagesFound = 0;
    int messagesResent = 0;
    Socket socketOnSentEnter = this.owner_.getSocket();
    try
    {
      while(messagesToResend.hasNext())
      {
        ELTMessage nextMessage = messagesToResend.next();
      
        messagesFound += 1;

        // Do not resend any administrative message that is not a reject message (35=3)
        //
        if (nextMessage.isAdminType() && !nextMessage.msgType().equals(ELT.MSGTYPE_REJECT)) {
          continue;
        }

        // Preprocess nextMessage
        //
        ELTEngineUtil.preprocessSingleMessageFromDB(nextMessage, owner_.getMessagePreprocessor());

        // If function resendOrderAndModify is set to false and message is order or modify
        // then don't resend it
        //
        if (!owner_.getConnectionConfig().getResendOrderAndModify()) { 
          String msgType = nextMessage.msgType();    
          if (ELT.MSGTYPE_ORDER_SINGLE.equals(msgType) || 
              ELT.MSGTYPE_ORDER_CANCEL_REPLACE_REQUEST.equals(msgType) ||
              ELT.MSGTYPE_NEW_ORDER_LIST.equals(msgType) ||
              ELT.MSGTYPE_NEW_ORDER_MULTILEG.equals(msgType) ||
              ELT.MSGTYPE_MULTILEG_ORDER_CANCEL_REPLACE_REQUEST.equals(msgType)) {
            ELTSystem.getLogFacility().debug().write(
                owner_,
                2,
                "Message (msgType=" + nextMessage.msgType() + ", seqNum="
                        + nextMessage.msgSeqNum() + ") is not resent due to false 'resendOrderAndModify' flag value for conneciton.");
            continue;
          }
        }

        if (!owner_.canBeResend(nextMessage)) {
          ELTSystem.getLogFacility().debug().write(
              owner_,
              2,
              "Message (msgType=" + nextMessage.msgType() + ", seqNum="
                      + nextMessage.msgSeqNum() + ") is not resent due to "
                      + "ResendRequestController" + " filter.");
          continue;
        }
        
        int nextSeqNo = nextMessage.msgSeqNum();
        // detect if we need to send GapFill
        if (resendFromSeqNo < nextSeqNo) 
        {
          // resend gap
          sendFillGap(resendFromSeqNo, nextSeqNo, true, statePublisher);
        }
        
        // do actual resend messages

        lastResent = nextSeqNo;

        resendFromSeqNo = nextSeqNo + 1;

        // Set the PossDup flag of every message to be sent to counter-party to 'true'.  also
        // set the orig-sending-time to the sending time. After that, re-send the message.

        nextMessage.setFieldValue(43, true);

        owner_.setConnectionMessageId(nextMessage, true);

        nextMessage.copySendingTimeToOrigSendingTime();
        
        
        // A reconnect during the resend changes the socket. The method then stops before sending
        // and returns the progress so far. Later messages are left to the new session.
        if (socketOnSentEnter !=  owner_.getSocket()) { // socket was changed need to break and return to outer cycle
          // The result is {lastResent, resendFromSeqNo, messagesResent, messagesFound}, the same
          // layout as the normal return.
          return new int[] {lastResent,resendFromSeqNo,messagesResent,messagesFound};
        }  
        
        send(nextMessage, owner_.getEventServiceMsgPublisher(), statePublisher);
        messagesResent += 1;
      }
    }
    finally
    {
      // The iterator is always finished, even on an early return or an exception, so its log
      // resources are released.
      messagesToResend.finish();  
    }
    
    return new int[] {lastResent,resendFromSeqNo,messagesResent,messagesFound};
  }
  
  /**
   * Handles timer expiration for a heart-beat message send or receipt.
   */
  @Override
  public void timerHandler(IELTConnectionStatePublisher statePublisher) {

    try {

      // If we are currently logging on, then confirm that we have not timed-out waiting for a
      // logon message to arrive.
      //
      if (owner_.getState().isStateActive(ELTEngineDefs.CONNECTION_STATE_LOGON_IN_PROGRESS)
          && !owner_.getState().isStateActive(ELTEngineDefs.CONNECTION_STATE_STOPPING)) {

        // Logon timeout is measured from the last receive. It does not fire once a Logon has
        // arrived.
        if (owner_.getTimeSinceLastReceive() >= logonTimeout_) {

          if (!owner_.getLastMessageReceived().equals(FIX.msgLogon)) {

            ELTSystem.getLogFacility().info().write(
                owner_,
                0,
                "Timed out trying to logon: waited for " + owner_.getTimeSinceLastReceive() / 1000
                    + " sec. " + owner_.getSocket());

            // This is a terminal condition.. wit it a STATE_TIMED_OUT state.
            // No more messsages will be read from this connection after this.
            //
            owner_.getState().enterState(ELTEngineDefs.CONNECTION_STATE_TIMED_OUT);

            owner_.stopRunning(statePublisher);
          }
        }
      }

      // If the maximum-silence interval has elapsed and no message has been received in the
      // meantime, terminate this connection too.
      //
      if (maxSilenceInterval_ > 0 && owner_.getTimeSinceLastReceive() >= maxSilenceInterval_) {

        // A TestRequest went out and one more heartbeat interval has also passed without a reply.
        if (owner_.getLastMessageSent().equals(FIX.msgTestRequest)
            && (owner_.getTimeSinceLastReceive() >= (maxSilenceInterval_ + heartBeatInterval_))) {

          // Case: We are dealing with CME counterparty which is backward in not send heartbeat 
          // answer on 1st testRequest. Send another testRequest for such case.

          if (owner_.isCME_1x_Mode()
              && (owner_.getTimeSinceLastReceive() < (2 * (maxSilenceInterval_ + heartBeatInterval_)))) {

              if (!secondTestRequestHasBeenSent_ && owner_.isSessionActive()) {
                  
                  ELTSystem.getLogFacility().info().write(
                      owner_,
                      0,
                      "CME 1.x mode: Did not get reply on 1st TestRequest. Sending 2nd TestRequest message. ");

                  sendTestRequest(statePublisher);
                  secondTestRequestHasBeenSent_ = true;
              }

              // we've sent a test-request.. See if a reply will come in soon.
              // Go to next timer event.
              return;
          }
          // In case of non-CME 1.x protocol or if no answer on 1st textRequest arrives from CME
          // 1.x we skip message processing loop.
          if (!owner_.getState().isStateActive(ELTEngineDefs.CONNECTION_STATE_STOPPING)) {

            // We've sent a test-request, but apparently it didn't do any good.. Assume the
            // connection is lost.
            //
            ELTSystem.getLogFacility().warning().write(
                owner_,
                0,
                new Object[] {"Nothing has been received for ",
                    new Long(owner_.getTimeSinceLastReceive()),
                    " milliseconds. Connection is probably lost."});

            if (Boolean.getBoolean("dumpStacksIfConnectionIsLost")) {
              UtilityFunctions.dumpAllStacks();
            }

            owner_.getState().enterState(ELTEngineDefs.CONNECTION_STATE_TIMED_OUT);
            owner_.stopRunning(statePublisher);
          }

          // Return because we've done all we can do, by detecting this timer-event and
          // terminating this connection.
          //
          return;
        }
        else if (owner_.isSessionActive() && !owner_.getLastMessageSent().equals(FIX.msgTestRequest)) {

          // During this timer event, the maximum-silence-interval has elapsed. Perhaps the
          // counterparty went down. Send a test-request message, providing for this the current
          // date-time stamp. We will act upon this information if no incoming messages arrive
          // by the time the next timer event occurs.
          //
          secondTestRequestHasBeenSent_ = false;

          sendTestRequest(statePublisher);
        }
      }
      
      // Return if session is not active 
      if (!owner_.isSessionActive()) {
        return;
      }
      
      
      // Otherwise we check to see if the heartbeat interval is positive. But if not, simply return.
      // Otherwise, check if it is time to send a heartbeat message.
      //
      if (heartBeatInterval_ > 0 && owner_.getTimeSinceLastSend() >= heartBeatInterval_) {

        sendHeartbeat("", statePublisher);
      }

      // Messaging is idle when the last message sent and the last one received were both
      // heartbeats.
      if (owner_.getLastMessageSent().equals(FIX.msgHeartbeat)
          && owner_.getLastMessageReceived().equals(FIX.msgHeartbeat)) {

        // Message-idle state.
        //
        if (!owner_.getState().isStateActive(ELTEngineDefs.CONNECTION_STATE_MESSAGING_IDLE)) {

          owner_.getState().enterState(ELTEngineDefs.CONNECTION_STATE_MESSAGING_IDLE);

          owner_.publishAdvancedState();
        }
      }
      else if (owner_.getState().isStateActive(ELTEngineDefs.CONNECTION_STATE_MESSAGING_IDLE)) {

        // Leave the message-idle state.
        //
        owner_.getState().leaveState(ELTEngineDefs.CONNECTION_STATE_MESSAGING_IDLE);

        owner_.publishAdvancedState();
      }
    }
    catch (SocketException exception_) {

      ELTSystem.getLogFacility().error().write(owner_, 2, exception_);

      owner_.getState().enterState(ELTEngineDefs.CONNECTION_STATE_BROKEN_PIPE);
      owner_.stopRunning(statePublisher);
    }
    catch (PersistentStorageException e) {
    
      ELTSystem.getLogFacility().error().write(owner_, 0, e);
    }
    catch (Exception exception_) {
      
      // ignore
    }
  }

  @Override
  public final int getEncryptionMethod() {
    return encryptionHandler_.getEncryptionMethod();
  }

  @Override
  public ELTMessage encryptMessage(ELTMessage message_) throws IOException, CryptException {
    return encryptionHandler_.encryptMessage(message_);
  }

  @Override
  public ELTMessage decryptMessage(
      ELTMessage message_,
      AccessibleByteArrayOutputStream stream_) throws BadInputStreamException, ELTBadCRCException, IOException, CryptException {

    return encryptionHandler_.decryptMessage(message_, stream_, owner_.getState()
        .isStateActive(ELTEngineDefs.CONNECTION_STATE_LOGON_IN_PROGRESS));
  }

  /**
   * Applies to communication protocol sessions. Returns the protocol version associated with the
   * connection.
   * 
   * @return The version of the protocol associated with the connection.
   */
  @Override
  public final String getProtocolVersion() {
    return protocolVersion_;
  }

  /**
   * Specific for communication protocol, which is running on wire.
   */
  @Override
  public final String getWireProtocolVersion() {
    return wireProtocolVersion_;
  }
  
  @Override
  public final synchronized int getIncomingSeqNumber() {
    
    // -99999 is the reset marker plus one. Only in that state is the last good incoming number
    // read from the log; if the read fails the counter falls back to 0, so the next expected
    // number is 1.
    if (ELTEngineDefs.SEQNUM_UNDEFINED == lastInSeqNumber_.get() + 1 && null != owner_.getMessageLogFacility())
    {
      try {
      lastInSeqNumber_.set(owner_.getMessageLogFacility().getLastGoodMsgSeqNum(false, owner_.getConnectionName(), 
                                                                             owner_.getLastResetTime()));      
      } 
      catch (PersistentStorageException e) {
       ELTSystem.getLogFacility().error().write(e);      
       lastInSeqNumber_.set(0);
      }
    }          
      
    return lastInSeqNumber_.get() + 1;
  }

  @Override
  public final synchronized int getOutgoingSeqNumber() {
    // Same lazy load as for incoming numbers. The configured increment is added after the log
    // value, so the next outgoing number skips ahead by that amount. Example: log value 50 and
    // increment 10 give next outgoing 61.
    if (ELTEngineDefs.SEQNUM_UNDEFINED == lastOutSeqNumber_.get() + 1 &&  
        null != owner_.getMessageLogFacility()) 
    {
      try {
      lastOutSeqNumber_.set(owner_.getMessageLogFacility().getLastGoodMsgSeqNum(true, owner_.getConnectionName(), 
                                                                              owner_.getLastResetTime()));
      lastOutSeqNumber_.addAndGet(owner_.getConnectionConfig().getOutgoingSeqNumIncrement());
      } catch (PersistentStorageException e) {
       ELTSystem.getLogFacility().error().write(e);      
       lastOutSeqNumber_.set(0);
      }
    }      
      return lastOutSeqNumber_.get() + 1;
  }

  @Override
  public boolean isMessageOutOfSequence(ELTMessage message_) {
      
      String msgType = message_.msgType();
      // do no check filling gap
      if ( msgType.equals(FIX.msgSequenceReset) && !((FIXAdminMessage)message_).isFillingGap() ) 
      {
          return false;
      }
      
      final int messageSeq = message_.msgSeqNum();
      
      boolean isOutOfSequence = false;
   
      if (msgType.equals(ELT.msgLogon)) {
      //logoff during test request,connection not active and no message store on counter-party
      //so if counterparty sends seqnum higher than 1 we send resend request here.
      //also it is valid for counter-party to restart communication from higher number than we
      //expect.  
          isOutOfSequence = messageSeq != lastInSeqNumber_.get();
      }
      else {
          isOutOfSequence = messageSeq != lastInSeqNumber_.get() + 1;
      }
      
      return isOutOfSequence;
  }  
  
  protected XMLData getEncryptionConnectionProps() {

    return owner_.getConnectionProperties();
  }

  protected void handleMissedReset(Date resetTime_) {

    ELTSystem.getLogFacility().info().write(
        new Object[] {"Resetting connection ", owner_.getConnectionName().getName(),
            " because was idle at the time of the reset"});

    try {
      owner_.getMessageLogFacility().setResetConnectionTime(owner_.getConnectionName(), resetTime_);
    } catch (PersistentStorageException exception_) {

      ELTSystem.getLogFacility().error().write(exception_);
    }

    owner_.setLastResetTime(resetTime_);
    owner_.initializeMessageId();
  }

  
  @Override
  public void setLastReceivedHadIncorrectProtocolVersion(boolean value)
  {
    lastReceivedHadIncorrectProtocolVersion_ = value;
  }  

  @Override
  public boolean lastReceivedHadIncorrectProtocolVersion()
  {
    return lastReceivedHadIncorrectProtocolVersion_;
  }  

  @Override
  public boolean lastReceivedMessageWasInvalid() { 
    return lastReceivedMessageWasInvalid_;
  }

  @Override
  public void setLastReceivedMessageWasInvalid(boolean value) {
    lastReceivedMessageWasInvalid_ = value;
  }

  @Override
  public boolean validateReceivedMessage(
      ELTMessage message, byte[] bytes, int msgBodyOffset, int msgSize) {

    boolean result = true;   
    String badRawMsgReason = null;
    
    // Validate body length
    result = ELTIndexedFixUtilities.checkFIXBodyLength(bytes, msgBodyOffset, msgSize);
    if (result)
    {
      // Validate CRC
      result = ELTIndexedFixUtilities.checkFIXCRC(bytes, msgBodyOffset, msgSize, crcBuffer_);
      if (!result) {
          badRawMsgReason = "Incorrect CRC.";
      }
    }
    else
    {   
      badRawMsgReason = "Incorrect body length field value.";
    } 
   
    // set reason to message field.       
    if (badRawMsgReason != null) {
        message.setFieldValue(16584, badRawMsgReason);
    }      
    
    return result;
  }  
  
  @Override
  public int getHeartbeatInterval() {
    
    return heartBeatInterval_;
  }
  
  protected boolean isInServerMode() {
    
    return (this instanceof FIXServerDispatcherRep);
  }

  static protected boolean isResetSeqNumLogon(ELTMessage message) {

    // A reset logon must carry both ResetSeqNumFlag and MsgSeqNum 1.
    return message instanceof FIXAdminMessage &&
           ((FIXAdminMessage)message).isResetSeqNum() &&
           message.msgSeqNum() == 1;
  }
  
  /**
   * A non-reset Logon that arrives while the session is active and no logon is in progress is
   * unexpected; it is rejected.
   */
  protected boolean isUnexpectedLogon(ELTMessage message) {
    
    return message.msgType().equals(FIX.msgLogon) && 
           owner_.isSessionActive() && 
           !owner_.getState().isStateActive(ELTEngineDefs.CONNECTION_STATE_LOGON_IN_PROGRESS) && 
           !isResetSeqNumLogon(message);
  }
  
  protected String createNextExpectedMsgSeqNumMismatchErrorMsg(int counterpartySeqNumber_, int expectedSeqNumber) {
    return "Next expected seqnum "+counterpartySeqNumber_+" is higher than next to be assigned outgoing seqnum "+ expectedSeqNumber;
  }

  protected void reportReceivedNextExpectedMsgSeqNum(int counterpartySeqNumber_, int expectedSeqNumber) {
    ELTSystem.getLogFacility().info().write(
        0,
        new StringBuilder().
        append("Next expected by counterparty seqnum is ").append(counterpartySeqNumber_).append(", ").
        append("next to be assigned outgoing seqnum is ").append(expectedSeqNumber).
        toString());
  }
}
