/*
 * Collects a field's attributes from DTD attribute declarations and turns them into ELT
 * version-specific field metadata. The parser is expected to call fieldStartMet, then attributeMet
 * for each attribute, then fieldEndMet. The instance fields carry state between those calls and
 * are reset at each field start. fieldEndMet builds a read-only or a plain metadata object,
 * depending on the inherited readOnly_ flag, attaches the value/description pairs and registers
 * the object with addFieldMetaData.
 */
package com.zalrizo.eltrader.util.xml.fields;

import com.zalrizo.eltrader.message.ELTFieldVersionSpecificMetaData;
import com.zalrizo.util.AbstractFieldMetaData;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.value.Value;
import com.zalrizo.util.xml.dtd.XMLDtdAttributeDecl;
import com.zalrizo.util.xml.fields.DefaultXMLFieldsMetaDataBuilder;

import java.util.HashMap;

/**
 * This class extends DefaultXMLFieldsMetaDataBuilder in order to obtain
 * the additional attributes of ELT fields:
 *      alias
 *      type
 */
public class ELTXMLVersionSpecificFieldsMetaDataBuilder 
        extends DefaultXMLFieldsMetaDataBuilder {
	/**
	 * Stays 0 when the field declares no FIXTag attribute.
	 */
	private int             fixTag;
    private int             representationTag;
    private int             representationTagMode;
    private int             validationStyle;
	private String          dataType;
    private String          alias;
    private String[]        valueOptions;
	/**
	 * One map is reused for every field: it is cleared at each field start, not recreated.
	 */
	private HashMap<String, String> valueDescriptions = new HashMap<String, String>();
    
	/*
	 * Store the information of a field.  All variables are reset
	 * when a new field is met.
	 */ 
	public void fieldStartMet(String fieldName) {
		fixTag  = 0;
        representationTag = 0;
        // Stays 2 unless a RepresentationTagMode attribute overrides it.
        representationTagMode = 2; // default behavior
		alias = "";
		dataType = "";
        validationStyle = 0;
        valueOptions = null;
        valueDescriptions.clear();
	 }
    
	/*
	 * Build the field read and add it to the metadata.
	 */ 
	public void fieldEndMet() {
		ELTFieldVersionSpecificMetaData newField;

		// The inherited readOnly_ flag selects the read-only subtype here, and the same flag later
		// guards the cast.
		if (readOnly_)
			newField = new ELTReadOnlyFieldVersionSpecificMetaData(fixTag, 
								                                   representationTag,
                                                                   representationTagMode,
                                                                   validationStyle,
								                                   "",
								                                   alias);
		else
			newField = new ELTFieldVersionSpecificMetaData(fixTag, 
								                           representationTag, 
                                                           representationTagMode,
                                                           validationStyle,
								                           "", 
								                           alias);

        // A value with no ValueDesc entry uses itself as its description, so value Q4 with no pair
        // is added as Q4 with description Q4.
        if (valueOptions != null) {
            for (String value : valueOptions) {
                String description = valueDescriptions.get(value);
                if (description == null)
                    description = value;
                
                newField.addValueInfo(value, description);
            }
        }

        newField.setType(dataType);
		// Interning lets fields with equal validation text share one String instance.
		String validationInfo = newField.getValidationInfo();
		if (validationInfo != null)
			newField.setValidationInfo(validationInfo.intern());
		// The cast holds because newField was built as the read-only subtype under this same flag.
		if (readOnly_)
			((ELTReadOnlyFieldVersionSpecificMetaData) newField).setReadOnly(true);
		addFieldMetaData(newField);

	 }
    
	/*
	 * Store the information of an attribute.
	 */ 
	public void attributeMet(XMLDtdAttributeDecl attDecl) {
		if(attDecl.getAttributeName().equals("FIXTag")) {
			// A non-numeric default makes Integer.parseInt throw NumberFormatException, which is
			// not caught here.
			fixTag = Integer.parseInt(attDecl.getDefaultValue());
		}
		else if(attDecl.getAttributeName().equals("Alias")) {
			alias = attDecl.getDefaultValue();
		}
		else if(attDecl.getAttributeName().equals("DataType")) {
			dataType = attDecl.getDefaultValue();
		}
		else if(attDecl.getAttributeName().equals("Value")) {
            // Takes the declaration's enumerated options, not its default value.
            valueOptions = attDecl.getOptions();
		}
		else if(attDecl.getAttributeName().equals("ValueDesc")) {
            // Descriptions are only matched to values in fieldEndMet, so Value and ValueDesc may
            // arrive in either order.
            setValueDescriptions(attDecl.getDefaultValue());
		}
        else if(attDecl.getAttributeName().equals("Validation")) {
			validationStyle = Value.convertValidationStyle(attDecl.getDefaultValue());
        }
        else if(attDecl.getAttributeName().equals("RepresentationTag")) {
			representationTag = Integer.parseInt(attDecl.getDefaultValue());
		}
        else if(attDecl.getAttributeName().equals("RepresentationTagMode")) {
			representationTagMode = AbstractFieldMetaData.convertStringToRepresentationTagMode(attDecl.getDefaultValue());
		}
	}
    
    /**
     * Parses semicolon-separated value=description pairs, so "Q4=quarter;Q1=first" maps Q4 to
     * quarter and Q1 to first.
     */
    protected void setValueDescriptions(String valueDesc) {
        try {
            String[] valuesDescriptions;
            valuesDescriptions = UtilityFunctions.getTokens(valueDesc, ";", true);
            if (valuesDescriptions.length == 0)
                return;

            for (String valueDescription : valuesDescriptions) {
                //valueDescription is like Q4=quarter
                int index = valueDescription.indexOf('=');
                // A token without '=' gives an index of -1, so substring throws and the catch
                // below logs the whole string. Pairs stored before that token remain in the map.
                String value = valueDescription.substring(0, index);
                // Only the first '=' splits the token, so "A=x=y" maps A to "x=y".
                String description = valueDescription.substring(index + 1);
                valueDescriptions.put(value, description);
            }
        }
        catch (Exception ex) {
            // Parse errors are logged and not rethrown, so the field is still built with whatever
            // descriptions were stored.
            GlobalSystem.getLogFacility().error().write(new Object[] {
                "Error reading FieldsMetaData from the dtd file:\n",
                "      valid values-descriptions pairs contains error\n",
                "String: " + valueDesc
            });
        }
    }
    
    
}
