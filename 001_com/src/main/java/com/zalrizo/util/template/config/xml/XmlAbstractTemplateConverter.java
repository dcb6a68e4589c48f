package com.zalrizo.util.template.config.xml;

import com.zalrizo.util.template.ITemplate;
import com.zalrizo.util.template.config.CannotConvertTemplateException;
import com.zalrizo.util.template.config.ITemplateConverter;
import com.zalrizo.util.xml.XMLBadDataException;
import com.zalrizo.util.xml.XMLData;

/**
 * Converter of templates kept as XML: a Template element whose type and id attributes name the
 * template, and whose content the subclass reads and writes, e.g.
 * <pre>
 * &lt;Template type="map" id="defaults"&gt;&lt;Entry key="a" value="1"/&gt;&lt;/Template&gt;
 * </pre>
 */
public abstract class XmlAbstractTemplateConverter implements ITemplateConverter {

	public static final String TEMPLATE_ELEMENT = "Template";
	public static final String TYPE_ATTRIBUTE = "type";
	public static final String ID_ATTRIBUTE = "id";

	/**
	 * Type of the template held in the XML.
	 */
	public static String getTemplateType(XMLData templateXml) {
		// Null when the element has no type attribute.
		return templateXml.getAttributeStringValue(TYPE_ATTRIBUTE, null);
	}

	protected abstract ITemplate createTemplate(String resource, XMLData data, String subTemplateIdentifier)
			throws CannotConvertTemplateException;

	protected abstract void storeTemplateData(XMLData data, ITemplate template) throws CannotConvertTemplateException;

	public ITemplate convert(String resource, String templateConfiguration) throws CannotConvertTemplateException {
		XMLData data;
		try {
			// The parse error is wrapped, so callers only ever see CannotConvertTemplateException.
			data = XMLData.valueOfWithException(templateConfiguration);
		} catch (XMLBadDataException e) {
			throw new CannotConvertTemplateException(e);
		}
		// The id attribute is the sub-template identifier, or null when it is absent.
		return createTemplate(resource, data, data.getAttributeStringValue(ID_ATTRIBUTE, null));
	}

	public String convert(ITemplate template) throws CannotConvertTemplateException {
		XMLData data = XMLData.newInstance(TEMPLATE_ELEMENT);
		data.setAttributeValue(TYPE_ATTRIBUTE, String.valueOf(getType()));
		// No id attribute is written for a null identifier, and convert(String, String) reads that
		// absence back as null.
		if (template.getIdentifier() != null)
			data.setAttributeValue(ID_ATTRIBUTE, template.getIdentifier().toString());
		// The type and id are set before the subclass adds its content to the same element.
		storeTemplateData(data, template);
		return data.toString();
	}
}
