/*
 * Reads and writes field values on an arbitrary bean by reflection, for fields that the supplied
 * metadata knows about. setValues binds the bean and must come before setValue or getValue. Both
 * of those try three public method names in turn and invoke the first one found. Unknown field ids
 * are ignored, while lookup and call failures are logged rather than thrown.
 */
package com.zalrizo.util.defaulting;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IFieldMetaData;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.value.Value;

import java.lang.reflect.Method;

public class BeanDefaulterHelper implements IDefaulterHelper
{
	private IFieldsMetaData fieldsMetaData;
	private Object			bean;
	
	public BeanDefaulterHelper(IFieldsMetaData fieldsMetaData)
	{
		this.fieldsMetaData = fieldsMetaData;
	}

	/**
	 * Returns this so that binding and access can be chained, as in
	 * helper.setValues(bean).getValue(id).
	 */
	public BeanDefaulterHelper setValues(Object bean)
	{
		this.bean = bean;
		return this;
	}

	/**
	 * Does nothing when no bean is bound, the value is null, or the metadata has no entry for
	 * fieldId; fieldId is cast to String, so it must be one.
	 */
	public void setValue(Object fieldId, Object value)
	{
		if (bean == null || value == null)
		{
			return;
		}

		IFieldMetaData fieldMetaData = this.fieldsMetaData.getFieldMetaDataById(fieldId);
	
		if (fieldMetaData != null)
		{
			// Try fieldId first
			Method m = null;
			try
			{
				// getMethod matches only public methods whose parameter type is exactly the
				// value's runtime class, so an Integer value will not find a setter taking int or
				// Number.
				m = bean.getClass().getMethod(((String)fieldId), value.getClass());
			}
			catch (NoSuchMethodException e)
			{
				// Do nothing
			}

			// Try:
			// "set" + fieldId
			if (m == null)
			{
				String	sSetMethod	=	"set" + (String)fieldId;
				try
				{
					m	=	bean.getClass().getMethod(sSetMethod, value.getClass());
				}
				catch (NoSuchMethodException nsme)
				{
					// Do nothing
				}
			}

			// Try:
			// "set" + fieldId.substring(0, 1).toUppercase() + fieldId.substring(1)
			if (m == null && ((String)fieldId).length() > 0)
			{
				// For fieldId "name" holding a String, the names tried are name, setname and then
				// setName; the length check above keeps substring(0, 1) from failing on an empty
				// id.
				String sFieldId = ((String)fieldId);
				String sPrefix = sFieldId.substring(0, 1).toUpperCase();
				String sSuffix = sFieldId.substring(1);
				String sSetMethod = "set" + sPrefix + sSuffix;
				
				try
				{
					m = bean.getClass().getMethod(sSetMethod, value.getClass());
				}
				catch (NoSuchMethodException nsme)
				{
					// Do nothing
				}
			}
			
			if (m != null)
			{
				try
				{
					m.invoke(bean, value);
				}
				catch (Exception e)
				{
					GlobalSystem.getLogFacility().error().write("Error to set value: " + value + " with method: " + m.getName() + " as field: " + fieldId, e);
				}
			}
			else
			{
				GlobalSystem.getLogFacility().warning().write("There is no method to set value for field: " + fieldId + " for bean: " + bean);
			}
		}
	}

	public Object getValue(Object fieldId)
	{
		IFieldMetaData fieldMetaData = this.fieldsMetaData.getFieldMetaDataById(fieldId);
	
		if (fieldMetaData != null)
		{
			// Try fieldId first with no value
			Method m = null;

			try
			{
				m = bean.getClass().getMethod(((String)fieldId));
			}
			catch (NoSuchMethodException e)
			{
				// Do nothing
			}

			// Try:
			// "get" + fieldId
			if (m == null)
			{
				String	sGetMethod	=	"get" + (String)fieldId;
				try
				{
					m	=	bean.getClass().getMethod(sGetMethod);
				}
				catch (NoSuchMethodException nsme)
				{
					// Do nothing
				}
			}
			
			// Try:
			// "get" + fieldId.substring(0, 1).toUppercase() + fieldId.substring(1)
			if (m == null && ((String)fieldId).length() > 0)
			{
				String sFieldId = ((String)fieldId);
				String sPrefix = sFieldId.substring(0, 1).toUpperCase();
				String sSuffix = sFieldId.substring(1);
				String sGetMethod = "get" + sPrefix + sSuffix;
				
				try
				{
					m = bean.getClass().getMethod(sGetMethod);
				}
				catch (NoSuchMethodException nsme)
				{
					// Do nothing
				}
			}
			
			if (m != null)
			{
				try
				{
					Object value = m.invoke(bean);
					// The raw getter result is wrapped in a Value typed by the field's metadata;
					// null is returned instead when no getter exists or the call fails.
					Value retValue = new Value(fieldMetaData.getType());
					retValue.setValue(value);
					
					return retValue;
				}
				catch (Exception e)
				{
					GlobalSystem.getLogFacility().error().write("Error to get value with method: " + m.getName() + " as field: " + fieldId, e);
					return null;
				}
			}
			else
			{
				GlobalSystem.getLogFacility().warning().write("There is no method to get value for field: " + fieldId + " from bean: " + bean);
			}
		}
		
		return null; 
	}
	
	public IFieldsMetaData getFieldsMetaData()
	{
		return fieldsMetaData;
	}

}
