/*
 * Builds XML-related infrastructure exceptions. Each one carries an error code string and the
 * details for that code: the offending element or attribute, where it was found, its bad value,
 * the allowed values, a set of attribute names, or a resource name and type. The constructors and
 * static create methods differ only in which code they set and which fields they fill.
 * getValueProvider answers lookups by fixed key strings with those fields. main prints one
 * instance of most kinds after setting up the directory system.
 */
package com.zalrizo.util.xml;

import com.zalrizo.directory.DirectorySystem;
import com.zalrizo.util.IStringResourceProvider;
import com.zalrizo.util.IValueProvider;
import com.zalrizo.util.InfraException;

import java.util.Arrays;

public class XMLException extends InfraException
{
    private static final long serialVersionUID = 1L;

    /**
     * No-argument constructor used by the factories, which set the error code and fields after
     * construction.
     */
    protected XMLException(){}
    public XMLException( Throwable ex )
    {
        super(ex);
    }
    
    /**
     * Error codes passed to setErrorCode; the constructor or factory that picks each code decides
     * which detail fields get filled.
     */
    protected static final String ATTR_NOT_FOUND_IN_ELEMENT = "AttrNotFoundInElement";
    protected static final String ATTR_IN_ELEMENT_HAS_WRONG_VALUE = "AttrInElementHasWrongValue";
    protected static final String ATTR_IN_ELEMENT_CAN_BE = "AttrInElementCanBe";
    protected static final String ELEMENT_IS_EMPTY = "ElementIsEmpty";

    protected static final String ELEMENT_NOT_FOUND = "ElementNotFound";
    protected static final String ELEMENT_NOT_FOUND_IN_FILE = "ElementNotFoundInFile";
    protected static final String ELEMENT_NOT_FOUND_IN_ELEMENT = "ElementNotFoundInElement";
    protected static final String COULD_NOT_PARSE_DOCUMENT = "CouldNotParseDocument";
    protected static final String ONLY_ONE_ATTRIBUTE_ALLOWED = "OnlyOneAttributeAllowed";
    protected static final String ONE_OF_ATTRIBUTES_REQUIRED = "OneOfAttributesRequired";
    protected static final String THIS_IS_NOT_REQUIRED_RESOURCE = "ThisIsNotRequiredResource";

    /**
     * Keys accepted by the provider from getValueProvider; each maps to one detail field, except
     * ERROR, which maps to the triggering exception's message.
     */
    protected static final String OBJECT = "object";
    protected static final String LOCATION = "location";
    protected static final String VALUE = "value";
    protected static final String ERROR = "error";
    protected static final String SET_OF_WRONG_OBJECTS = "setOfWrongObjects";
    protected static final String ALLOWED_VALUES = "allowedValues";
    protected static final String RESOURCE_NAME = "resourceName";
    protected static final String RESOURCE_TYPE = "resourceType";

    /**
     * Detail fields; any that the chosen constructor or factory does not set stay null.
     */
    protected String wrongObject_;
    protected String[] setOfWrongObjects_;
    protected String wrongObjectLocation_;
    protected String wrongObjectValue_;
    protected Object[] allowedValues_;
    protected String resourceName_;
    protected String resourceType_;

    protected static IStringResourceProvider MessageProvider_;
    
    /**
     * Single-string form marks an empty element, with wrongObject naming it.
     */
    public XMLException( String wrongObject )
    {
        setErrorCode(ELEMENT_IS_EMPTY);   
        wrongObject_ = wrongObject;
    }

    /**
     * Two-string form means the attribute wrongObject is missing from the element named by
     * wrongObjectLocation; createAttributeNotFoundInElement sets the same code.
     */
    public XMLException( String wrongObject, String wrongObjectLocation )
    {
        setErrorCode(ATTR_NOT_FOUND_IN_ELEMENT);
        wrongObject_ = wrongObject;
        wrongObjectLocation_ = wrongObjectLocation;        
    }

    /**
     * Three-string form means the attribute has a bad value; createAttributeHasWrongValueInElement
     * delegates here.
     */
    public XMLException( String wrongObject, String wrongObjectLocation,
                         String wrongObjectValue )
    {
        setErrorCode(ATTR_IN_ELEMENT_HAS_WRONG_VALUE);
        wrongObject_ = wrongObject;
        wrongObjectLocation_ = wrongObjectLocation;
        wrongObjectValue_ = wrongObjectValue;
    }

    /**
     * Adds the allowed values, which the provider's ALLOWED_VALUES key renders as a list string;
     * for example {"Allowed1","Allowed2"} gives "[Allowed1, Allowed2]".
     */
    public XMLException( String wrongObject, String wrongObjectLocation,
                         String wrongObjectValue, Object[] allowedValues )
    {
        setErrorCode(ATTR_IN_ELEMENT_CAN_BE);
        wrongObject_ = wrongObject;
        wrongObjectLocation_ = wrongObjectLocation;
        wrongObjectValue_ = wrongObjectValue;
        allowedValues_ = allowedValues;
    }
    
    /**
     * A null cause selects the no-argument constructor instead of passing null to the cause
     * constructor. The parameter shadows the field, so result.resourceName_ is the line that
     * stores it.
     */
    public static XMLException createCouldNotParseDocument( String resourceName_,Throwable ex ) {
        XMLException result = (ex==null) ? new XMLException() : new XMLException(ex);
        result.setErrorCode(COULD_NOT_PARSE_DOCUMENT);
        result.resourceName_ = resourceName_;
        return result;
    }
    
    /**
     * The single-string constructor first sets ELEMENT_IS_EMPTY and stores the code name as the
     * wrong object. The next line replaces the code, so only wrongObject_ keeps that name.
     * createOneOfAttributesRequired works the same way.
     */
    public static XMLException createOnlyOneAttributeAllowed( String[] setOfWrongAttrs,String location ) {
        XMLException result = new XMLException(ONLY_ONE_ATTRIBUTE_ALLOWED);
        result.setErrorCode(ONLY_ONE_ATTRIBUTE_ALLOWED);
        result.setOfWrongObjects_ = setOfWrongAttrs;
        result.wrongObjectLocation_ = location;
        return result;
    }

    public static XMLException createOneOfAttributesRequired( String[] setOfWrongAttrs,String location ) {
        XMLException result = new XMLException(ONE_OF_ATTRIBUTES_REQUIRED);
        result.setErrorCode(ONE_OF_ATTRIBUTES_REQUIRED);
        result.setOfWrongObjects_ = setOfWrongAttrs;
        result.wrongObjectLocation_ = location;
        return result;
    }

    public static XMLException createElementNotFound( String elementName ) {
        XMLException result = new XMLException();
        result.setErrorCode(ELEMENT_NOT_FOUND);
        result.wrongObject_ = elementName;
        return result;        
    }

    public static XMLException createElementNotFoundInFile( String elementName,String fileName ) {
        XMLException result = new XMLException();
        result.setErrorCode(ELEMENT_NOT_FOUND_IN_FILE);
        result.wrongObject_ = elementName;
        result.wrongObjectLocation_ = fileName;
        return result;        
    }

    public static XMLException createElementNotFoundInElement( String elementName,String parentElementName ) {
        XMLException result = new XMLException();
        result.setErrorCode(ELEMENT_NOT_FOUND_IN_ELEMENT);
        result.wrongObject_ = elementName;
        result.wrongObjectLocation_ = parentElementName;
        return result;        
    }
    
    public static XMLException createThisIsNotRequiredResource( String rsName,String rsType ) {
        XMLException result = new XMLException();
        result.setErrorCode(THIS_IS_NOT_REQUIRED_RESOURCE);
        result.resourceName_ = rsName;
        result.resourceType_ = rsType;
        return result;
    }

    public static XMLException createAttributeNotFoundInElement( String attrName,String elementName ) {
        XMLException result = new XMLException();
        result.setErrorCode(ATTR_NOT_FOUND_IN_ELEMENT);
        result.wrongObject_ = attrName;
        result.wrongObjectLocation_ = elementName;
        return result;
    }

    public static XMLException createAttributeHasWrongValueInElement( String attrName,String elementName,String wronObjectValue  ) {
        return new XMLException(attrName,elementName,wronObjectValue);
    }
    
    /**
     * Returns a new anonymous provider on each call, and it reads the fields at lookup time. Keys
     * are tested in order by calling equals on the key, so a null key throws NullPointerException
     * and an unknown key yields null. The two array keys pass their array to Arrays.asList, which
     * throws NullPointerException for a null array, so they apply only when that field was set;
     * {"attr1","attr2"} becomes "[attr1, attr2]".
     */
    @Override
    public IValueProvider getValueProvider() {
        return new IValueProvider() {
            @Override
            public Object getValue( Object key ) {
                if( key.equals(OBJECT) ) return getWrongObject();
                if( key.equals(VALUE) ) return getWrongObjectValue();
                if( key.equals(LOCATION) ) return getWrongObjectLocation();
                if( key.equals(SET_OF_WRONG_OBJECTS)) return Arrays.asList(getSetOfWrongAttributes()).toString();
                if( key.equals(ALLOWED_VALUES)) return Arrays.asList(getAllowedValues()).toString();
                if( key.equals(RESOURCE_NAME)) return resourceName_;
                if( key.equals(RESOURCE_TYPE)) return resourceType_;
                if( key.equals(ERROR) ) return getTriggeringExceptionMessage();
                return null;
            }
        };
    }
    
    public String getWrongObject()
    {
        return wrongObject_;
    }

    public String getWrongObjectLocation()
    {
        return wrongObjectLocation_;
    }

    public String getWrongObjectValue()
    {
        return wrongObjectValue_;
    }

    /**
     * Returns the stored array itself, so changes made by the caller show up in this exception.
     */
    public String[] getSetOfWrongAttributes(){
        return setOfWrongObjects_;
    }

    public Object[] getAllowedValues()
    {
        return allowedValues_;
    }

    public String getResourceName() {
        return resourceName_;
    }

    public String getResourceType() {
        return resourceType_;
    }

    /**
     * Demo entry point: sets up the directory system under a fixed root, then prints one exception
     * built by each constructor and by several factories. Any failure, including directory setup,
     * is printed as a stack trace.
     */
    public static void main( String[] args )
    {
        try
        {
            String directoryRoot = 
               "/Acme/Releases/Acme/RPTInfra2.2/release/demo/Directory";

            DirectorySystem.initializeDefault( directoryRoot );

            String test_alg_attr_name = "testAttr";
            String test_alg_element_name = "TestElement";            
            String test_alg_file_name = "test.file";            

            System.out.println(new XMLException( new Exception("This is a test exception!") ));
            System.out.println(new XMLException( test_alg_element_name ) );
            System.out.println(new XMLException( test_alg_attr_name,
                                                 test_alg_element_name+"Parent" ) );
            System.out.println(new XMLException( test_alg_attr_name,
                                                 test_alg_element_name+"Parent",
                                                 test_alg_attr_name+"WrongValue" ) );
            System.out.println(new XMLException( test_alg_attr_name,
                                                 test_alg_element_name+"Parent",
                                                 test_alg_attr_name+"WrongValue",
                                                 new Object[] { "Allowed1","Allowed2" } ) );
            System.out.println(XMLException.createElementNotFound( test_alg_element_name ));
            System.out.println(XMLException.createCouldNotParseDocument( "resource",new Exception("Parsing exception") ));
            System.out.println(XMLException.createElementNotFoundInFile( test_alg_element_name,test_alg_file_name ));
            System.out.println(XMLException.createOneOfAttributesRequired( new String[] { "attr1","attr2" },"ElementName" ));
            System.out.println(XMLException.createOnlyOneAttributeAllowed( new String[] { "attr1","attr2" },"ElementName" ));
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
