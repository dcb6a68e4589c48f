package com.zalrizo.eltrader.engine;

import com.zalrizo.eltrader.ELT;
import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.stats.ELTConnectionStats;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.eltrader.message.ELTMessageSendException;
import com.zalrizo.eltrader.message.fieldgroup.ELTFieldGroupContentIndexed;
import com.zalrizo.eltrader.message.fieldgroup.indexed.ELTNonMetaDataFieldCollectionStats;
import com.zalrizo.eltrader.message.value.ELTValue;
import com.zalrizo.eltrader.util.ELTAsciiUtilityFunctions;
import com.zalrizo.util.AccessibleByteArrayOutputStream;
import com.zalrizo.util.PersistentStorageException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.Timer;

public abstract class ELTDispatcher extends ELTDispatcherBase
{
	private static final boolean debugEnabled;
	
	private static final String threadNameKey = "threadName";
	private static final String threadIdKey = "threadId";
	private static final String hashCodeKey = "hashCode";
	
	private volatile Socket socket;
	
	private volatile OutputStream outputStream;
	
	private final Timer timer;
	
	protected IELTDispatcherRep rep_;
	
	private boolean activityWatcherActive = false;
	
	private ActivityWatcher activityWatcher = null;
	
	private boolean enableSocketWriteDurationWatcher = false;
	
	private SocketWriteDurationWatcher socketWriteDurationWatcher = null;
	
	/** for delayed delivery of messages */
	protected AccessibleByteArrayOutputStream delayedDeliveryBuffer_;
	
	
	/**
	 * Writes a message to the wire.
	 *
	 * @param message the message to write.
	 * @param fixToTopClientDir the direction passed to the message log facility.
	 * @param sendMsgToTopClient whether the message is also published to the client.
	 * @param publisher the publisher used for sending the message to the client.
	 * @param connectionStatePublisher the publisher of connection state changes.
	 *
	 * @exception ELTMessageSendException When the message can't be sent.
	 */
	protected final void writeMessage ( ELTMessage message, int fixToTopClientDir, boolean sendMsgToTopClient, IELTMessagePublisher publisher, IELTConnectionStatePublisher connectionStatePublisher )
		throws SocketException, ELTMessageSendException, PersistentStorageException
	{
		// set once the message has been saved in the OUT table
		boolean logged = false;
		
		ELTConnectionStats stats = getStatsForMessage(message);
		
		if(getOutgoingSpeedLimitDetector()!=null && (!message.isAdminType() ) )// admin messages are not speed limited
		{
			try 
			{
				if(getConnectionConfig().getPutOnHoldWhenOutgoingSpeedLimitReached())
				{
					// On hold, the tick is counted first and the limit is then checked, so the
					// message that reaches the limit is rejected and the connection is put on
					// hold.
					getOutgoingSpeedLimitDetector().tick();
					if(getOutgoingSpeedLimitDetector().isLimitReached())
					{
						putOnHoldImpl (describeSpeedLimit("sent"), connectionStatePublisher);
						throw new ELTMessageSendException (new ELTNotConnectedException (getConnectionName().toString())) ;
					}
				}
				else
				if(getConnectionConfig().getThrowExceptionWhenOutgoingSpeedLimitReached() )
				{
					// In exception mode the check runs before the tick, so a rejected message does
					// not consume the allowance.
					if(getOutgoingSpeedLimitDetector().willLimitBeExceeded())
					{
						throw new ELTMessageSendException(new IllegalStateException(describeSpeedLimit("sent")));
					}
					getOutgoingSpeedLimitDetector().tick();
				}
				else//block
				{
					// In the default mode the thread blocks until sending is allowed. An interrupt
					// becomes a send exception after logging.
					getOutgoingSpeedLimitDetector().tick();
					getOutgoingSpeedLimitDetector().enforceSpeedLimit();
				}
			}
			catch (InterruptedException e) 
			{
				
				ELTSystem.getLogFacility().error().write(e);

				throw new ELTMessageSendException(e);
			}
		}
		
		// Only with the sending queue is the connection-uniform id assigned here.
		if(useSendingQueue_)
		{
			setConnectionUniformMessageId(message);
		}
		
		boolean preprocessBeforeSendingImplemented = false;
		boolean preprocessBeforeWritingToSocketImplemented = false;
		
		if(messagePreprocessor_!=null)
		{
			preprocessBeforeSendingImplemented = messagePreprocessor_.isPreprocessBeforeSendingImplemented();
			preprocessBeforeWritingToSocketImplemented = messagePreprocessor_.isPreprocessBeforeWritingToSocketImplemented();
		}
		
		byte [] header = null;
		int headerSize = 0;
		byte [] body = null;
		int bodySize = 0;
		
		try 
		{
			
			long t0;
			
			// the client gets a copy when preprocessing may alter the message
			boolean clonePublicationMsg = sendMsgToTopClient && ( preprocessBeforeSendingImplemented || preprocessBeforeWritingToSocketImplemented );
			
			// The clone is taken before preprocessBeforeSending runs, so the client receives the
			// fields as the caller built them. Without preprocessing, the client gets the same
			// instance that is sent.
			ELTMessage fixMessage2Process = clonePublicationMsg ? (ELTMessage)message.clone () : message ;
			
			if(preprocessBeforeSendingImplemented)
			{
				preprocessBeforeSending(message);//this might alter some fields in the message
			}
			
			// The wire protocol version is set for formatting. It is switched to the client
			// protocol version before publishing and before the fix logger.
			message.setAppProtocolVersion(rep_.getWireProtocolVersion());//set the wire protocol version for formatting
			
			//formatting to bytes.
			t0 = 0;
			
			if(stats!=null && !message.isAdminType())
			{
				t0 = stats.getFormattingTimeRecord().makeTimeStamp();
			}
			
			// the time precision schema is taken from the message
			wireFixFormatter_.formatMessageWithBodyLengthAndCheckSumGeneration ( (ELTFieldGroupContentIndexed)message.getFields().getInternalContent (),
			getConnectionConfig().getSubSecondPrecision(), ELTEngineUtil.getTimePrecisionSchema(message));
			// These arrays keep the bytes as formatted before any later reformatting. They are
			// what goes to the message log facility and what the level 2 debug output and the
			// logout info line print as the saved form, even after preprocessing or encryption
			// reformats the formatter.
			header = wireFixFormatter_.getHeader();
			headerSize = wireFixFormatter_.getHeaderSize();
			body = wireFixFormatter_.getBody();
			bodySize = wireFixFormatter_.getBodySize();
			
			// A zero stamp means no timing was started for this message, either because there are
			// no stats or because it is an admin message.
			if(t0>0)
			{
				stats.getFormattingTimeRecord().processMeasurement(stats.getFormattingTimeRecord().makeTimeStamp() - t0);
			}
			
			try 
			{
				if ( ! isLogFacilitySubstitute_ )
				{
					t0 = 0;
					
					if(stats!=null && !message.isAdminType())
					{
						t0 = stats.getOutTableWriteTimeRecord().makeTimeStamp();
					}
					
					
					getMessageLogFacility ().writeMessage ( getConnectionConfig(), message, 
					fixToTopClientDir, true, header, 0, headerSize, body, 0, bodySize) ;
					
					if(t0>0)
					{
						if(getMessageLogFacility().isMessageForLog(message))
						{
							stats.getOutTableWriteTimeRecord().processMeasurement(stats.getOutTableWriteTimeRecord().makeTimeStamp() - t0);
						}
						else
						if(!message.getFieldValue(16585).booleanValue())
						{
							stats.getSessionInfoTableUpdateTimeRecord().processMeasurement(stats.getOutTableWriteTimeRecord().makeTimeStamp() - t0);
						}
					}
					
					ELTSystem.getLogFacility ().debug ().write ( this , 2 , 
					"Message was saved in OUT table: ", 
					message.getFieldValue ( 16581 ).toString ()  ) ;
					
					logged = true;
				}
				
				ELTNonMetaDataFieldCollectionStats.process ( message ) ;
				
			}
			catch ( PersistentStorageException fatal ) 
			{
				ELTSystem.getLogFacility ().error().write ( this , 2 , fatal ) ;
				if ( disconnectOnDBError_ )
				{
					// The logout state is entered before the DB error state, so the final state
					// reported is the DB error.
					state_.enterState ( ELTEngineDefs.CONNECTION_STATE_EXPLICIT_LOGOUT ) ;
					
					state_.enterState ( ELTEngineDefs.CONNECTION_STATE_DB_ERROR ) ;
					lastException_ = fatal;
					stopRunning ( connectionStatePublisher ) ;
					deactivateEngineProxy ( ) ;
					
					
					// With disconnect-on-DB-error set, the message is neither published nor
					// written to the socket once the save fails. The return is silent, so the
					// caller gets no exception and sees nothing of the failure beyond the
					// connection state.
					return;
				}
				else
				{
					deactivateEngineProxy ( ) ;
				}
			}
			
			updateStateWithSentMessageInfo(message);
			
			if(message.msgType().equals(ELT.msgLogon))
			{
				publishState();
			}
			
			if(sendMsgToTopClient)
			{
				fixMessage2Process.setAppProtocolVersion(rep_.getProtocolVersion());//protocol version requested by the client
				publisher.publish ( fixMessage2Process, false ) ;
			}
			
			if(preprocessBeforeWritingToSocketImplemented)
			{
				this.preprocessBeforeWritingToSocket(message);
				
				//fields may have changed in preprocessing, so the message is formatted again
				if(rep_.getEncryptionMethod()<=ELT.ENCRYPTMETHOD_NONE_OR_OTHER)
				{
					wireFixFormatter_.formatMessageWithBodyLengthAndCheckSumGeneration(
					(ELTFieldGroupContentIndexed)message.getFields().getInternalContent(),
					getConnectionConfig().getSubSecondPrecision(), ELTEngineUtil.getTimePrecisionSchema(message)); //reformatting after message preprocessing
				}
			}
			
			if(rep_.getEncryptionMethod() > ELT.ENCRYPTMETHOD_NONE_OR_OTHER)
			{
				message.setAppProtocolVersion(rep_.getProtocolVersion());
				ELTMessage encryptedMessage = rep_.encryptMessage(message);
				//reformatting after message encryption
				wireFixFormatter_.formatMessageWithBodyLengthAndCheckSumGeneration ( (ELTFieldGroupContentIndexed)encryptedMessage.getFields().getInternalContent (),
				getConnectionConfig().getSubSecondPrecision(), ELTEngineUtil.getTimePrecisionSchema(encryptedMessage));
			}
			
			message.setAppProtocolVersion(rep_.getProtocolVersion());
			writeToFixLogger(message, wireFixFormatter_);
			
			
			t0 = 0;
			
			if(stats!=null && !message.isAdminType())
			{
				t0 = stats.getSocketWritingTimeRecord().makeTimeStamp();
			}
			
			OutputStream actualOutput = ostream();
			
			if(actualOutput!=null && (message.isAdminType() || debugEnabled)) 
			{
				if(enableSocketWriteDurationWatcher)
				{
					socketWriteDurationWatcher.socketWriteStarted();
				}
				try
				{
					int delayedFlagTag = getConnectionConfig().getDelayedDeliveryFlagTag();
					// The flag tag is removed before formatting into the output, so it never
					// reaches the wire. A tag of zero or less disables delayed delivery.
					if(delayedFlagTag>0)
					{
						ELTValue fv = message.getFieldValueIfSet(delayedFlagTag);
						message.getFields().removeField(delayedFlagTag);
						
						AccessibleByteArrayOutputStream additionalOutput = delayedDeliveryBuffer_;
						
						// A missing flag or "N" means send now. Any other value appends the
						// message to the delayed buffer without touching the socket, and the flush
						// below then has nothing new to write.
						if(fv==null || "N".equals(fv.stringValue()))
						{
							// not delayed: the buffered messages go out together with this one
							if (additionalOutput.size() > 0)
							{
								wireFixFormatter_.writeMessage(additionalOutput);
								ELTSystem.getLogFacility().debug().write(
										"Flashing delayed delivery buffer [",
										additionalOutput.size(),
										"]: [",
										new String(additionalOutput.getBuffer(), 0,  additionalOutput.size(),"ISO-8859-1"),
										"]");
								try {
									actualOutput.write(additionalOutput.getBuffer(), 0, additionalOutput.size());
								} finally {
									// The buffer is reset even when the socket write fails, so the
									// delayed messages are dropped rather than sent twice.
									additionalOutput.reset();
								}
							} 
							else 
							{
								wireFixFormatter_.writeMessage(actualOutput);
							}                        
							
						} else {
							// delayed: the message is kept in the buffer
							wireFixFormatter_.writeMessage(additionalOutput);
						}   
					}
					else { 
						wireFixFormatter_.writeMessage(actualOutput);
					}
					
					actualOutput.flush();
				}
				finally
				{
					if(enableSocketWriteDurationWatcher)
					{
						socketWriteDurationWatcher.socketWriteFinished();
					}
				}
			}
			
			if(t0>0)
			{
				long t00 = stats.getSocketWritingTimeRecord().makeTimeStamp();
				stats.getSocketWritingTimeRecord().processMeasurement(t00 - t0);
				stats.getInProcessSendingTotalTimeRecord().processMeasurement(t00 - message.getSendMessageEntryTimestamp());
				if(message.getStartParsingTimestamp()>0)
				{
					stats.getReplyTimeRecord().processMeasurement(t00 - message.getStartParsingTimestamp());
				}
			}
			
			if(activityWatcherActive)
			{
				this.activityWatcher.activityOccurred();
			}
			
			// With the sending queue, the after-write and after-retrieval hooks are not run here.
			if(!getUseSendingQueue() && preprocessBeforeWritingToSocketImplemented)
			{
				this.preprocessAfterWritingToSocket(message);
			}
			
			// The level decides the output: 0 gives a summary, 1 gives the full message only when
			// it is one that goes to the log, and 2 gives the raw wire bytes plus the DB form when
			// encryption is on.
			if ( ELTSystem.getLogFacility ().debug ().isEnabled () ) //don't serialize if there will be no output
			{
				int ll = ELTSystem.getLogFacility ().debug ().getOutputLevel () ;
				
				switch ( ll )
				{
					case 0 :
						ELTSystem.getLogFacility ().debug ().write ( this , ll ,
							"Message sent: " , ELTSystem.protocol ().userFunctions ().messageSummary ( message ) ) ;
						break ;
						
					case 1 :
						if ( getMessageLogFacility() != null && getMessageLogFacility().isMessageForLog ( message ) )
						{
							ELTSystem.getLogFacility ().debug ().write ( this , ll , "Message sent: " , message.toString () ) ;
						}
						break ;
						
					case 2 :
						ELTSystem.getLogFacility ().debug ().write ( this , ll ,
							"Message sent to wire: [",
							com.zalrizo.eltrader.util.ELTAsciiUtilityFunctions.toString(wireFixFormatter_.getHeader(), 0, wireFixFormatter_.getHeaderSize()) ,
							com.zalrizo.eltrader.util.ELTAsciiUtilityFunctions.toString(wireFixFormatter_.getBody(), 0, wireFixFormatter_.getBodySize()) ,
							"]" ) ;
						
						if(rep_.getEncryptionMethod() > ELT.ENCRYPTMETHOD_NONE_OR_OTHER)
						{
							ELTSystem.getLogFacility ().debug ().write ( this , ll , "Sent message written to DB: [" ,
								com.zalrizo.eltrader.util.ELTAsciiUtilityFunctions.toString(header, 0, headerSize),
								com.zalrizo.eltrader.util.ELTAsciiUtilityFunctions.toString(body, 0, bodySize), "]" ) ;
						}
						ELTSystem.getLogFacility ().debug ().write ( this , ll , "Message sent: " , message.toString () ) ;
						break ;
						
				}
			}
			
			if(!getUseSendingQueue() && preprocessBeforeSendingImplemented)
			{
				this.preprocessAfterRetrieval(message);//this might alter some fields in the message
				
			}
			
		}
		catch ( IOException e ) 
		{
			if ( ! message.msgType ().equals ( ELT.msgLogout ) ) 
			{
				ELTSystem.getLogFacility ().error().write ( this , 2 , e ) ;
			}
			else
			{
				ELTSystem.getLogFacility ().info().write ( this, 2, "Message: [",  ELTAsciiUtilityFunctions.toString(header, 0, headerSize), ELTAsciiUtilityFunctions.toString(body, 0, bodySize), "] was not sent due to: ", e );
				  
			}
			
			// a broken socket stops the dispatcher
			state_.enterState ( ELTEngineDefs.CONNECTION_STATE_BROKEN_PIPE ) ;
			stopRunning ( connectionStatePublisher ) ;
			
			if ( !isSessionActive() )
			{
				// The socket exception is thrown only when the session is no longer active. The
				// logged flag tells the caller whether the message already reached the OUT table.
				ELTSocketException.throwSocketException ( e.getMessage (), logged ) ;
			}
		}
		catch ( Exception uex ) 
		{
			ELTSystem.getLogFacility ().error().write ( this, 0, uex ) ;
			// Once the message is in the OUT table, a later failure is only logged, so the caller
			// does not resend a message that is already recorded.
			if ( !logged ) // rethrown only if the message was not saved
			{
				throw new ELTMessageSendException ( uex ) ;
			}
		}
	}
}
