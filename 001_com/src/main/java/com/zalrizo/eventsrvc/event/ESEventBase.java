package com.zalrizo.eventsrvc.event;

import com.zalrizo.eventsrvc.ESTopic;
import com.zalrizo.jms.eventsrvc.message.ESMessage;
import com.zalrizo.util.UtilityFunctions;

import java.io.ByteArrayInputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.SequenceInputStream;
import java.util.HashMap;
import java.util.zip.InflaterInputStream;

/**
 * Base class of every event carried by the event service.
 * <p>
 * An event is published on a topic. On the wire it has a header (implementation id, originating
 * event broker, topic, publisher, sequence number and the JMS header of ESMessage) and a body (what
 * writeExternal writes). A body read from another event broker is kept serialized and only
 * deserialized when something in this process needs it, so that events passing through are
 * forwarded as they came.
 */
public class ESEventBase extends ESMessage implements Externalizable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Fields are transient because writeHeaderExternal and readHeaderExternal carry the header,
	 * not default serialization.
	 */
	protected transient ESTopic topic_;

	private transient Object owner_;
	private transient int originatingEventBrokerId_;
	private transient int originatingPublisherId_;
	private transient int seqNum_;
	private transient boolean isAdminEvent_;
	private transient boolean isNotToBeForwardedExternally_;
	private transient long socketWriteTimestamp_;

	private transient SerializedData serializedBody_;
	private transient boolean isBodyCompressed_;
	/**
	 * A new event counts as deserialized until setSerializedBody stores a body.
	 */
	private transient boolean isBodyDeserialized_ = true;
	private transient boolean isOkToDeserializeBody_ = true;
	/**
	 * -1 means the body is never compressed.
	 */
	private transient int compressionThreshold_ = -1;

	public ESEventBase()
	{
	}

	public ESEventBase(int propertyMapSize)
	{
		super(propertyMapSize);
	}

	public ESEventBase(ESTopic topic)
	{
		// A property map size of 0.
		this(topic, 0);
	}

	public ESEventBase(ESTopic topic, int propertyMapSize)
	{
		super(propertyMapSize);

		topic_ = topic;
		// The topic is also the JMS destination.
		destination_ = topic;
	}

	/**
	 * Copies the message and event data of the given event.
	 */
	protected ESEventBase(ESEventBase copyFrom)
	{
		super(copyFrom);

		topic_ = copyFrom.topic_;
		owner_ = copyFrom.owner_;
		originatingEventBrokerId_ = copyFrom.originatingEventBrokerId_;
		originatingPublisherId_ = copyFrom.originatingPublisherId_;
		seqNum_ = copyFrom.seqNum_;
		isAdminEvent_ = copyFrom.isAdminEvent_;
		isNotToBeForwardedExternally_ = copyFrom.isNotToBeForwardedExternally_;
		// The copy shares the same SerializedData object. The socket write timestamp and
		// isOkToDeserializeBody_ are not copied; they start at 0 and true.
		serializedBody_ = copyFrom.serializedBody_;
		isBodyCompressed_ = copyFrom.isBodyCompressed_;
		isBodyDeserialized_ = copyFrom.isBodyDeserialized_;
		compressionThreshold_ = copyFrom.compressionThreshold_;
		wasPublished_ = copyFrom.wasPublished_;
	}

	public ESTopic getTopic()
	{
		return topic_;
	}

	protected void setTopic(ESTopic topic)
	{
		topic_ = topic;

		// Leaves an existing destination as it is.
		if (null == destination_)
			destination_ = topic;
	}

	protected Object getOwner()
	{
		return owner_;
	}

	protected void setOwner(Object owner)
	{
		owner_ = owner;
	}

	public int getOriginatingEventBrokerId()
	{
		return originatingEventBrokerId_;
	}

	protected void setOriginatingEventBrokerId(int eventBrokerId)
	{
		originatingEventBrokerId_ = eventBrokerId;
	}

	public int getOriginatingPublisherId()
	{
		return originatingPublisherId_;
	}

	public void setOriginatingPublisherId(int publisherId)
	{
		originatingPublisherId_ = publisherId;
	}

	public int getSeqNum()
	{
		return seqNum_;
	}

	public void setSeqNum(int seqNum)
	{
		seqNum_ = seqNum;
	}

	public boolean isAdminEvent()
	{
		return isAdminEvent_;
	}

	protected void setIsAdminEvent(boolean isAdminEvent)
	{
		isAdminEvent_ = isAdminEvent;
	}

	protected boolean isNotToBeForwardedExternally()
	{
		return isNotToBeForwardedExternally_;
	}

	protected void setIsNotToBeForwardedExternally(boolean isNotToBeForwardedExternally)
	{
		isNotToBeForwardedExternally_ = isNotToBeForwardedExternally;
	}

	public long getSocketWriteTimestamp()
	{
		return socketWriteTimestamp_;
	}

	public void setSocketWriteTimestamp(long socketWriteTimestamp)
	{
		socketWriteTimestamp_ = socketWriteTimestamp;
	}

	/**
	 * The weight of the event in the queues it waits in.
	 */
	public int getWeight()
	{
		// Subclasses change the weight by overriding calculateWeight; the default is 1.
		return calculateWeight();
	}

	protected int calculateWeight()
	{
		return 1;
	}

	/**
	 * Bodies of at least this many bytes are compressed when sent; below 0 they never are.
	 */
	public void setCompressionThreshold(int compressionThreshold)
	{
		compressionThreshold_ = compressionThreshold;
	}

	public int getCompressionThreshold()
	{
		return compressionThreshold_;
	}

	/**
	 * @return True if the serialized body held is compressed.
	 */
	public boolean isCompressed()
	{
		return isBodyCompressed_;
	}

	public final SerializedData getSerializedBody()
	{
		return serializedBody_;
	}

	/**
	 * Holds the serialized body; a body held this way is deserialized on demand.
	 */
	protected void setSerializedBody(byte[] data, int dataLen, boolean isCompressed)
	{
		// A null array or a length of 0 or less drops the body and leaves isBodyDeserialized_
		// unchanged.
		if (null == data || 0 >= dataLen)
		{
			serializedBody_ = null;
			isBodyCompressed_ = false;
		}
		else
		{
			serializedBody_ = new SerializedData(dataLen, data);
			isBodyCompressed_ = isCompressed;
			// From here deserializeBody will read this body into the fields.
			isBodyDeserialized_ = false;
		}
	}

	/**
	 * Drops the serialized body: the fields of this object are what the body holds.
	 */
	protected void clearBodySerializedData()
	{
		serializedBody_ = null;
		isBodyCompressed_ = false;
		isBodyDeserialized_ = true;
	}

	final void markBodyDeserialized()
	{
		isBodyDeserialized_ = true;
	}

	protected boolean wasMessageBodyDeserialized()
	{
		return isBodyDeserialized_;
	}

	protected void setIsOkToDeserializeMessageBody(boolean isOk)
	{
		isOkToDeserializeBody_ = isOk;
	}

	protected boolean isOkToDeserializeMessageBody()
	{
		return isOkToDeserializeBody_;
	}

	/**
	 * Reads the fields of the body from the serialized body held, if not done yet.
	 */
	protected void deserializeBody(StringBuilder sb) throws IOException, ClassNotFoundException
	{
		if (isBodyDeserialized_)
			return;

		// The field is read once, so the check and the reads below use the same body.
		final SerializedData body = serializedBody_;

		if (null != body && 0 < body.length_)
		{
			InputStream bodyIn = new ByteArrayInputStream(body.data_, 0, body.length_);
			if (isBodyCompressed_)
				bodyIn = new InflaterInputStream(bodyIn);

			// ObjectInputStream reads a stream header when it is built, and the held body bytes
			// lack one; getObjectStreamHeader supplies it in front.
			final ObjectInputStream in = new ObjectInputStream(
				new SequenceInputStream(new ByteArrayInputStream(getObjectStreamHeader()), bodyIn));

			readExternal(in, sb);
		}

		// Also set for an empty body. If readExternal throws, this line is not reached, so a later
		// call reads again.
		isBodyDeserialized_ = true;
	}

	protected void writeHeaderExternal(IESEventWriteExternalContext ctxt) throws IOException
	{
		final ObjectOutputStream stream = ctxt.getHeaderObjectOutStream();

		// A negative id means the class name follows. readHeaderExternal starts at the originating
		// event broker id, so the id and name must be consumed before it runs.
		final int implId = getImplId();
		stream.writeInt(implId);
		if (implId < 0)
			UtilityFunctions.writeString(stream, getClassName());

		stream.writeInt(getOriginatingEventBrokerId());
		// -1 stands for no topic; the reader turns it back into null.
		stream.writeInt(null != topic_ ? topic_.getTopicId() : -1);
		stream.writeInt(getOriginatingPublisherId());
		stream.writeInt(getSeqNum());

		// The JMS header, when the event has a destination.
		stream.writeBoolean(null != destination_);
		if (null != destination_)
			super.writeHeaderExternal(ctxt);

		// The subclass header comes last, and readCustomHeaderExternal must read it in the same
		// order.
		writeCustomHeaderExternal(stream);
	}

	@SuppressWarnings("unchecked")
	protected void readHeaderExternal(IESEventReadExternalContext ctxt) throws IOException, ClassNotFoundException
	{
		final ObjectInput in = ctxt.getObjectIn();
		final StringBuilder sb = ctxt.getReusableBuffer();

		// The originating event broker id, written after the impl id, goes with the context's
		// owner to setEventOwnership.
		ESEventUtilities.setEventOwnership(this, ctxt.getOwner(), in.readInt());

		final int topicId = in.readInt();
		topic_ = (-1 != topicId) ? ctxt.getTopicForTopicId(topicId) : null;
		setOriginatingPublisherId(in.readInt());
		setSeqNum(in.readInt());

		if (in.readBoolean())
		{
			// These reads must follow the order in which ESMessage writes its header.
			destination_ = ctxt.getTopicForTopicId(in.readInt());
			final int replyToTopicId = in.readInt();
			replyTo_ = (-1 != replyToTopicId) ? ctxt.getTopicForTopicId(replyToTopicId) : null;
			correlationId_ = UtilityFunctions.readString(in, sb);
			redelivered_ = in.readBoolean();
			messageId_ = UtilityFunctions.readString(in, sb);
			deliveryMode_ = in.readInt();
			expiration_ = in.readLong();
			timestamp_ = in.readLong();
			priority_ = in.readInt();
			type_ = UtilityFunctions.readString(in, sb);
			// The property map is replaced by the map from the stream, not merged into it.
			properties_ = (HashMap<String, Object>)in.readObject();
		}

		readCustomHeaderExternal(in, sb);

		// A read event is read-only: properties and body can be read but not written.
		arePropertiesReadable_ = true;
		arePropertiesWriteable_ = false;
		isBodyReadable_ = true;
		isBodyWriteable_ = false;
	}

	/**
	 * Writes what a subclass keeps in the header, read before the body (the default header only).
	 */
	protected void writeCustomHeaderExternal(ObjectOutputStream out) throws IOException
	{
	}

	protected void readCustomHeaderExternal(ObjectInput in, StringBuilder sb) throws IOException, ClassNotFoundException
	{
	}

	protected void writeBodyExternal(IESEventWriteExternalContext ctxt) throws IOException
	{
		// The body is whatever writeExternal writes, on the context's body stream.
		writeExternal(ctxt.getBodyObjectOutStream());
	}

	public String toString()
	{
		// A null topic prints as "null".
		return getClass().getName() + "[" + topic_ + "]";
	}
}
