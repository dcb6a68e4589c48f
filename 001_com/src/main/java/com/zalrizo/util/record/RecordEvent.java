package com.zalrizo.util.record;

import java.util.EventObject;

public class RecordEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    /**
     * Only these five values pass checkAction; any other action is rejected with
     * IllegalArgumentException.
     */
    public static final int ACTION_FIELDS_ADDED = 0;
    public static final int ACTION_FIELDS_UPDATED = 1;
    public static final int ACTION_FIELDS_REMOVED = 2;
    /*! Use when record's fields are all known both on model and listener sides. */
    public static final int ACTION_RECORD_CHANGED = 3;
    /*! Use when structure of the record is changed. */
    public static final int ACTION_STRUCTURE_CHANGED = 4;

    private int action;
    private Object[] fieldIds = null;

    /**
     * This constructor skips setFieldIds, so getFieldIdentifiers returns null for events made
     * here.
     */
    public RecordEvent(IRecordModel model) {
        super(model);

        setAction(ACTION_RECORD_CHANGED);
    }

    public RecordEvent(IRecordModel model, Object[] fieldIds, int action) {
        super(model);
        // The action must be set first, because setFieldIds uses it to decide whether null is
        // allowed.
        setAction(action);
        setFieldIds(fieldIds);
     }

    protected void setFieldIds(Object[] fieldIds) {
        // Null identifiers are accepted only for ACTION_STRUCTURE_CHANGED, and then fieldIds stays
        // null.
        if (getAction() != ACTION_STRUCTURE_CHANGED && fieldIds == null)
            throw new IllegalArgumentException("Field identifier array cannot be null in this case");

        if (fieldIds != null)
            this.fieldIds = fieldIds;
    }

    protected void setAction(int value) {
        checkAction(value);
        action = value;
    }

    protected void checkAction(int value) {
        switch (value) {
        case ACTION_FIELDS_ADDED:
        case ACTION_FIELDS_UPDATED:
        case ACTION_FIELDS_REMOVED:
        case ACTION_RECORD_CHANGED:
        case ACTION_STRUCTURE_CHANGED:
            break;
        default:
            throw new IllegalArgumentException("Action value " + value + " is unacceptable");
        }
    }

    /**
     * Returns model that is source of this event.
     *
     * @return model that is source of this event.
     */
    public IRecordModel getSourceModel() {
        // The cast cannot fail, since both constructors take an IRecordModel as source.
        return (IRecordModel)getSource();
    }

    /**
     * Returns action that occured in a
     * record model.
     *
     * @see IRecordModel
     * @return action that occured in a
     * record model.
     */
    public int getAction() {
        return action;
    }

    /**
     * Returns identifiers of fields that have been
     * changed in the record.
     *
     * @return identifiers of fields that have been
     * changed in the record.
     */
    public Object[] getFieldIdentifiers() {
        // Returns the stored array itself, so a change made by one listener is seen by later ones.
        return fieldIds;
    }

}
