package com.zalrizo.security.permissions.xml.parameter;

import com.zalrizo.security.permissions.xml.XmlPermissionParameterConvertersProvider;
import com.zalrizo.util.GlobalSystem;

import java.util.HashMap;

/**
 * Registry of types, declared for XML parameters. In this registry we keep
 * mappings identifiers->type converters, where corresponding converters can do
 * all specific parsing and serilizing tricks. Using of this registry is useful
 * because for using of parameters by {@link XmlPermissionProvider} we
 * should have wrappers, which present all parameter as one string. So in the
 * moment of loading parameters ({@link ITypeConverter#convertFromXml(XMLData)
 * and saving of them ( {@link ITypeConverter#convertToXml(Object)}) we are
 * converting data objects to strings and backwards.<br>
 * For registering new data type we can use api
 * {@link #registerTypeConverter(ITypeConverter)}.
 */
public class ParameterTypeConverterRegistry{
	private static ParameterTypeConverterRegistry instance;
	private HashMap<String, ITypeConverter> converters;

	/**
	 * Lazily created without synchronization, so concurrent first calls can build separate
	 * instances.
	 */
	public static ParameterTypeConverterRegistry getInstance()
	{
		if (instance == null)
		{
			instance = new ParameterTypeConverterRegistry();
		}
		return instance;
	}

	/**
	 * Built-in converters are registered first, so provider converters with the same identifier
	 * override them.
	 */
	protected ParameterTypeConverterRegistry()
	{
		converters = new HashMap<String, ITypeConverter>();
		//register default types
		registerTypeConverter(new BooleanTypeConverter());
		registerTypeConverter(new CharTypeConverter());
		registerTypeConverter(new DoubleTypeConverter());
		registerTypeConverter(new IntegerTypeConverter());
		registerTypeConverter(new LongTypeConverter());
		registerTypeConverter(new StringTypeConverter());
		registerTypeConverter(new TimeTypeConverter());
		registerTypeConverter(new XmlTypeConverter());
		
		String[] parametersClassNames = XmlPermissionParameterConvertersProvider.getInstance().getParametersClassNames();
		// One failing provider converter stops the loop, so converters after it are not
		// registered; the error is only logged.
		try
		{
			for(int i = 0; i < parametersClassNames.length; i++)
			{
				registerTypeConverter(XmlPermissionParameterConvertersProvider.getInstance().getConverter(parametersClassNames[i]));
			}
		}catch(Exception e)
		{
			GlobalSystem.getLogFacility().error().write(e);
		}
	}
	
	//TODO: EXTENDED POINT
	public void registerTypeConverter(ITypeConverter conv)
	{
		// Registering an identifier again silently replaces the previous converter.
		converters.put(conv.getIdentifier(), conv);
	}
	public void unregisterTypeConverter(ITypeConverter conv)
	{
		unregisterTypeConverter(conv.getIdentifier());
	}
	public void unregisterTypeConverter(String id)
	{
		converters.remove(id);
	}
	public ITypeConverter getTypeConverter(String id)
	{
		return converters.get(id);
	}
	/**
	 * Linear scan in HashMap order; if several converters share a class, which one is returned is
	 * not fixed. Returns null when none match.
	 */
	public ITypeConverter getTypeConverterByClassName(String name)
	{
		for (ITypeConverter conv : converters.values())
		{
			if (conv.getTypeClass().getName().equals(name))
			{
				return conv;
			}
		}
		return null;
	}
	public ITypeConverter getTypeConverterByClass(Class cls)
	{
		return getTypeConverterByClassName(cls.getName());
	}
	//END EXTENDED POINT
	
	public String[] getIds()
	{
		// Order of identifiers follows the HashMap and is not stable.
		return converters.keySet().toArray(new String[0]);
	}

}
