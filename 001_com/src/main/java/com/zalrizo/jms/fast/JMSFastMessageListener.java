/*
 * Bridges JMS topics to a FAST network connection. initialize reads "Serializers/Serializer"
 * elements from the config and builds one FAST template shared by every serializer. That template
 * starts with SerializerId and Topic ASCII fields, and then each serializer adds its own fields
 * through the tag provider. Each serializer's topics are subscribed, and each JMS message that
 * arrives is turned into a FAST message, stamped with the serializer id and topic, and posted to a
 * queue. The queue hands each message back to dispatchEvent, which sends it through a FastClient
 * that is opened lazily and dropped when its session closes.
 */
package com.zalrizo.jms.fast;

import com.zalrizo.protocol.fast.DefaultFastMessage;
import com.zalrizo.protocol.fast.FastClient;
import com.zalrizo.protocol.fast.FastMessageTemplate;
import com.zalrizo.protocol.fast.IFastSessionHandle;
import com.zalrizo.protocol.fast.api.FastFieldType;
import com.zalrizo.protocol.fast.api.IFastListener;
import com.zalrizo.protocol.fast.api.IFastMessage;
import com.zalrizo.protocol.fast.service.FastServiceMessageTemplateTagProvider;
import com.zalrizo.util.EventQueue;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IEventDispatcher;
import com.zalrizo.util.IEventQueue;
import com.zalrizo.util.IInitializable;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.xml.XMLData;

import javax.annotation.concurrent.GuardedBy;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TopicSession;

/** This implementation of fastListener interface is created to serve serialization deserialization of 
 * jms messages received by subscribers from pre configured jms topics
 * 
 * In messagetemplate there is fields SerializerId, Topic added
 * so serializer may retain any content they want
 *
 */
public class JMSFastMessageListener implements IFastListener, IEventDispatcher<DefaultFastMessage>,IInitializable {
	/**
	 * Separates JMS delivery callbacks from network sends; this object is its dispatcher, so
	 * posted messages come back through dispatchEvent.
	 */
	private IEventQueue<DefaultFastMessage> eventQueue;
	/**
	 * Stays null until the first send and is reset to null on session close; getClient and
	 * onSessionClosed both synchronize on this to keep those two steps from interleaving.
	 */
	@GuardedBy("this")
	private FastClient fastClient;
	private XMLData config;
	private FastMessageTemplate template;
	/**
	 * Tags for the two header fields, set before any serializer is registered so that every
	 * subscriber listener sees them already assigned.
	 */
	private int serializerIdTag;
	private int topicTag;
	
	@Override
	public void initialize(final XMLData config) {
		// The queue is created and started before any topic is subscribed, so messages delivered
		// right after subscription already have somewhere to go.
		eventQueue = new  EventQueue.Simple<DefaultFastMessage>( this,getClass().getSimpleName()+" send message queue");
        eventQueue.startDispatching();
        this.config = config;
		try {
    		// JMSFastMessageSender reads the serializer id and topic by position, just after the
    		// numeric values, so these two fields must stay the first string fields added to the
    		// template.
    		template = new FastMessageTemplate("JMSFastMessageTemplate");
    		FastServiceMessageTemplateTagProvider tagProvider = new FastServiceMessageTemplateTagProvider( template);
    		serializerIdTag = tagProvider.getTag("SerializerId", FastFieldType.ASCII);
    		topicTag = tagProvider.getTag("Topic", FastFieldType.ASCII);
    		XMLData[] childs = config.getChildrenByTagName("Serializers");
    		for( XMLData xmlData: childs){
    			XMLData[] childSerializers = xmlData.getChildrenByTagName("Serializer");
    			for( XMLData serXmlData:childSerializers){
    				@SuppressWarnings("unchecked")
					IJMSFastMessageSerializer<Message> serializer = (IJMSFastMessageSerializer<Message>) UtilityFunctions.instantiateObject( serXmlData);
    				if( null != serializer){
    					registerSerializer( template,tagProvider,serializer);
    				}
    			}
    		}
		} catch (Exception e ){
			// A failure at any point stops the remaining serializers from registering; it is only
			// logged, and initialize returns normally.
			GlobalSystem.getLogFacility().error().write(e);
		}
	}

	/** Prepare serializer and start processing messages */
	private void registerSerializer(FastMessageTemplate template, FastServiceMessageTemplateTagProvider tagProvider, final IJMSFastMessageSerializer<Message> serializer) {
		tagProvider.newMethod();
		// prepare registers the serializer's own fields in the shared template, and this runs
		// before subscribing so that serializeMessage can already use those tags.
		serializer.prepare( tagProvider);
		try{
			String[] topicNames = serializer.getTopicNames();
			TopicSession topicSession = serializer.getTopicSession();
			// Creates one subscriber per topic, all on the serializer's own session; each listener
			// keeps its topic name to write into the Topic field.
			for( String topicName:topicNames){
				javax.jms.TopicSubscriber topicSubscriber = topicSession.createSubscriber( topicSession.createTopic(topicName));
				topicSubscriber.setMessageListener( new SerializerMessageListener(serializer, template, topicName));
			}
		} catch (JMSException e ){
			// A JMSException stops subscription of this serializer's remaining topics, but later
			// serializers are still registered.
			GlobalSystem.getLogFacility().error().write(e);
		}
	}

	/** Lazily creates and opens the FAST client */
	private synchronized FastClient getClient() throws Exception {
		if ( null != fastClient){
			return fastClient;
		}
		// The client is given this object as its listener and the single shared template, so every
		// outgoing message uses that one template.
		fastClient = new FastClient( config, this, new FastMessageTemplate[]{template});
		fastClient.open();
		return fastClient;
	}

	/** Enqueues message in order to process it async */
	private void enqueueMessage(DefaultFastMessage message) {
		// Returns at once; the send happens later, when the queue calls dispatchEvent.
		eventQueue.postEvent( message);
	}

	/** Sends FAST messages to consumers */
	@Override
	public void dispatchEvent(DefaultFastMessage fastMessage) {
		try{
			getClient().sendMessage( fastMessage.getTemplate(), fastMessage,false, false);
		} catch (Exception e){
			// Failures in creating, opening or sending are logged and the message is dropped, not
			// re-queued.
			GlobalSystem.getLogFacility().error().write(e);
		}
	}

	@Override
	public void onSessionOpened(IFastSessionHandle handle) {
	}

	@Override
	public synchronized void onSessionClosed(IFastSessionHandle handle) {
		// Dropping the reference makes the next getClient call create and open a new client.
		fastClient = null;
	}

	@Override
	public void onTemplateReceived(FastMessageTemplate template) {
	}

	@Override
	public void onMessageReceived(IFastMessage message,IFastSessionHandle handle) {
	}

	@Override
	public IFastMessage obtainDecoderMessage(
			FastMessageTemplate maxTemplate, long identity) {
		// No decoder message is supplied, which matches the empty receive callbacks above.
		return null;
	}
	
	/** Accepts jms messages and convert them to FAST for further sending over the network */
	private class SerializerMessageListener implements MessageListener {
		private IJMSFastMessageSerializer<Message> serializer;
		private FastMessageTemplate template;
		private String topicName;

		public SerializerMessageListener(
				IJMSFastMessageSerializer<Message> serializer,
				FastMessageTemplate template, String topicName) {
			this.serializer = serializer;
			this.template = template;
			this.topicName = topicName;
		}

		@Override
		public void onMessage(Message message) {
			try{
				// JMSFastMessageSender sets this property on every message it republishes, so
				// skipping such messages keeps traffic that came in over FAST from being sent back
				// out.
				if ( message.propertyExists("JMSFastMessage")){
					return; // don't send message back
				}
				DefaultFastMessage fastMessage = new DefaultFastMessage(template);
				// The header fields are filled before the serializer runs, and the serializer
				// writes its own content after them.
				fastMessage.setStringValueByFieldTag(serializerIdTag, serializer.getId());
				fastMessage.setStringValueByFieldTag(topicTag, topicName);
				// A false result from the serializer drops the message without queuing it.
				if (serializer.serializeMessage(message,fastMessage)){
					enqueueMessage(fastMessage);
				}
			} catch (Exception e ){
				GlobalSystem.getLogFacility().error().write(e);
			}
		}
	}

}
