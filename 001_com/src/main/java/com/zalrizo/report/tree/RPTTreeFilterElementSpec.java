/*
 * Holds the settings of the tree filter: the row filter and metadata identifier inherited from the
 * record filter specification, plus an optional last-level id that the tree filter element stamps
 * on its outgoing events. Field metadata for parsing expressions comes from the tree metadata
 * registered under the metadata identifier, or from the default tree metadata if none is
 * registered. Serialization writes the row filter as its expression text and, on reading, parses
 * that text again against the metadata. Record events are dropped from the declared outgoing event
 * classes.
 */
package com.zalrizo.report.tree;

import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.filter.BoolExprRowFilter;
import com.zalrizo.report.record.RPTRecordEvent;
import com.zalrizo.report.record.RPTRecordFilterElementSpec;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.expr.ExprException;
import com.zalrizo.util.expr.bool.BoolExpr;
import com.zalrizo.util.expr.bool.ValueBoolExpr;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * Specification for RPTTreeFilterElement.
 * It is built on the record filter specification.
 */
public class RPTTreeFilterElementSpec extends RPTRecordFilterElementSpec
{
	private static final long serialVersionUID = 5868031617501858705L;
	
	/**
	 * Null means the tree filter leaves the events' own level ids as they are; defaultWriteObject
	 * serializes it with the other non-transient fields.
	 */
	private Object lastLevelId;
	
	public RPTTreeFilterElementSpec(Object treeFilterMetaDataIdentifier) {
		super();
		setTreeFilterMetaDataIdentifier(treeFilterMetaDataIdentifier);
		// Only this constructor sets updating events on; the others leave the superclass setting.
		shouldSendUpdatingEvents_ = true;
	}
	
	public RPTTreeFilterElementSpec(RPTTreeFilterElementSpec other) {
		super(other);
		// Shares the same id object rather than copying it.
		lastLevelId = other.getLastLevelId();
	}

	public RPTTreeFilterElementSpec(BoolExpr rowFilter, Object treeFilterMetaDataIdentifier) {
		this (rowFilter, treeFilterMetaDataIdentifier, null);
	}

	public RPTTreeFilterElementSpec(BoolExpr rowFilter, Object treeFilterMetaDataIdentifier, final Object lastLevelId) {
		super(rowFilter, treeFilterMetaDataIdentifier);
		this.lastLevelId = lastLevelId;
	}
	
	/**
	 * Removes RPTRecordEvent from the outgoing event classes of the record filter.
	 */
	@Override
	protected void addOutgoingEventClasses(
			ArrayList eventTypes,
			IRPTStateQuery stateQuery
	) {
		// The superclass list is built first so that the RPTRecordEvent entry it adds can be
		// removed afterwards.
		super.addOutgoingEventClasses(eventTypes, stateQuery);
		eventTypes.remove(RPTRecordEvent.class);
	}
	
	public void setTreeFilterMetaDataIdentifier(Object metaDataIdentifier) {
		super.setRecordFilterMetaDataIdentifier(metaDataIdentifier);
	}
	
	public Object getTreeFilterMetaDataIdentifier() {
		return super.getRecordFilterMetaDataIdentifier();
	}

	
	public Object getLastLevelId() {
		return lastLevelId;
	}
	
	/* Fields metadata is taken from the tree metadata, falling back to the default one */
	@Override
	protected IFieldsMetaData getFieldsMetaData() {
		// Returns null when neither the registered nor the default tree metadata exists.
		IRPTTreeMetaData treeMetaData = RPTTreeElementSpec.getTreeMetaData(recordMetaDataIdentifier_);
		if (treeMetaData == null) {
			treeMetaData = RPTTreeElementSpec.getDefaultTreeMetaData();
		}
		return treeMetaData != null ? treeMetaData.getFieldsMetaData() : null;
	}

	public Object clone() {
		return new RPTTreeFilterElementSpec(this);
	}
	
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof RPTTreeFilterElementSpec)) {
			return false;
		}
		// Once the type is checked, equality is decided by the superclass alone; lastLevelId takes
		// no part in it.
		return super.equals(o);
	}
	
	/* Overridden methods for displaying info */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		sb.append("Tree filter specification: [ ");

		// rowFilter_ must be non-null here; an empty expression text is shown as a placeholder
		// sentence.
		String expression = rowFilter_.getExpressionText();
		sb.append("Expression: ").append(expression.isEmpty() ? "Expression not specified." : expression);
		
		sb.append(" ]");
		return sb.toString();
	}
	
	private void writeObject(ObjectOutputStream out)
		throws Exception 
	{
	    out.defaultWriteObject();	 
	    // The expression text follows the default fields in the stream, and readObject must read
	    // in the same order.
	    out.writeObject(rowFilter_.getExpressionText());
	}
	
	private void readObject(ObjectInputStream in)
		throws IOException, ClassNotFoundException 
	{
		in.defaultReadObject();	 
		
		try {
			// Parsing depends on the metadata identifier already restored by default
			// deserialization. If parsing throws ExprException, the error is logged and
			// setRowFilter is not called.
			BoolExpr be = new ValueBoolExpr(getFieldsMetaData(), (String) in.readObject());
			BoolExprRowFilter filter = new BoolExprRowFilter(be);
			setRowFilter(filter);
		} catch (ExprException e) {
			GlobalSystem.getLogFacility().error().write(e);
		}
	}
}
