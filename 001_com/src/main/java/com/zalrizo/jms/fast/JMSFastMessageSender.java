/*
 * Receives FAST messages and republishes them as JMS messages. initialize creates one Resender per
 * configured serializer, keyed by serializer id, and then opens a FastServer with an empty
 * template list, so templates come from the connected peer. For each decoded message,
 * onMessageReceived reads the serializer id and topic, picks the matching Resender and publishes
 * there. A Resender prepares its serializer lazily against the template of the first message it
 * handles, keeps one cached publisher per topic, and marks each outgoing message so the listening
 * side will not forward it again.
 */
package com.zalrizo.jms.fast;

import com.zalrizo.protocol.fast.DefaultFastMessage;
import com.zalrizo.protocol.fast.FastMessageProviderBase;
import com.zalrizo.protocol.fast.FastMessageTemplate;
import com.zalrizo.protocol.fast.FastServer;
import com.zalrizo.protocol.fast.IFastSessionHandle;
import com.zalrizo.protocol.fast.PrimitiveFieldInstruction;
import com.zalrizo.protocol.fast.api.FastFieldType;
import com.zalrizo.protocol.fast.api.IFastListener;
import com.zalrizo.protocol.fast.api.IFastMessage;
import com.zalrizo.protocol.fast.service.serializer.IFastServiceTagProvider;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IInitializable;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.map.cache.Cache;
import com.zalrizo.util.map.cache.HashMapFactory;
import com.zalrizo.util.map.cache.IDataProvider;
import com.zalrizo.util.xml.XMLData;

import java.util.HashMap;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;

/** Implementation of FAST IfastListener and IfastProvider used for receiving and decoding fast messages
 * and retransmit them to relevant jms topics.
 * 
 * This implementation uses the fact that message template could be re-constructed by fast server implementation in server part.
 *
 */
public class JMSFastMessageSender extends FastMessageProviderBase implements IFastListener,IInitializable {
	/**
	 * Filled only during initialize; a repeated serializer id replaces the earlier Resender, since
	 * this is a plain HashMap put.
	 */
	private Map<String, Resender> resenders = new HashMap<String, Resender>();

	@Override
	public void initialize(XMLData config) {
		try{
			XMLData[] childs = config.getChildrenByTagName("Serializers");
			for( XMLData xmlData: childs){
				XMLData[] childSerializers = xmlData.getChildrenByTagName("Serializer");
				for( XMLData serXmlData:childSerializers){
					@SuppressWarnings("unchecked")
					IJMSFastMessageSerializer<Message> serializer = (IJMSFastMessageSerializer<Message>) UtilityFunctions.instantiateObject( serXmlData);
					if( null != serializer){
						String id = serializer.getId();
						Resender resender = new Resender(serializer);
						resenders.put( id, resender);
					}
				}
			}
			// The server is opened only after all resenders are registered, so the first messages
			// can already find their serializer.
			new FastServer( config, this, new FastMessageTemplate[]{}).open();
		} catch ( Exception e){
			GlobalSystem.getLogFacility().error().write(e);
		}
	}
	
	@Override
	public void onSessionOpened(IFastSessionHandle handle) {
		
	}

	@Override
	public void onSessionClosed(IFastSessionHandle handle) {
	}

	@Override
	public void onMessageReceived(IFastMessage message,
			IFastSessionHandle handle) {
		try{
			// String values are indexed after the numeric ones; for example, with 3 numeric values
			// the serializer id is read at index 3 and the topic at index 4.
			String serializerId = message.getStringValueAt( message.getNumericValueCount());
			String topicName =  message.getStringValueAt( message.getNumericValueCount() + 1);
			Resender resender = resenders.get(serializerId);
			if ( null == resender){
				// An unknown serializer id is logged and the message is discarded.
				GlobalSystem.getLogFacility().error().write("Serializer for ID="+serializerId+" is not registered");
				return;
			}
			resender.publishMessage(topicName,message);
		} finally {
			// Runs in finally, so the decoded message is handed back even when the id is unknown
			// or publishing throws.
			onFinishedProcessingDecodedMessage(message);
		}
	}

	/**
	 * Returns the thread local decoder message with the given identity set.
	 * 
	 * @param template decoder message(the last message received by flow)
	 * @param identity the target message identity
	 * @return message which could be used to decode message
	 */
	@Override
	public final IFastMessage obtainDecoderMessage( FastMessageTemplate template,long identity){ 
		// Reuses the thread-local message for this template and overwrites its identity on each
		// call; the cast relies on that message being a DefaultFastMessage.
		IFastMessage message = getThreadLocalDecoderMessage(template);
		((DefaultFastMessage) message).setIdentity(identity);
		return message;
	}

	/** Incapsulates logic for message resending(which depends on concrete jms provider implementaion) */
	private static class Resender {
		private IJMSFastMessageSerializer<Message> serializer;
		/**
		 * Preparation waits for the first message because the tags come from the received
		 * template, which is not known earlier.
		 */
		private boolean prepared = false;
		/**
		 * A publisher is created on a cache miss from the serializer's session; a JMSException
		 * yields null, and publishMessage then drops the message.
		 */
		private Cache<String, TopicPublisher> publisherCache = Cache.newInstance(
				new HashMapFactory(), new IDataProvider<String, TopicPublisher>() {
					@Override
					public TopicPublisher get(String topicName) {
						try{
							TopicSession topicSession = serializer.getTopicSession();
							return topicSession.createPublisher( topicSession.createTopic(topicName));
						}catch(JMSException e){
							GlobalSystem.getLogFacility().error().write(e);
							return null;
						}
					}
				});

		public Resender( IJMSFastMessageSerializer<Message> serializer){
			this.serializer = serializer;
		}
		public void publishMessage( String topicName, IFastMessage fastMessage){
			if ( !prepared){
				// TagProvider throws IllegalArgumentException when a field is missing or has the
				// wrong type or operator. In that case prepared stays false, so the next message
				// tries to prepare again, and the exception leaves publishMessage uncaught.
				serializer.prepare( new TagProvider( ((DefaultFastMessage)fastMessage).getTemplate()));
				prepared = true;
			}
			TopicPublisher topicPublisher = publisherCache.get( topicName);
			
			if ( null == topicPublisher){
				return;
			}
			try{
				Message message = serializer.unserializeMessage(fastMessage);
				// This marker makes the listening side skip the message, so it is not sent back
				// over FAST.
				message.setBooleanProperty( "JMSFastMessage", true);
				topicPublisher.publish( message);
			} catch ( JMSException e){
				// Only JMS errors are caught here; errors from unserializeMessage of other kinds
				// propagate to the caller.
				GlobalSystem.getLogFacility().error().write(e);
			}
		}
		private static class TagProvider implements IFastServiceTagProvider {
			private FastMessageTemplate template;

			public TagProvider( FastMessageTemplate template){
				this.template = template;
			}
			@Override
			public int getTag(String fieldName,FastFieldType fastFieldType) {
				PrimitiveFieldInstruction field = template.getFieldByName(fieldName);
				if ( field == null){
					throw new IllegalArgumentException( "Field with name " + fieldName +" is not registered");
				}else if ( field.getType() != fastFieldType.getType()){
					throw new IllegalArgumentException( "Field with name " + fieldName +" has "+field.getType() +" type");
				} else if ( field.getOperator() != fastFieldType.getOperator()){
					throw new IllegalArgumentException( "Field with name " + fieldName +" has "+field.getOperator() +" operator");
				}
				return field.getTag();
			}
			@Override
			public void addField(String fieldName, int numericFieldName,	FastFieldType fastFieldType) {
				// This side can only look up fields, so a serializer's prepare must call only
				// getTag when it runs here.
				throw new UnsupportedOperationException();
			}
			
		}
	}
}
