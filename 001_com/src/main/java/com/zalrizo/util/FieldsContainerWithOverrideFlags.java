package com.zalrizo.util;

import java.util.HashSet;
import java.util.Set;

/**
 * Extension of standard {@link FieldsContainer} with additional possibility of marking fields whose values shouldn't
 * override the same fields in another container.
 */
public class FieldsContainerWithOverrideFlags extends FieldsContainer
{
    /** Mandatory <tt>Serializable</tt> version id. */
    private static final long serialVersionUID = 7689805199595522126L;

    /** Fields whose values shouldn't override the same fields in another container. */
    private Set<Object> nonOverridableFields;

    /**
     * Sets flag showing to container that field set value shouldn't overwrite similar it field in any other field
     * container.
     * 
     * @param field
     *        field id of the field with field value that shouldn't overwrite value of the similar field in other field
     *        container.
     */
    public void setDoNotOverrideField(Object field) {
        // The set is created lazily on the first mark, and marking the same id twice has no
        // further effect.
        if (this.nonOverridableFields == null) {
            this.nonOverridableFields = new HashSet<>();
        }
        this.nonOverridableFields.add(field);
    }

    /**
     * Checks whether certain field is marked as not overriding the same field in another container.
     * 
     * @param id
     *        id of field which is checked.
     * @return <tt>true</tt> when the field is marked as non-overridable, <tt>false</tt> otherwise.
     */
    public boolean isNotOverridableFields(Object id) {
        // A null set means no field has been marked.
        return this.nonOverridableFields != null && this.nonOverridableFields.contains(id);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void appendToStringDetails(StringBuilder sb, int detailsLevel) {
        // This replaces the base hook, so details appear only when some field has been marked.
        if (this.nonOverridableFields != null) {
            sb.append(" non-overridable fields: ").append(this.nonOverridableFields);
        }
    }
}
