/*
 * Holds one process-wide registry that maps export template names to their descriptors, filled by
 * an XML loader from a configured resource. initialize records the resource name, and getInstance
 * lazily builds the registry from it on first use. uninitialize clears both, so initialize may run
 * again. Lookup and registration methods synchronize on the registry because the loader and
 * callers share the same map.
 */
package com.zalrizo.report.export;

import com.zalrizo.report.RPTException;
import com.zalrizo.report.export.xml.RPTXmlExportTemplateDescriptorsLoader;
import com.zalrizo.util.EmptyArrays;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.ResourceLoaderException;
import com.zalrizo.util.UtilityFunctions;

import java.util.HashMap;

import net.sf.jasperreports.engine.JRException;

public class RPTExportTemplateDescriptorRegistry
{
	/**
	 * Sets configuration resource filename.
	 * Mandatory method.
	 */
	public static void initialize(String templatesResource) throws RPTExportException
	{
		// A second call is refused until uninitialize runs. The instance is reset so the next
		// getInstance reloads from the new resource.
		if(isInitialized())
			throw new IllegalStateException("Already initialized");
		RPTExportTemplateDescriptorRegistry.templatesResource = templatesResource;
		instance = null;
	}

	/**
	 * @return true if the system is initialized
	 */
	public static boolean isInitialized()
	{
		return instance != null || templatesResource != null;
	}
	
	/**
	 * @return the instance of RPTExportTemplateDescriptorRegistry
	 */
	public static synchronized RPTExportTemplateDescriptorRegistry getInstance()
	{
		// Loading failures are logged rather than thrown, so this returns null when the resource
		// cannot be loaded. A later call retries because instance stays null.
		if(instance == null)
			try {
				instance = new RPTExportTemplateDescriptorRegistry(templatesResource); 
			} catch (RPTExportException e) {
				GlobalSystem.getLogFacility().error().write(e);
			}
		return instance;
	}

	public static String getTemplatesResource()
	{
		return templatesResource;
	}
	
	public static synchronized void uninitialize()
	{
		templatesResource = null;
		instance = null;
	}

	// -------------------------------------------------
	private static String templatesResource;
	private static RPTExportTemplateDescriptorRegistry instance;
	// -------------------------------------------------

	private HashMap<String, IRPTExportTemplateDescriptor> templateDescriptors = new HashMap<String, IRPTExportTemplateDescriptor>(1);
	
	
	public RPTExportTemplateDescriptorRegistry(String templatesResource) throws RPTExportException
	{
		// The constructor also overwrites the shared resource name, so building a registry
		// directly changes what getTemplatesResource reports.
		RPTExportTemplateDescriptorRegistry.templatesResource = templatesResource;
		RPTXmlExportTemplateDescriptorsLoader loader = new RPTXmlExportTemplateDescriptorsLoader();
		try
		{
			loader.loadTemplates(this, RPTExportTemplateDescriptorRegistry.templatesResource);
		}
		catch(RPTExportException e)
		{
			// Export exceptions are rethrown unchanged. This catch must stay before the
			// RPTException one: RPTExportException is a subclass and would otherwise be wrapped a
			// second time.
			throw e;
		}
		catch(RPTException e)
		{
			throw new RPTExportException(e);
		}
		catch(ResourceLoaderException e)
		{
			throw new RPTExportException(e);
		}
		catch(JRException e)
		{
			throw new RPTExportException(e);
		}
	}
	
	public synchronized void registerTemplateDescriptor(IRPTExportTemplateDescriptor descriptor)
	{
		// Entries are keyed by template name, so registering a second descriptor with the same
		// name replaces the first.
		templateDescriptors.put(descriptor.getTemplateName(), descriptor);
	}

	public synchronized void unregisterTemplateDescriptor(IRPTExportTemplateDescriptor descriptor)
	{
		templateDescriptors.remove(descriptor.getTemplateName());
	}

	public synchronized int getRegisteredTemplateDescriptorsCount()
	{
		return templateDescriptors.size();
	}

	public synchronized boolean isTemplateDescriptorRegistered(IRPTExportTemplateDescriptor descriptor)
	{
		return templateDescriptors.containsKey(descriptor.getTemplateName());
	}

	public synchronized boolean isTemplateDescriptorRegistered(String templateName)
	{
		return templateDescriptors.containsKey(templateName);
	}

	public synchronized IRPTExportTemplateDescriptor getTemplateDescriptor(String templateName)
	{
		return templateDescriptors.get(templateName);
	}

	public synchronized String[] getRegisteredTemplateDescriptorsList()
	{
		// Names come back in the map's hash order, not in registration order.
		if(templateDescriptors.size() > 0)
			return UtilityFunctions.toStringArray(templateDescriptors.keySet().toArray());
		return EmptyArrays.STRING_ARRAY;
	}
}
