/*
 * Turns an object into comma-separated text of its class name and content, and parses such text
 * back into a Value, String, boxed number, Character, Boolean or Date. stringToValue takes the
 * first token as the class name and the second as the argument; exceptions are caught and whatever
 * result was built so far is returned.
 */
package com.zalrizo.util;

import com.zalrizo.util.value.Value;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DefaultValueConverter implements IValueConverter<Object> 
{ 
	public DefaultValueConverter()
	{
	}

	@Override
	public String valueToString(Object value)
	{
		StringBuilder builder = new StringBuilder();
	
		if(null != value)
		{
			builder.append(value.getClass().getName());
			
			if(value instanceof Value)
			{
				Value v = (Value )value;
				// A Value writes its type only when not typeNone, and its string value only when
				// not null.
				if(v.type() != Value.typeNone)
				{
					builder.append(", ").append(v.type());
					if(!v.isNull())
					{
						builder.append(", ").append(v.stringValue());
					}
				}
			}
			else
			{
				// On reading back, only the second token is used as the argument.
				builder.append(", ").append(value.toString());
			}
		}
		
		return builder.toString();
	}
	
	@Override
	public Object stringToValue(String sValue)
	{
		Object result = null;

		try
		{
			String[] tokens = UtilityFunctions.getTokens(sValue, ",", true);
			// An empty token list leaves the result null, as does an unknown class name.
			if(tokens.length > 0)
			{
				String className = tokens[0];
				if(className.equals(Value.class.getName()))
				{
					result = new Value();
					if(tokens.length >= 2)
					{
						((Value )result).setType(Integer.parseInt(tokens[1]));
						if(tokens.length >= 3)
						{
							((Value )result).setValue(tokens[2]);
						}
					}
				}
				else
				{
					// A missing argument falls back to the zero, false, empty-string or
					// current-date defaults below.
					String arg = null;
					if(tokens.length > 1)
					{
						arg = tokens[1];
					}
					
					// convert the argument according to the class name
					if(className.equals(String.class.getName()))
					{
						result = (arg != null ? arg : "");
					}
					else if(className.equals(Double.class.getName()))
					{
						result = Double.valueOf(arg != null ? arg : "0");
					}
					else if(className.equals(Float.class.getName()))
					{
						result = Float.valueOf(arg != null ? arg : "0");
					}
					else if(className.equals(Integer.class.getName()))
					{
						result = Integer.valueOf(arg != null ? arg : "0");
					}
					else if(className.equals(Long.class.getName()))
					{
						result = Long.valueOf(arg != null ? arg : "0");
					}
					else if(className.equals(Character.class.getName()))
					{
						// Only the first character is kept; an empty argument throws, and the
						// result stays null.
						result = new Character(arg != null ? arg.charAt(0) : '0');
					}
					else if(className.equals(Byte.class.getName()))
					{
						result = Byte.valueOf(arg != null ? arg : "0");						
					}
					else if(className.equals(Short.class.getName()))
					{
						result = Short.valueOf(arg != null ? arg : "0");						
					}
					else if(className.equals(Boolean.class.getName()))
					{
						result = Boolean.valueOf(arg != null ? arg : "false");						
					}
					else if(className.equals(Date.class.getName()))
					{
						if(arg != null)
						{
							// Dates are parsed in the Date.toString form, or else with the default
							// locale short format.
							try
							{
								result = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(arg);
							}
							catch(ParseException pe)
							{
								// If this parse also fails, the exception reaches the outer catch
								// and null is returned.
								result = DateFormat.getInstance().parse(arg);
							}
						}
						else
						{
							result = new Date();
						}
					}
				}						
			}
		}
		catch(Exception e)
		{
		}
		
		return result;
	}
}
