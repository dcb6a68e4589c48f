/*
 * Reads export template definitions from XML and registers one descriptor per ExportTemplate
 * element with the given registry. The resource-name overload parses the resource and hands the
 * result to the XMLData overload, which walks ExportTemplates/ExportTemplate. For each template it
 * gathers the name, template resource, text description, three sorted comma-separated parameter
 * lists, an optional output resource expression, per-report sorting conditions from Sorting/Report
 * children and grid export settings from the first GridExport child. Grid settings missing from
 * the XML fall back to the shared default parameters, and the loader keeps no state between calls.
 */
package com.zalrizo.report.export.xml;

import com.zalrizo.report.RPTException;
import com.zalrizo.report.export.IRPTExportTemplateDescriptor;
import com.zalrizo.report.export.IRPTGridExportParameters;
import com.zalrizo.report.export.RPTExportTemplateDescriptorRegistry;
import com.zalrizo.report.export.jasperreports.RPTExportTemplateDescriptor;
import com.zalrizo.report.export.jasperreports.RPTGridExportParameters;
import com.zalrizo.report.util.xml.RPTXmlUtilityFunctions;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.ISizedIterator;
import com.zalrizo.util.Pair;
import com.zalrizo.util.ResourceLoaderException;
import com.zalrizo.util.xml.XMLData;

import java.util.Arrays;

import net.sf.jasperreports.engine.JRException;

public class RPTXmlExportTemplateDescriptorsLoader {

	public static final String ELEMENT_EXPORT_TEMPLATES = "ExportTemplates";

	public static final String ELEMENT_EXPORT_TEMPLATE = "ExportTemplate";

	public static final String ELEMENT_SORTING = "Sorting";

	public static final String ELEMENT_REPORT = "Report";
	
	public static final String ELEMENT_GRID_EXPORT = "GridExport";

	public static final String ATTR_EXPORT_TEMPLATE_NAME = "name";

	public static final String ATTR_EXPORT_TEMPLATE_RESOURCE = "templateResource";
	
	public static final String ATTR_EXPORT_TEMPLATE_HIDDEN_PARAMETERS = "hiddenParameters"; 

	public static final String ATTR_EXPORT_TEMPLATE_QUOTED_PARAMETERS = "quotedParameters"; 

	public static final String ATTR_EXPORT_TEMPLATE_UNIQUE_PARAMETERS = "uniqueParameters"; 

	public static final String ATTR_REPORT_NAME = "name";
	
	public static final String ATTR_AVAILABLE_FIELDS = "availableFields";
	
	public static final String ATTR_DEFAULT_SORTING_FIELD = "defaultField";
	
	public static final String ATTR_OUTPUT_RESOURCE_NAME = "outputResourceName";
	
	public static final String ATTR_GRID_EXPORT_CELL_HEIGHT = "cellHeight";
	
	public static final String ATTR_GRID_EXPORT_CELL_WIDTH = "cellWidth";
	
	public static final String ATTR_GRID_EXPORT_PAGE_ORIENTATION = "pageOrientation";
	
	public static final String ATTR_GRID_EXPORT_CORRDINATE_WARNINGS_ENABLED = "coordinateWarningsEnabled";
	
	public static final String ATTR_GRID_EXPORT_RESTORE_IMAGE_REAL_SIZE = "restoreImageRealSize";
	
	
	private static final String LIST_SEPARATOR = ",";
	
	/**
	 * When the resource yields no XML data, nothing is registered and this method raises no
	 * exception.
	 */
	public void loadTemplates(RPTExportTemplateDescriptorRegistry templateDescriptorRegistry, String resourceName) throws RPTException, ResourceLoaderException, JRException {
		XMLData resourceXMLData = RPTXmlUtilityFunctions.createXmlDataFromResource(resourceName);
		
		if(resourceXMLData != null)
			loadTemplates(templateDescriptorRegistry, resourceXMLData, resourceName);			
	}

	public void loadTemplates(RPTExportTemplateDescriptorRegistry templateDescriptorRegistry, XMLData xmlData, String resourceName) throws RPTException, ResourceLoaderException, JRException { 
		// Without an ExportTemplates element the document is skipped silently; each ExportTemplate
		// found is registered in the order the iterator returns it.
		XMLData documentData = xmlData.getDocumentPart(ELEMENT_EXPORT_TEMPLATES);
		
		if(documentData != null){
			ISizedIterator templateIter = documentData.getDocumentPartsByTagName(ELEMENT_EXPORT_TEMPLATE);
	
			if(templateIter != null){
				while(templateIter.hasNext()){
					XMLData templateData = (XMLData) templateIter.next();
					String templateName = templateData.getAttributeStringValue(ATTR_EXPORT_TEMPLATE_NAME);
					String templateResource = templateData.getAttributeStringValue(ATTR_EXPORT_TEMPLATE_RESOURCE);
									
					// The element's own text becomes the descriptor's description.
					String templateDescription = templateData.stringValue(true);
					
					String [] hiddenTableCols = readStringArray(templateData, ATTR_EXPORT_TEMPLATE_HIDDEN_PARAMETERS);
	
					String [] quotedTableCols = readStringArray(templateData, ATTR_EXPORT_TEMPLATE_QUOTED_PARAMETERS);
	
					String [] uniqueTableCols = readStringArray(templateData, ATTR_EXPORT_TEMPLATE_UNIQUE_PARAMETERS);
					
					// The null default makes this attribute optional: templates without it get a
					// null expression.
					String outputResourceExpression = templateData.getAttributeStringValue(ATTR_OUTPUT_RESOURCE_NAME, null);
					
					// Starts as an empty array rather than null, so templates without Sorting or
					// without Report children still pass a usable array.
					Pair[] sortingConditions = new Pair[0];
					XMLData sortingXMLData = templateData.getDocumentPart(ELEMENT_SORTING);
					if(sortingXMLData != null){
						ISizedIterator reportIter = sortingXMLData.getDocumentPartsByTagName(ELEMENT_REPORT);						
						// The array is sized from the iterator's count and next() is called
						// exactly that many times, giving one slot per Report element; with two
						// Report children, slots 0 and 1 are filled in document order.
						if(reportIter.size() > 0){
							sortingConditions = new Pair[reportIter.size()];
							for(int idx = 0; idx < sortingConditions.length; idx++){
								XMLData reportData = (XMLData) reportIter.next();
								String reportName = reportData.getAttributeStringValue(ATTR_REPORT_NAME);
								String[] availableFields = reportData.getAttributeArrayValue(ATTR_AVAILABLE_FIELDS);
								// A Report without defaultField yields a condition whose default
								// sorting field is null.
								String defaultSortingField = reportData.getAttributeStringValue(ATTR_DEFAULT_SORTING_FIELD, null);
								
								sortingConditions[idx] = new Pair<>(reportName, 
										new IRPTExportTemplateDescriptor.SortingCondition(availableFields, defaultSortingField));	
							}
						}
					}
					// The shared default instance is used as is when no GridExport child exists;
					// otherwise it supplies the fallback values.
					IRPTGridExportParameters gridExportParameters = RPTGridExportParameters.DEFAULT_GRID_EXPORT_PARAMETERS;
					XMLData [] gridExportTags = templateData.getChildrenByTagName(ELEMENT_GRID_EXPORT);
					// Only the first GridExport child is read; any further ones are ignored.
					if(gridExportTags != null && gridExportTags.length != 0 && gridExportTags[0] != null){
						gridExportParameters = readGridExportParameters(gridExportTags[0], gridExportParameters);
					}
					templateDescriptorRegistry.registerTemplateDescriptor(new RPTExportTemplateDescriptor(templateName, 
														templateResource, templateDescription,
														sortingConditions, gridExportParameters,
														hiddenTableCols, uniqueTableCols, quotedTableCols, outputResourceExpression));
				}
	
			}
		}
	}

    /**
     * If any of parameters does not exist then the value from defaultParameters used
     */
    private IRPTGridExportParameters readGridExportParameters(XMLData gridExport, IRPTGridExportParameters defaultParameters) {
        // Each attribute falls back on its own, so a GridExport that sets only cellWidth keeps the
        // default height, orientation and flags.
        int cellWidth = gridExport.getAttributeIntValue(ATTR_GRID_EXPORT_CELL_WIDTH, defaultParameters.getCellWidth());
        int cellHeight = gridExport.getAttributeIntValue(ATTR_GRID_EXPORT_CELL_HEIGHT, defaultParameters.getCellHeight());
        
        IRPTGridExportParameters.PageOrientation pageOrientation = null;
        String pageOrientationString = gridExport.getAttributeStringValue(ATTR_GRID_EXPORT_PAGE_ORIENTATION, null);
        // Trimming and upper-casing make the match against enum constant names ignore case and
        // surrounding spaces; an unrecognised value is logged, not rethrown, so one bad attribute
        // does not stop the whole load.
        if(pageOrientationString != null){
            try{
                pageOrientation = IRPTGridExportParameters.PageOrientation.valueOf(pageOrientationString.trim().toUpperCase());
            }catch(IllegalArgumentException e){
                GlobalSystem.getLogFacility().error().write(e);
            }
        }
        // Reached both when the attribute is absent and when parsing failed above.
        if(pageOrientation == null){
            pageOrientation = defaultParameters.getPageOrientation();
        }
        
        boolean coordinateWarningsEnabled = gridExport.getAttributeBooleanValue(ATTR_GRID_EXPORT_CORRDINATE_WARNINGS_ENABLED, defaultParameters.isCoordinateWarninsEnabled());
        
        boolean restoreImageRealSize = gridExport.getAttributeBooleanValue(ATTR_GRID_EXPORT_RESTORE_IMAGE_REAL_SIZE, defaultParameters.isRestoreImageRealSize());
        
        return new RPTGridExportParameters(cellWidth, cellHeight, pageOrientation, coordinateWarningsEnabled, restoreImageRealSize);
    }

    private String [] readStringArray(XMLData xmlData, String parameterName){
        String [] result = xmlData.getAttributeArrayValue(parameterName, LIST_SEPARATOR, true, null);
        // Lists are sorted in place into natural String order, so a value read as c, a, b is
        // stored as a, b, c; null or single-element results are returned unchanged.
        if(result != null && result.length > 1){
            Arrays.sort(result);
        }
        return result;
    }

}
