package com.zalrizo.eltrader.engine.fix.fixml;

import com.zalrizo.eltrader.engine.ELTEngineDefs;

/**
 * Class FixmlConverterDefs represents accumulation of configuration literals
 * for FixmlConverter class. It's also a point of easy change XML-config's
 * parameters and structure. 
 */
public class FixmlConverterDefs extends ELTEngineDefs
{
	/**
     * Private Constructor will prevent the instantiation of this class directly.
     */
    private FixmlConverterDefs()
    {
    }
	

	/**
	 * Flags select header or trailer handling.
	 */
	public static final boolean FOR_HEADER = true; 
	public static final boolean FOR_TRAILER = false;
	
    public static final String FIXML = "FIXML";
    public static final String FIXML_MESSAGE = "FIXMLMessage";

    public final static String APP_MESSAGE = "ApplicationMessage";
    public final static String HEADER = "Header";
    public final static String TRAILER = "Trailer";

    public final static String FIXTAG_ATTRIBUTE = "FIXTag";
    public final static String VALUE_ATTRIBUTE = "Value";
    public final static String DATATYPE_ATTRIBUTE = "DataType";

    /**
     * FIX tag 35 (MsgType); DTD elements with this default FIXTag define message types.
     */
    public final static String MESSAGE_TAG = String.valueOf(35);

    public static final String CFG_GROUPLIST = "GroupList";
    public static final String CFG_GROUP_TAG = "fixTag";
    
    /** Description of MultiValueStringElement section in config. */
    public static final String CFG_MV_STRING_LIST = "MultiValueStringList";
    public static final String CFG_MV_STRING_ELEMENT = "MultiValueStringElement";
    public static final String CFG_MV_ELEMENT_NAME = "name";
    public static final String CFG_MV_ELEMENT_TAG = "fixTag";
    
    /** Description of Custom section in config. */
    public static final String CUSTOM_SECTION = "Custom";
    public static final String CUSTOM_FIELD = "CustomField";
    
    public static final String CFG_INTERNAL_FIELD_LIST = "InternalFieldList";
    public static final String CFG_INTERNAL_FIELD = "InternalField";
    
    /** Custom Section**/
    // Custom section structure
    public static final String CUSTOM_SECTION_PATH[] = { CUSTOM_SECTION, CUSTOM_FIELD, VALUE_ATTRIBUTE };
    /**
     * One flag per section level: Custom is single, CustomField repeats.
     */
    public static final Boolean CUSTOM_SECTION_REP_LIST[] = { new Boolean(false), new Boolean(true) };
    /** End Custom Section**/
    
    
    /** FIX tag for compound structures **/ 
    public final static int DEFAULT_GROUP_TAG = 0;
    /**
     * Shared by all field structures so mixed-type equals comparisons stay consistent with
     * hashing.
     */
    public final static int DEFAULT_HASH_CODE = 0;
    /** The fix tag that do not depend on message type **/
    public static final Integer NOT_DEPENDS_ON_TAG = new Integer(-1);

    /** Multi Value String Delimeter */
    public static final String MV_STRING_DELIMETER = " ";
    
    /** Error messages **/
    public static final String FIX_TO_FIXML_ERROR = "Cannot convert this message into FIXML, because it doesn't contain field with tag ";
    public static final String MESSAGE_NULL_POINTER_ERROR = "Convertion error: Message is null";   
    public static final String FIXML_FORMAT_ERROR = "Passed Message is not in FIXML format"; 
    public static final String UNKNOWN_MESSAGE_ERROR = "Cannot convert message because of unknown message type: "; 
    public static final String UNKNOWN_FIXTAG_ERROR = "Unknown FIX tag value: ";
    public static final String NO_MESSAGE_NAME_ERROR = "Passed message doesn't contain message's name";

}
