/*
 * Base metadata for table fields that also creates the field instance it describes. After the
 * setters have filled in the metadata, initialize reflectively constructs the class named by
 * getClassName, passing this metadata to its IRPTTableFieldMetaData constructor. It then registers
 * the field class with the metadata class. The frontend flag is stored as a boolean but read and
 * written as a string.
 */
package com.zalrizo.report.table.fields;

import com.zalrizo.report.RPTMetaDataException;
import com.zalrizo.report.table.IRPTTableField;
import com.zalrizo.util.BaseFieldMetaData;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.metadata.FieldTypesRegistry;
import com.zalrizo.util.value.Value;

/**
 * Common metadata for table fields.
 * 
 * 
 */
public class RPTTableFieldMetaData extends BaseFieldMetaData implements IRPTTableFieldMetaData {

    /**
     * Null until initialize runs, and stays null when no class name is set.
     */
    protected IRPTTableField fieldInstance_;

    private boolean frontendField;

    public RPTTableFieldMetaData() {
        super();
    }

    public RPTTableFieldMetaData(Object attrs) {
        super(attrs);
    }

    public IRPTTableField getFieldInstance() {
        return fieldInstance_;
    }

    /**
     * Initializes table field instance.
     *
     * @throws java.lang.Exception
     */
    public void initialize() throws Exception {
        fieldInstance_ = createFieldInstance();
        // With no instance, null is registered as the field class.
        FieldTypesRegistry.getInstance().registerFieldAndMetaData(
        		fieldInstance_ != null ? fieldInstance_.getClass() : null, getClass());
    }

    protected IRPTTableField createFieldInstance() throws Exception {
        return getClassName() != null
                ? (IRPTTableField) UtilityFunctions.createInstance(getClassName(), new Class[]{IRPTTableFieldMetaData.class}, new Object[]{this})
                : null;
    }

    @Override
    public String toString() {
		StringBuilder sb = new StringBuilder(getClass().getSimpleName());
		sb.append(": name = ");
		sb.append(getIdentifier());
		sb.append(" type = ");
		sb.append(Value.convertTypeToString(getType()));
		// Example: values 1 and 2, with only 1 described as One, append "1 = One" and "2" on
		// separate lines inside the brackets.
		Object[] values = getValueArray();
		if (values != null) {
			sb.append("\nvalid values : [\n");
			for (int i = 0; i < values.length; i++) {
				Object descr = getValueDescription(values[i]);
				sb.append(values[i].toString());
				if (descr != null) {
					sb.append(" = ").append(descr);
				}
				sb.append("\n");
			}
			sb.append("]");
		}
		return sb.toString();
    }

    @Override
    public void setIdentifier(String identifier) {
        super.setIdentifier(identifier);
    }

	
    /**
     * Whether this is a frontend field.
     */
	public boolean isFrontendField() {
		return frontendField;
	}

	public void setFrontendField(String value) {
		// Boolean.valueOf gives true only for "true" in any letter case; null and any other text
		// give false.
		frontendField = Boolean.valueOf(value);
	}

	@Override
	public void checkStructure() throws RPTMetaDataException {
	}

	public String getFrontendField() {
		return String.valueOf(isFrontendField());
	}
}
