package com.zalrizo.report.tree.grouping;

/**
 * Implements group for the report tree element, which has certain report model field as identification of group value
 */
public class RPTCombinationRecordFieldGrouperMetaData extends RPTRecordFieldGrouperMetaData {
	/**
	 * Used whenever no separator was configured, including through the parameterless constructor.
	 */
	protected static final String DFLT_SEPARATOR = "_";
	
	private Object param;
	private Object separator;
	/**
	 * Public parameterless constructor
	 */
	public RPTCombinationRecordFieldGrouperMetaData() {
		super();
	}
	/**
	 * constructs meta data instance that allows to use certain record field value as identificator of grouping
	 * @param recordFieldId  record field symbolic name (one of the report metadata model fields).
	 */
	public RPTCombinationRecordFieldGrouperMetaData(Object grouperId, Object recordFieldId, Object param, Object separator) {
		super(grouperId, recordFieldId);
		this.param = param;
		this.separator = separator;
	}
	
	/**
	 * @return the param
	 */
	public Object getParam() {
		return param;
	}
	
	/**
	 * Never returns null; a null separator falls back to the default.
	 */
	public Object getSeparator() {
		if(separator == null){
			return DFLT_SEPARATOR;
		}
		return separator;
	}
	
	/**
	 * @param param the param to set
	 */
	public void setParam(String param) {
		this.param = param;
	}
	
	public void setSeparator(String separator){
		this.separator = separator;
	}
	
	public static String getTypeDescription() {
		return "Combination Record field grouper";
	}
}
