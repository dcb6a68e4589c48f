package com.zalrizo.directory;

/**
 * Interface that represents Resources in Directory implementation.
 */
public interface IDirectoryResource
{
    /**
     * Gets the stored Resource.
     * <p>
     * <b>
     * The implementation should always return the same Resource value.
     * That means the Resource value should be stored internally.
     * The method can return <code>null</code>.
     * </b>
     * <p>
     * @return The stored Resource (can be <code>null</code>)
     */
    public byte[] getDirectoryValue();
}
