package com.zalrizo.eltrader.engine.router;

import com.zalrizo.eltrader.engine.ELTConnectionName;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.eltrader.util.ELTUtilityFunctions;
import com.zalrizo.util.AbstractFieldMetaData;
import com.zalrizo.util.value.Value;
import com.zalrizo.util.xml.XMLData;

/**
 * Simple connection name provider which takes destination connection name from specified field,
 * which should be of String type.
 */
public class ELTDefaultConnectionNameProvider implements IELTConnectionNameProvider
{
	private static final String FIELD_NAME_ATTRIBUTE = "fieldName";
	
	/**
	 * Tag 128 is used when no fieldName attribute is configured.
	 */
	private int	fieldTag = 128;		// Default field tag
	
	/**
	 * Simply sets field name to use to take destination connection name from.
	 */
	@Override
	public void initialize( XMLData config )
	{
		String fieldName = config.getAttributeStringValue( FIELD_NAME_ATTRIBUTE );
		
		if ( fieldName != null )
		{
			AbstractFieldMetaData field = ELTUtilityFunctions.getMetaDataForField( fieldName );
			
			// The field must be known and of a type represented as a string; otherwise
			// configuration is rejected.
			if ( field == null || !Value.isTypeRepresentedAsString( field.getType() ) )
			{
				throw new IllegalArgumentException( "Invalid field name: " + fieldName + "." );
			}
			else
			{
				this.fieldTag = field.getTag();
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see com.zalrizo.eltrader.engine.router.IELTConnectionNameProvider#getDestinationForOrderMessage(com.zalrizo.eltrader.message.ELTMessage)
	 */
	@Override
	public ELTConnectionName getDestinationForOrderMessage( ELTMessage msg )
	{
		return getConnectionNameFromMessage( msg );
	}
	
	/* (non-Javadoc)
	 * @see com.zalrizo.eltrader.engine.router.IELTConnectionNameProvider#getDestinationsForNonOrderMessage(com.zalrizo.eltrader.message.ELTMessage)
	 */
	@Override
	public ELTConnectionName[] getDestinationsForNonOrderMessage( ELTMessage msg )
	{
		ELTConnectionName name = getConnectionNameFromMessage( msg );
		
		// Unlike the order path, a missing name gives a null array rather than an array holding
		// null.
		return name != null? new ELTConnectionName[]{ name } : null;
	}
	
	
	//
	// Private helper methods.
	//
	private ELTConnectionName getConnectionNameFromMessage( ELTMessage msg )
	{
		ELTConnectionName name = null;
		Value v = msg.getFieldValueIfSet( this.fieldTag );
		
		// Fields that are set but hold a null value give no destination, the same as unset fields.
		if ( v != null && !v.isNull() )
		{
			name = new ELTConnectionName( v.stringValue() );
		}
		
		return name;
	}
}
