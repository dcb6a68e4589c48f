/*
 * Builds an RPTDataSource for a JasperReports dataset from a query whose text is XML listing
 * report references. createDatasource parses that text and resolves each referenced report, first
 * through the environment passed as a parameter and otherwise through the first manager it is
 * registered with. It then requests each report's state synchronously and concatenates all
 * returned records in reference order. Field metadata comes from the first report or table state
 * query that yields a metadata id. When the environment carries a sort parameter for this dataset,
 * sortRecords orders the records before they are wrapped.
 */
package com.zalrizo.report.export.jasperreports;

import com.zalrizo.report.IRPTReport;
import com.zalrizo.report.IRPTReportReference;
import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.RPTException;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.table.query.RPTTableStateQuery;
import com.zalrizo.report.util.RPTUtilityFunctions;
import com.zalrizo.report.util.xml.RPTXmlUtilityFunctions;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.Pair;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.metadata.MetaDataRegistry;
import com.zalrizo.util.xml.XMLBadDataException;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.XMLDataUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRDataset;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.query.JRAbstractQueryExecuter;

public class RPTQueryExecuter extends JRAbstractQueryExecuter {
	
	/**
	 * Parameter name : string ArrayOfPairs of string<br/>
	 * ArrayOfPair element: Pair&lt;field name , ascending sort indicator&gt;
	 */
	public static final String SORT_BY = ".SortBy";

	public RPTQueryExecuter(JRDataset dataset, Map parametersMap) {
		super(dataset, parametersMap);
		parseQuery();
	}

	public boolean cancelQuery() throws JRException {
		return false;
	}

	public void close() {
	}

	public JRDataSource createDatasource() throws JRException {
		try {
			// Any value that is not an environment object is treated as absent, which also turns
			// sorting off.
			Object dataContext = getParameterValue(RPTListQueryExecutorFactory.JASPER_REPORT_ENVIRONMENT_PARAMETER);
			RPTExportJasperReportEnvironment rpd;
			if (dataContext instanceof RPTExportJasperReportEnvironment) {
				rpd  = (RPTExportJasperReportEnvironment) dataContext;
			} else {
				rpd = null;
			}
			XMLData xmldata = new XMLData();
			
			xmldata.addData(XMLData.valueOfWithException(XMLDataUtil.replaceAmpersandsWithoutRepeating(getQueryString())));
			
			
			@SuppressWarnings("deprecation")
			IRPTReportReference [] reportRefs = 
			RPTXmlUtilityFunctions.loadReportReferenceListWithSources(
					xmldata, false, null, true, false);
			IFieldsMetaData fmd = null;
			ArrayList<IRPTRecord> recordList = new ArrayList<IRPTRecord>();
			for (IRPTReportReference refi: reportRefs) {
				String reportId = refi.getReportName();
				IRPTReport report = null;
				// The environment's report wins; the manager lookup runs only when the environment
				// has none.
				if (rpd != null)
					report = rpd.getReport(reportId);
				if (report == null && refi.getManagersReportIsRegisteredWith() != null 
						&& refi.getManagersReportIsRegisteredWith().length > 0) {
					report = RPTUtilityFunctions.getReport(
							refi.getManagersReportIsRegisteredWith()[0], reportId);
				}
				
				IRPTStateQuery q = refi.getStateQuery();
				
				UtilityFunctions.addAll(recordList, RPTUtilityFunctions.requestStateSync(report, q));
				// Once metadata is found, later references are not consulted; the spec's id takes
				// precedence over the table query's.
				if (fmd == null) {
					Object metaDataId = RPTUtilityFunctions.getMetaDataIdByReportSpec(report.getSpec());
					if (metaDataId == null) {
						if (q instanceof RPTTableStateQuery) {
							metaDataId = ((RPTTableStateQuery)q).getMetaDataId();
						}
					}
					
					if (metaDataId != null) {
						fmd = MetaDataRegistry.getInstance().getMetaData(metaDataId).getFieldsMetaData();
					}
				}
			}
			IRPTRecord[] recordArray = recordList.toArray(new IRPTRecord [recordList.size()]);
			sortRecords(recordArray, rpd);
			return new RPTDataSource(recordArray, fmd);
		} catch (RPTException e) {
			throw new JRException(e);
		} catch (XMLBadDataException e) {
			throw new JRException(e);
		} catch (InterruptedException e) {
			throw new JRException(e);
		}
	}
	
	/**
	 * Reads the parameter named after the dataset plus SORT_BY, for example "main.SortBy", and
	 * expects an array of (field, ascending) pairs. Conditions are tried in order, and the first
	 * non-zero comparison decides, negated for descending. Arrays.sort is stable, so fully equal
	 * records keep their reference order.
	 */
	private void sortRecords(IRPTRecord []records, RPTExportJasperReportEnvironment ed) {
		if (ed == null) {
			return;
		}
		Object val = ed.getParameter(dataset.getName() + SORT_BY);
		if (val != null) {
			Pair<String,Boolean> []sortingConditions = (Pair<String,Boolean>[])val;
			Arrays.sort(records, new Comparator<IRPTRecord>() {
				@Override
				public int compare(IRPTRecord r1, IRPTRecord r2) {
					
					int result = 0;
					
					for (final Pair<String,Boolean> pair: sortingConditions) {
						String field = pair.getFirst();
						Boolean asc = pair.getSecond();
						int idx1 = r1.getRecordContext().getFieldIndex(field);
						int idx2 = r2.getRecordContext().getFieldIndex(field);
						// A field missing from either record aborts the whole sort.
						if (idx1 < 0 || idx2 < 0) {
							throw new IllegalStateException("Can't sort by field \"" + field + "\"");
						}
						// Whether a field is numeric is taken from the first record, and numeric
						// comparison uses the sign of the difference: amounts 5 and 3 give 1,
						// which a descending condition turns into -1, putting 5 first.
						if (r1.getRecordContext().isFieldNumericAt(idx1)) {
							double val1 = r1.getNumericFieldValueAt(idx1);
							double val2 = r2.getNumericFieldValueAt(idx2);
							result = (int)Math.signum(val1-val2);
						} else {
							String text1 = r1.getStringFieldValueAt(idx1);
							String text2 = r2.getStringFieldValueAt(idx2);
							result = UtilityFunctions.compareTo(text1, text2); 
						}
						if (result != 0) {
							if (!asc)
								result = -result;
							break;
						}
					}
					
					return result;
				}
			});
		}
	}

	/**
	 * Parameters are inlined as their String.valueOf text, so null becomes "null".
	 */
	protected String getParameterReplacement(String paramName) {	
		return String.valueOf(getParameterValue(paramName));
	}
	
	
	
	/* Escapes ampersands as XML entities */
	private String escapeAmpersands(String sql){
		if (sql == null) {
			return null;
		}
		// replaceAll treats "&" as a pattern matching each ampersand, so "a&amp;b" becomes
		// "a&amp;amp;b"; null input returns null.
		return sql.replaceAll("&", "&amp;");
	}
}
