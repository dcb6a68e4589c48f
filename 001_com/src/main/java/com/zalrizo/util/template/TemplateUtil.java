package com.zalrizo.util.template;

import com.zalrizo.util.BadResourceException;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.ResourceLoader;
import com.zalrizo.util.ResourceLoaderException;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.template.config.CannotConvertTemplateException;
import com.zalrizo.util.template.config.IParametrizedTemplateConverter;
import com.zalrizo.util.template.config.ITemplateConverter;
import com.zalrizo.util.template.config.ITemplateInfosLoader;
import com.zalrizo.util.template.config.TemplateConverterRegistry;
import com.zalrizo.util.template.config.xml.XmlAbstractTemplateConverter;
import com.zalrizo.util.template.config.xml.XmlTemplateInfosLoader;
import com.zalrizo.util.xml.XMLData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Thie class provides useful methods for managinig of templates.
 */
public class TemplateUtil {
	
	/** Template table file extension */
	public static final String TEMPLATE_TABLE_RESOURCE_EXTENSION = "*.templates";

	/** Description of the template table files */
	public static final String TEMPLATE_TABLE_RESOURCE_DESCRIPTION = "Template files";
	
	/** Type of resource */
	public static final String TEMPLATE_RESOURCE_TYPE = "template";
	
	/**
	 * Loads templates infos from the given resource.
	 * 
	 * @param resourceName name of the resource to load.
	 * @return the array with templates infos.
	 * @throws BadResourceException if resource with given name hasn't been found or if something went wrong.
	 */
	public static TemplateInfo[] loadTemplateInfos(String resourceName) throws BadResourceException {
		// A null type means no filtering, so every info in the table is returned.
		return loadTemplateInfos(resourceName, null);
	}
	
	/**
	 * Loads templates infos of the specified type from the given resource.
	 * 
	 * @param resourceName name of the resource to load.
	 * @param type of templates to load.
	 * @return the array with templates infos of the specified type.
	 * @throws BadResourceException if resource with given name hasn't been found or if something went wrong.
	 * @see com.zalrizo.util.template.TemplateInfo
	 */
	public static TemplateInfo[] loadTemplateInfos(String resourceName, Object type) throws BadResourceException {
		TemplateInfo[] result = getTemplateInfosLoader().load(resourceName);
		return type != null ? getSatisfiedTemplateInfos(result, type) : result;
	}
	
	/**
	 * Saves templates infos in the specified resource.
	 * 
	 * @param resourceName name of the resource to save at.
	 * @param infos to be saved in the specified table.
	 * @throws BadResourceException if there was resource saving error.
	 * @throws CannotConvertTemplateException if template couldn't be converted to save it.
	 * @see com.zalrizo.util.template.TemplateInfo
	 */
	public static void saveTemplateInfos(String resourceName, TemplateInfo[] infos)
			throws BadResourceException,
			CannotConvertTemplateException {
		// The table is written first, then each template that is held in memory is written to the
		// path derived from its info.
		getTemplateInfosLoader().save(resourceName, infos);
		
		// save each from templates at its location
		for (int i = 0; i < infos.length; i++) {
			// only infos which hold a template instance are saved
			if (infos[i].getTemplate() != null) {
				TemplateUtil.saveTemplateByPath(composeTemplateResourcePath(resourceName, infos[i]), infos[i].getTemplate());
			}
		}
	}

	/**
	 * Saves template in the specified template table storage.
	 * 
	 * @param resourceName template table storage to save template at.
	 * @param template to save at specified templates table
	 * @throws BadResourceException if there was template saving error.
	 * @throws CannotConvertTemplateException if template couldn't be converted to save it. 
	 */
	public static void saveTemplate(String resourceName, ITemplate template) throws BadResourceException, CannotConvertTemplateException {
		saveTemplate(resourceName, template, null);
	}
	
	/**
	 * Saves template in the specified template table storage with given properties.
	 * 
	 * @param resourceName template table storage to save template at.
	 * @param template to save at specified templates table
	 * @param properties to provide additional information while saving resource.
	 * @throws BadResourceException if there was template saving error.
	 * @throws CannotConvertTemplateException if template couldn't be converted to save it.
	 */
	public static void saveTemplate(String resourceName, ITemplate template, Map<String, Object> properties) throws BadResourceException, CannotConvertTemplateException {
		saveTemplates(resourceName, new ITemplate[]{template}, properties);
	}
	
	/**
	 * Saves templates in the specified resource.
	 * 
	 * @param resourceName name of the resource to save at.
	 * @param templates are templates to be saved in the specified resource.
	 * @throws BadResourceException if there was resource saving error.
	 * @throws CannotConvertTemplateException if template couldn't be converted to save it.
	 */
	public static void saveTemplates(String resourceName,
			ITemplate[] templates) throws BadResourceException,
			CannotConvertTemplateException {
		saveTemplates(resourceName, templates, null);
	}
	
	/**
	 * Saves templates in the specified resource with providing of additional information via resource properties.
	 * 
	 * @param resourceName name of the resource to save at.
	 * @param templates are templates to be saved in the specified resource.
	 * @param properties to provide additional information while saving resource.
	 * @throws BadResourceException if there was resource saving error.
	 * @throws CannotConvertTemplateException if template couldn't be converted to save it.
	 */
	public static void saveTemplates(String resourceName,
			ITemplate[] templates,
			Map<String, Object> properties) throws BadResourceException,
			CannotConvertTemplateException {
		TemplateInfo[] infos = null;
		try {
			// A missing table is treated as an empty one, so the first save creates it.
			if (ResourceLoader.doesResourceExist(resourceName)) {
				infos = loadTemplateInfos(resourceName);
			} else {
				infos = new TemplateInfo[0];
			}
		} catch (ResourceLoaderException e) {
			throw new BadResourceException(e);
		}
		
		// save only modified (added or renewed) templates
		boolean isTableSaved = infos.length > 0 && infos[0].getTemplate() != null; 
		Map<String, ITemplate> modTemplates = new HashMap<String, ITemplate>();
		for (int i = 0; i < templates.length; i++) {
			final TemplateInfo info = new TemplateInfo(templates[i]);
			// Matching goes by TemplateInfo.equals, that is by id and type, so an existing entry
			// is replaced, not added twice.
			final int prevInfoIndex = infos.length > 0 ? UtilityFunctions.indexOfInArray(info, infos) : -1;
			// The returned path is discarded; only the call below uses it.
			composeTemplateResourcePath(resourceName, info);
			if (prevInfoIndex < 0) {
				// create new
				final TemplateInfo[] modInfos = new TemplateInfo[infos.length + 1];
				System.arraycopy(infos, 0, modInfos, 0, infos.length);
				modInfos[infos.length] = info;
				infos = modInfos;
			}
			// Keyed by path, so when two templates share an id and type, the later one in the
			// array wins.
			modTemplates.put(composeTemplateResourcePath(resourceName, info), templates[i]);
		}

		if (isTableSaved || !modTemplates.isEmpty()) {
			// saveTemplateInfos also writes any in-memory templates of the table, and the loop
			// below then writes the modified ones again with the given properties.
			saveTemplateInfos(resourceName, infos);
		}
		if (!modTemplates.isEmpty()) {
			for (String tableItemResourceName : modTemplates.keySet()) {
				saveTemplateByPath(tableItemResourceName, modTemplates.get(tableItemResourceName), properties);
			}
		}
	}
	
	/**
	 * Loads template from the given templates table by identifier and type.
	 * 
	 * @param resourceName name of the resource which contains given template.
	 * @param identifier identifier of the template to load.
	 * @param type of the template to load.
	 * @return loaded template.
	 * @throws BadResourceException if templates table storage contains bad resource (with exceptions).
	 * @throws CannotConvertTemplateException if given template couldn't be loaded.
	 */
	public static ITemplate loadTemplate(String resourceName,
										 Object identifier,
										 Object type) throws BadResourceException, CannotConvertTemplateException {
		return loadTemplate(resourceName, new TemplateInfo(identifier, type));
	}
	
	/**
	 * Loads template specified by identifier and type from the templates table.
	 *  
	 * @param resourceName name of the templates table.
	 * @param templateId to load template by.
	 * @return loaded template.
	 * @throws BadResourceException if there was resource reading error.
	 * @throws CannotConvertTemplateException if template couldn't be converted to load it.
	 */
	public static ITemplate loadTemplate(String resourceName, TemplateInfo templateId) throws BadResourceException, CannotConvertTemplateException {
		return loadTemplate(resourceName, templateId, null);
	}
	
	/**
	 * Loads template specified by identifier and type from the templates table.
	 *  
	 * @param resourceName name of the templates table.
	 * @param templateId to load template by.
	 * @return loaded template.
	 * @throws BadResourceException if there was resource reading error.
	 * @throws CannotConvertTemplateException if template couldn't be converted to load it.
	 */
	public static ITemplate loadTemplate(String resourceName, TemplateInfo templateId, Map<String, Object> properties) throws BadResourceException, CannotConvertTemplateException {
		// Returns null when the table has no entry with this id and type.
		ITemplate[] result = loadTemplates(resourceName, new TemplateInfo[]{templateId}, properties);
		return result[0];
	}
	
	/**
	 * Loads templates specified by identifier and type from the templates table.
	 *  
	 * @param resourceName name of the templates table.
	 * @param templateIds to load template by.
	 * @return loaded template.
	 * @throws BadResourceException if there was resource reading error.
	 * @throws CannotConvertTemplateException if template couldn't be converted to load it.
	 */
	public static ITemplate[] loadTemplates(String resourceName, TemplateInfo[] templateIds) throws BadResourceException, CannotConvertTemplateException {
		return loadTemplates(resourceName, templateIds, null);
	}
	
	/**
	 * Loads templates specified by identifier and type from the templates table using given properties.
	 *  
	 * @param resourceName name of the templates table.
	 * @param templateIds to load template by.
	 * @param properties to provide additional information while loading resource.
	 * @return loaded templates.
	 * @throws BadResourceException if there was resource reading error.
	 * @throws CannotConvertTemplateException if template couldn't be converted to load it.
	 */
	public static ITemplate[] loadTemplates(String resourceName, TemplateInfo[] templateIds, Map<String, Object> properties) throws BadResourceException, CannotConvertTemplateException {
		ITemplate[] result = new ITemplate[templateIds.length];
		boolean isTableRequired = false;
		for (int i = 0; i < templateIds.length; i++) {
			// The table is loaded only when at least one requested info has no template instance
			// of its own.
			if (templateIds[i].getTemplate() == null) {
				isTableRequired = true;
			} else {
				result[i] = templateIds[i].getTemplate();
			}
		}
		// get templates if table required
		if (isTableRequired) {
			TemplateInfo[] infos = TemplateUtil.getTemplateInfosLoader().load(resourceName); 
			for (int i = 0; i < templateIds.length; i++) {
				if (templateIds[i].getTemplate() == null) {
					// Ids not found in the table leave null in the result at their position.
					int index = UtilityFunctions.indexOfInArray(templateIds[i], infos);
					if (index >= 0) {
						if (infos[index].getTemplate() == null) {
							String path = composeTemplateResourcePath(resourceName, infos[index]);
							// Loads with the requested type, not the type stored in the table
							// entry; both are equal, since lookup matched on id and type.
							result[i] = loadTemplateByPath(path, templateIds[i].getTemplateType(), properties);
						} else {
							result[i] = infos[index].getTemplate();
						}
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Removes template specified by its id and type from storage.
	 * @param resourceName name of the templates storage to remove template from.
	 * @param templateId to remove template by. 
	 * @throws BadResourceException if there was resource writing error.
	 */
	public static void removeTemplate(String resourceName, TemplateInfo templateId) throws BadResourceException {
		removeTemplates(resourceName, new TemplateInfo[]{templateId});
	}

	/**
	 * Removes template specified by passed id and type from storage.
	 * @param resourceName name of the templates storage to remove template from.
	 * @param id identifier of the template to remove.
	 * @param type of the template to remove.
	 * @throws BadResourceException if there was resource writing error.
	 * @see com.zalrizo.util.template.TemplateUtil#removeTemplates(String, TemplateInfo[])
	 */
	public static void removeTemplate(String resourceName, Object id, Object type) throws BadResourceException {
		removeTemplate(resourceName, new TemplateInfo(id, type));
	}
	
	/**
	 * Removes templates specified by their ids and types from storage.
	 * @param resourceName name of the templates storage to remove template from.
	 * @param templateIds to remove templates by. 
	 * @throws BadResourceException if there was resource writing error.
	 */
	public static void removeTemplates(String resourceName, TemplateInfo[] templateIds) throws BadResourceException {
		@SuppressWarnings("unchecked")
		List<TemplateInfo> infos = new ArrayList<TemplateInfo>();
		// Throws BadResourceException when the table is missing, so removing from an absent table
		// fails instead of doing nothing.
		UtilityFunctions.addAll(infos, loadTemplateInfos(resourceName));
		boolean isTableModified = false;
		for (int i = 0; i < templateIds.length; i++) {
			// List.remove drops only the first equal entry; equality goes by id and type.
			if (infos.remove(templateIds[i])) {
				isTableModified = true;
			}
		}
		if (isTableModified) {
			// save template table modifications
			// do it in this order, to sure that template item will not be orphaned
			TemplateInfo[] infArr = new TemplateInfo[infos.size()];
			infos.toArray(infArr);
			// Saving the table before deleting the item files means a failure between the two
			// steps leaves an unreferenced file, never a table entry that points at a missing
			// file.
			getTemplateInfosLoader().save(resourceName, infArr);
			// remove all from removed templated items
			for (int i = 0; i < templateIds.length; i++) {
				// Deletes files for every requested id, including ones not in the table; absent
				// files are skipped by removeTemplateByPath.
				removeTemplateByPath(composeTemplateResourcePath(resourceName, templateIds[i]));
			}
		}
	}
	
	/**
	 * Composes template resource full name by template infos loader where template type is specified among parameters.
	 * 
	 * @param tableResourceName name of the resource which contains information about given template.
	 * @param templateId to compose resource name for.
	 * @return full template resource name.
	 * @see com.zalrizo.util.template.config.ITemplateInfosLoader
	 */
	public static String composeTemplateResourceName(String tableResourceName, TemplateInfo templateId) {
		return getTemplateInfosLoader().getTemplateResourceName(tableResourceName, templateId);
	}

	/**
	 * Composes template resource full path by template infos loader where template type is specified among parameters.
	 * 
	 * @param tableResourceName name of the resource which contains information about given template.
	 * @param templateId to compose resource name for.
	 * @return full template resource name.
	 * @see com.zalrizo.util.template.config.ITemplateInfosLoader
	 */
	public static String composeTemplateResourcePath(String tableResourceName, TemplateInfo templateId) {
		return getTemplateInfosLoader().getTemplateResourcePath(tableResourceName, templateId);
	}
	
	/**
	 * Loads template from specified resource.
	 * 
	 * @param resourceName name of the resource to load template from.
	 * @param templateType type of template to load from given resource.
	 * @return loaded template.
	 * @throws BadResourceException if there was resource reading error.
	 * @throws CannotConvertTemplateException if template couldn't be converted to load it.
	 */
	public static ITemplate loadTemplateByPath(String resourceName, Object templateType) throws CannotConvertTemplateException, BadResourceException {
		return loadTemplateByPath(resourceName, templateType, null);
	}
	
	/**
	 * Loads template from specified resource using given properties.
	 * 
	 * @param resourceName name of the resource to load template from.
	 * @param templateType type of template to load from given resource.
	 * @param properties to provide additional information while loading template.
	 * @return loaded template.
	 * @throws BadResourceException if there was resource reading error.
	 * @throws CannotConvertTemplateException if template couldn't be converted to load it.
	 */
	public static ITemplate loadTemplateByPath(String resourceName, Object templateType, Map<String, Object> properties) throws CannotConvertTemplateException, BadResourceException {
		String templateStr = null;
		try {
			byte[] byteContents = ResourceLoader.load(resourceName);
			templateStr = UtilityFunctions.bytesToString(byteContents);
		} catch (ResourceLoaderException e) {
			throw new BadResourceException(e);
		}
		// The converter comes from the given type, not from the resource contents, so a wrong type
		// fails or misreads the template.
		ITemplateConverter converter = TemplateConverterRegistry.getConverter(templateType);
		if (converter != null) {
			try {
				if (converter instanceof IParametrizedTemplateConverter) {
					((IParametrizedTemplateConverter) converter).setProperties(properties);
				}
				return converter.convert(resourceName, templateStr);
			} catch (CannotConvertTemplateException e) {
				// Conversion failures here come out as BadResourceException, so callers see a bad
				// resource instead of a conversion error.
				throw new BadResourceException(resourceName, e);
			}
		} else {
			// No converter is registered for this type.
			throw new CannotConvertTemplateException(templateType);
		}
	}
	
	/**
	 * Converts template object information represented in specified xml to instance of {@link com.zalrizo.util.template.ITemplate}.
	 * 
	 * @param resourceName name of the resource which containes given xml as its data.
	 * @param anXML xml to convert to template.
	 * @param properties to provide additional information while converting xml to template.
	 * @return template corresponding to specified xml data.
	 * @throws CannotConvertTemplateException if template couldn't be converted to load it.
	 */
	public static ITemplate convertXMLToTemplate(String resourceName, XMLData anXML, Map<String, Object> properties) throws CannotConvertTemplateException {
		// Unlike loadTemplateByPath, the type is read from the XML itself.
		String templateType = XmlAbstractTemplateConverter.getTemplateType(anXML);
		ITemplateConverter converter = TemplateConverterRegistry.getConverter(templateType);
		if (converter != null) {
			if (converter instanceof IParametrizedTemplateConverter) {
				((IParametrizedTemplateConverter) converter).setProperties(properties);
			}
			return converter.convert(resourceName, anXML.toString());
		} else {
			throw new CannotConvertTemplateException(templateType);
		}
	}
	
	/**
	 * Saves template into the given resource.
	 * 
	 * @param resourceName name of the resource to save template at.
	 * @param template to save in specified resource.
	 * @throws BadResourceException if template couldn't be saved in specified resource.
	 * @throws CannotConvertTemplateException if template couldn't be converted to store it.
	 */
	public static void saveTemplateByPath(String resourceName, ITemplate template) throws CannotConvertTemplateException, BadResourceException {
		saveTemplateByPath(resourceName, template, null);
	}
	
	/**
	 * Saves template into the given resource using given properties.
	 * 
	 * @param resourceName name of the resource to save template at.
	 * @param template to save in specified resource.
	 * @param properties to provide additional information while saving template.
	 * @throws BadResourceException if template couldn't be saved in specified resource.
	 * @throws CannotConvertTemplateException if template couldn't be converted to store it.
	 */
	public static void saveTemplateByPath(String resourceName, ITemplate template, Map<String, Object> properties) throws CannotConvertTemplateException, BadResourceException {
		ITemplateConverter converter = TemplateConverterRegistry.getConverter(template.getType());
		if (converter != null) {
			if (converter instanceof IParametrizedTemplateConverter) {
				((IParametrizedTemplateConverter) converter).setProperties(properties);
			}
			String templateStr = converter.convert(template);  
			try {
				ResourceLoader.save(resourceName, UtilityFunctions.stringToBytes(templateStr));
			} catch (ResourceLoaderException e) {
				throw new BadResourceException(e);
			}
		} else {
			throw new CannotConvertTemplateException(template.getType());
		}
	}

	/**
	 * Converts template object information represented as instance of {@link com.zalrizo.util.template.ITemplate} to xml.
	 * 
	 * @param anTemplate template to convert to xml.
	 * @return xml corresponding to specified template.
	 * @throws CannotConvertTemplateException if template couldn't be converted to load it.
	 */
	public static XMLData convertTemplateToXML(ITemplate anTemplate) throws CannotConvertTemplateException {
		ITemplateConverter converter = TemplateConverterRegistry.getConverter(anTemplate.getType());
		if (converter != null) {
			String templateStr = converter.convert(anTemplate);
			return XMLData.valueOf(templateStr);
		} else {
			throw new CannotConvertTemplateException(anTemplate.getType());
		}
	}
	
	/**
	 * Removes specified template from storage.
	 * @param resourceName name of the templates storage to remove template from.
	 * @throws BadResourceException if there was resource writing error.
	 */
	public static void removeTemplateByPath(String resourceName) throws BadResourceException {
		try {
			// Removing a missing resource does nothing.
			if (ResourceLoader.doesResourceExist(resourceName)) {
				ResourceLoader.remove(resourceName);
			}
		} catch (ResourceLoaderException e) {
			throw new BadResourceException(e);
		}
	}

	/**
	 * Gets template infos loader by priority (firstly global system will be checked for presence of such loader).
	 * Ia case when none of such loaders was found then method will provide you an default xml loader. 
	 * @return template infos loader.
	 */
	public static ITemplateInfosLoader getTemplateInfosLoader() {
		// A loader from GlobalSystem takes priority; otherwise a new XML loader is created on each
		// call.
		ITemplateInfosLoader loader = GlobalSystem.getTemplateInfosLoader();
		if (loader == null) {
			loader = new XmlTemplateInfosLoader();
		}
		return loader;
	}
	
	/**
	 * Selects template infos by specified parameters. Useful for filtering templates specified as infos before iterating them.
	 * Only infos with same type will be returned.
	 *  
	 * @param infos templates to select from.
	 * @param templateType of destination template infos.
	 * @return template infos which satisfy to given filters.
	 */
	static TemplateInfo[] getSatisfiedTemplateInfos(TemplateInfo[] infos, Object templateType) {
		// Filters by exact type equality; a null type returns the array unchanged, and a null
		// array with a type gives an empty array.
		if (templateType != null) {
			List<TemplateInfo> result = new ArrayList<TemplateInfo>();
			if (infos != null) {
				for (int i = 0; i < infos.length; i++) {
					if (templateType.equals(infos[i].getTemplateType())) {
						// select info if its type matches
						result.add(infos[i]);
					}
				}
			}
			infos = new TemplateInfo[result.size()];
			result.toArray(infos);
		}
		return infos;
	}
}
