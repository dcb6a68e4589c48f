/*
 * Reads and writes the table of templates as XML. load parses the resource into one TemplateInfo
 * (id, type) per Template child of the root, and save builds a Templates root with one such
 * element per info and stores its UTF-8 text. The two name methods work out where each template's
 * own resource goes: beside the table, named after the table's base name, type and id.
 */
package com.zalrizo.util.template.config.xml;

import com.zalrizo.util.BadResourceException;
import com.zalrizo.util.ResourceLoader;
import com.zalrizo.util.ResourceLoaderException;
import com.zalrizo.util.template.TemplateInfo;
import com.zalrizo.util.template.config.ITemplateInfosLoader;
import com.zalrizo.util.xml.XMLBadDataException;
import com.zalrizo.util.xml.XMLData;

import java.nio.charset.StandardCharsets;

/**
 * Table of templates kept as XML: a Templates element with one Template element (id and type
 * attributes) per template. Each template is kept in a resource of its own beside the table,
 * named after the table, the template's type and id.
 */
public class XmlTemplateInfosLoader implements ITemplateInfosLoader {

	public static final String TEMPLATES_ELEMENT = "Templates";

	public TemplateInfo[] load(String resource) throws BadResourceException {
		XMLData data;
		try {
			data = XMLData.valueOfWithException(ResourceLoader.loadAsString(resource));
		} catch (ResourceLoaderException e) {
			throw new BadResourceException(e);
		} catch (XMLBadDataException e) {
			// A parse failure is reported with the resource name, while a read failure only wraps
			// the loader's exception.
			throw new BadResourceException(resource, e);
		}
		XMLData[] elements = data.getChildrenByTagName(XmlAbstractTemplateConverter.TEMPLATE_ELEMENT);
		TemplateInfo[] infos = new TemplateInfo[elements.length];
		for (int i = 0; i < elements.length; i++) {
			// The root's own tag is not checked; a missing id or type attribute gives null in the
			// info.
			infos[i] = new TemplateInfo(elements[i].getAttributeStringValue(XmlAbstractTemplateConverter.ID_ATTRIBUTE, null),
					elements[i].getAttributeStringValue(XmlAbstractTemplateConverter.TYPE_ATTRIBUTE, null));
		}
		return infos;
	}

	public void save(String resource, TemplateInfo[] templateInfos) throws BadResourceException {
		XMLData data = XMLData.newInstance(TEMPLATES_ELEMENT);
		for (TemplateInfo info : templateInfos) {
			XMLData element = XMLData.newInstance(XmlAbstractTemplateConverter.TEMPLATE_ELEMENT);
			// String.valueOf writes a null id or type as the text null.
			element.setAttributeValue(XmlAbstractTemplateConverter.ID_ATTRIBUTE, String.valueOf(info.getTemplateIdentifier()));
			element.setAttributeValue(XmlAbstractTemplateConverter.TYPE_ATTRIBUTE, String.valueOf(info.getTemplateType()));
			data.addData(element);
		}
		try {
			ResourceLoader.save(resource, data.toString().getBytes(StandardCharsets.UTF_8));
		} catch (ResourceLoaderException e) {
			throw new BadResourceException(e);
		}
	}

	public String getTemplateResourceName(String resource, TemplateInfo templateInfo) {
		// With no separator lastIndexOf gives -1, so the whole string is kept;
		// "conf/templates.xml" gives "templates.xml".
		String name = resource.substring(Math.max(resource.lastIndexOf('/'), resource.lastIndexOf('\\')) + 1);
		int dot = name.lastIndexOf('.');
		// A dot at index 0 is not an extension, so ".templates" stays whole.
		if (dot > 0)
			name = name.substring(0, dot);
		// Type "map" and id "defaults" give "templates.map.defaults.template".
		return name + "." + templateInfo.getTemplateType() + "." + templateInfo.getTemplateIdentifier() + ".template";
	}

	public String getTemplateResourcePath(String resource, TemplateInfo templateInfo) {
		int slash = Math.max(resource.lastIndexOf('/'), resource.lastIndexOf('\\'));
		// For "conf/templates.xml" this is "conf/templates.map.defaults.template"; with no
		// separator the prefix is empty.
		return resource.substring(0, slash + 1) + getTemplateResourceName(resource, templateInfo);
	}
}
