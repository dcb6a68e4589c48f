/*
 * Runs the acceptor side of a FIX session. The first Logon on an inactive session resolves a
 * connection name from the client's CompIDs and finds the preconfigured dispatcher for it. The
 * client is then rejected if that dispatcher is on hold, in maintenance or already linked.
 * Otherwise the accepting owner takes over the dispatcher's publisher, counters, handler and log,
 * and then authenticates the client. It then restores sequence numbers from the message log,
 * checks the client host and answers with its own Logon, plus a resend request or fill when
 * numbers differ. Any other message goes to the inherited processing.
 */
package com.zalrizo.eltrader.engine.fix;

import com.zalrizo.eltrader.ELT;
import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.ELTConnectionAuthenticationFailureTreatment;
import com.zalrizo.eltrader.engine.ELTConnectionAuthenticationResult;
import com.zalrizo.eltrader.engine.ELTConnectionName;
import com.zalrizo.eltrader.engine.ELTConnectionPropertyManager;
import com.zalrizo.eltrader.engine.ELTConnectionState;
import com.zalrizo.eltrader.engine.ELTDefaultConnectionHandlerBase;
import com.zalrizo.eltrader.engine.ELTEngineDefs;
import com.zalrizo.eltrader.engine.ELTEngineUtil;
import com.zalrizo.eltrader.engine.ELTMessageLogSubstitute;
import com.zalrizo.eltrader.engine.ELTServer;
import com.zalrizo.eltrader.engine.ELTServerDispatcher;
import com.zalrizo.eltrader.engine.IELTConnectionStatePublisher;
import com.zalrizo.eltrader.engine.IELTMessageLogFacility;
import com.zalrizo.eltrader.engine.fix.message.FIXAdminMessage;
import com.zalrizo.eltrader.engine.stats.ELTConnectionStats;
import com.zalrizo.eltrader.message.ELTAdminMessage;
import com.zalrizo.eltrader.message.ELTFieldGroup;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.eltrader.message.ELTMessageFactory;
import com.zalrizo.eltrader.message.fieldgroup.indexed.ELTIndexedFieldGroup;
import com.zalrizo.eltrader.message.fieldgroup.indexed.ELTIndexedFixFormatter;
import com.zalrizo.eltrader.message.value.ELTValue;
import com.zalrizo.eltrader.util.ELTAsciiUtilityFunctions;
import com.zalrizo.util.EmptyArrays;
import com.zalrizo.util.IEventHandler;
import com.zalrizo.util.PersistentStorageException;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.xml.XMLData;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Date;

/**
 * FIXServerDispatcherRep performs conversation with initiator(client) of FIX protocol.
 * <code>FIXServerDispatcherRep</code> gets its invocations from the <code>Dispatcher</code> it is assigned to. 
 * FIXServerDispatcherRep implements the serverside of the FIX protocol handshake (e.g. handling Logon and Logout), heartbeat and test request handling 
 * and serves as proxy for all application messages. In case of application messages they are forwarded to the receivers of the <code>Dispatcher</code>
 * which at the end will be the end user of the engine.
 * @see Dispatcher
 */
public class FIXServerDispatcherRep extends FIXDispatcherRep {
	/**
	 * Initialize an instance of FIX dispatcher reply <code>FIXDispatcherRep</code>.
	 * <code>FIXDispatcherRep</code>. is associated with the specified <code>Dispatcher</code>.
	 * @param owner the related <code>Dispatcher</code>
	 */
	public FIXServerDispatcherRep (ELTServerDispatcher owner) {
		super(owner);
		
		// If the owner dispatcher has been previously created, initialize protocol version from it.
		if (owner.getConnectionName().isSet()) {
			initProtocolVersion(owner.getConnectionProperties());
		}
	}

	/**
	 * @see FIXDispatcherRep#handleOutOfSeqCountExceededMax(IELTConnectionStatePublisher)
	 */
	protected void handleOutOfSeqCountExceededMax (IELTConnectionStatePublisher publisher) {
		String reason = "Max number of OutOfSequence messages (" + 
					maxOutOfSeqMsgsBeforeDisconnect_ + ") has been reached. Manual intervention is required.";
		// A failing logout is only logged, so the connection is still put on hold below whatever
		// happens to the Logout.
		try {
			logout (reason, false, publisher);
		} catch (Exception ex) {
			ELTSystem.getLogFacility().error().write(owner_, ex);
		}
		ELTSystem.getLogFacility().info().write(owner_, "Putting on hold connection '" + 
																									owner_.getConnectionName() + "'...");
		owner_.putOnHoldImpl(reason, publisher);
	}
	  
	/**
	 * populates the ProtocolVersion from the provided XML.
	 * @param xml the XML data to extract protocol version from.
	 */
	protected final void initProtocolVersion(XMLData xml) {
		// With no protocolVersion attribute the version falls back to FIX.4.1; writing it back
		// afterwards leaves the attribute explicitly set, so a later read of these properties sees
		// the same value.
		protocolVersion_ = xml.getAttributeStringValue("protocolVersion", "FIX.4.1");
		// The wire version derived here is what the client's Logon header version is compared
		// against once the Logon has been accepted.
		wireProtocolVersion_ = ELTSystem.protocol().getWireProtocolVersion(protocolVersion_);
		
		xml.setAttributeValue("protocolVersion", protocolVersion_);
	}

	/**
	 * @see FIXDispatcherRep#normalMessageProcessing(ELTMessage, ELTConnectionState, IELTConnectionStatePublisher)
	 */
	protected void normalMessageProcessing (ELTMessage message, 
                                          ELTConnectionState state, 
                                          IELTConnectionStatePublisher publisher) 
		throws SocketException, PersistentStorageException {
		// Only a Logon arriving while no session is active takes the handshake path; every other
		// message, including a Logon on an active session, goes straight to the inherited
		// processing at the end.
		if (!owner_.isSessionActive() && owner_.getLastMessageReceived().equals(FIX.msgLogon)) {
			// This state is left at the end of this block, before the logon reply for a
			// reset-seqnum Logon, or in the catch blocks before the exception is rethrown.
			owner_.getState().enterState(ELTEngineDefs.CONNECTION_STATE_LOGON_IN_PROGRESS);
			// The peer is locked first here and again first in the takeover block below, so both
			// blocks take their locks in the same order; the nested peer lock there is reentrant.
			synchronized (owner_.getPeer()) {
				synchronized (this) {
					// 50, 57 - indexed fields
					ELTValue senderSubIdVal = message.getFieldValueIfSet(50);
					// Absent or null SenderSubID/TargetSubID become empty strings, so the name
					// lookup always gets non-null sub IDs.
					String senderSubId = (senderSubIdVal == null || senderSubIdVal.isNull()) ? ("") : (senderSubIdVal
							.stringValue());
					ELTValue targetSubIdVal = message.getFieldValueIfSet(57);
					String targetSubId = (targetSubIdVal == null || targetSubIdVal.isNull()) ? ("") : (targetSubIdVal
							.stringValue());
					// The client's IDs are swapped to our point of view: its TargetCompID (56) is
					// our side and its SenderCompID (49) is the counterparty. For example, a Logon
					// with 49=A and 56=B looks up (peer, B, targetSub, A, senderSub).
					ELTConnectionName name = 
						((ELTConnectionPropertyManager) owner_.getPeer().getConnectionPropertyManager())
							.getConnectionName(
								owner_.getPeer().getName(), 
								message.getFieldValue(
									56).stringValue(), 
									targetSubId, 
									message.getFieldValue(
										49).stringValue(), 
										senderSubId);
					// A Logon whose CompIDs match no configured connection stops the accepting
					// owner without any reply.
					if (null == name) {
						ELTSystem.getLogFacility().error().write(0, 
																		new Object[] { 
																				"Could not resolve a valid connection name from logon message: ", 
																				message 
																		});
						owner_.stopRunning(publisher);
					} else {
					// The dispatcher found here is the configured one for this name; the accepting
					// owner takes its place further down.
					ELTServerDispatcher dispatcher = (ELTServerDispatcher) owner_.getPeer().getDispatcher(name);
					if (null == dispatcher) {
						ELTSystem.getLogFacility().error().write(0, 
																		new Object[] {
																				"No dispatcher found with name: ", 
																				name, 
																				". Critical error." 
																		});
						owner_.stopRunning(publisher);
					} else if (dispatcher.isOnHold() || dispatcher.isMaintenanceMode()) {
						// The helper always stops the owner; returning here skips the session
						// check and the leaving of the logon-in-progress state below.
						rejectClientWhenOnHoldOrMaintenance(message, name, dispatcher, publisher);
						return;
					} else if (dispatcher.isLinkActive()) {
						// When the linked dispatcher is the owner itself nothing is done here, and
						// the code falls through to the session check below.
						if (owner_ != dispatcher) {
							ELTSystem.getLogFacility().error().write(0, 
																			new Object[] {
																					"Ignoring connecting client: ", 
																					name, 
																					". Name is already in use." 
																			});
							// BeginString (8) decides whether the reject can be built in the
							// client's own FIX version; a missing or unsupported version gets a
							// plain text reply instead.
							ELTValue vProtocol = message.getFieldValueIfSet(8);
							if (vProtocol != null && ELTSystem.protocol().isVersionSupported(vProtocol.stringValue())) {
								ELTFieldGroup reject = new ELTFieldGroup(FIX.msgReject, vProtocol.stringValue());
								// The Reject carries the fixed MsgSeqNum 1 and, as RefSeqNum (45),
								// the client's Logon seqnum; it is written straight to the socket
								// rather than through send.
								reject.setFieldValue(34, 1);
								reject.setFieldValue(49, dispatcher.getCompanyID());
								reject.setFieldValue(50, dispatcher.getCompanySubID());
								ELTValue vTargetCompId = message.getFieldValueIfSet(49);
								ELTValue vTargetCompSubId = message.getFieldValueIfSet(50);
								// The client's SenderCompID becomes the reject's TargetCompID,
								// with a literal placeholder text when the Logon had none.
								reject.setFieldValue(56, (vTargetCompId != null) ? (vTargetCompId
										.stringValue()) : ("Was not specified."));
								if (vTargetCompSubId != null) {
									reject.setFieldValue(57, vTargetCompSubId.stringValue());
								}
								reject.setFieldValue(45, message.getFieldValue(34).intValue());
								reject.setFieldValue(58, "Connection already in use.");
								try {
									ELTMessage rejectMsg = ELTEngineUtil.convertToMessage(reject, vProtocol
											.stringValue());
									rejectMsg.populateSendingTime();
									ELTIndexedFixFormatter formatter = new ELTIndexedFixFormatter();
									// The formatter fills BodyLength and CheckSum, using the
									// sub-second precision configured for the named connection and
									// the time precision of the reject message.
									formatter
											.formatMessageWithBodyLengthAndCheckSumGeneration(
													(ELTIndexedFieldGroup) rejectMsg.getFields().getInternalContent(),
													ELTEngineUtil.getConnectionConfig(name).getSubSecondPrecision(), 
													ELTEngineUtil.getTimePrecisionSchema(rejectMsg));
									formatter.writeMessage(owner_.getSocket().getOutputStream());
									ELTSystem.getLogFacility().info().write(owner_,
																					1,
																					" Send reject message:\t" + formatter
																							.getMessageString());
								} catch (IOException ioe) {
									ELTSystem.getLogFacility().info().write(owner_, 
																					new Object[] { 
																							"Failed send reject message due to: ",
																							ioe 
																					});
								}
							} else {
								String reason = "Connection already in use.";
								StringBuffer buf = new StringBuffer("Cannot send reject message");
								buf.append((vProtocol != null) ? (" since it was attempt to connect with unsupported version: " + vProtocol
										.stringValue()) : (" since protocol version was not specified in logon message."));
								buf.append(" Send plain message\"").append(reason).append("\".");
								ELTSystem.getLogFacility().info().write(owner_, 1, buf);
								try {
									// The reason text is sent as raw bytes in the platform default
									// charset, without any FIX framing.
									owner_.getSocket().getOutputStream().write(reason.getBytes());
								} catch (IOException ioe) {
									ELTSystem.getLogFacility().info().write(owner_, 
																					new Object[] {
																							"Failed send notification message.", 
																							ioe 
																					});
								}
							}
							// In both reply branches only the accepting owner stops; the
							// dispatcher already linked under this name keeps running.
							owner_.stopRunning(publisher);
						}
					} else {

						// Takeover branch: the configured dispatcher exists but is not linked, so
						// its settings move into the accepting owner.
						try {
							int lastExpectedSeqNum = 0;
							int lastOutgoingSeqNum = 0;
	
							// HeartBtInt (108) is sent in seconds and kept in milliseconds, e.g.
							// 30 gives 30000; the silence limit adds the reasonable transmission
							// time, and a zero interval turns both off.
							int heartBtInt = 1000 * message.getFieldValue(108).intValue();
							boolean registered;
	
							synchronized (owner_.getPeer()) {
								synchronized (dispatcher.getRep()) {
									synchronized (dispatcher) {
										synchronized (owner_) {
			
											// The configured dispatcher is stopped and its event
											// publisher moved, leaving the dispatcher with none,
											// so only one of them holds it.
											dispatcher.stopRunning(publisher);
											owner_.setEventServicePublisher(dispatcher.getEventServicePublisher());
											dispatcher.setEventServicePublisher(null);
											
											// Removing the old entry from the peer frees the name,
											// so that registering the owner under the same name
											// can succeed below.
											owner_.getPeer().removeDispatcher(dispatcher.getConnectionName());
            
											// Copying the counterparty message counters lets
											// numbering continue where the configured dispatcher
											// left off.
											owner_.setAppMessageFromCounterPartyId(dispatcher.getAppMessageFromCounterPartyId());
											owner_.setAppMessageToCounterPartyId(dispatcher.getAppMessageToCounterPartyId());
											owner_.setAdminMessageFromCounterPartyId(dispatcher.getAdminMessageFromCounterPartyId());
											owner_.setAdminMessageToCounterPartyId(dispatcher.getAdminMessageToCounterPartyId());
											owner_.setResendMessageId(dispatcher.getResendMessageId());
											
											ELTDefaultConnectionHandlerBase connHnd = (ELTDefaultConnectionHandlerBase) 
									                                              dispatcher.getConnectionHandler();
											// The connection handler is pointed back at the owner
											// before the owner adopts it, so handler callbacks
											// reach the new dispatcher.
											connHnd.setDispatcher(owner_);
											owner_.setConnectionHandler(connHnd);
											
											heartBeatInterval_ = heartBtInt;
											maxSilenceInterval_ = (heartBtInt > 0) ? (heartBtInt + owner_
													.reasonableTransmissionTime()) : 0;
													
											// The registration result is only checked after all
											// four locks are released.
											registered = owner_.register(name, publisher);
	
											owner_.calculateTradingDayStartForCurrentTime(new Date(System.currentTimeMillis()));
	
											owner_.setMessageLogFacilityImpl(dispatcher.getMessageLogFacility(), publisher);
											owner_.setValidateIncommingMessages(dispatcher.getValidateIncommingMessages());
											owner_.setValidateOutgoingMessages(dispatcher.getValidateOutgoingMessages());
			
											// Propagate next-expected-msg-seq-num status to engine owner.
											owner_.setEnableNextExpectedMsgSeqNumHandling
												(owner_.getEnableNextExpectedMsgSeqNumHandling ());
											// Propagate suspend-receiver-thread status to engine owner.
											owner_.setSuspendReceiverThread(owner_.getSuspendReceiverThread());
											
											//swapping back the muted state 
											if(dispatcher.getState().isStateActive(ELTEngineDefs.CONNECTION_STATE_MUTED))
											{
												owner_.getState().enterState(ELTEngineDefs.CONNECTION_STATE_MUTED);
											}
										}
									}
								}
							}
							// A failed registration stops the owner before any reply to the Logon.
							if (!registered) {
								ELTSystem.getLogFacility().error().write(0, 
																				new Object[] { 
																						"Failed to register dispatcher: ", 
																						name, 
																						". Critical error." 
																				});
								owner_.stopRunning(publisher);
							} else {
							// Encryption settings are checked against the owner's properties,
							// which it now holds under the registered name, before initialize
							// runs.
							if (encryptionHandler_ != null) {
		            XMLData ourEngineProperties = owner_.getConnectionProperties();
		            encryptionHandler_.checkConnectionProperties(ourEngineProperties);
		          }

						initialize();
	            
						publisher.publish();
	
						if (null != dispatcher) {
							
							// The dispatcher's next expected numbers are stored as last-used ones,
							// e.g. an incoming number of 11 gives a last incoming of 10.
							lastInSeqNumber_.set(dispatcher.getIncomingSeqNumber() - 1);
							lastOutSeqNumber_.set(dispatcher.getOutgoingSeqNumber() - 1);
						}
	
						// The protocol version is read again from the owner's properties now that
						// the owner is registered under the resolved name.
						protocolVersion_ = 
							owner_.getConnectionProperties().getAttributeStringValue("protocolVersion", "FIX.4.1");
						wireProtocolVersion_ = ELTSystem.protocol().getWireProtocolVersion(protocolVersion_);
						
						// We should check protocol versions from server and client side. It should be equivalent.
						boolean protocolVersionOk = true;
						// The client's Logon must use the same wire version as this connection; a
						// mismatch is logged and the owner stops without a reply.
						if (!wireProtocolVersion_.equals(message.protocolVersion())) {
							protocolVersionOk = false;
							ELTSystem.getLogFacility().error().write(owner_, 
																					0, 
																					new Object[] {
																					    "Received logon request with incorrect protocol version ",
																					    message.protocolVersion() 
																					});
						}
						if (protocolVersionOk) {
							
							// Select protocol specific implementation of the message.
							// TODO: should check for supported protocols!
							ELTMessage ourMsg = ELTMessageFactory.createMessage (message.msgType(), protocolVersion_);

							ourMsg.getFields().addFieldsFromGroup (message.getFields());
							message = ourMsg;
							// The Message created escoteric methods does not work without protocol specified!
							message.setAppProtocolVersion (protocolVersion_);
							
							// The client's SenderCompID and SubID become the owner's target IDs
							// for every message sent from here on.
							owner_.setTargetCompID(message.senderCompID());
							owner_.setTargetCompSubID(senderSubId);
		
							//run authentications
							//1) 'common' auth - in Dispatcher ELTEngine parent
							int errorCode;
							ELTConnectionAuthenticationResult authResult = null;
							IEventHandler globalAuthenticator = ((ELTServer) owner_.getPeer()).getAuthenticator();
							ELTConnectionStats stats = owner_.getConnectionStats();
							// The global authenticator reports failure as a non-zero code, which
							// becomes a disconnect without Logout; its time is measured only when
							// stats exist and the start stamp is positive.
							if (null != globalAuthenticator) {
								long ms = (stats != null) ?
									stats.getEngineManagerAuthenticationTimeRecord().makeTimeStamp() : 0;
									
								errorCode = globalAuthenticator.process(message);
								
								if (ms > 0) {
									stats.getEngineManagerAuthenticationTimeRecord().processMeasurement
										(stats.getEngineManagerAuthenticationTimeRecord().makeTimeStamp() - ms);
								}
								
								if (errorCode != 0) {
				          authResult = ELTConnectionAuthenticationResult.createFailureResult
				          	(ELTConnectionAuthenticationFailureTreatment.DISCONNECT_WITHOUT_LOGOUT, 
				          	 "Error code: " + errorCode + ".");
								}
							}
							//2) 'connection' specific Auth - Dispatcher ELTConnectionConfig owner
							if (authResult == null || authResult == ELTConnectionAuthenticationResult.SUCCESS) {
								try {
									authResult = null;
									
									long ms = (stats != null) ? 
									  stats.getConnectionAuthenticationTimeRecord().makeTimeStamp() : 0;
									
									authResult = owner_.getConnectionConfig().getAuthenticator().authenticate(message);
									
									if (ms > 0) {
									  stats.getConnectionAuthenticationTimeRecord().processMeasurement
											(stats.getConnectionAuthenticationTimeRecord().makeTimeStamp() - ms);
									}
								} catch (Exception ex) {
									ELTSystem.getLogFacility().error().write(
							                  new Object [] {
							                      "Authenticator implementation has thrown an exception. ", 
							                      ELTConnectionAuthenticationFailureTreatment.DISCONNECT_WITHOUT_LOGOUT,
							                      " treatment will be applied. Reason: ", 
							                      ex });
								} finally {
									// A connection authenticator that returns null or throws
									// leaves no result, and this replaces it with the default
									// failure, so the client is never let in.
									if (authResult == null) {
										authResult = ELTConnectionAuthenticationResult.DEFAULT_FAILURE;
									}
								}
							}
		
							// Every failure stops the owner; only the DISCONNECT_WITH_LOGOUT
							// treatment sends a Logout with the failure text first.
							if (authResult != null && authResult != ELTConnectionAuthenticationResult.SUCCESS) {
								String currRejText = "Authentication failed. " + authResult.getDescription();
								
				        ELTSystem.getLogFacility().error().write(0, currRejText);
				        if (authResult.getFailureTreatment() == 
				        		ELTConnectionAuthenticationFailureTreatment.DISCONNECT_WITH_LOGOUT) {
				          logout(currRejText, false, publisher);
				        }
				        if (authResult.getFailureTreatment() == 
			        			ELTConnectionAuthenticationFailureTreatment.DISCONNECT_WITHOUT_LOGOUT) {
				          // Intentionally left blank.
				        }
								
								owner_.stopRunning(publisher);
							}
							else {

								// The starting expectation is the current incoming number minus
								// one; the log lookups below can replace it.
								lastExpectedSeqNum = getIncomingSeqNumber() - 1;
	
	              Date lastResetTime = owner_.getMissedResetTime();
	              // With no missed reset time the numbers come from the log. For the substitute
	              // log they are only zeroed when still undefined, without any log query.
	              if (null == lastResetTime) {
	              	
	                if (!(owner_.getMessageLogFacility() instanceof ELTMessageLogSubstitute)) {
	                  owner_.initializeMessageId();
	                }
	                
	                if (owner_.getMessageLogFacility() instanceof ELTMessageLogSubstitute) {
	                	if(getIncomingSeqNumber() == ELTEngineDefs.SEQNUM_UNDEFINED )
	                		lastExpectedSeqNum  = 0;

	                } else {
	  								try {
	  									// The log supplies the last good incoming seqnum; a
	  									// storage error falls back to 0, so the next expected
	  									// becomes 1.
	  									lastExpectedSeqNum =
	  										owner_.getMessageLogFacility().getLastGoodMsgSeqNum(false, owner_.getConnectionName(), 
	  																															owner_.getLastResetTime());
	  								} catch (PersistentStorageException e) {
	  									ELTSystem.getLogFacility().error().write(e);
	  									lastExpectedSeqNum = 0;
	  								}
	  								ELTSystem.getLogFacility().info().write(owner_, 
	  																								0, 
	  																								new Object[] {
	  																										"Setting incoming sequence number to ", 
	  																										new Integer(lastExpectedSeqNum) 
	  																								});
	                }
	                
	                if (owner_.getMessageLogFacility() instanceof ELTMessageLogSubstitute) {
	                	if(getOutgoingSeqNumber() == ELTEngineDefs.SEQNUM_UNDEFINED )
		                  lastOutSeqNumber_.set(0);
 
	                } else {
			  							try {
			  								lastOutgoingSeqNum = owner_.getMessageLogFacility().getLastGoodMsgSeqNum(true, 
			  																									owner_.getConnectionName(), 
			  																									owner_.getLastResetTime());
			  								// The configured increment is added to the last logged
			  								// outgoing seqnum, e.g. 100 with an increment of 5
			  								// gives a last outgoing of 105, so the next message
			  								// sent is 106.
			  								lastOutSeqNumber_.set(lastOutgoingSeqNum);
			  								
			  								int outgoingSeqNumIncrVal = owner_.getConnectionConfig().getOutgoingSeqNumIncrement();
			  								lastOutSeqNumber_.addAndGet(outgoingSeqNumIncrVal);
			  							} catch (PersistentStorageException e) {
			  								ELTSystem.getLogFacility().error().write(e);
			  								lastOutSeqNumber_.set(0);
			  							}
			  							ELTSystem.getLogFacility().info().write(owner_, 
			  																							0, 
			  																							new Object[] {
			  																									"Setting outgoing sequence number to ", 
			  																									new Integer(lastOutSeqNumber_.get()) 
			  																							});
	                }
	                
	                if (owner_.getMessageLogFacility() instanceof ELTMessageLogSubstitute) {
	                  if(owner_.getConnectionUniformMessageId() == ELTEngineDefs.SEQNUM_UNDEFINED )
		                  owner_.setConnectionUniformMessageId(0);

	                }
	              } else {
	                // Here the exact class is compared, so only ELTMessageLogSubstitute itself
	                // skips the reset. Any other log zeroes both numbers and hands the reset time
	                // to handleMissedReset.
	                if (!owner_.getMessageLogFacility().getClass().equals(ELTMessageLogSubstitute.class)) {
	                  lastExpectedSeqNum = 0;
	                  lastOutSeqNumber_.set(0);
	  								handleMissedReset(lastResetTime);
	                } else {
	                  ELTSystem.getLogFacility().info().write(owner_, "Skip reset settings. Reason: DB loggin disabled.");
	                  // With the substitute log the numbers are kept unless undefined, and only
	                  // undefined ones are read from the log facility, with 0 on a storage error.
	                  if(getIncomingSeqNumber() == ELTEngineDefs.SEQNUM_UNDEFINED ) {
		                  try {
												lastExpectedSeqNum =
													owner_.getMessageLogFacility().getLastGoodMsgSeqNum(false, owner_.getConnectionName(), 
																														owner_.getLastResetTime());
											} catch (PersistentStorageException e) {
												ELTSystem.getLogFacility().error().write(e);
												lastExpectedSeqNum = 0;
											}
											ELTSystem.getLogFacility().info().write(owner_, 
																											0, 
																											new Object[] {
																													"Setting incoming sequence number to ", 
																													new Integer(lastExpectedSeqNum) 
																											});
	                  }
	                  if(getOutgoingSeqNumber() == ELTEngineDefs.SEQNUM_UNDEFINED ) {
		                  try {
												lastOutgoingSeqNum = owner_.getMessageLogFacility().getLastGoodMsgSeqNum(true, 
																																	owner_.getConnectionName(), 
																																	owner_.getLastResetTime());
												lastOutSeqNumber_.set(lastOutgoingSeqNum);
											} catch (PersistentStorageException e) {
												ELTSystem.getLogFacility().error().write(e);
												lastOutSeqNumber_.set(0);
											}	                  	
	                  	ELTSystem.getLogFacility().info().write(owner_, 
											  																							0, 
											  																							new Object[] {
											  																									"Setting outgoing sequence number to ", 
											  																									new Integer(
											  																											lastOutSeqNumber_.get()) 
											  																							});
	                  }
	                  if(owner_.getConnectionUniformMessageId() == ELTEngineDefs.SEQNUM_UNDEFINED ) {
		                  try {
												int ucmSeq =
													owner_.getMessageLogFacility().getLastConnectionUniformMessageId(owner_.getConnectionName());
		                  	owner_.setConnectionUniformMessageId(ucmSeq);
											} catch (PersistentStorageException e) {
												ELTSystem.getLogFacility().error().write(e);
												owner_.setConnectionUniformMessageId(0);
											}	                  	
	                  }
	                }
	              }
	              
								// The interval is set again from the client's HeartBtInt after the
								// log restore, in milliseconds as before.
								heartBeatInterval_ = heartBtInt;
								maxSilenceInterval_ = (heartBeatInterval_ > 0) ? 
																(heartBeatInterval_ + owner_.reasonableTransmissionTime()) : 0;
								int receivedSeqNum = message.msgSeqNum();
	
								// A hold on the owner refuses the Logon with a Logout carrying the
								// hold reason, and the justRejectedLogon_ flag skips session
								// activation below.
								if (owner_.isOnHold()) {
								  logout(owner_.getHoldReason(), false, publisher);
									justRejectedLogon_ = true;
									owner_.stopRunning(publisher);
								} else if (!isClientHostAcceptable(owner_.getSocket().getInetAddress(), 
																										owner_.getSocket().getPort())) {
                  String errorText = "Connecting from " + owner_.getSocket().getInetAddress().getHostAddress() + 
                  						" is forbidden.";
                  ELTSystem.getLogFacility().info().write(0, errorText);

								  logout(errorText, false, publisher);
								} else {
									// If the received number is less thank expected one and when it's not a reset seqnum message...
									if ((receivedSeqNum < (lastExpectedSeqNum + 1)) && !isResetSeqNumLogon(message)) {
										ELTSystem.getLogFacility().info().write(0, 
																			              new Object[] { 
																												"Expected incoming sequence number ", 
																												new Integer(lastExpectedSeqNum + 1), 
																												" is greater than received seqnum ",
																												new Integer(receivedSeqNum), 
																												" --- stopping dispatcher." });

								    logout("Logon seqnum " + receivedSeqNum + " is lower than expected seqnum " + 
								    				(lastExpectedSeqNum + 1), false, publisher);
										justRejectedLogon_ = true;
										owner_.stopRunning(publisher);
									} else {
										if (!isResetSeqNumLogon(message)) {
											// Their next number defaults to ours, so without tag
											// 789 neither the mismatch branch nor the gap fill
											// below fires.
											int ourNextNo = lastOutSeqNumber_.get() + 1;
											int theirNextNo = ourNextNo;
											
											boolean theirNextNoKnown = false;
											
											// Additional check for Tagged-Msgseqnum behavior when enabled.
											if (owner_.getConnectionConfig().getEnableNextExpectedMsgSeqNumHandling()) {
												// 789 - NextExpectedMsgSeqNum
												ELTValue nextNoValue = message.getFieldValue (789);
												if (!nextNoValue.isNull()) {
													theirNextNoKnown = true;
													theirNextNo = nextNoValue.integerValue();
													
													reportReceivedNextExpectedMsgSeqNum (theirNextNo, ourNextNo);
												}
											}
											
											// The owner's next-expected handling is switched on
											// only when this Logon actually carried tag 789.
											owner_.setEnableNextExpectedMsgSeqNumHandling (theirNextNoKnown);
											
											// Requested next logon seqno is unacceptable, we also do not fall back to processing
											// as a resend request.
											if (theirNextNo > ourNextNo) {
												String theirNextMismatch = createNextExpectedMsgSeqNumMismatchErrorMsg(
													theirNextNo,
													ourNextNo);
													
                        ELTSystem.getLogFacility().error().write(0, theirNextMismatch);
								        logout(theirNextMismatch, false, publisher);
												justRejectedLogon_ = true;
												owner_.stopRunning(publisher);
											} else {
											
                      ELTFieldGroup ourLogonParams = owner_.getLogonParameters();
                      
                      // Patched to do this _before_ the incoming seqnum is incremented.
                      if (owner_.getEnableNextExpectedMsgSeqNumHandling()) {
	                      // Our 789 counts the Logon itself when it carries the next expected
	                      // number. For example, a last incoming of 10 and a Logon seqnum of 11
	                      // sends 12.
	                      int ourNextExpectedMsgSeqNum = lastInSeqNumber_.get() + 1;
	                      if (ourNextExpectedMsgSeqNum == message.msgSeqNum()) {
                      		++ ourNextExpectedMsgSeqNum;
		                    }
                        
	                      ourLogonParams.setFieldValue(789, 
  	                      ourNextExpectedMsgSeqNum);
                      }
                      
											// The logon reply goes out before any gap fill, so the
											// client sees the Logon first.
											logon(ourLogonParams, publisher);

											// if their Next-Expected-Msg-Seq-No is lower than our outgoing seqno
											// react as if this were a resend request, i.e. fill it in.
											if (theirNextNo < ourNextNo) {
												// The client expecting less than our next number,
												// e.g. 18 against 21, is treated as a resend request
												// for 18 up to 21.
												onResendRequest (theirNextNo, ourNextNo, publisher);
											}
											}
										} else {
									    // A reset-seqnum Logon skips the sequence checks and is
									    // handed to onLogon after leaving the logon-in-progress
									    // state.
									    owner_.getState().leaveState(ELTEngineDefs.CONNECTION_STATE_LOGON_IN_PROGRESS);
									    onLogon((FIXAdminMessage) message, owner_.getState(), publisher);
										}
										
										if (!justRejectedLogon_) {
											// Example: with a last expected of 10 and a received
											// 15, the last incoming becomes 10 and a resend
											// request for 11 to 15 is sent, unless next-expected
											// handling is active on a normal Logon.
											if (receivedSeqNum > (lastExpectedSeqNum + 1)) {
												ELTSystem.getLogFacility().info().write(0, 
																									new Object[] { "Expected incoming sequence number is ",
																																	new Integer(lastExpectedSeqNum + 1) });
												// Resend begin from expected+1 sequence number.
												lastInSeqNumber_.set(lastExpectedSeqNum);
												
												// Send a resend request only when next-expected handling is disabled
												// or this is a reset-seqnum logon.
												if (!owner_.getEnableNextExpectedMsgSeqNumHandling() || 
														isResetSeqNumLogon (message)) {
													sendResendRequest((lastExpectedSeqNum + 1), receivedSeqNum, publisher);
												}
											} else {
												ELTSystem.getLogFacility().info().write(0, 
																									"Incoming sequence is as expected. ");
											}
	
											owner_.setSessionActive(true);
											// The session becomes active here, and the state is
											// given the heartbeat in seconds.
											owner_.getState().setHeartbeats(heartBeatInterval_ / 1000);
											publisher.publish();
										}
									}
								}
							}
						} else {
							owner_.stopRunning(publisher);
						}
							}
					  } catch (SocketException ex) {
							// On socket or storage errors the owner stops and leaves the logon
							// state before the exception reaches the caller.
							owner_.stopRunning(publisher);
							owner_.getState().leaveState(ELTEngineDefs.CONNECTION_STATE_LOGON_IN_PROGRESS);
	
							throw ex;
						} catch (PersistentStorageException ex) {
							owner_.stopRunning(publisher);
							owner_.getState().leaveState(ELTEngineDefs.CONNECTION_STATE_LOGON_IN_PROGRESS);

							throw ex;
						}		      
					}
					}
					// Once the session is active, a normal Logon still goes through the inherited
					// processing and pending messages are released; a reset-seqnum Logon was
					// already handled by onLogon.
					if (owner_.isSessionActive()) {
						if (!isResetSeqNumLogon(message)) {
							super.normalMessageProcessing(message, state, publisher);
						}
						owner_.releasePendingMessagesIfNeeded(publisher);
					}
				}
			}
			owner_.getState().leaveState(ELTEngineDefs.CONNECTION_STATE_LOGON_IN_PROGRESS);
		} else {
			super.normalMessageProcessing(message, state, publisher);
		}
	}

	/**
	 * Records the refused Logon in the configured dispatcher's log, counters and subscribers. It
	 * then replies with a Logout carrying the hold or maintenance reason, sent with the
	 * dispatcher's IDs and outgoing seqnum, and advances the dispatcher's numbers. Any exception
	 * is only logged, and the finally block always stops the owner.
	 */
	private void rejectClientWhenOnHoldOrMaintenance(ELTMessage message, ELTConnectionName name, 
																										ELTServerDispatcher dispatcher, 
																										IELTConnectionStatePublisher publisher) {
		try {
			// The owner takes the name, state, log and outgoing seqnum of the configured
			// dispatcher, so the Logout goes out under that connection's identity.
			owner_.setConnectionName(name);
			owner_.getState().enterState(dispatcher.isOnHold()?ELTEngineDefs.CONNECTION_STATE_ON_HOLD:ELTEngineDefs.CONNECTION_STATE_MAINTENANCE);
			
			IELTMessageLogFacility log = dispatcher.getMessageLogFacility();
			owner_.setMessageLogFacilityImpl(log, publisher);
			owner_.setOutgoingSeqNumberImpl(dispatcher.getOutgoingSeqNumber(), publisher);
			
			initProtocolVersion(dispatcher.getConnectionProperties());

				// Field 16585 is set only when the Logon's seqnum differs from the expected
				// incoming number; the same comparison decides below whether the incoming number
				// advances.
				if (message.msgSeqNum() != getIncomingSeqNumber()) {
					message.setFieldValue(16585, true);
				}
				message.copySendingTimeToTimestamp();

				// The admin counter is incremented once and stored in the dispatcher, the owner
				// and field 16580; field 16581 gets a global id from the name and connection
				// message id.
				int fromAdminId = dispatcher.getAdminMessageFromCounterPartyId() + 1;
				dispatcher.setAdminMessageFromCounterPartyId(fromAdminId);
				owner_.setAdminMessageFromCounterPartyId(fromAdminId);
				message.setFieldValue(16580, fromAdminId);
				message.setFieldValue(16581, 
															ELTEngineUtil.generateGlobalMessageId(name, message.connectionMsgId(), message));
				dispatcher.setConnectionUniformMessageId(message);

				if (!(log instanceof ELTMessageLogSubstitute)) {
					try {
						byte[] data;
						int newOffset;
						int newLength;
						// With encryption active the bytes are rebuilt from the message text;
						// otherwise the raw parser buffer is used from the garbage offset. For
						// example, a read length of 120 with 20 garbage bytes gives offset 20 and
						// length 100.
						if(getEncryptionMethod() > ELT.ENCRYPTMETHOD_NONE_OR_OTHER) {
							data = 
								ELTAsciiUtilityFunctions.asciiStringToBytes(message.stringValue());
							newOffset = 0;
							newLength = data.length;
						} else {
							data = owner_.getParser().getReadData().getBuffer();
							newOffset = owner_.getParser().getGarbageSize();
							newLength = owner_.getParser().getReadData().getLength() - newOffset;
						}

						log.writeMessage(owner_.getConnectionConfig(), message, 0, false, data, 
														 newOffset, newLength, null, 0, 0);
					} catch (PersistentStorageException ex) {
						ELTSystem.getLogFacility().error().write(ex);
						owner_.deactivateEngineProxy();
					}  catch (IOException ioe) {
						ELTSystem.getLogFacility().error().write(ioe);
						owner_.deactivateEngineProxy();
					}                      
				}
				
				if (owner_.getMessagePreprocessor() != null) {
					owner_.preprocessAfterReceiving(message);
					owner_.preprocessReceivedAdminMessage ((ELTAdminMessage) message, false);
				}
				
				dispatcher.updateSubscribers(message);

			String reason = dispatcher.isOnHold()?dispatcher.getHoldReason():dispatcher.getMaintenanceReason(); 
			ELTSystem.getLogFacility().info().write(0,
			    																	"Rejecting client to '" + name + "' since it's" + 
			    																	(dispatcher.isOnHold()?" put on hold":"in 'maintenance' mode") + 
			    																	". Reason: " + reason);
			
        // The Logout uses the named connection's protocol version; its CompIDs are the
        // dispatcher's own and target IDs, and its seqnum is the one copied from the dispatcher
        // above.
        ELTMessage outMsg = ELTMessageFactory.createMessage (ELT.msgLogout, 
                                                 ELTEngineUtil.getProtocolVersion(name));

				outMsg.setFieldValue(49, dispatcher.getCompanyID());
				outMsg.setFieldValue(50, dispatcher.getCompanySubID());
				outMsg.setFieldValue(56, dispatcher.getTargetCompID());
				outMsg.setFieldValue(57, dispatcher.getTargetCompSubID());
				outMsg.setFieldValue(34, getOutgoingSeqNumber());
				outMsg.setFieldValue(58, reason);
				
				// The admin counter is copied before sending and incremented after, so the Logout
				// is numbered like any other message sent by the dispatcher.
				owner_.setAdminMessageToCounterPartyId(dispatcher.getAdminMessageToCounterPartyId());
				dispatcher.setConnectionUniformMessageId(outMsg);
				owner_.setConnectionUniformMessageId(dispatcher.getConnectionUniformMessageId());
				send(outMsg, owner_.getEventServiceMsgPublisher(), publisher);
				dispatcher.setAdminMessageToCounterPartyId(dispatcher.getAdminMessageToCounterPartyId() + 1);
				outMsg.setFieldValue(16581, ELTEngineUtil.generateGlobalMessageId(name, outMsg.msgSeqNum(), 
																												                          outMsg));
				dispatcher.updateSubscribers (outMsg);
				
				// The dispatcher's next outgoing number moves past the Logout, e.g. a Logout sent
				// as 42 leaves 43.
				dispatcher.setOutgoingSeqNumberImpl(outMsg.msgSeqNum() + 1, publisher);
				
				// The incoming number advances only when the Logon carried exactly the expected
				// seqnum.
				if (message.msgSeqNum() == getIncomingSeqNumber()) {
					dispatcher.setIncomingSeqNumber(message.msgSeqNum() + 1);
				}

				ELTConnectionState dispatcherState = dispatcher.getState();
				ELTConnectionState ownerState = owner_.getState();
				// The dispatcher takes the owner's last in/out message info, so its state shows
				// this exchange after the owner stops.
				dispatcherState.setLastInMessageInfo(ownerState);
				dispatcherState.setLastOutMessageInfo(ownerState);
		} catch (Exception e) {
			ELTSystem.getLogFacility().error().write(0, e);
		} finally {
			owner_.stopRunning(publisher);
		}
	}

	/**
	 * sends logon message to the related <code>Dispatcher</code>'s counterparty.
	 * @param logonParameters the parameters sent in the logon message 
	 * @throws SocketException in case of a socket exception
	 * @throws PersistentStorageException in case message cannot be written to DB
	 */
	public void logon(ELTFieldGroup logonParameters, IELTConnectionStatePublisher publisher) 
    throws SocketException, PersistentStorageException {
		
		// With no parameters given, the owner's configured logon parameters are used.
		ELTFieldGroup logon = (logonParameters != null) ? logonParameters : owner_.getLogonParameters();

    ELTEngineUtil.removeSessionCriticalFields(logon);
		
		// The reply Logon uses protocolVersion_, so this must run after the version is set from
		// the connection properties.
		FIXAdminMessage out = new FIXAdminMessage(FIX.msgLogon, protocolVersion_);
    out.getFields().addNonEmptyFieldsFromGroup(logon);
		// The interval is kept in milliseconds and sent in seconds, e.g. 30000 is sent as 30.
		out.setHeartBtInt(heartBeatInterval_ / 1000);
		send(out, owner_.getEventServiceMsgPublisher(), publisher);
	}

	/**
	 * sends logon message to the related <code>Dispatcher</code>'s counterparty.
	 * @see #logon(ELTFieldGroup, IELTConnectionStatePublisher)
	 * @throws SocketException in case of a socket exception
	 * @throws PersistentStorageException in case message cannot be written to DB
	 */
	public void logon(IELTConnectionStatePublisher publisher) throws SocketException, PersistentStorageException {
	  logon(null, publisher);
	}
	
  protected XMLData getEncryptionConnectionProps () {
    // Encryption settings here come from the peer's engine properties rather than from this
    // connection's own properties.
    return owner_.getPeer().getEngineProperties();
  }

	/**
	 * Entries have the form ipaddress:port and are loaded on first use from the connection's
	 * ClientList.
	 */
	protected String[] allowedClientAdresses_ = null;

	public static final String ADDR_DELIMITER = ":";
	
	/**
	 * Sets array of allowed clients addresses.
	 * @param adresses array of acceptable clients' address in the 'ipaddress:port' notation
	 */
	public void setAllowedClientAdresses(String[] adresses) {
		allowedClientAdresses_ = adresses;
	}
	
	/**
	 * @return array of allowed clients addresses.
	 */
	public String[] getAllowedClientAdresses() {
		// When the extraction yields null, because there is no ClientList, the field stays null
		// and the list is read again on every call.
		if (null == allowedClientAdresses_) {
			setAllowedClientAdresses(extractAcceptableClientHostList(owner_.getConnectionProperties()));
		}
		return allowedClientAdresses_;
	}
	
  public boolean isClientHostAcceptable(InetAddress addr, int port) {
    ELTSystem.getLogFacility().info().write(
      0,
      "Checking accepted client host " + addr.getHostAddress() + ":" + String.valueOf(port));
    // The address and port are matched as strings, after logging the host being checked.
    return isClientHostAcceptable(addr.getHostAddress(), String.valueOf(port));
  }

  protected static final String [] extractAcceptableClientHostList (
    XMLData xml) {
	      
    String [] result = null;
	      
    // Null properties give an empty array, properties without a ClientList part give null, and
    // otherwise there is one ip:port entry per Client child. Both empty and null then accept any
    // host.
    if (xml != null) {
      xml = xml.getDocumentPart ("ClientList", true);
      if (xml != null) {
	      XMLData [] correspondingParts = xml.getChildrenByTagName ("Client");

	      result = new String [correspondingParts.length];
	      for (int i = 0; i < correspondingParts.length; ++i) {
          final String ipAddress =
            correspondingParts [i].getAttributeStringValue ("ipAddress");
          final String port =
            correspondingParts [i].getAttributeStringValue ("port");

          // The literal separator here is the same as ADDR_DELIMITER, which the check below splits
          // on.
          result [i] = ipAddress + ":" + port;
	      }
      }
    } else {
      result = EmptyArrays.STRING_ARRAY;
    }
	      
    return result;
  }


	/**
	 * Checks clients host:port.
	 * @param clientHost String client's IP address
	 * @param clientPort String client's port
	 * @return boolean
	 */
  public boolean isClientHostAcceptable (String clientHost, String clientPort) {

    boolean result = false;

    final String [] mustBeLike = getAllowedClientAdresses();

	  // An empty or missing list accepts any client; otherwise the first entry whose host and port
	  // parts both match wins.
	  if (mustBeLike != null && mustBeLike.length > 0) {
	    for (int i = 0; i < mustBeLike.length; ++ i) {
		    if (UtilityFunctions.isStringLike (
	          clientHost, mustBeLike [i].substring (0, mustBeLike [i].indexOf (ADDR_DELIMITER))) &&
          UtilityFunctions.isStringLike (
            clientPort, mustBeLike [i].substring (mustBeLike [i].indexOf (ADDR_DELIMITER) + 1))
        ) {
		      return true;
        }
	    }
    } else {
	    result = true;
    }

    return result;
  }
}
