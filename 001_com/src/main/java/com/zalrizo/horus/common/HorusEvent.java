/*
 * Carries one diagnostics event as a serializable value whose four fields are set once in the
 * constructor and read through getters; toString renders it as text, one "name - value" line for
 * each field and then one for each entry of the values map.
 */
package com.zalrizo.horus.common;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An event sent to a Horus diagnostics server: who sent it, from which deployment, when, and its
 * named values.
 */
public class HorusEvent implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String source;
	private final String deploymentId;
	private final long time;
	private final Map<String, String> values;

	public HorusEvent(String source, String deploymentId, long time, Map<String, String> values)
	{
		this.source = source;
		this.deploymentId = deploymentId;
		this.time = time;
		// Copies the caller's map into a LinkedHashMap, so later changes to the caller's map do
		// not reach the event, and toString lists the entries in the order the given map iterated
		// them; a null map throws NullPointerException here.
		this.values = new LinkedHashMap<String, String>(values);
	}

	public String getSource()
	{
		return source;
	}

	public String getDeploymentId()
	{
		return deploymentId;
	}

	public long getTime()
	{
		return time;
	}

	/**
	 * Returns the event's own copy, so changes made through it change the event and its toString.
	 */
	public Map<String, String> getValues()
	{
		return values;
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("Source - ").append(source).append('\n');
		sb.append("Deployment - ").append(deploymentId).append('\n');
		sb.append("Time - ").append(time).append('\n');
		for (Map.Entry<String, String> entry : values.entrySet())
			sb.append(entry.getKey()).append(" - ").append(entry.getValue()).append('\n');
		return sb.toString();
	}
}
