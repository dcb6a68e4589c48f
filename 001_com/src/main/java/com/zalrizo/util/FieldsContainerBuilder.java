package com.zalrizo.util;

/**
 * Builder for field container.
 */
public class FieldsContainerBuilder {

    /**
     * Field container that is being build.
     */
    private FieldsContainer container;

    /**
     * Starts process for building the whole object.
     * 
     * @return self.
     */
    public FieldsContainerBuilder start() {
        // Each call starts a fresh container, and a container returned by finish earlier is not
        // affected.
        this.container = new FieldsContainer();
        return this;
    }

    /**
     * Finishes creation process and returns built object.
     * 
     * @return built object.
     */
    public FieldsContainer finish() {
        // Returns the live container, so further setFieldValue calls on the builder still change
        // it until start is called again. Before start, the field is null.
        return this.container;
    }

    /**
     * Sets value for certain field in the container.
     * 
     * @param id
     *        id of field which is set.
     * @param value
     *        new field value.
     * @return self.
     */
    public FieldsContainerBuilder setFieldValue(Object id, String value) {
        // Calling any setter before start throws, because the container is still null.
        this.container.setFieldValue(id, value);
        return this;
    }

    /**
     * Sets value for certain field in the container.
     * 
     * @param id
     *        id of field which is set.
     * @param value
     *        new field value.
     * @return self.
     */
    public FieldsContainerBuilder setFieldValue(Object id, double value) {
        this.container.setFieldValue(id, value);
        return this;
    }

    /**
     * Sets value for certain field in the container.
     * 
     * @param id
     *        id of field which is set.
     * @param value
     *        new field value.
     * @return self.
     */
    public FieldsContainerBuilder setFieldValue(Object id, boolean value) {
        this.container.setFieldValue(id, value);
        return this;
    }

    /**
     * Sets value for certain field in the container.
     * 
     * @param id
     *        id of field which is set.
     * @param value
     *        new field value.
     * @return self.
     */
    public FieldsContainerBuilder setFieldValue(Object id, char value) {
        this.container.setFieldValue(id, value);
        return this;
    }

    /**
     * Sets value for certain field in the container.
     * 
     * @param id
     *        id of field which is set.
     * @param value
     *        new field value.
     * @return self.
     */
    public FieldsContainerBuilder setFieldValue(Object id, long value) {
        this.container.setFieldValue(id, value);
        return this;
    }

}
