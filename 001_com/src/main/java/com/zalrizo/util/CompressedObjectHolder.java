/*
 * Wraps an object for externalization under one of three encodings, marked by a leading tag byte.
 * With a negative threshold the object goes out through writeObject. Otherwise it is turned into
 * bytes by UtilityFunctions and zipped by ThreadSafeCompressor when longer than the threshold,
 * then written as a byte block. readExternal reads the tag and reverses the chosen path. The
 * threshold itself is not written.
 */
package com.zalrizo.util;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Holds an object that is serialized either directly or as a byte array,
 * compressed when larger than the threshold.
 */
public class CompressedObjectHolder <T> implements IExternalizable{

	private static final long serialVersionUID = 440547477014873066L;
	/**
	 * Tag bytes written first by writeExternal and tested by readExternal; all three are positive,
	 * so readByte returns them unchanged.
	 */
	private static final byte TYPE_OBJECT = 101;
	private static final byte TYPE_COMPRESSED = 102;
	private static final byte TYPE_UNCOMPRESSED = 103;

	private T object;
	/**
	 * Negative selects writeObject; zero or more is the largest byte length left uncompressed.
	 */
	private int threshold;

	public CompressedObjectHolder(){}
	public CompressedObjectHolder(T object, int threshold){
		this.object = object;
		this.threshold = threshold;
	}

	public T getObject(){return object;}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		if(0 > threshold)
		{
			out.write(TYPE_OBJECT);
			out.writeObject(this.object);
		}
		else
		{
			byte[] bytes = UtilityFunctions.objectToBytesWithException(this.object);
			// Strictly greater: with threshold 1000, 1000 bytes stay plain and 1001 bytes are
			// zipped.
			boolean needCompress = (bytes.length > threshold);
			out.write(needCompress?TYPE_COMPRESSED:TYPE_UNCOMPRESSED);
			if (needCompress)
				bytes = ThreadSafeCompressor.getInstance().zip(bytes);
			UtilityFunctions.writeBytes(out, bytes);
		}
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		StringBuilder sb = new StringBuilder();
		// Delegates with a fresh builder so both overloads decode the same way.
		this.readExternal(in,sb);
	}

	@Override
	public void readExternal(ObjectInput in,StringBuilder sb) throws IOException,
	ClassNotFoundException {
		int n = in.readByte();
		if(n == TYPE_OBJECT)
			this.object=(T)in.readObject();
		else
		{
			byte[] bytes = UtilityFunctions.readBytes(in);
			if(n == TYPE_COMPRESSED)
				bytes = ThreadSafeCompressor.getInstance().unzip(bytes);
			this.object=(T)UtilityFunctions.bytesToObjectWithException(bytes);
			// After a byte-form read the threshold is set to -1, so writing this holder again uses
			// the writeObject path; the TYPE_OBJECT branch leaves the threshold as it was.
			this.threshold = -1;
		}
	}
}
