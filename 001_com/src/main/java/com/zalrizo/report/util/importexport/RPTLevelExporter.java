package com.zalrizo.report.util.importexport;

import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.IRPTReport;
import com.zalrizo.report.RPTAccessException;
import com.zalrizo.report.util.RPTSortingCondition;
import com.zalrizo.report.util.RPTUtilityFunctions;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.metadata.MetaDataRegistry;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

/**
 * Definition of some useful methods for exporting data from the RPT into CSV files
 */
public class RPTLevelExporter
{
	/**
	 * Public method for exporting data from some level of report into CSV files and showing some statistics.
	 * @param		fieldNames		list of fields to be displayed
	 * @param		rpt			report
	 * @param		titleText		text to be displayed as the report name
	 * @param		footerText		footer text
	 * @param		isHeaderNeeds		should the header be generated or not
	 * @param		encoding		encoding type
	 * @param		delimiter		delimiter character for the CSV files
	 * @param		dataWriter		export writer
	 * @param		statWriter		stats writer
	 */
	public static void export( String[] fieldNames, IRPTReport rpt, String titleText, String footerText,
		boolean isHeaderNeeds, String encoding, String delimiter, Writer dataWriter, Writer statWriter )
		throws RPTAccessException, IOException
	{
		// Exports without sorting and with the default replacements, since both are passed as
		// null.
		export(fieldNames, null, rpt, titleText, footerText,
		       isHeaderNeeds, encoding, delimiter, dataWriter, statWriter, null);
	}
	
	   
    /**
     * Public method for exporting data from some level of report into CSV files and showing some statistics.
     * @param       fieldNames      list of fields to be displayed
     * @param       sortConditions	data sorting conditions
     * @param       rpt             report
     * @param       titleText        text to be displayed as the report name
     * @param       footerText      footer text
     * @param       isHeaderNeeds   should the header be generated or not
     * @param       encoding        encoding type
     * @param		delimiter		delimiter character for the CSV files 
     * @param       dataWriter      export writer
     * @param       statWriter      stats writer
     * @param       replacementsMap	map of the string occurrences with their replacements to be
     * 									done during the preprocessing phase for each string field value 
     */
	public static void export( String[] fieldNames, RPTSortingCondition[] sortConditions, IRPTReport rpt, String titleText, String footerText,
	                            boolean isHeaderNeeds, String encoding, String delimiter, Writer dataWriter, Writer statWriter, Map<String, String> replacementsMap )
	    throws RPTAccessException, IOException
	{
		IRPTAdvancedDataExporter exporter = new RPTPlainDataExporter( fieldNames, sortConditions, delimiter, isHeaderNeeds, replacementsMap );

		RPTUtilityFunctions.export( dataWriter, rpt, titleText, footerText, exporter, encoding );

		// Statistics are written only after the whole export, so they include the errors found
		// while the fields were resolved.
		if ( statWriter != null )
			exporter.printStat( statWriter );
	}
	
	public static void export( IRPTImportExportConfig cfg, IRPTReport rpt, String titleText, String footerText,
	        boolean isHeaderNeeds, String encoding, Writer dataWriter, Writer statWriter )
	        throws RPTAccessException, IOException
	{
	    export(cfg, rpt, titleText, footerText, isHeaderNeeds, encoding, dataWriter, statWriter, null);
	}
	
	public static void export( IRPTImportExportConfig cfg, IRPTReport rpt, String titleText, String footerText,
        boolean isHeaderNeeds, String encoding, Writer dataWriter, Writer statWriter, Map<String, String> replacementsMap )
        throws RPTAccessException, IOException
    {
	    // The fields metadata is looked up from the report spec, so the report's metadata must be
	    // registered before export.
	    IFieldsMetaData fieldsMetaData = lookupFieldsMetaData(rpt.getSpec());
        IRPTAdvancedDataExporter exporter = new RPTPlainDataExporterXMLSource( cfg, isHeaderNeeds, fieldsMetaData, replacementsMap );

        RPTUtilityFunctions.export( dataWriter, rpt, titleText, footerText, exporter, encoding );

        if ( statWriter != null ) {
            exporter.printStat( statWriter );
        }
    }
	
	/**
	 * Resolves the metadata id for the report spec and returns its fields metadata from the
	 * registry.
	 */
	private static IFieldsMetaData lookupFieldsMetaData(IRPTElementSpec spec) {
	    Object metaDataId = RPTUtilityFunctions.getMetaDataIdByReportSpec(spec);
        return MetaDataRegistry.getInstance().getMetaData(metaDataId).getFieldsMetaData();
	}
}
