package com.zalrizo.report.tree.grouping;

/**
 * Names the report parameter whose value is the id of the grouper to use.
 */
public class RPTParameterGouperMetaData extends RPTGrouperMetaData {
	
	private String parameter;

	/**
	 * @param parameter The parameter to set.
	 */
	public void setParameter(String parameter) {
		this.parameter = parameter;
	}

	/**
	 * @return Returns the parameter.
	 */
	public String getParameter() {
		return parameter;
	}

}
