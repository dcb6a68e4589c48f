/*
 * Converts between a Permission XML element and permission objects. Reading parses the identifier,
 * the application-name list (default "*") and the typed parameters into one ParameterContainer,
 * then asks the security system's permission factory for one permission per registered application
 * name. Writing goes the other way: it takes the identifier and parameters from the first
 * permission, lists the application names of all of them, and emits each parameter whose class has
 * a registered type converter. Both directions use the shared ParameterTypeConverterRegistry,
 * looking converters up by type identifier when reading and by class name when writing.
 */
package com.zalrizo.security.permissions.xml;

import com.zalrizo.security.SecuritySystem;
import com.zalrizo.security.permissions.BasePermission;
import com.zalrizo.security.permissions.IParameterContainer;
import com.zalrizo.security.permissions.ParameterContainer;
import com.zalrizo.security.permissions.PermissionFactory;
import com.zalrizo.security.permissions.PermissionUtilityFunctions;
import com.zalrizo.security.permissions.xml.parameter.ITypeConverter;
import com.zalrizo.security.permissions.xml.parameter.ParameterTypeConverterRegistry;
import com.zalrizo.util.ISizedIterator;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.XMLException;

import java.util.ArrayList;
import java.util.List;

public final class XmlPermissionConverter
{
	protected static final String PERMISSIONS_ELEMENT = "Permissions";
	protected static final String PERMISSION_ELEMENT = "Permission";
	protected static final String PERMISSION_IDENTIFIER_TAG = "identifier";
	protected static final String PERMISSION_APPLICATION_NAME_TAG = "applicationName";
	protected static final String PERMISSION_KIND_TAG = "kind";
	protected static final String PARAMETER_LIST_ELEMENT = "ParameterList";
	protected static final String PARAMETER_ELEMENT = "Parameter";
	protected static final String PARAMETER_IDENTIFIER_TAG = "identifier";
	protected static final String PARAMETER_VALUE_TAG = "value";
	protected static final String PARAMETER_TYPE_TAG = "type";

	public XmlPermissionConverter()
	{}// end of XmlPermissionConverter()

	/**
	 * Throws XMLException when the identifier is missing, or when a parameter lacks its identifier
	 * or type or names an unknown type; the returned array may be empty.
	 */
	public static BasePermission[] convert(XMLData permissionData) throws XMLException
	{
		String permissionId = permissionData.getAttributeStringValue(PERMISSION_IDENTIFIER_TAG,
		                                                             null);
		if (permissionId == null)
			throw new XMLException(PERMISSION_IDENTIFIER_TAG, PERMISSION_ELEMENT);
		String applicationName = permissionData.getAttributeStringValue(PERMISSION_APPLICATION_NAME_TAG,
		                                                                "*");
		ISizedIterator parameterIter = permissionData.getDocumentPart(PARAMETER_LIST_ELEMENT)
		                                             .getDocumentPartsByTagName(PARAMETER_ELEMENT,
		                                                                        false);
		ParameterContainer parameterContainer = new ParameterContainer();
		while (parameterIter.hasNext())
		{
			XMLData parameterData = (XMLData) parameterIter.next();
			String parameterIdentifier = getRequiredAttributeValue(parameterData,
			                                                       PARAMETER_IDENTIFIER_TAG);
			String parameterTypeId = getRequiredAttributeValue(parameterData, PARAMETER_TYPE_TAG);
			// The type attribute is a converter identifier, and that converter both supplies the
			// Java class recorded for the parameter and parses its value.
			ITypeConverter converter = ParameterTypeConverterRegistry.getInstance()
			                                                         .getTypeConverter(parameterTypeId);
			if (converter == null)
				throw new XMLException(PARAMETER_TYPE_TAG, PARAMETER_ELEMENT, parameterTypeId);
			Class parameterClass = converter.getTypeClass();
			parameterContainer.addParameter(parameterIdentifier, parameterClass);
			// Only converters without a simple string form read a child element, and only when one
			// exists; otherwise the value attribute is used, and when it is absent
			// convertFromString receives null.
			if (!converter.hasSimplePresentation() && parameterData.getChildNodesCount() != 0)
			{ // process an extended (structural xml) parameter value
				if (parameterData.getChildNodesCount() == 0)
					throw XMLException.createElementNotFoundInElement("Extended value data",
					                                                  PARAMETER_ELEMENT);
				// Only the first child element is converted; any further children are ignored.
				parameterContainer.setParameterValue(parameterIdentifier,
				                                     converter.convertFromXml(parameterData.getChildElementsAsArrayList()
				                                                                                     .get(0)));
			}
			else
			{ // process standard (attribute based) parameter value
				parameterContainer.setParameterValue(parameterIdentifier,
				                                     converter.convertFromString(parameterData.getAttributeStringValue(PARAMETER_VALUE_TAG,
				                                                                                                       null)));
			}
		}// end for all parameters

		List buffer = new ArrayList();
		// One permission is built per parsed application name that the factory has registered for
		// this identifier; names without a registration are skipped, so a list naming apps a and b
		// where only a is registered yields a one-element array.
		String[] appNames = PermissionUtilityFunctions.parseAppNamesList(applicationName);
		for (int i = 0; i < appNames.length; i++)
		{
			// The factory is cast to PermissionFactory, so this requires the security system to
			// hold that class; every created permission is given the same container instance.
			if (((PermissionFactory) SecuritySystem.getInstance().getPermissionFactory()).isRegisteredPermission(BasePermission.buildPermissionName(appNames[i],
			                                                                                                                                       permissionId)))
				buffer.add(SecuritySystem.getInstance().getPermissionFactory().createPermission(appNames[i],
				                                                                                permissionId,
				                                                                                parameterContainer));
		}
		return (BasePermission[]) buffer.toArray(new BasePermission[buffer.size()]);
	}

	/**
	 * Reports a missing attribute as belonging to a Parameter element, which matches its only
	 * callers in the parameter loop.
	 */
	private static String getRequiredAttributeValue(XMLData parentElementData,
	                                                String attributeName) throws XMLException
	{
		String idValue = parentElementData.getAttributeStringValue(attributeName, null);
		if (idValue == null)
			throw new XMLException(attributeName, PARAMETER_ELEMENT);
		return idValue;
	}

	/**
	 * Expects a non-empty array whose permissions share one identifier and parameter set; an empty
	 * array fails at permissions[0], and the identifier and parameters of later elements are never
	 * read.
	 */
	public static XMLData convert(BasePermission[] permissions)
	{
		XMLData permissionData = new XMLData();
		permissionData.setDocumentRoot(permissionData.createNewElement(PERMISSION_ELEMENT));
		// Names are gathered from every element, so the written applicationName list covers the
		// whole array.
		String[] appNames = new String[permissions.length];
		for (int i = 0; i < permissions.length; i++)
		{
			appNames[i] = permissions[i].getAppName();
		}
		String permissionId = permissions[0].getPermissionId();
		IParameterContainer parameterContainer = permissions[0].getParameters();
		permissionData.setAttributeValue(PERMISSION_IDENTIFIER_TAG, permissionId);
		permissionData.setAttributeValue(PERMISSION_APPLICATION_NAME_TAG,
		                                 PermissionUtilityFunctions.createAppNamesList(appNames));
		XMLData parameterListData = new XMLData();
		parameterListData.setDocumentRoot(parameterListData.createNewElement(PARAMETER_LIST_ELEMENT));
		for (int i = 0; i < parameterContainer.getParameterCount(); i++)
		{
			XMLData parameterData = new XMLData();
			parameterData.setDocumentRoot(parameterData.createNewElement(PARAMETER_ELEMENT));
			Object paramId = parameterContainer.getParameterIdentifierAt(i);
			String javaClassOfThisParameter = parameterContainer.getParameterClass(paramId)
			                                                    .getName();
			ITypeConverter converter = ParameterTypeConverterRegistry.getInstance()
			                                                         .getTypeConverterByClassName(javaClassOfThisParameter);
			// A parameter whose class has no converter is left out, so reading the result back
			// loses that parameter.
			if (converter == null)
				continue;
			parameterData.setAttributeValue(PARAMETER_IDENTIFIER_TAG, paramId.toString());
			parameterData.setAttributeValue(PARAMETER_TYPE_TAG, converter.getIdentifier());
			Object paramObj = parameterContainer.getParameterValue(paramId);
			if (converter.hasSimplePresentation())
				parameterData.setAttributeValue(PARAMETER_VALUE_TAG,
				                                converter.convertToString(paramObj));
			else
			{
				XMLData xmlFragmentPresentingParamValue = converter.convertToXml(paramObj);
				// When the converter's fragment reports a dummy root nothing is appended, leaving
				// the Parameter element with only its identifier and type attributes.
				if (!xmlFragmentPresentingParamValue.isDummyRoot())
					parameterData.addData(xmlFragmentPresentingParamValue);
			}
			parameterListData.addData(parameterData);
		}// end for all parameters
		permissionData.addData(parameterListData);
		return permissionData;
	}

}
