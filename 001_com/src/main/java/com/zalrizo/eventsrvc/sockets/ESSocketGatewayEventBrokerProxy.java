/*
 * Extends the socket broker proxy with a receiver that translates topic ids sent by the remote
 * side into this process's topic ids, matching them by topic name. It reports every received event
 * as coming from this process's own broker id. Known translations live in an array indexed by
 * remote id, with -1 marking an empty slot. Ids that are negative or too far past the end of the
 * array go into a hash map instead.
 */
package com.zalrizo.eventsrvc.sockets;

import com.zalrizo.eventsrvc.ESEventBroker;
import com.zalrizo.eventsrvc.ESTopic;
import com.zalrizo.eventsrvc.EventService;
import com.zalrizo.util.xml.XMLData;

import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ESSocketGatewayEventBrokerProxy extends ESSocketEventBrokerProxy {

	protected int representativeEventBrokerId_ = EventService.getEventBrokerManager().getEventBrokerId();
	
	public ESSocketGatewayEventBrokerProxy(String proxyName, ESEventBroker localEventBroker, XMLData adapterTemplate, IESAddressTranslator addressTranslator, boolean useHostNameForConnectorAddress, XMLData configData) throws IOException {
		
		super(proxyName, localEventBroker, adapterTemplate, addressTranslator, useHostNameForConnectorAddress, configData);
	}
	
	public ESSocketGatewayEventBrokerProxy(Socket newConnection, ESEventBroker localEventBroker, XMLData adapterTemplate, IESAddressTranslator addressTranslator, boolean useHostNameForConnectorAddress) throws IOException {

		super(newConnection, localEventBroker, adapterTemplate, addressTranslator, useHostNameForConnectorAddress);
	}
	
	@Override
	protected Receiver createReceiver() throws IOException {
		
		return new GatewayReceiver(properties_, "EvtBrkr_" + getLocalEventBroker().getId() + " new gateway rcvr");
	}
	
	protected class GatewayReceiver extends Receiver {

		protected static final int FILL_FACTOR = 1000;
	
		protected int[] internalIdsByExternalIds_ = new int[FILL_FACTOR];
	
		private final Map<Integer,Integer> sparseInternalIdsByExternalIds_ = new HashMap<Integer,Integer>();
	
		protected GatewayReceiver(XMLData properties, String className) throws IOException {
			
			super(properties, className);
	
			// Slots start at -1 because 0 can be a valid local topic id.
			for (int topicId=internalIdsByExternalIds_.length - 1;  0 <= topicId;  topicId--) {
				internalIdsByExternalIds_[topicId] = -1;
			}
		}

		public int readOriginatingBrokerId() throws IOException {
			// read-and-ignore the source event broker identitifer
			objectInStream_.readInt();
			return ESSocketGatewayEventBrokerProxy.this.representativeEventBrokerId_;
		}
		
		@Override
		public ESTopic getTopicForTopicId(int topicId) {
			return EventService.getTopic(getInternalId(topicId));
		}
		
		private int getInternalId(int topicId) {
			if (0 <= topicId && topicId < internalIdsByExternalIds_.length && -1 != internalIdsByExternalIds_[topicId]) {
				return internalIdsByExternalIds_[topicId];
			}
			Integer internalId = sparseInternalIdsByExternalIds_.get(topicId);
			return null == internalId ? -1 : internalId.intValue();
		}
		
		private void setInternalId(int topicId, int internalId) {
			int length = internalIdsByExternalIds_.length;
			
			// Grows the array only when the id is below twice the current length plus FILL_FACTOR,
			// and grows it to topicId+FILL_FACTOR slots. With a length of 1000, id 2500 grows the
			// array to 3500, while id 3500 goes to the map.
			if (0 <= topicId && length <= topicId && topicId - length < length + FILL_FACTOR) {
				int[] expandedInternalIdsByExternalIds = Arrays.copyOf(internalIdsByExternalIds_, topicId + FILL_FACTOR);
				
				for (int tempId=length;  tempId < expandedInternalIdsByExternalIds.length;  tempId++) {
					expandedInternalIdsByExternalIds[tempId] = -1;
				}
				
				internalIdsByExternalIds_ = expandedInternalIdsByExternalIds;
			}
			
			if (0 <= topicId && topicId < internalIdsByExternalIds_.length) {
				internalIdsByExternalIds_[topicId] = internalId;
			} else {
				sparseInternalIdsByExternalIds_.put(topicId, internalId);
			}
		}
		
		@Override
		public ESTopic registerTopic(int topicId, String externalName) {
			
			int internalId = getInternalId(topicId);
				
			// An unknown remote id is resolved by name to the local topic and the pair is cached.
			// A known id is registered under its cached local id with the given name.
			if (-1 == internalId) {
				final ESTopic result = EventService.getTopic(externalName);
						
				setInternalId(topicId, result.getTopicId());
		
				return result;
			}
			
			return EventService.registerTopic(internalId, externalName);
		}
	}
}
