/*
 * A table state query whose record acceptor applies the user's row-filter permission on top of the
 * query expression. The constructors choose the user (the given ticket, else the global one), the
 * record limit (0 unless given) and whether updates are sent (true unless given), and they record
 * the metadata id on the query. For flow conversion, the permission text is parsed on its own and
 * joined to the query expression. deriveQuery rebuilds the query from new text with the same
 * settings. getMetaData and QueryMetaData both register it for table, buffered-record and
 * persisting table elements under the "Row filter" title.
 */
package com.zalrizo.report.table.query;

import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.IRPTExpressionStateQuery;
import com.zalrizo.report.IRPTQueryMetaData;
import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.RPTDefaultQueryMetaData;
import com.zalrizo.report.buffered.record.RPTBufferedRecordsElement;
import com.zalrizo.report.table.RPTAbstractTableElement;
import com.zalrizo.report.table.RPTTableElementSpec;
import com.zalrizo.report.table.persisting.RPTPersistingTableElement;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.expr.ExprException;
import com.zalrizo.util.expr.bool.BoolExpr;

public class RPTPermissionedTableStateQuery extends RPTTableStateQuery
{
	private static final long serialVersionUID = -2529003352875280744L;

	private static final String ROW_FILTER_TITLE = "Row filter"; //$NON-NLS-1$

	public RPTPermissionedTableStateQuery(String expressionString, Object metaDataId)
	{
		this(expressionString, metaDataId, 0, true);
	}

	public RPTPermissionedTableStateQuery(String expressionString, Object metaDataId, boolean sendUpdates)
	{
		this(expressionString, metaDataId, 0, sendUpdates);
	}

	public RPTPermissionedTableStateQuery(String expressionString, Object metaDataId, UserTicket user)
	{
		this(expressionString, metaDataId, true, user);
	}

	public RPTPermissionedTableStateQuery(String expressionString, Object metaDataId, int recordLimit, boolean sendUpdates)
	{
		// The acceptor gets the global ticket, but this constructor leaves userTicket_ unset.
		super(new RPTPermissionedTableRecordAcceptor(GlobalSystem.getUserTicket(), expressionString, metaDataId),
				expressionString,
				recordLimit, sendUpdates);

		setMetaDataId(metaDataId);
	}

	public RPTPermissionedTableStateQuery(String expressionString, Object metaDataId, boolean sendUpdates, UserTicket user)
	{
		super(new RPTPermissionedTableRecordAcceptor(user, expressionString, metaDataId),
				expressionString,
				0, sendUpdates);

		// Assigned after super because the base constructor takes no ticket.
		userTicket_ = user;
		setMetaDataId(metaDataId);
	}

	public RPTPermissionedTableStateQuery(String expressionString, Object metaDataId, int recordLimit)
	{
		this(expressionString, metaDataId, recordLimit, true);
	}

	public RPTPermissionedTableStateQuery(String expressionString, Object metaDataId, int recordLimit, Object[] movingFieldIds)
	{
		this(expressionString, metaDataId, recordLimit, movingFieldIds, null);
	}

	private RPTPermissionedTableStateQuery(String expressionString, Object metaDataId, int recordLimit, Object[] movingFieldIds, UserTicket user)
	{
		// A null user leaves userTicket_ null while the acceptor falls back to the global ticket;
		// deriveQuery passes the possibly null ticket through this constructor.
		super(new RPTPermissionedTableRecordAcceptor(user != null ? user : GlobalSystem.getUserTicket(), expressionString, metaDataId),
				expressionString,
				recordLimit,
				true,
				movingFieldIds);
		userTicket_ = user;
		setMetaDataId(metaDataId);
	}

	/**
	 * Lets subclasses supply their own acceptor; no user ticket is set here.
	 */
	protected RPTPermissionedTableStateQuery(IRPTTableRecordAcceptor recordAcceptor, String stringRepresentation, Object metaDataId, int maxRecords, boolean sendUpdates)
	{
		super(recordAcceptor, stringRepresentation, maxRecords, sendUpdates);
		setMetaDataId(metaDataId);
	}

	public static IRPTQueryMetaData getMetaData()
	{
		return new RPTDefaultQueryMetaData(RPTPermissionedTableStateQuery.class,
				ROW_FILTER_TITLE,
				new Class[] {
					RPTAbstractTableElement.class,
					RPTBufferedRecordsElement.class,
					RPTPersistingTableElement.class
				},
				null);
	}

	protected BoolExpr createExpressionForFlowConverter(Object destinationMetaDataIdentifier, String expressionString) throws ExprException
	{
		BoolExpr expr = super.createExpressionForFlowConverter(destinationMetaDataIdentifier, expressionString);
		// The permission text comes from the same lookup the acceptor uses, applied to
		// getUserTicket() and the destination metadata.
		BoolExpr permissionExpression = super.createExpressionForFlowConverter(destinationMetaDataIdentifier, RPTPermissionedTableRecordAcceptor.getUserExpression(destinationMetaDataIdentifier, getUserTicket()));
		if (expr != null)
		{
			// The permission part is joined with the default operation only when it is not empty;
			// when the query expression is null, the permission expression is used alone.
			if (!permissionExpression.isEmpty())
			{
				expr.addElementWithDefaultOperation(permissionExpression);
			}
		}
		else
		{
			expr = permissionExpression;
		}
		return expr;
	}

	public IRPTExpressionStateQuery deriveQuery(String stringRepresentation)
	{
		// The derived query keeps the metadata, the record limit, the moving fields and the user
		// ticket, and it sends updates.
		return new RPTPermissionedTableStateQuery(stringRepresentation, getMetaDataId(), getInitialStateRecordLimit(), getMovingFieldIds(), userTicket_);
	}

	static class QueryMetaData extends RPTDefaultQueryMetaData
	{
		public QueryMetaData()
		{
			super(RPTPermissionedTableStateQuery.class,
					ROW_FILTER_TITLE,
					new Class[] {
						RPTAbstractTableElement.class,
						RPTBufferedRecordsElement.class,
						RPTPersistingTableElement.class
					},
					null);
		}

		public IRPTStateQuery createDefaultQuery(IRPTElementSpec currentElementSpec)
		{
			RPTTableElementSpec tableSpec = findTableElementSpec(currentElementSpec);
			if (tableSpec != null)
			{
				// The default query starts from an empty expression string, tied to the metadata
				// of the table spec found; when no table spec is found, null is returned.
				return new RPTPermissionedTableStateQuery("", tableSpec.getTableMetaDataIdentifier());
			}
			else
			{
				return null;
			}
		}
	}
}
