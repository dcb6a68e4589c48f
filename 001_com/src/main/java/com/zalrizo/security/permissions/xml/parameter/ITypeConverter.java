package com.zalrizo.security.permissions.xml.parameter;

import com.zalrizo.util.xml.XMLData;

/**
 * Interface for implementing of converters of predefined types.<br>
 * Each kind of data, which can exist in permission parameters, should be
 * exported to specific presentation. Implementations of this interface can be
 * registered in {@link ParameterTypeConverterRegistry} with some type
 * identifier ({@link #getIdentifier()}), and after that all data, which have
 * corresponding intestity, should be converted to strings by using this
 * converter ( {@link #convertToString(Object)} )<br>
 * Note, that {@link #getIdentifier()} should either:<br>
 * < length containing only alphabetic latin chars, digits, symbol '_' and have
 * the first symbol symbol alphabetic latin char<br>
 * < equal to fully qualified class name of data type, for which converter is
 * implemented
 */
public interface ITypeConverter{
	String getIdentifier();
	/**
	 * True means the value is fully carried by its string form; false means it needs a structured
	 * XML form.
	 */
	boolean hasSimplePresentation();
	XMLData convertToXml(Object value);
	Object convertFromXml(XMLData xml);
	String convertToString(Object value);
	Object convertFromString(String data);
	/**
	 * Used for reverse lookup by class name, so two converters with the same class make that
	 * lookup ambiguous.
	 */
	Class getTypeClass();
}
