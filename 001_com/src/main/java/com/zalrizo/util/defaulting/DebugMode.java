/*
 * Debug levels for defaulting rules, each tied to the string used in XML, with the rule for
 * inheriting a level down nested rule containers.
 */
package com.zalrizo.util.defaulting;

import com.zalrizo.util.GlobalSystem;

import javax.annotation.Nonnull;

public enum DebugMode
{
	None("false"),
	Debug("true"),
	Dump("dump");

	private final String value;
	
	private DebugMode(String value)
	{
		this.value = value;
	}
	
	public boolean isDebug()
	{
		return this != None;
	}
	
	@Nonnull
	public static DebugMode getDebugMode(DebugMode ownMode, @Nonnull DebugMode parentMode)
	{
		// The own mode wins; a null own mode inherits the parent, but Dump is inherited as Debug,
		// so dump output stays at the level that set it.
		if (ownMode != null)
		{
			return ownMode;
		}
		else
		if (parentMode == DebugMode.Dump)
		{
			return DebugMode.Debug;
		}
		else
		{
			return parentMode;
		}
	}
	
	public static DebugMode valueOfXml(String value)
	{
		for (DebugMode mode : values())
		{
			if (mode.value.equals(value))
			{
				return mode;
			}
		}
		
		GlobalSystem.getLogFacility().error().write("Debug mode " + value + " is not known", new Exception());
		return DebugMode.None;
	}
	
	public String toXmlString()
	{
		return value;
	}
}
