package com.zalrizo.report.util;

/**
 * Metadata info.
 */
public interface IRPTMetaInfoContainer {
    /**
     * Gets metadata value
     *
     * @param name the meta information name
     * @return the meta value, null if the meta information with given name does not exist
     */
    public Object getMetaValue(String name);

    /**
     * Gets array of all meta info names
     *
     * @return the array of all meta info names
     */
    public String[] getMetaValueKeys();

    /**
     * Returns true if meta value is not "unsafe" ( see isPersistableMetaValue)
     *
     * @param name the meta info name
     * @return true if the meta value is persistable.
     */
    public boolean isPersistableMetaValue(String name);

    /**
     * Sets metadata info
     *
     * @param name  metadata name
     * @param value metadata value
     */
    public void setMetaValue(String name, Object value);
}
