/*
 * Implements a JMS stream message whose body is a sequence of Java-serialized values. Writes go
 * through an ObjectOutputStream over an in-memory byte buffer. reset() or writeExternal captures
 * those bytes into byteData_ and opens a filtered ObjectInputStream over them for reading. Each
 * typed read pulls one object and converts it with ESDataTypeConverter, while readBytes keeps a
 * partly consumed byte[] across calls and blocks other typed reads until it is drained.
 * initializeInputStreams sets the base class's isBodyWriteable_/isBodyReadable_ flags: read mode
 * when byteData_ is non-null, write mode when it is null.
 */
package com.zalrizo.jms.eventsrvc.message;

import com.zalrizo.eventsrvc.event.ESEventBase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.jms.JMSException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotReadableException;
import javax.jms.StreamMessage;

public class ESStreamMessage extends ESEventBase implements StreamMessage {
	/**
	 * Class names accepted when the body is deserialized; "[B" is the JVM name for byte[]. Any
	 * other class makes resolveClass throw InvalidClassException, which reads report as
	 * JMSException.
	 */
	private static final Set<String> BODY_CLASS_NAMES = new HashSet<String>(
			Arrays.asList("java.lang.Boolean", "java.lang.Byte",
					"java.lang.Short", "java.lang.Character",
					"java.lang.Integer", "java.lang.Long", "java.lang.Float",
					"java.lang.Double", "java.lang.Number", "java.lang.String",
					"[B"));

	protected transient ByteArrayInputStream byteInStream_;
	protected transient ObjectInputStream objInStream_;
	protected transient ByteArrayOutputStream byteOutStream_;
	protected transient ObjectOutputStream objOutStream_;
	/**
	 * Serialized body captured by reset, writeExternal or readExternal; a null value puts the
	 * message in write mode.
	 */
	protected transient byte[] byteData_;
	/**
	 * Bytes of byteArrayField_ not yet handed out by readBytes; the next copy starts at length
	 * minus this value.
	 */
	protected transient int bytesRemaingToBeRead_;
	/**
	 * The byte[] value that readBytes is currently consuming; while it is non-null,
	 * checkStreamBodyReadPermission rejects every other typed read.
	 */
	protected transient byte[] byteArrayField_;

	/**
	 * A new message starts in write mode: the output streams are open and the body stays
	 * unreadable until reset() captures it.
	 */
	public ESStreamMessage() {
		try {
			initializeOutputStreams();
		} catch (IOException ex) {
			throw new IllegalStateException("Unable to create stream message",
					ex);
		}
		this.isBodyReadable_ = false;
	}

	/**
	 * Each typed read consumes exactly one serialized value, and the conversion rules are
	 * ESDataTypeConverter's.
	 */
	public boolean readBoolean() throws JMSException {
		checkStreamBodyReadPermission();
		return ESDataTypeConverter.getBoolean(readObject());
	}

	public byte readByte() throws JMSException {
		checkStreamBodyReadPermission();
		return ESDataTypeConverter.getByte(readObject());
	}

	public short readShort() throws JMSException {
		checkStreamBodyReadPermission();
		return ESDataTypeConverter.getShort(readObject());
	}

	public char readChar() throws JMSException {
		checkStreamBodyReadPermission();
		return ESDataTypeConverter.getChar(readObject());
	}

	public int readInt() throws JMSException {
		checkStreamBodyReadPermission();
		return ESDataTypeConverter.getInt(readObject());
	}

	public long readLong() throws JMSException {
		checkStreamBodyReadPermission();
		return ESDataTypeConverter.getLong(readObject());
	}

	public float readFloat() throws JMSException {
		checkStreamBodyReadPermission();
		return ESDataTypeConverter.getFloat(readObject());
	}

	public double readDouble() throws JMSException {
		checkStreamBodyReadPermission();
		return ESDataTypeConverter.getDouble(readObject());
	}

	public String readString() throws JMSException {
		checkStreamBodyReadPermission();
		return ESDataTypeConverter.getString(readObject());
	}

	/**
	 * Hands one byte[] value out in chunks. Example: a stored 10-byte array read into a 4-byte
	 * buffer returns 4, 4, 2 and then -1; the -1 call clears byteArrayField_, so the next call
	 * reads the following value. A stored null returns -1 at once, and an empty array returns 0
	 * and leaves no pending state.
	 */
	public int readBytes(byte[] value) throws JMSException {
		checkBodyReadPermission();
		if (null == this.byteArrayField_) {
			try {
				this.byteArrayField_ = (byte[]) this.objInStream_.readObject();
			} catch (IOException ex) {
				throw (JMSException) new JMSException(ex.getMessage())
						.initCause(ex);
			} catch (ClassNotFoundException ex) {
				throw (JMSException) new JMSException(ex.getMessage())
						.initCause(ex);
			}
			if (null == this.byteArrayField_) {
				return -1;
			}
			if (0 == this.byteArrayField_.length) {
				this.byteArrayField_ = null;
				return 0;
			}

			this.bytesRemaingToBeRead_ = this.byteArrayField_.length;
		} else if (0 == this.bytesRemaingToBeRead_) {
			this.byteArrayField_ = null;
			return -1;
		}

		// count is the smaller of the bytes remaining and the caller's buffer size.
		int count = this.bytesRemaingToBeRead_ <= value.length ? this.bytesRemaingToBeRead_
				: value.length;

		// In the 10-byte example, after the first call remaining is 6, so this copy starts at
		// offset 10 - 6 = 4.
		System.arraycopy(this.byteArrayField_, this.byteArrayField_.length
				- this.bytesRemaingToBeRead_, value, 0, count);

		this.bytesRemaingToBeRead_ -= count;

		return count;
	}

	/**
	 * Returns the next value as deserialized: a boxed primitive, a String or a byte[]. Reading
	 * past the last value makes ObjectInputStream throw EOFException, which is wrapped in a
	 * JMSException.
	 */
	public Object readObject() throws JMSException {
		checkStreamBodyReadPermission();
		try {
			return this.objInStream_.readObject();
		} catch (IOException ex) {
			throw (JMSException) new JMSException("Unable to read object.")
					.initCause(ex);
		} catch (ClassNotFoundException ex) {
			throw (JMSException) new JMSException("Unable to read object.")
					.initCause(ex);
		}
	}

	/**
	 * The typed writers skip checkObjectType because their boxed values are always supported
	 * types.
	 */
	public void writeBoolean(boolean value) throws JMSException {
		writeObject(Boolean.valueOf(value), false);
	}

	public void writeByte(byte value) throws JMSException {
		writeObject(Byte.valueOf(value), false);
	}

	public void writeShort(short value) throws JMSException {
		writeObject(Short.valueOf(value), false);
	}

	public void writeChar(char value) throws JMSException {
		writeObject(Character.valueOf(value), false);
	}

	public void writeInt(int value) throws JMSException {
		writeObject(Integer.valueOf(value), false);
	}

	public void writeLong(long value) throws JMSException {
		writeObject(Long.valueOf(value), false);
	}

	public void writeFloat(float value) throws JMSException {
		writeObject(new Float(value), false);
	}

	public void writeDouble(double value) throws JMSException {
		writeObject(new Double(value), false);
	}

	public void writeString(String value) throws JMSException {
		writeObject(value, false);
	}

	public void writeBytes(byte[] value) throws JMSException {
		writeObject(value, false);
	}

	/**
	 * Copies length bytes starting at offset into a new array and writes that array as a single
	 * byte[] value.
	 */
	public void writeBytes(byte[] value, int offset, int length)
			throws JMSException {
		checkBodyWritePermission();
		try {
			byte[] buffer = new byte[length];
			System.arraycopy(value, offset, buffer, 0, length);
			this.objOutStream_.writeObject(buffer);
		} catch (IOException ex) {
			throw (JMSException) new JMSException("Unable to write byte[].")
					.initCause(ex);
		}
	}

	/**
	 * Values written through the public method are validated by ESDataTypeConverter before they
	 * are serialized.
	 */
	public void writeObject(Object value) throws JMSException {
		writeObject(value, true);
	}

	public void reset() throws JMSException {
		try {
			// Flushing first ensures every written value is in the byte buffer before toByteArray
			// copies it.
			this.objOutStream_.flush();
			this.byteOutStream_.flush();
			byte[] buffer = this.byteOutStream_.toByteArray();
			// Only a body still being written is captured; a readable body is re-read from the start.
			if (this.isBodyWriteable_) {
				// Have bytes to store now in body.
				this.byteData_ = buffer;
				resetOutputStreams();
			}
			initializeInputStreams();
		} catch (IOException ex) {
			throw (JMSException) new JMSException("Unable to reset message.")
					.initCause(ex);
		}
	}

	/**
	 * Nulling byteData_ makes initializeInputStreams switch to write mode and close the input
	 * streams; the output streams restart empty.
	 */
	public void clearBody() throws JMSException {
		try {
			this.byteData_ = null;
			resetOutputStreams();
			initializeInputStreams();
		} catch (IOException ex) {
			throw (JMSException) new JMSException("Unable to clear message.")
					.initCause(ex);
		}
	}

	/**
	 * The byte data is copied so the clone reads from its own array. Its transient streams are
	 * reopened, so it starts at the beginning of the body, or in write mode if no body was
	 * captured.
	 */
	public Object clone() {
		ESStreamMessage clonedMessage = (ESStreamMessage) super.clone();
		if (null != this.byteData_) {
			clonedMessage.byteData_ = Arrays.copyOf(this.byteData_,
					this.byteData_.length);
		}
		try {
			clonedMessage.initializeOutputStreams();
			clonedMessage.initializeInputStreams();
		} catch (IOException ex) {
			throw new IllegalStateException("Unable to clone message", ex);
		}
		return clonedMessage;
	}

	/**
	 * The base fields are written before the body, the same order readExternal reads them. If the
	 * body is still being written, this captures the buffer and, as a side effect, puts this
	 * message into read mode.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		if (this.isBodyWriteable_) {
			this.objOutStream_.flush();
			this.byteOutStream_.flush();
			this.byteData_ = this.byteOutStream_.toByteArray();
			initializeInputStreams();
		}
		out.writeObject(this.byteData_);
	}

	/**
	 * Reads the body array (possibly null) after the base fields; initializeInputStreams then
	 * chooses read or write mode from it.
	 */
	public void readExternal(ObjectInput in, StringBuilder sb)
			throws IOException, ClassNotFoundException {
		super.readExternal(in, sb);
		this.byteData_ = (byte[]) in.readObject();
		initializeInputStreams();
	}

	/**
	 * Checks write permission first, so nothing is serialized while the message is in read mode.
	 */
	protected void writeObject(Object value, boolean doValidation)
			throws JMSException {
		checkBodyWritePermission();
		if (doValidation) {
			ESDataTypeConverter.checkObjectType(value);
		}
		try {
			// Unshared, so a buffer written again after a change is written with its new contents.
			this.objOutStream_.writeUnshared(value);
		} catch (IOException ex) {
			throw (JMSException) new JMSException(
					"Unable to write " + value.getClass().getName() + ".")
					.initCause(ex);
		}
	}

	/**
	 * Used by every typed read except readBytes, which must keep working while a byte[] value is
	 * partly consumed.
	 */
	protected void checkStreamBodyReadPermission()
			throws MessageNotReadableException, MessageFormatException {
		checkBodyReadPermission();
		if (null != this.byteArrayField_) {
			throw new MessageFormatException(
					"Unable to perform another read operation because there is a previous readBytes call that has "
							+ this.byteArrayField_.length
							+ " bytes remaing to be read.");
		}
	}

	protected void initializeInputStreams() throws IOException {
		// Nullify any remaining bytes in array field.
		this.byteArrayField_ = null;

		// Initialize the input streams.
		if (null != this.byteData_) {
			// Non-null data means a captured body, so the message becomes read-only.
			this.isBodyWriteable_ = false;
			this.isBodyReadable_ = true;
			if (null != this.byteInStream_) {
				this.objInStream_.close();
				this.byteInStream_.close();
			}
			this.byteInStream_ = new ByteArrayInputStream(this.byteData_);
			this.objInStream_ = createBodyInputStream(this.byteInStream_);
		} else {
			this.isBodyWriteable_ = true;
			this.isBodyReadable_ = false;

			if (null != this.byteInStream_) {
				this.objInStream_.close();
				this.byteInStream_.close();
				this.objInStream_ = null;
				this.byteInStream_ = null;
			}
		}
	}

	/**
	 * The ObjectInputStream constructor reads a stream header at once, so byteData_ must begin
	 * with the header written by a newly created ObjectOutputStream.
	 */
	private static ObjectInputStream createBodyInputStream(InputStream in)
			throws IOException {
		return new ObjectInputStream(in) {
			protected Class<?> resolveClass(ObjectStreamClass desc)
					throws IOException, ClassNotFoundException {
				if (!BODY_CLASS_NAMES.contains(desc.getName())) {
					throw new InvalidClassException(desc.getName(),
							"Unsupported stream message body type");
				}
				return super.resolveClass(desc);
			}

			// Proxy classes are rejected whatever interfaces they name.
			protected Class<?> resolveProxyClass(String[] interfaces)
					throws IOException, ClassNotFoundException {
				throw new InvalidClassException(
						"Unsupported stream message body type");
			}
		};
	}

	/**
	 * Creating the ObjectOutputStream writes its stream header into byteOutStream_ straight away.
	 */
	protected void initializeOutputStreams() throws IOException {
		this.byteOutStream_ = new ByteArrayOutputStream();
		this.objOutStream_ = new ObjectOutputStream(this.byteOutStream_);
	}

	/**
	 * Clears the handle table and the buffer, then creates a new ObjectOutputStream so the next
	 * captured body starts with its own header and has no back-references to earlier values.
	 */
	protected void resetOutputStreams() throws IOException {
		this.objOutStream_.flush();
		this.byteOutStream_.flush();
		this.objOutStream_.reset();
		this.byteOutStream_.reset();
		this.objOutStream_ = new ObjectOutputStream(this.byteOutStream_);
	}
}
