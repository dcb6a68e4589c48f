package com.zalrizo.report.export;

import com.zalrizo.util.Pair;

import java.util.Arrays;

/**
 * The interface that describes Export Template: list of parameters, metadata, etc.
 */
public interface IRPTExportTemplateDescriptor
{
	/** @return the name of defined export template */
	public String getTemplateName();

	/** @return a list of report references used in export template */
	public String getReportReferences();

	/** @return a resource name for jasperreports template file */
	public String getTemplateResource();

	/** @return a list of template parameters. All parameters, including required and hidden ones */
	public IRPTExportTemplateParameter[] getParameters();

    /**
     * Sorting choices for one template: the fields a user may sort by and the field used when none
     * is chosen.
     */
    public static class SortingCondition
    {
        private String[] availableFields;
        private String defaultFieldName;

        public SortingCondition(String[] availableFields, String defaultFieldName)
        {
            this.availableFields = availableFields;
            this.defaultFieldName = defaultFieldName;
        }

        public String[] getAvailableFields()
        {
            return availableFields;
        }

        public String getDefaultFieldName()
        {
            return defaultFieldName;
        }

        /**
         * Only for logging and descriptor dumps; both parts are printed as given, so a null field
         * array prints as null.
         */
        public String toString()
        {
            return "Avalilable fields: " + Arrays.toString(availableFields) + "; default: " + defaultFieldName;
        }
    }

    /**
     * Each pair ties a key to its sorting condition; the jasperreports descriptor prints these by
     * calling length, so return an empty array rather than null.
     */
    public Pair<String, SortingCondition>[] getSortingConditions();

	/** @return a list of parameter names required for export template. May be used for partial execution of template. */
	public String[] getRequiredParameters();

	/** @return an executor for export template. */
	public IRPTExportTemplateExecutor getExecutor();

	/** @return grid export parameters, or null */
	public IRPTGridExportParameters getGridExportParameters();

	/** @return the name of output resource, or null if not defined */
	public String getOutputResourceName();
}
