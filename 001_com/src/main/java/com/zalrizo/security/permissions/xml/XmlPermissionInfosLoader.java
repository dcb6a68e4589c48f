/*
 * Reads and writes the permission info registry: each PermissionInfo element names an alias and an
 * implementation class and lists required parameters, each with an identifier, a type identifier
 * and an optional default value. load builds a ParameterContainer of these parameters per element
 * and registers a PermissionInfo; save walks the registry by class name and writes the same
 * structure back. Parameter types go through the shared ParameterTypeConverterRegistry, which also
 * parses and renders default values in either attribute or child-element form.
 */
package com.zalrizo.security.permissions.xml;

import com.zalrizo.directory.DirectoryException;
import com.zalrizo.directory.IDirectoryResource;
import com.zalrizo.directory.SimpleDirectoryAccess;
import com.zalrizo.security.permissions.IPermissionInfo;
import com.zalrizo.security.permissions.IPermissionInfoRegistry;
import com.zalrizo.security.permissions.IPermissionInfosLoader;
import com.zalrizo.security.permissions.IRequiredParameterContainer;
import com.zalrizo.security.permissions.ParameterContainer;
import com.zalrizo.security.permissions.PermissionInfo;
import com.zalrizo.security.permissions.PermissionInfoRegistry;
import com.zalrizo.security.permissions.xml.parameter.ITypeConverter;
import com.zalrizo.security.permissions.xml.parameter.ParameterTypeConverterRegistry;
import com.zalrizo.util.BadResourceException;
import com.zalrizo.util.ISizedIterator;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.XMLException;

public class XmlPermissionInfosLoader implements IPermissionInfosLoader
{
	protected static final String INFO_LIST_ELEMENT = "PermissionInfoList";
	protected static final String INFO_ELEMENT = "PermissionInfo";
	protected static final String PARAMETER_LIST_ELEMENT = "RequiredParameterList";
	protected static final String PARAMETER_ELEMENT = "Parameter";
	protected static final String ALIAS_TAG = "alias";
	protected static final String IMPLEMENTATION_CLASS_TAG = "implementationClass";
	protected static final String PARAM_ID_TAG = "identifier";
	protected static final String PARAM_TYPE_TAG = "type";
	protected static final String PARAM_DEFAULT_VALUE_TAG = "defaultValue";
	
	protected String resource_;
	
	public XmlPermissionInfosLoader(String resourceName)
	{
		resource_ = resourceName;
	}//end of XmlPermissionInfosLoader()

	public IPermissionInfoRegistry load() throws BadResourceException, XMLException
	{
		IPermissionInfoRegistry result = new PermissionInfoRegistry();
		try
		{
			IDirectoryResource resource = SimpleDirectoryAccess.retrieveResource(resource_);
			// A missing resource yields an empty registry; directory failures are rethrown as
			// BadResourceException.
			if (resource != null)
			{
				XMLData xmlRoot = XMLData.createOnResource(resource);
				ISizedIterator permissionsIter = xmlRoot.getDocumentPartsByTagName(INFO_ELEMENT);
				while (permissionsIter.hasNext())
				{
					XMLData permissionXmlData = (XMLData)permissionsIter.next();
					// Alias and implementationClass are both mandatory; missing either throws
					// XMLException naming that attribute and the PermissionInfo element.
					String alias = permissionXmlData.getAttributeStringValue(ALIAS_TAG, null);
					if (alias == null)
						throw new XMLException(ALIAS_TAG, INFO_ELEMENT);
					String permissionClassName = permissionXmlData.getAttributeStringValue(IMPLEMENTATION_CLASS_TAG, null);
					if (permissionClassName == null)
						throw new XMLException(IMPLEMENTATION_CLASS_TAG, INFO_ELEMENT);
					// Parameter elements are requested by tag name from the info element itself,
					// without first selecting the RequiredParameterList element that save writes
					// around them.
					ISizedIterator parametersIter = permissionXmlData.getDocumentPartsByTagName(PARAMETER_ELEMENT);
					ParameterContainer paramContainer = new ParameterContainer();
					while (parametersIter.hasNext())
					{
						XMLData parameterXmlData = (XMLData)parametersIter.next();
						String paramId = parameterXmlData.getAttributeStringValue(PARAM_ID_TAG, null);
						if (paramId == null)
							throw new XMLException(PARAM_ID_TAG, PARAMETER_ELEMENT);
						String paramType = parameterXmlData.getAttributeStringValue(PARAM_TYPE_TAG, null);
						if (paramType == null)
							throw new XMLException(PARAM_TYPE_TAG, PARAMETER_ELEMENT);
						// Each parameter needs an identifier and a type naming a registered
						// converter; any gap throws XMLException.
						ITypeConverter converter = ParameterTypeConverterRegistry.getInstance().getTypeConverter(paramType);
						if (converter == null)
							throw new XMLException(PARAM_TYPE_TAG, PARAMETER_ELEMENT, paramType);
						Object defaultValue = null;
						// A structured default is read from the first child element only for
						// converters without a simple form; otherwise the defaultValue attribute
						// is parsed, and when it is absent the default stays null.
						if (!converter.hasSimplePresentation() && parameterXmlData.getChildNodesCount() != 0)
						{//process structural presentation of parameter default (or initial) value
							defaultValue = converter.convertFromXml(parameterXmlData.getChildElementsAsArrayList().get(0));
						}
						else
						{//process simple string (simple attribute) presentation
							String defaultValueStrRepresentation = parameterXmlData.getAttributeStringValue(PARAM_DEFAULT_VALUE_TAG, null);
							if (defaultValueStrRepresentation != null)
								defaultValue = converter.convertFromString(defaultValueStrRepresentation);
						}//else process simple string (simple attribute) presentation
						// The converter's class becomes the parameter's declared class, so the
						// type identifier decides both parsing and typing.
						paramContainer.addParameter(paramId, converter.getTypeClass(), defaultValue);
					}//while ( parametersIter.hasNext() )
					PermissionInfo permissionInfo = new PermissionInfo(alias, permissionClassName, paramContainer);
					result.registerPermissionInfo(permissionInfo);
				}//while ( permissionsIter.hasNext() )
			}//if (resource != null)
		}//try global
		catch (DirectoryException ex)
		{
			throw new BadResourceException(ex);
		}
		return result;
	}//end of load()

	public void save( IPermissionInfoRegistry registry ) throws BadResourceException
	{
		XMLData xmlData = new XMLData();
		// Entries are written in the order getAllClassNames returns, one per class name.
		String[] registeredPermissions = registry.getAllClassNames();
		xmlData.setDocumentRoot( xmlData.createNewElement( INFO_LIST_ELEMENT ) );
		XMLData permissionList = xmlData.getDocumentPart( INFO_LIST_ELEMENT );
		for (int i = 0; i < registeredPermissions.length; i++)
		{
			IPermissionInfo info = registry.getPermissionInfoByClassName( registeredPermissions[i] );
			String alias = info.getAlias();
			XMLData permissionInfo = new XMLData();
			permissionInfo.setDocumentRoot( permissionInfo.createNewElement( INFO_ELEMENT ) );
			// The alias is written only when set, while load rejects an element without one.
			if ( alias != null )
				permissionInfo.setAttributeValue( ALIAS_TAG, alias );
			permissionInfo.setAttributeValue( IMPLEMENTATION_CLASS_TAG,  registeredPermissions[ i ] );
			XMLData parameterListXmlData = new XMLData();
			parameterListXmlData.setDocumentRoot( parameterListXmlData.createNewElement( PARAMETER_LIST_ELEMENT ) );
			IRequiredParameterContainer paramContainer = info.getRequiredParameterContainer();
			for ( int j = 0; j < paramContainer.getParameterCount(); j++ )
			{
				String parameterId = paramContainer.getParameterIdentifierAt( j ).toString();
				String paramClass = paramContainer.getParameterClass( parameterId ).getName();
				// The type identifier comes from a lookup by class name and is used without a null
				// check, so each parameter class must have a converter registered under its name.
				String converterId = ParameterTypeConverterRegistry.getInstance().getTypeConverterByClassName( paramClass ).getIdentifier();
				Object defaultVal = paramContainer.getParameterDefaultValue( parameterId );
				// A second lookup by Class object gives the converter that renders the default;
				// only this one is null-checked.
				ITypeConverter converter = ParameterTypeConverterRegistry.getInstance()
				                                                         .getTypeConverterByClass(paramContainer.getParameterClass( parameterId ) );
				XMLData parameterXmlData = new XMLData();
				parameterXmlData.setDocumentRoot( parameterXmlData.createNewElement( PARAMETER_ELEMENT ) );
				parameterXmlData.setAttributeValue( PARAM_ID_TAG, parameterId );
				parameterXmlData.setAttributeValue( PARAM_TYPE_TAG, converterId );
				// Defaults are written only when both this converter and the value exist, so a
				// parameter without a default gets just its identifier and type.
				if (converter != null && defaultVal != null)
				{
					if ( converter.hasSimplePresentation() )
					{
						String converted = converter.convertToString( defaultVal );
						// An empty string form is dropped: a default rendering as "" produces no
						// attribute and reloads as a null default.
						if ( converted.length() > 0 )
							parameterXmlData.setAttributeValue( PARAM_DEFAULT_VALUE_TAG,  converted );
					}
					else
					{
						XMLData xmlFragmentPresentingParamDefaultValue = converter.convertToXml(defaultVal);
						// A fragment reporting a dummy root is not appended, leaving the parameter
						// without a stored default.
						if (!xmlFragmentPresentingParamDefaultValue.isDummyRoot())
							parameterXmlData.addData(xmlFragmentPresentingParamDefaultValue);
					}
				}
				parameterListXmlData.addData( parameterXmlData );
			}
			permissionInfo.addData( parameterListXmlData );
			permissionList.addData( permissionInfo );
		}
		try
		{
			xmlData.saveToDirectory( resource_ );
		}
		catch ( DirectoryException ex )
		{
			throw new BadResourceException( ex );
		}
	}//end of save( IPermissionInfoRegistry registry )
}
