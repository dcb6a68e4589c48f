/*
 * Spec for the defaulting element: the base table spec plus the defaulting rules and the type of
 * the synthetic ID field, both set after construction.
 */
package com.zalrizo.report.defaulting;

import com.zalrizo.report.table.RPTPassThroughStatelessTableElementSpec;
import com.zalrizo.util.IParametersContainer;
import com.zalrizo.util.defaulting.rules.IDefaulterRulesContainer;

public class RPTDefaultingTableElementSpec extends RPTPassThroughStatelessTableElementSpec {
	public RPTDefaultingTableElementSpec(Object[] fieldIdentifiers, Object tableMetaData,
			IParametersContainer depWaitParams) {
		super(fieldIdentifiers, tableMetaData, depWaitParams);
	}

	public IDefaulterRulesContainer getDefaulterRules() { return defaulterRules; }
	public void setDefaulterRules(IDefaulterRulesContainer defaulterRules)
	{ this.defaulterRules = defaulterRules; }

	public int getIDType() { return idType; }
	public void setIDType(int idType) { this.idType = idType; }

	private static final long serialVersionUID = -5994104149619262714L;

	/**
	 * Because this field is transient, a deserialized spec has null rules until setDefaulterRules
	 * is called.
	 */
	private transient IDefaulterRulesContainer defaulterRules;
	private int idType;
}
