/*
 * Describes a records query as a boolean expression plus an optional record limit, a record
 * metadata identifier and a remove-event flag. It creates the extractor that builds the initial
 * state and the filter element that screens later events. Because the expression is transient,
 * custom serialization writes it as an SQL string together with its fields-metadata identifier. On
 * reading, the expression is rebuilt after looking up that identifier in the metadata registry.
 */
package com.zalrizo.report.record.query;

import com.zalrizo.report.IRPTCustomProcessingStateQuery;
import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.IRPTQueryMetaData;
import com.zalrizo.report.IRPTStateExtractor;
import com.zalrizo.report.IRPTStateExtractorHelper;
import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.RPTAbstractFilteringStateQuery;
import com.zalrizo.report.RPTDefaultQueryMetaData;
import com.zalrizo.report.RPTElementStructureException;
import com.zalrizo.report.RPTEventFilterElement;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.RPTRecordFilterElement;
import com.zalrizo.report.record.RPTRecordFilterElementSpec;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.expr.bool.BoolExpr;
import com.zalrizo.util.metadata.IMetaData;
import com.zalrizo.util.metadata.MetaDataRegistry;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class RPTRecordsStateQuery extends RPTAbstractFilteringStateQuery
		implements IRPTCustomProcessingStateQuery {
	private static final long serialVersionUID = 9007576345583262194L;
	/**
	 * Display name given to the query metadata built by getMetaData.
	 */
	private static final String metaDataName = "Records query";
	/**
	 * Not written by default serialization; writeObject and readObject carry it as text.
	 */
	private transient BoolExpr 										expression;
	/**
	 * 0 or less means unlimited, as interpreted by the extractor.
	 */
	private int 													recordsLimit;
	private String 													recordMetaDataIdentifier;
	private boolean													generateRemoveEvent;

	/**
	 * Query with no record limit.
	 */
	public RPTRecordsStateQuery(BoolExpr expression_) {
		this(expression_, 0);
	}

	public RPTRecordsStateQuery(BoolExpr expression_, int recordsLimit_) {
		super(false);
		expression = expression_;
		recordsLimit = recordsLimit_;
	}

	public void setRecordMetaDataIdentifier(String recordMetaDataIdentifier_) {
		recordMetaDataIdentifier = recordMetaDataIdentifier_;
	}

	public String getRecordMetaDataIdentifier() {
		return recordMetaDataIdentifier;
	}
	
	public void setGenerateRemoveEvent(boolean generateRemoveEvent_) {
		generateRemoveEvent = generateRemoveEvent_;
	}
	
	public boolean getGenerateRemoveEvent() {
		return generateRemoveEvent;
	}

	public IRPTStateExtractor createStateExtractor() {
		return new RPTRecordsStateExtractor(this);
	}

	public BoolExpr getExpression() {
		return expression;
	}

	public int getRecordsLimit() {
		return recordsLimit;
	}

	/**
	 * Builds a filter from the expression, the metadata identifier and the remove-event flag. If
	 * the filter spec cannot be built, the error is logged and null is returned.
	 */
	@Override
	public RPTEventFilterElement createEventFilter(
			IRPTStateExtractorHelper extractorHelper) {
		try {
			RPTRecordFilterElementSpec filterSpec = new RPTRecordFilterElementSpec(expression, 
					recordMetaDataIdentifier, generateRemoveEvent);
			return new RPTRecordFilterElement(filterSpec);
		} catch (RPTElementStructureException exception) {
			GlobalSystem.getLogFacility().error().write(exception);
		}
		return null;
	}

	/**
	 * Uses the expression text only. This stays consistent with equals, which requires matching
	 * expression text as well as superclass equality.
	 */
	public int hashCode() {
		return expression.toString().hashCode();
	}

	public boolean equals(Object object) {
		if (object == this) return true;
		if (!(object instanceof RPTRecordsStateQuery)) return false;
		return super.equals(object) && expression.toString().equals(((RPTRecordsStateQuery)object).expression.toString());
	}

	/**
	 * Writes default fields, then the SQL text of the expression, then the fields-metadata
	 * identifier or null; readObject reads them back in exactly this order.
	 */
	private void writeObject(java.io.ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		out.writeObject(expression.toSQLString(true)); 
		IFieldsMetaData metaData = expression.getFieldsMetaData(); 
		out.writeObject(metaData != null ? metaData.getIdentifier() : null); 
	}

	/**
	 * If the identifier is null or not in the registry, the expression is parsed without fields
	 * metadata. A parse failure is logged and leaves the expression unset.
	 */
	private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		String expressionString = (String)in.readObject();
		Object metaDataIdentifier = in.readObject();
		IFieldsMetaData metaData = null;
		if (metaDataIdentifier != null)  {
			IMetaData metaData2 = MetaDataRegistry.getInstance().getMetaData(metaDataIdentifier);
			if (metaData2 != null) {
				metaData = metaData2.getFieldsMetaData();
			}
		}
		try {
			expression = new BoolExpr(metaData, expressionString);
		} catch (Exception exception) {
			GlobalSystem.getLogFacility().error().write(exception);
		}
	}

	/**
	 * Does nothing until the inherited filter has been set; afterwards it marks the record as
	 * satisfied in that filter.
	 */
	protected void onRecordAcceptedForState(IRPTRecord record) {
		if (filter_ != null) {
			((RPTEventFilterElement)filter_).addSatisfiedEntity(record);
		}
	}
	
	public String toString() {
		return UtilityFunctions.getObjectClassName(this) + "[expression=" + expression.toSQLString(true) +
		";recordsLimit=" + recordsLimit + "]";
	}

	/**
	 * The default query created through this metadata uses an expression made by BoolExpr's
	 * no-argument constructor and has no record limit.
	 */
	public static IRPTQueryMetaData getMetaData() {
		return new RPTDefaultQueryMetaData(RPTRecordsStateQuery.class, metaDataName, null) {
			public IRPTStateQuery createDefaultQuery(IRPTElementSpec elementSpec) {
				return new RPTRecordsStateQuery(new BoolExpr());
			}
		};
	}
}
