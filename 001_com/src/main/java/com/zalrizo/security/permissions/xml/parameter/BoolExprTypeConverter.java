/*
 * Turns BoolExpr values into text and back, writing the name of the expression's fields metadata,
 * then "::", then the expression text, and rebuilding the expression by looking that name up in
 * MetaDataRegistry. Text without the separator is parsed with no metadata, and any value that is
 * not a BoolExpr, or text that fails to parse, yields a new BoolExpr().
 */
package com.zalrizo.security.permissions.xml.parameter;

import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.expr.bool.BoolExpr;
import com.zalrizo.util.metadata.MetaDataRegistry;

public class BoolExprTypeConverter extends AbstractSimpleTypeConverter
{
	private final String separator = "::";
	public String getIdentifier()
	{
		return "boolExpr";
	}
	public String convertToString(Object value)
	{
		String result = null;
		IFieldsMetaData meta = null;
		if (value instanceof BoolExpr)
		{
			BoolExpr expr = (BoolExpr) value;
			meta = expr.getFieldsMetaData();
			if(meta != null)
			{
				result = meta.getName() + separator + expr.toString();
			}else
			{
				result = expr.toString();
			}
		}else
		{
			result = (new BoolExpr()).toString();
		}
		return result;
	}
	public Object convertFromString(String data)
	{
		BoolExpr res = null;
		if(data == null || data.isEmpty())
		{
			//nothing to do
		}else
		{
			//common case
			int separatorPos = data.indexOf(separator);
			// indexOf finds the first "::", so "Orders::a > 1" splits into metaName "Orders" and
			// rawExpr "a > 1".
			if(separatorPos != -1)
			{
				String metaName = data.substring(0, separatorPos);
				String rawExpr  = data.substring(separatorPos + separator.length(), data.length());
				try
				{
					IFieldsMetaData meta = MetaDataRegistry.getInstance().getMetaData(metaName).getFieldsMetaData();
					res = new BoolExpr(meta, rawExpr);
				}catch(Exception e)
				{
					//wrong expression
				}
			}else
			//try to create expr with default meta
			{
				try
				{
					res = new BoolExpr(data);
				}catch(Exception e)
				{
					//wrong expression
				}
			}
		}
		if(res == null)
		{
			res = new BoolExpr();
		}
		return res;
	}
	public Class getTypeClass()
	{
		return BoolExpr.class;
	}

}
