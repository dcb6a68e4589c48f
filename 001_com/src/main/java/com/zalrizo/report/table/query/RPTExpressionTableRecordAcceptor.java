/*
 * Filters table records with a boolean expression. System variables in the expression text are
 * expanded for the user ticket taken at construction. The text is parsed only once
 * updateForSourceSpec or updateForMetaData supplies the table metadata. Until then, and after
 * deserialization (which drops the transient parsed state), acceptRecord rejects every record.
 * Evaluation uses one value filler per acceptor, which is bound to each record and purged after
 * use.
 */
package com.zalrizo.report.table.query;

import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.chainreport.RPTChainReportSpec;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.RPTRecordFieldValueFiller;
import com.zalrizo.report.table.IRPTTableMetaData;
import com.zalrizo.report.table.RPTTableElementSpec;
import com.zalrizo.report.util.IRPTRecordFieldValueFiller;
import com.zalrizo.security.util.SecurityUtilities;
import com.zalrizo.util.DefaultEqualComparator;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.expr.ExprException;
import com.zalrizo.util.expr.bool.BoolExpr;
import com.zalrizo.util.expr.bool.ValueBoolExpr;
import com.zalrizo.util.metadata.MetaDataRegistry;

/**
 * Tests if metrics records meet an expression
 */
public class RPTExpressionTableRecordAcceptor implements	IRPTTableRecordAcceptor {
	private static final long serialVersionUID = 1L;
	protected String expressionString_;
	/**
	 * Taken from the global ticket when the object is created; subclasses may replace it.
	 */
	protected UserTicket user_ = GlobalSystem.getUserTicket();
	private transient Object metaDataIdentifier;
	private transient BoolExpr expression;
	private transient String expandedExpression;
	private transient RPTRecordFieldValueFiller recordValueFiller;

	public RPTExpressionTableRecordAcceptor(String expressionString) {
		if (expressionString == null) {
			throw new IllegalArgumentException(
					"Expression string cannot be null");
		}
		this.expressionString_ = expressionString;
	}

	public void updateForSourceSpec(IRPTElementSpec spec) {
		if (spec instanceof RPTTableElementSpec) {
			updateForMetaData(((RPTTableElementSpec) spec)
					.getTableMetaDataIdentifier());
		} else if (spec instanceof RPTChainReportSpec) {
			// A chain spec is searched for its last table element spec and handled as that spec;
			// any other spec type leaves the acceptor unchanged.
			updateForSourceSpec(((RPTChainReportSpec) spec)
					.findLastElementSpecOfClass(RPTTableElementSpec.class));
		}
	}

	protected void updateForMetaData(Object destinationMetaDataIdentifier) {
		// Parsing is skipped only when this same identifier was already parsed successfully.
		if (metaDataIdentifier != null
				&& metaDataIdentifier.equals(destinationMetaDataIdentifier)) {
			return;
		}

		expression = createExpression(destinationMetaDataIdentifier,
				getExpandedExpression());

		// The identifier is stored only after a successful parse, so a failed parse is tried again
		// on the next call.
		if (expression != null) {
			metaDataIdentifier = destinationMetaDataIdentifier;
		}
	}

	protected BoolExpr createExpression(Object identifier, String expression) {
		BoolExpr boolExpr = null;
		try {
			IRPTTableMetaData metaData = (IRPTTableMetaData) MetaDataRegistry
					.getInstance().getMetaData(identifier);

			// When no metadata is registered for the identifier, the expression is still parsed,
			// with null fields metadata.
			boolExpr = new ValueBoolExpr(metaData != null ? metaData
					.getFieldsMetaData() : null);
			((ValueBoolExpr) boolExpr).setUseTagsForFields(true);
			boolExpr.parse(expression);

		} catch (ExprException e) {
			GlobalSystem.getLogFacility().debug().write(e);
			return null;
		}

		return boolExpr;
	}

	public boolean acceptRecord(IRPTRecord srcRecord) {
		if (expression != null) {
			IRPTRecordFieldValueFiller fieldValueFiller = getRecordValueFiller(srcRecord);
			try {
				return expression.evaluate(fieldValueFiller);
			} catch (ExprException e) {
				GlobalSystem.getLogFacility().debug().write(e);
			} finally {
				fieldValueFiller.purge();
			}
		} else if (metaDataIdentifier == null) {
			GlobalSystem
					.getLogFacility()
					.warning()
					.write(
							"Table record acceptor's expression ("
									+ expressionString_
									+ ") was not created for lack of metadata."); //$NON-NLS-1$ //$NON-NLS-2$
		}

		return false;
	}

	protected IRPTRecordFieldValueFiller getRecordValueFiller(
			IRPTRecord srcRecord) {
		// Created lazily because the field is transient.
		if (recordValueFiller == null) {
			recordValueFiller = new RPTRecordFieldValueFiller();
		}
		recordValueFiller.setRecord(srcRecord);
		return recordValueFiller;
	}

	public String toString() {
		return getClass().getName() + "[" + paramString() + "]";
	}

	protected String paramString() {
		return "expression=" + expressionString_;
	}

	public int hashCode() {
		return expressionString_.hashCode();
	}

	public boolean equals(Object o) {
		if (this == o)
			return true;

		if (!(o instanceof RPTExpressionTableRecordAcceptor)) {
			return false;
		}

		RPTExpressionTableRecordAcceptor other = (RPTExpressionTableRecordAcceptor) o;
		// For the same user the raw texts are compared; for different users the expanded texts are
		// compared, so two users whose variables expand to the same text give equal acceptors.
		return user_.equals(other.user_) ? DefaultEqualComparator.getInstance()
				.isEqual(other.expressionString_,expressionString_)
				: DefaultEqualComparator.getInstance().isEqual(other.getExpandedExpression(),
						getExpandedExpression());
	}

	private String getExpandedExpression() {
		// Expanded once and cached, using user_ as it stands at the first call.
		if (expandedExpression == null) {
			expandedExpression = SecurityUtilities.expandSystemVariables(
					expressionString_, user_);
		}
		return expandedExpression;
	}

}
