package com.zalrizo.report.record;

import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.RPTAbstractElementSpec;
import com.zalrizo.report.RPTElementStructureException;
import com.zalrizo.report.filter.BoolExprRowFilter;
import com.zalrizo.report.filter.IRowFilter;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.expr.bool.BoolExpr;
import com.zalrizo.util.expr.bool.ValueBoolExpr;
import com.zalrizo.util.metadata.IMetaData;
import com.zalrizo.util.metadata.MetaDataRegistry;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * Specification for record fields filters.
 */
public class RPTRecordFilterElementSpec extends RPTAbstractElementSpec
{
    private static final long serialVersionUID = -3797600900988944722L;

    /**
     * Specified filter as IRowFilter, the main actor of a record filtration.
     */
    protected transient IRowFilter rowFilter_;

    /**
     * Specified whether removing events should be generated.
     */
    protected boolean shouldGenerateRemoveEvent_;

    /**
     * Specified whether updating events should be sent further.
     * <p>
     * Note: by default this flag should be set on true to keep old behaviour, but
     * allow changing it without necessity it in the typical use cases.
     * </p>
     */
    protected boolean shouldSendUpdatingEvents_;

    /**
     * Identifier of "virtual" meta data for filtered records.
     * By default is equal with identifier of fields meta data of
     * input records.
     * @see IRPTRecordFilterMetaData
     */
    protected Object recordMetaDataIdentifier_;

    /**
     * Moving fields identifiers.
     * These fields are used for generating moving event.
     * Actually this property defines which of the fields of output
     * record should be checked for changes(one of the fields of output record was changed
     * => generate RPTMoving record.
     */
    protected Object[] movingFieldIds_;
    
    protected RPTRecordFilterElementSpec(){}
    /**
     * Copy constructor.
     */
    public RPTRecordFilterElementSpec(RPTRecordFilterElementSpec other)
    {
        setRowFilter(other.getRowFilter());
        shouldGenerateRemoveEvent_ = other.shouldGenerateRemoveEvent_;
        shouldSendUpdatingEvents_ = other.shouldSendUpdatingEvents_;
        // The array is shared with the other spec, not copied.
        movingFieldIds_ = other.movingFieldIds_;
        recordMetaDataIdentifier_ = other.getRecordFilterMetaDataIdentifier();
    }

    /**
     * Creates specification for the passed filter expression.
     * @param boolExpr the filter expression.
     * @param identifier the filter metadata identifier.
     */
    public RPTRecordFilterElementSpec(BoolExpr boolExpr, Object identifier)
    {
        this(boolExpr, identifier, true);
    }

    /**
     * Creates specification for the passed filter expression.
     * @param identifier the filter metadata identifier.
     */
    public RPTRecordFilterElementSpec(IRowFilter filter, Object identifier)
    {
        this(filter, identifier, true);
        
    }

    /**
     * Creates specification for the passed filter expression.
     * @param boolExpr the filter expression.
     * @param identifier the filter metadata identifier.
     * @param shouldGenerateRemoveEvent the flag defines whether RemoveEvent should be generated.
     */
    public RPTRecordFilterElementSpec(BoolExpr boolExpr, Object identifier, boolean shouldGenerateRemoveEvent)
    {
        this(new BoolExprRowFilter(boolExpr), identifier, shouldGenerateRemoveEvent, true);
    }

    /**
     * Creates specification for the passed filter expression.
     *
     * @param filter the filter expression.
     * @param identifier the filter metadata identifier.
     * @param shouldGenerateRemoveEvent the flag defines whether RemoveEvent should be generated.
     *
     */
    public RPTRecordFilterElementSpec(IRowFilter filter, Object identifier, boolean shouldGenerateRemoveEvent)
    {
        this(filter, identifier, shouldGenerateRemoveEvent, true);
    }

    /**
     * Creates specification for the passed filter expression.
     *
     * @param rowFilter the filter expression.
     * @param identifier the filter metadata identifier.
     * @param shouldGenerateRemoveEvent the flag whether RemoveEvent should be generated.
     * @param shouldSendUpdatingEvents the flag whether updating events should be sent further
     *
     */
    public RPTRecordFilterElementSpec(IRowFilter rowFilter, Object identifier, boolean shouldGenerateRemoveEvent,
        boolean shouldSendUpdatingEvents)
    {
        setRowFilter(rowFilter);
        shouldGenerateRemoveEvent_ = shouldGenerateRemoveEvent;
        shouldSendUpdatingEvents_ = shouldSendUpdatingEvents;
        recordMetaDataIdentifier_ = identifier;
        // This throws if rowFilter is null. A filter with no metadata receives the metadata
        // resolved from the identifier.
        if (rowFilter_.getFieldsMetaData() == null)
            rowFilter_.setFieldsMetaData(getFieldsMetaData());
    }

    /**
     * Creates an empty spec for a specific metadata.
     * @param identifier the filter metadata identifier.
     */
    public RPTRecordFilterElementSpec(Object identifier)
    {
        // This also replaces the row filter with an expression built only from the metadata, so
        // canFilter depends on whether that filter is empty.
        setRecordFilterMetaDataIdentifier(identifier);
        shouldSendUpdatingEvents_ = true;
    }

    public void setRowFilter(IRowFilter rowFilter)
    {
        rowFilter_ = rowFilter;
    }

    protected void addOutgoingEventClasses(ArrayList classes, IRPTStateQuery parent)
    {
        super.addOutgoingEventClasses(classes, parent);
        classes.add(RPTRecordEvent.class);
    }

    public Object getRecordFilterMetaDataIdentifier()
    {
        return recordMetaDataIdentifier_;
    }

    public boolean getShouldGenerateRemoveEvents()
    {
        return shouldGenerateRemoveEvent_;
    }

    public boolean shouldSendUpdatingEvents()
    {
        return shouldSendUpdatingEvents_;
    }

    public void setRecordFilterMetaDataIdentifier(Object recordMetaDataIdentifier)
    {
        recordMetaDataIdentifier_ = recordMetaDataIdentifier;
        // Any filter that was set before is discarded on every identifier change.
        setRowFilter(new BoolExprRowFilter(new ValueBoolExpr(getFieldsMetaData())));
    }

    public Object[] getMovingFieldIdentifiers()
    {
        return movingFieldIds_;
    }

    public void setMovingFieldIdentifiers(Object[] fieldIds)
    {
        movingFieldIds_ = fieldIds;
    }

    public boolean canSendMovingEvents()
    {
        // Both a null and an empty array disable moving events.
        return movingFieldIds_ != null && movingFieldIds_.length > 0;
    }

    protected IFieldsMetaData getFieldsMetaData()
    {
        IMetaData fieldMetaData = getMetaData(getRecordFilterMetaDataIdentifier());

        if (fieldMetaData == null)
        {
            // An unregistered identifier falls back to the registry's default filter metadata. If
            // neither exists, the result is null.
            fieldMetaData = getDefaultMetaData();
        }

        return fieldMetaData != null ? fieldMetaData.getFieldsMetaData() : null;
    }

    public void checkStructure() throws RPTElementStructureException
    {
    }

    public Object clone()
    {
        return new RPTRecordFilterElementSpec(this);
    }

    public IRowFilter getRowFilter()
    {
        return rowFilter_;
    }
    
    public boolean canFilter()
    {
        return rowFilter_ != null && !rowFilter_.isEmpty();
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object other)
    {
        if (this == other)
        {
            return true;
        }

        if (!(other instanceof RPTRecordFilterElementSpec))
        {
            return false;
        }

        RPTRecordFilterElementSpec that = (RPTRecordFilterElementSpec) other;

        if (recordMetaDataIdentifier_ == null ? that.recordMetaDataIdentifier_ != null : !recordMetaDataIdentifier_
            .equals(that.recordMetaDataIdentifier_))
        {
            return false;
        }

        // Filters are compared by their text, not by object equality. This throws if either
        // rowFilter_ is null.
        return rowFilter_.toString().equals(that.rowFilter_.toString())
            && shouldGenerateRemoveEvent_ == that.shouldGenerateRemoveEvent_
            && shouldSendUpdatingEvents_ == that.shouldSendUpdatingEvents_
            && UtilityFunctions.propertiesEqual(movingFieldIds_, that.movingFieldIds_);
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        StringBuilder text = new StringBuilder();

        text.append("Record filter specification: [ ");

        String compactText = rowFilter_.toString();

        text.append("Expression: ");
        // An empty expression prints as "none".
        text.append(compactText.isEmpty() ? "none" : compactText);
        text.append(" ]");

        return text.toString();
    }

    private void writeObject(ObjectOutputStream stream) throws Exception
    {
        stream.defaultWriteObject();

        // Only the expression text is written, so the filter is rebuilt as a BoolExprRowFilter on
        // read, whatever its original type.
        stream.writeObject(rowFilter_.getExpressionText());
    }

    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException
    {
        stream.defaultReadObject();

        try
        {
            // Metadata is looked up again at read time from the deserialized identifier. A failure
            // is logged and leaves rowFilter_ null.
            setRowFilter(new BoolExprRowFilter(new ValueBoolExpr(getFieldsMetaData(), (String) stream.readObject())));
        }
        catch (Exception e)
        {
            GlobalSystem.getLogFacility().error().write(e);
        }
    }

    static public IMetaData getMetaData(Object identifier)
    {
        return MetaDataRegistry.getInstance().getMetaData(identifier);
    }

    static public IRPTRecordFilterMetaData getDefaultMetaData()
    {
        return MetaDataRegistry.getInstance().getDefaultMetaData(IRPTRecordFilterMetaData.class);
    }
}
