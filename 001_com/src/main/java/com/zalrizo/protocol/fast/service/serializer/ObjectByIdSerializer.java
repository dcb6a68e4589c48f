/*
 * Sends an object by id. The wrapped value serializer writes the object's fields only the first
 * time the object goes to a session, and every message carries the id. The shared
 * ObjectByIdStorage holds the id mappings for both sides. The session handle is cleared after each
 * serialize and each deserialize, so setFastSessionHandle must be called before every such call.
 */
package com.zalrizo.protocol.fast.service.serializer;

import com.zalrizo.protocol.fast.IFastSessionHandle;
import com.zalrizo.protocol.fast.IFastSessionHandleAware;
import com.zalrizo.protocol.fast.api.FastFieldType;
import com.zalrizo.protocol.fast.api.IFastMessage;

import javax.annotation.Nonnull;

public class ObjectByIdSerializer<V> implements 
		IFastSessionHandleAware, 
		IFastServiceParameterSerializer<V>,
		IFastSessionHandleAwareChecker {
	private final IFastServiceParameterSerializer<V> valueSerializer_;
	private final ObjectByIdStorage<V> storage_;
	private final String idTagName_;
	/**
	 * Tag of the id field, resolved from idTagName_ during initialize.
	 */
	int objectIdTag_;
	private IFastSessionHandle sessionHandle_;
	private long objectId_;

	public ObjectByIdSerializer(final String idTagName, 
			final IFastServiceParameterSerializer<V> valueSerializer,
			ObjectByIdStorage<V> storage) {
		idTagName_ = idTagName;
		valueSerializer_ = valueSerializer;
		storage_ = storage;
	}

	@Override
	public void initialize(Class<V> type, IFastServiceTagProvider tagProvider) {
		// The id tag is registered before the value serializer registers its own tags.
		objectIdTag_ = tagProvider.getTag(idTagName_, FastFieldType.UNSIGNED);
		valueSerializer_.initialize(type, tagProvider);
	}

	@Override
	public void setFastSessionHandle(IFastSessionHandle sessionHandle) {
		sessionHandle_ = sessionHandle;
	}

	@Override
	public void onSessionClosed(IFastSessionHandle sessionHandle) {
		storage_.onSessionClosed(sessionHandle);
	}

	@Override
	public void checksAllSessionsAreRemoved() throws RuntimeException {
		storage_.checksAllSessionsAreRemoved();
	}

	@Override
	public void serialize(IFastMessage message, @Nonnull V value) {
		// The storage calls the value serializer only if this object has not yet been sent to this
		// session. The id is written every time.
		long id = storage_.serialize(sessionHandle_, message, value, valueSerializer_);
		message.setNumericValueByFieldTag(objectIdTag_, id);
		sessionHandle_ = null;
	}

	@Override
	public void prepare() {
		// -1 marks that no id field has been received yet.
		objectId_ = -1l;
		valueSerializer_.prepare();
	}

	@Override
	public boolean processTag(IFastMessage message, int memberIndex, int tag) {
		// The value serializer gets first claim on each tag. The id tag is checked only if it
		// declines.
		if (valueSerializer_.processTag(message, memberIndex, tag))
			return true;
		if (tag == objectIdTag_) {
			objectId_ = message.getNumericLongValueAt(memberIndex);
			return true;
		}
		return false;
	}

	@Override
	public V deserialize() {
		// Returns the object already stored for this id in the session, or builds one from the
		// fields the value serializer collected and stores it.
		V result = storage_.deserialize(sessionHandle_, objectId_, valueSerializer_);
		sessionHandle_ = null;
		return result;
	}

}
