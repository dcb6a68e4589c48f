/*
 * Converts table element specs to and from XML. Writing builds a ReportElement root carrying a
 * type looked up for getElementSpecClass in the element type registry. The root also gets optional
 * row limit, record identifier, metadata name and fields resource attributes, one Field child per
 * field id, and the spec's parameters. Reading parses the string, locates ReportElement and merges
 * field ids from an optional resource with the Field elements. It then builds the spec through
 * createTableElementSpec, the hook each subclass overrides to produce its own spec type.
 * getDefaultConverter returns one shared instance.
 */
package com.zalrizo.report.table.xml;

import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.RPTBadClassException;
import com.zalrizo.report.RPTElementTypeRegistry;
import com.zalrizo.report.RPTException;
import com.zalrizo.report.specconverters.IRPTElementSpecToStringConverter;
import com.zalrizo.report.specconverters.RPTCannotConvertSpecException;
import com.zalrizo.report.specconverters.RPTElementSpecToStringConverterRegistry;
import com.zalrizo.report.specconverters.xml.RPTXmlCannotConvertSpecException;
import com.zalrizo.report.system.RPTSystem;
import com.zalrizo.report.table.IRPTTableMetaData;
import com.zalrizo.report.table.RPTTableElementSpec;
import com.zalrizo.report.util.xml.RPTXmlUtilityFunctions;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IParametersContainer;
import com.zalrizo.util.ISizedIterator;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.metadata.MetaDataRegistry;
import com.zalrizo.util.xml.XMLBadDataException;
import com.zalrizo.util.xml.XMLData;

import java.util.ArrayList;

import org.w3c.dom.Element;

public class RPTTableElementSpecToStringConverter implements IRPTElementSpecToStringConverter {

	private static final String reportElementTag = "ReportElement";
	private static final String fieldTag = "Field";
	private static final String typeAttribute = "type";
	private static final String idAttribute = "id";
	private static final String tableMetaDataNameAttribute = "tableMetaDataName";
	private static final String maxRowCountAttribute = "maxRowCount";
    private static final String generateRecordIdentifiersAttribute = "generateRecordIdentifiers";
    private static final String fieldsSourceResourceAttribute = "fieldsSourceResource";

	private static RPTTableElementSpecToStringConverter defaultConverter = new RPTTableElementSpecToStringConverter();

	public static RPTTableElementSpecToStringConverter getDefaultConverter() {
		return defaultConverter;
	}

    @Override
    public Class getElementSpecClass() {
		return RPTTableElementSpec.class;
	}

	@Override
	public String convertRPTElementSpecToString(IRPTElementSpec p_spec)
			throws RPTCannotConvertSpecException {
		return convertRPTElementSpecToXMLData(p_spec).stringValue(true, false);
	}

	public XMLData convertRPTElementSpecToXMLData(IRPTElementSpec p_spec)
			throws RPTCannotConvertSpecException {

		// Any RPTTableElementSpec subclass is accepted, so subclass converters reuse this writer.
		// Other types fail with the expected and actual class names.
		if (!(p_spec instanceof RPTTableElementSpec)) {
			throw new RPTCannotConvertSpecException(new RPTBadClassException(
					RPTTableElementSpec.class.getName(), p_spec.getClass()
							.getName()));
		}

		RPTTableElementSpec spec = (RPTTableElementSpec) p_spec;

		XMLData xml = new XMLData();
		Element reportElement = xml.createNewElement(reportElementTag);
		xml.setDocumentRoot(reportElement);
		// The type comes from the converter, not the spec, so the same spec written by a subclass
		// converter carries that subclass's type.
		XMLData.setAttributeValueImpl(reportElement, typeAttribute,
                RPTElementTypeRegistry.getInstance().getElementType(getElementSpecClass()));
		int maxRowCount = spec.getMaxRowCount();
		// 0 is also the reading default, so leaving the attribute out still reads back as 0.
		if (maxRowCount != 0) {
            XMLData.setAttributeValueImpl(reportElement, maxRowCountAttribute, String.valueOf(maxRowCount));
		}

        // Written only when true; reading defaults to false.
        if(spec.shouldGenerateRecordIdentifiers()) {
            xml.setAttributeValue(generateRecordIdentifiersAttribute, true);
        }

        Object tableMetaDataIdentifier = spec.getTableMetaDataIdentifier();
        if (tableMetaDataIdentifier != null) {
            XMLData.setAttributeValueImpl(reportElement, tableMetaDataNameAttribute, tableMetaDataIdentifier.toString());
        }

        if(spec.getFieldsSourceResource() != null){
            XMLData.setAttributeValueImpl(reportElement, fieldsSourceResourceAttribute, spec.getFieldsSourceResource());
        }

        Object[] colIds = spec.getFieldIdentifiers();
        for (int i = 0; i < colIds.length; i++) {
            Element child = xml.createNewElement(fieldTag);
            XMLData.setAttributeValueImpl(child, idAttribute, colIds[i].toString());
            reportElement.appendChild(child);
        }
        // Parameters are appended after the Field children.
        xml.addData(RPTXmlUtilityFunctions.parametersToXml(spec));
        return xml;
    }

	@Override
	public IRPTElementSpec convertStringToRPTElementSpec(String p_str)
			throws RPTCannotConvertSpecException {
		// Null or empty input is rejected before any parsing.
		if (p_str == null || p_str.length() <= 0) {
			throw RPTCannotConvertSpecException.createStringIsNull();
		}

		XMLData xml = null;
		try {
			xml = XMLData.valueOfWithException(p_str);
		} catch(XMLBadDataException e) {
			throw RPTCannotConvertSpecException.createStringCannotBeConverted(p_str, e);
		}
		// Only the ReportElement part is converted; other content of the document is ignored here.
		XMLData reportElement = xml.getDocumentPart(reportElementTag);
		if(reportElement == null) {
			throw new RPTXmlCannotConvertSpecException(reportElementTag);
		}
		return convertXMLDataToRPTElementSpec(reportElement);
	}

    public IRPTElementSpec convertXMLDataToRPTElementSpec(XMLData xml) throws RPTCannotConvertSpecException {
        String type = xml.getAttributeStringValue(typeAttribute, null);
        if(type == null) {
            throw new RPTXmlCannotConvertSpecException("type", reportElementTag);
        }
        String tableMetaDataName = xml.getAttributeStringValue(tableMetaDataNameAttribute, null);
        // Missing attributes fall back to 0, false and null, the same values the writer omits.
        int maxRowCount = xml.getAttributeIntegerValue(maxRowCountAttribute, 0);
        boolean generateRecordIdentifiers = xml.getAttributeBooleanValue(generateRecordIdentifiersAttribute, false);

        String fieldsSourceResource = xml.getAttributeStringValue(fieldsSourceResourceAttribute, null);
        // Field ids from the resource come first, and the Field elements here are appended after
        // them, skipping with a warning any id already present. For example, resource fields a, b
        // plus elements b, c give a, b, c and one warning about b.
        RPTTableElementSpec tableElementSpecFromResource = loadElementSpecFromResource(fieldsSourceResource);

        ISizedIterator fieldNodes = xml.getDocumentPartsByTagNameWithIncludes(fieldTag);
        ArrayList<Object> fieldNames = new ArrayList<>();
        int fieldCount;

        if(tableElementSpecFromResource != null) {
            UtilityFunctions.addAll(fieldNames, tableElementSpecFromResource.getFieldIdentifiers());
        }

        for (fieldCount = 0; fieldNodes.hasNext(); ++fieldCount) {
            XMLData field = (XMLData) fieldNodes.next();
            String name = field.getAttributeStringValue(idAttribute, null);
            if (!fieldNames.contains(name)) {
                fieldNames.add(name);
            } else {
                String fieldAlreadyExistsMsg = "Field '" + name + "' already exists in " + tableTypeToSting(xml, type);
                GlobalSystem.getLogFacility().warning().write(
                         fieldAlreadyExistsMsg);
            }
        }

        IParametersContainer params = null;
        // Without report parameter metadata, the spec is built with null parameters.
        if(RPTSystem.isReportParametersAvailable()) {
            params = RPTXmlUtilityFunctions.xmlToParameters(xml, RPTSystem.getReportParametersMetaData().getFieldsMetaData());
        }

        // The record identifier flag is set after the subclass factory runs, so every spec type
        // gets it without each factory handling it.
        RPTTableElementSpec tableElementSpec = createTableElementSpec(fieldNames.toArray(), tableMetaDataName, params, maxRowCount);
        tableElementSpec.setShouldGenerateRecordIdentifiers(generateRecordIdentifiers);
        return tableElementSpec;
    }

    /**
     * Subclasses can override this to describe the table in the duplicate-field warning; here the
     * text is just the type.
     */
    protected String tableTypeToSting(XMLData xml, String type){
        return type;
    }

    /**
     * Returns the first ReportElement in the named resource that the converter registered for
     * RPTTableElementSpec turns into an RPTTableElementSpec. It returns null when no name is
     * given, no converter is registered, or nothing qualifies. An element that fails to convert
     * has its stack trace printed and the loop moves on. An RPTException escaping the loading loop
     * is rethrown wrapped in RPTCannotConvertSpecException.
     */
    private RPTTableElementSpec loadElementSpecFromResource(String fieldsResourceName) throws RPTCannotConvertSpecException {
        IRPTElementSpecToStringConverter elementSpecConverter = RPTElementSpecToStringConverterRegistry.getInstance().getElementSpecConverter(RPTTableElementSpec.class);
        if(fieldsResourceName != null && elementSpecConverter != null) {
            try {
                XMLData xmlData = RPTXmlUtilityFunctions.createXmlDataFromResource(fieldsResourceName);
                ISizedIterator resultElementsXmlIterator = xmlData.getDocumentPartsByTagName(reportElementTag);
                while(resultElementsXmlIterator.hasNext()){
                    IRPTElementSpec resultElementSpec = null;
                    XMLData resultElementXmlData = (XMLData) resultElementsXmlIterator.next();
                    try {
                        // Each element is serialized back to a string so it goes through the
                        // registered converter's full string parsing path.
                        resultElementSpec = elementSpecConverter.convertStringToRPTElementSpec(resultElementXmlData.stringValue());
                    } catch (RPTCannotConvertSpecException e) {
                        e.printStackTrace();
                    }
                    if(resultElementSpec instanceof RPTTableElementSpec) {
                        return (RPTTableElementSpec) resultElementSpec;
                    }
                }
            } catch (RPTException e) {
                throw new RPTCannotConvertSpecException(e);
            }
        }
        return null;
    }

    @Override
    public IRPTElementSpec createDefaultSpec() {
        // Default spec: no fields, no parameters, row limit 0, and the registry's default table
        // metadata identifier as text, or null when there is none.
        IRPTTableMetaData metaData = MetaDataRegistry.getInstance().getDefaultMetaData(IRPTTableMetaData.class);
    	return createTableElementSpec(new Object[0], metaData != null ? metaData.getIdentifier().toString() : null,null, 0);
    }

	/**
	 * Base factory; each subclass converter overrides it to build its own spec type, and the
	 * stateless ones ignore maxRowCount.
	 */
	protected RPTTableElementSpec createTableElementSpec(Object[] fieldIdentifiers, Object tableDataDefinitionIdentifier,  IParametersContainer params, int maxRowCount){
		return new RPTTableElementSpec(fieldIdentifiers, tableDataDefinitionIdentifier, params, maxRowCount);
	}
}
