/*
 * Base metadata for tree fields. initialize builds the field object reflectively from the
 * configured class name, passing this metadata to the one-argument constructor, and registers the
 * field class with this metadata class. getFieldInstance returns null until initialize has run.
 * checkStructure does nothing here and is extended by subclasses. toString lists the identifier,
 * the type and any valid values with their descriptions. The frontend flag is stored as a boolean
 * but set and read as text.
 */
package com.zalrizo.report.tree.fields;

import com.zalrizo.report.RPTMetaDataException;
import com.zalrizo.report.tree.IRPTTreeField;
import com.zalrizo.util.BaseFieldMetaData;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.metadata.FieldTypesRegistry;
import com.zalrizo.util.value.Value;

public class RPTTreeFieldMetaData extends BaseFieldMetaData implements IRPTTreeFieldMetaData {
    
    
	private IRPTTreeField fieldInstance = null;
    
    private boolean frontendField;
    
	public RPTTreeFieldMetaData() {
		super();		
	}
	
    public RPTTreeFieldMetaData (Object identifier) {
        super (identifier);               
    }
    
    /**
     * initialize field and register field class
     */
    public void initialize () throws Exception {
    	fieldInstance = createFieldInstance();
    	// With no class name, null is registered as the field class for this metadata class.
    	FieldTypesRegistry.getInstance().registerFieldAndMetaData(((fieldInstance != null) ? fieldInstance.getClass() : null), getClass());
    }

    public IRPTTreeField getFieldInstance() {
        return fieldInstance;
    }
    
    protected IRPTTreeField createFieldInstance() throws Exception {    	    
        // The named class needs a constructor taking IRPTTreeFieldMetaData; failures from
        // createInstance propagate as Exception.
        return getClassName() != null
                ? (IRPTTreeField) UtilityFunctions.createInstance(getClassName(), new Class[] { IRPTTreeFieldMetaData.class }, new Object[] { this })
                : null;
    }    

    public void checkStructure() throws RPTMetaDataException {

    }

    public String toString() {
        StringBuffer buf = new StringBuffer(getClass().getName() + "   name = ");
        buf.append(getIdentifier());
        buf.append(" type = ");
        buf.append(Value.convertTypeToString(getType()));

        Object[] vv = getValueArray();
        if (vv != null) {
            buf.append ("\nvalid values : [\n");
            for (int i = 0; i < vv.length; i++) {
                // getValueDescription must return non-null for each valid value, or toString
                // throws NullPointerException.
                String description = getValueDescription(vv[i]).toString();

                buf.append(vv[i].toString());
                buf.append(" = ");
                buf.append(description);
                buf.append("\n");
            }
            buf.append ("]");
        }

        return buf.toString();
    }

    public void setIdentifier(String identifier) {
        super.setIdentifier(identifier);
    }
    
    public boolean isFrontendField() {
		return frontendField;
	}
    
    public void setFrontendField(String isFrontendField) {
		// Boolean.valueOf gives true only for "true" in any letter case; null or any other text
		// gives false.
		this.frontendField = Boolean.valueOf(isFrontendField);
	}
    
    public String getFrontendField() {
		return String.valueOf(isFrontendField());
	}
}
