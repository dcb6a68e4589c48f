/*
 * Builds an export template description by loading a JRXML resource, compiling it with
 * JasperReports and turning its user-defined parameters into template parameters. The constructor
 * does all the loading work, so any instance already holds a compiled report. Hidden, quoted and
 * unique flags for each parameter come from name lists passed in. A parameter's metadata is found
 * by reading its description as a metadata name and a field id. getExecutor hands this descriptor
 * to a new executor on each call.
 */
package com.zalrizo.report.export.jasperreports;

import com.zalrizo.report.export.IRPTExportTemplateDescriptor;
import com.zalrizo.report.export.IRPTExportTemplateExecutor;
import com.zalrizo.report.export.IRPTExportTemplateParameter;
import com.zalrizo.report.export.IRPTGridExportParameters;
import com.zalrizo.util.IFieldMetaData;
import com.zalrizo.util.Pair;
import com.zalrizo.util.ResourceLoader;
import com.zalrizo.util.ResourceLoaderException;
import com.zalrizo.util.metadata.IMetaData;
import com.zalrizo.util.metadata.MetaDataRegistry;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.util.JRProperties;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

public class RPTExportTemplateDescriptor implements IRPTExportTemplateDescriptor
{
	/**
	 * Splits a parameter description into a metadata name and a field id, as in Orders::status.
	 */
	private static final String metaDataSeparator = "::";
	private String templateName;
	private String templateResource;
	private String reportReferences;
	private JasperReport compiledReport;
	private IRPTExportTemplateParameter[] parameters;

	private Pair<String, SortingCondition>[] sortingConditions;
    private String outputResourceName;

    private final IRPTGridExportParameters gridExportParameters;
    
    /* ---------------------------------------
     *  Public methods
     * ---------------------------------------*/
    public RPTExportTemplateDescriptor(String templateName, String templateResource, 
                                       String reportReferences, Pair<String, SortingCondition>[] sortingConditions,
                                       IRPTGridExportParameters gridExportParameters,
    		                           String[] hiddenParameters, String[] quoteParameters,
                                       String[] uniqueParameters,
                                       String outputResourceName)
			throws ResourceLoaderException, JRException
	{
        this.templateName = templateName;
        this.templateResource = templateResource;
        this.reportReferences = reportReferences;
		this.sortingConditions = sortingConditions;
        this.gridExportParameters = gridExportParameters;
        this.outputResourceName = outputResourceName;
        
		// Turns on XML validation through JasperReports' global properties, which affects every
		// later compilation in the process, not only this one.
		JRProperties.setProperty("net.sf.jasperreports.compiler.xml.validation", true);
		byte[] templateBytes = ResourceLoader.load(this.templateResource);
		// Resource failures surface as ResourceLoaderException and compilation failures as
		// JRException, both thrown out of the constructor.
		compiledReport = JasperCompileManager.compileReport(JRXmlLoader.load(new ByteArrayInputStream(templateBytes)));
		JRParameter[] jrParameters = compiledReport.getParameters();

		ArrayList paramList = new ArrayList();
		for(JRParameter jrParameter : jrParameters)
		{
		    // skip system defined parameters
			if(!jrParameter.isSystemDefined())
			{
				IFieldMetaData metadata = parseParameterMetaData(jrParameter.getDescription());
				String parameterName = jrParameter.getName();
				
				// binarySearch needs each name list sorted in natural String order; on an unsorted
				// list a present name may be reported missing. A null list means no parameter has
				// that flag.
				boolean isHidden = hiddenParameters!=null && Arrays.binarySearch(hiddenParameters, parameterName)>=0;
				boolean shouldBeQuoted = quoteParameters!=null && Arrays.binarySearch(quoteParameters, parameterName)>=0;
				boolean shouldBeUnique = uniqueParameters!=null && Arrays.binarySearch(uniqueParameters, parameterName)>=0;
				
				RPTExportTemplateParameter templatePatameter = new RPTExportTemplateParameter(jrParameter, metadata, isHidden, shouldBeQuoted, shouldBeUnique);
				paramList.add(templatePatameter);
			}
		}
		
		// A template with no user parameters gets an empty array, never null.
		if(paramList.size() > 0)
			parameters = (IRPTExportTemplateParameter[])paramList.toArray(new IRPTExportTemplateParameter[paramList.size()]);
		else
			parameters = new IRPTExportTemplateParameter[0];
	}

	public String getReportReferences()
    {
        return reportReferences;
    }

    public String getTemplateName()
	{
		return templateName;
	}

	public String getTemplateResource()
	{
		return templateResource;
	}

	public IRPTExportTemplateParameter[] getParameters()
	{
		return parameters;
	}

	public Pair<String, SortingCondition>[] getSortingConditions()
	{
		return sortingConditions;
	}

	public String[] getRequiredParameters()
	{
		// Required means having no default value, so parameters with defaults are left out. Order
		// follows the template's parameter order.
		ArrayList requiredParameterList = new ArrayList();
		for(IRPTExportTemplateParameter parameter : parameters)
		{
			if(!parameter.isDefaultValue())
				requiredParameterList.add(parameter.getParameterName());
		}
		return (String[]) requiredParameterList.toArray(new String[requiredParameterList.size()]);
	}
	
	public JasperReport getCompiledReport()
	{
		return compiledReport;
	}

	public void setCompiledReport(JasperReport compiledReport)
	{
		// Replacing the compiled report does not rebuild the parameter list, which still reflects
		// the report compiled in the constructor.
		this.compiledReport = compiledReport;
	}
	
	
	/* ---------------------------------------
	 *  Interface implementations
	 * ---------------------------------------*/

	public IRPTExportTemplateExecutor getExecutor()
	{
		// Each call returns a new executor bound to this descriptor.
		return new RPTExportTemplateExecutor(this);
	}
	
	public IRPTGridExportParameters getGridExportParameters()
    {
        return gridExportParameters;
    }

    public String getOutputResourceName()
    {
        return outputResourceName;
    }

    public String toString()
	{
		String s = templateName;
		
		if(parameters.length > 0)
		{
			s += "\n    Parameters: ";
			for(IRPTExportTemplateParameter parameter : parameters)
				s += "\n        " + parameter.toString();
		}

		// Sorting conditions are appended only when at least one exists.
		s += sortingConditions.length > 0 ? "\n Sorting:\n        " + Arrays.toString(sortingConditions) : "";
		
		return s;
	}

	
	/* ---------------------------------------
	 *  Protected methods
	 * ---------------------------------------*/
	protected IFieldMetaData parseParameterMetaData(String description)
	{
		// Example: Orders::status looks up metadata Orders and returns its status field. Orders::
		// splits to one element because String.split drops trailing empties, so null is returned.
		// Null is also returned for a null description, a missing separator or an unknown metadata
		// name.
		if (description != null && description.indexOf(metaDataSeparator) >= 0)
		{
			String[] metaDataFields = description.split(metaDataSeparator);
			if(metaDataFields.length < 2)
				return null;
			
			IMetaData metaData = MetaDataRegistry.getInstance().getMetaData(metaDataFields[0]);
			return metaData != null ? metaData.getFieldsMetaData().getFieldMetaDataById(metaDataFields[1]) 
					                : null;
		}
		return null;
	}
}
