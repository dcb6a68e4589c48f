/*
 * Holds a directory resource as a raw byte array and serializes it through the externalization
 * hooks. writeExternal writes a boolean flag and then the bytes, zipped when compression is on and
 * the value is large enough. readExternal reads the flag and the bytes in that same order, unzips
 * them when the flag is set, and stores the result. valueOf adapts any IDirectoryResource to this
 * class.
 */
package com.zalrizo.directory;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IExternalizable;
import com.zalrizo.util.UtilityFunctions;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class DefaultDirectoryResource implements IDirectoryResource, IExternalizable
{
	static final long serialVersionUID = 6371038313544815493L;

	/**
	 * Keeps the data. Can be a string or serialized object or anything else.
	 */
	private byte[] directoryValue = null;
	
	/**
	 * This is only a request. writeExternal also requires a non-null value of at least
	 * MinCompressedSize_ bytes before it zips.
	 */
	private boolean compressed = DirectorySystem.CompressDirectoryData_;

    public DefaultDirectoryResource() {}

	/**
	 * Constructor.
	 * 
	 * @param directoryValue the data associated with this resource
	 */
	public DefaultDirectoryResource(byte[] directoryValue)
	{
		this.directoryValue = directoryValue;
	}

	/**
	 * Constructor.
	 * 
	 * @param directoryValue the data associated with this resource
	 */
	public DefaultDirectoryResource(byte[] directoryValue, boolean isCompressed)
	{
		this.directoryValue = directoryValue;
		this.compressed = isCompressed;
	}
	
	/**
	 * Constructor.
	 * 
	 * @param source DirectoryResource which directory value will be used to create this object
	 */
	public DefaultDirectoryResource(IDirectoryResource source) {
		// Only the bytes are taken from the source, so compressed keeps the system-wide default.
		this.directoryValue = source.getDirectoryValue();
	}

	// IDirectoryResource implementation ----------------------------------------------------------

	public byte[] getDirectoryValue()
	{
		return this.directoryValue;
	}

	/**
	 * Required by {@link IExternalizable}
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		// With the default minimum of 5000, a 4999-byte value is written plain and a 5000-byte
		// value is zipped. A null value is never zipped.
		boolean shallCompress =   compressed
								&& (directoryValue != null)
								&& (directoryValue.length >= DirectorySystem.MinCompressedSize_);
		
		if (DirectorySystem.DEBUG_) {
			// The preview decodes at most the first 100 bytes with the platform charset.
			GlobalSystem.logForcedly(
				(shallCompress ? "Zipping" : "Writing") + " directory resource: " + (
					directoryValue==null
						?"null"
						:(directoryValue.length + " " +  new String(directoryValue, 0, (directoryValue.length < 100) ? (directoryValue.length) : (100)))
					)
				);
		}

		// The flag must precede the object, because readExternal reads it first to decide whether
		// to unzip.
		out.writeBoolean(shallCompress);
		out.writeObject(shallCompress
							?UtilityFunctions.zipObj(getDirectoryValue(), 9)
							:getDirectoryValue()
						);
	}

	/**
	 * Required by {@link IExternalizable}
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        this.readExternal(in, new StringBuilder());
    }

    @Override
    public void readExternal(ObjectInput in, StringBuilder builder) throws IOException, ClassNotFoundException {
		boolean isCompressed = in.readBoolean();
		byte[] directoryValue = (byte[])in.readObject();
		directoryValue =  isCompressed ? (byte[])UtilityFunctions.unZipObj(directoryValue) : directoryValue;

		if (DirectorySystem.DEBUG_) {
			GlobalSystem.logForcedly(
				(isCompressed ? "Unzipped" : "Read") + " directory resource: " + (
						directoryValue==null
							?"null"
							:(directoryValue.length + " " + new String(directoryValue, 0, (directoryValue.length < 100 ) ? directoryValue.length:100))
					)
				);
		}
		
		this.setDirectoryValue(directoryValue);
		// The flag is reset to the system setting, not the stream's flag, so the next write
		// decides compression anew.
		this.compressed = DirectorySystem.CompressDirectoryData_;
    }

	/**
	 * @param source
	 * @return DefaultDirectoryResource
	 */
	public static DefaultDirectoryResource valueOf(IDirectoryResource source) {
		// The same instance is returned without a copy, so changes made through the result affect
		// the source.
		if (source instanceof DefaultDirectoryResource) {
			return (DefaultDirectoryResource)source;
		}

		return new DefaultDirectoryResource(source);
	}

	/**
	 * @param directoryValue The directoryValue to set.
	 */
	protected void setDirectoryValue(byte[] directoryValue)
	{
		this.directoryValue = directoryValue;
	}

}
