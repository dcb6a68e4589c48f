/*
 * Serializable configuration of a condition trigger: identifier, output and firing-info templates,
 * output field ids, metadata id and accepted source actions. Field metadata is resolved lazily
 * from the metadata id and cached in a transient field, so it is looked up again after
 * deserialization. createCondition builds expressions for the trigger condition, and
 * checkStructure checks the output field ids against the metadata. equals and hashCode cover the
 * six constructor values but not the text-generation or compile flags.
 */
package com.zalrizo.report.trigger;

import com.zalrizo.report.RPTAbstractElementSpec;
import com.zalrizo.report.RPTElementStructureException;
import com.zalrizo.report.fields.RPTCompilableExpression;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.trigger.util.RPTTriggerUtilities;
import com.zalrizo.report.util.fields.RPTUnknownFieldException;
import com.zalrizo.security.util.SecurityUtilities;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.text.TextFormatter;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public abstract class RPTConditionTriggerElementSpec
    extends RPTAbstractElementSpec
    implements IRPTTriggerElementSpec, IRPTTriggerSourceActions
{
    private static final long serialVersionUID = 1L;
    
    protected Object triggerId_;
    protected String triggerOutputTemplate_;
    protected String firingInfoOutputTemplate_;
    protected Object[] outputFieldIds_;
    protected Object metaDataId_;
    /**
     * Holds SOURCE_ACTION_ codes; null is allowed and is treated as a distinct value in equals and
     * hashCode.
     */
    protected int[] acceptedSourceActions_;
    /**
     * Stored inverted, so the default false means text generation is enabled.
     */
    private boolean textGenerationDisabled;
    /**
     * Copied onto each condition built by createCondition; false by default.
     */
    private boolean compile;
    /**
     * Cache filled by getFieldsMetaData or setFieldsMetaData; as a transient field it is not
     * serialized.
     */
    private transient IFieldsMetaData fieldsMetaData;

    /**
     * The arrays are kept by reference, not copied.
     */
    public RPTConditionTriggerElementSpec( Object _triggerId, String _triggerOutputTemplate,
        String _firingInfoOutputTemplate, Object _metaDataId, Object[] _outputFildIds,
        int[] _acceptedSourceActions )
    {
        triggerId_ = _triggerId;
        triggerOutputTemplate_ = _triggerOutputTemplate;
        firingInfoOutputTemplate_ = _firingInfoOutputTemplate;
        outputFieldIds_ = _outputFildIds;
        metaDataId_ = _metaDataId;
        acceptedSourceActions_ = _acceptedSourceActions;
    } // end constructor
    
    public void setTriggerId( Object _v )
    {
        triggerId_ = _v;
    }
    
    public Object getTriggerId()
    {
        return triggerId_;
    } // end getTriggerId

    public String getTriggerOutputTemplate()
    {
        return triggerOutputTemplate_;
    } // end getTriggerOutputTemplate
    
    /**
     * Returns the internal array itself, so changes to it also affect equals and hashCode.
     */
    public Object[] getOutputFieldIds()
    {
        return outputFieldIds_;
    } // end getOutputFieldsIds

    public void setOutputFieldIds( Object[] _v )
    {
        outputFieldIds_ = _v;
    } // end setOutputFieldIds
    
    public String getFiringInfoOutputTemplate()
    {
        return firingInfoOutputTemplate_;
    } // end getFiringInfoOutputTemplate
    
    /**
     * Specify that created expressions for the trigger should be immediately compiled.<br>
     * By default compilation is disabled.
     */
    public void setCompile( boolean _compile )
    {
        this.compile = _compile;
    }

    public int hashCode()
    {
        // Folds six fields with multiplier 31 and uses 1234 for any null field; for example the
        // trigger id hash ends up multiplied by 31 five times, while the accepted actions hash is
        // added last unmultiplied. Arrays are hashed by content to match Arrays.equals.
        return 31
            * ( 31
                * ( 31
                    * ( 31 * ( 31 * ( ( triggerId_ != null ) ? triggerId_.hashCode() : 1234 )
                        + ( ( triggerOutputTemplate_ != null ) ? triggerOutputTemplate_.hashCode()
                            : 1234 ) ) + ( ( firingInfoOutputTemplate_ != null ) ? firingInfoOutputTemplate_
                        .hashCode()
                        : 1234 ) ) + ( ( metaDataId_ != null ) ? metaDataId_.hashCode() : 1234 ) )
                + ( ( outputFieldIds_ != null ) ? Arrays.hashCode( outputFieldIds_ ) : 1234 ) )
            + ( ( acceptedSourceActions_ != null ) ? Arrays.hashCode( acceptedSourceActions_ )
                : 1234 );
    } // end hashCode

    public boolean equals( Object o )
    {
        if ( this == o )
            return true;

        // Requires the exact same runtime class, so a subclass instance never equals a parent
        // instance.
        if ( ( o == null ) || !o.getClass().equals( getClass() ) )
            return false;

        RPTConditionTriggerElementSpec spec = (RPTConditionTriggerElementSpec)o;

        if ( triggerId_ == null ? spec.getTriggerId() != null : !triggerId_.equals( spec.getTriggerId() ) )
            return false;

        if ( triggerOutputTemplate_ == null ? spec.getTriggerOutputTemplate() != null : !triggerOutputTemplate_
            .equals( spec.getTriggerOutputTemplate() ) )
            return false;

        if ( firingInfoOutputTemplate_ == null ? spec.getFiringInfoOutputTemplate() != null
            : !firingInfoOutputTemplate_.equals( spec.getFiringInfoOutputTemplate() ) )
            return false;

        if ( metaDataId_ == null ? spec.metaDataId_ != null : !metaDataId_.equals( spec.metaDataId_ ) )
            return false;

        // Arrays are compared element by element, not by reference.
        if ( outputFieldIds_ == null ? spec.getOutputFieldIds() != null : !Arrays.equals(
            outputFieldIds_, spec.getOutputFieldIds() ) )
            return false;
        
        if ( acceptedSourceActions_ == null ? spec.acceptedSourceActions_ != null : !Arrays.equals(
            acceptedSourceActions_, spec.acceptedSourceActions_ ) )
            return false;

        return true;
    } // end equals

    public Object getMetaDataIdentifier()
    {
        return metaDataId_;
    } // end getMetaDataIdentifier
    
    public int[] getAcceptedSourceActions()
    {
        return acceptedSourceActions_;
    } // end getAcceptedSourceActions

    public String toString()
    {
        // Subclasses extend toStringImpl to add their own fields inside this frame.
        return "Trigger Specification " + this.getClass().getName() + ":\n[" + toStringImpl() + "]";
    } // end toString

    /**
     * This method should be called only by toString()
     * 
     * @return the string representation of this element.
     */
    protected String toStringImpl()
    {
        StringBuilder builder = new StringBuilder();

        builder.append( "\nTrigger identifier: " ).append( triggerId_ );
        builder.append( "\nMatadata identifier: " ).append( metaDataId_ );
        builder.append( "\nTrigger output template: " ).append( triggerOutputTemplate_ );
        builder.append( "\nFiring info output template: " ).append( firingInfoOutputTemplate_ );

        return builder.toString();
    } // end toStringImpl
    
    public IFieldsMetaData getFieldsMetaData()
    {
        // The first call looks metadata up by identifier; a null result is not cached, so the next
        // call looks it up again.
        if (fieldsMetaData == null)
        	fieldsMetaData = RPTTriggerUtilities.getFieldsMetaData( getMetaDataIdentifier() );
        
        return fieldsMetaData;
    } // end getFieldsMetaData
    
    /**
     * Setting metadata directly skips the lookup.
     */
    public void setFieldsMetaData(IFieldsMetaData fieldsMetaData) {
        this.fieldsMetaData = fieldsMetaData;
    }

    public Set<String> getFieldNames()
    {
        final Set<String> result = new HashSet<String>();
        // Only keys of the firing info template are collected; the set is empty when text
        // generation is disabled.
        if ( isTextGenerationEnabled() )
            UtilityFunctions.addAll( result, new TextFormatter()
                .getKeys( getFiringInfoOutputTemplate() ) );
        return result;
    } // end getFieldNames

    public void setTextGenerationEnabled( boolean _enabled )
    {
        textGenerationDisabled = ! _enabled;
    }
    
    public boolean isTextGenerationEnabled()
    {
        return !textGenerationDisabled;
    }

    protected RPTCompilableExpression createCondition( String conditionCode )
    {
        // An empty code yields the always-true default condition; conditionCode must not be null.
        if ( conditionCode.isEmpty() )
        {
            return createDefaultCondition();
        }
        else
        {
            try
            {
                // System variables are expanded before the expression is built with the trigger id
                // and the field metadata.
                RPTCompilableExpression condition = new RPTCompilableExpression( 
                		getTriggerId(), 
                		SecurityUtilities.expandSystemVariables(conditionCode), 
                		11, getFieldsMetaData() );
                condition.setCompile( compile );
                
                return condition;
            }
            catch ( Exception e )
            {
                // A condition that fails to build is logged and reported to the caller.
                GlobalSystem.getLogFacility().error().write( e );
                throw new IllegalArgumentException( e );
            }
        }
    }
    
    protected RPTCompilableExpression createDefaultCondition() {
        try
        {
            // This anonymous subclass returns true for every record without evaluating its
            // expression text.
            return new RPTCompilableExpression( getTriggerId(), "1=1",
                    11, getFieldsMetaData() )
            {
                public boolean getBooleanValue( IRPTRecord _record )
                {
                    return true;
                }
            };
        }
        catch ( Exception e )
        {
            // A failure here surfaces as an Error, unlike createCondition, which throws
            // IllegalArgumentException.
            throw new Error( e );
        }

    }

	@Override
	public void checkStructure()
			throws RPTElementStructureException {
		// Null output field ids pass; otherwise the first id missing from the metadata raises
		// RPTElementStructureException wrapping RPTUnknownFieldException.
		if ( null != this.outputFieldIds_ ) {
			IFieldsMetaData fieldsMetaData = getFieldsMetaData();
			for ( Object outputFieldId: outputFieldIds_ ) {
				if ( !fieldsMetaData.fieldExists( outputFieldId ) ) {
					throw new RPTElementStructureException( new RPTUnknownFieldException( outputFieldId, getMetaDataIdentifier() ) );
				}
			}
		}
	}
}
