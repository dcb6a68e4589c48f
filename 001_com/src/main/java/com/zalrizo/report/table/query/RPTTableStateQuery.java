package com.zalrizo.report.table.query;

import com.zalrizo.report.IRPTElement;
import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.IRPTEventSource;
import com.zalrizo.report.IRPTExpressionStateQuery;
import com.zalrizo.report.IRPTQueryMetaData;
import com.zalrizo.report.IRPTStateExtractor;
import com.zalrizo.report.IRPTStateExtractorHelper;
import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.RPTDefaultQueryMetaData;
import com.zalrizo.report.RPTElementStructureException;
import com.zalrizo.report.RPTEventFilterElement;
import com.zalrizo.report.RPTException;
import com.zalrizo.report.RPTIllegalListenerException;
import com.zalrizo.report.RPTQueryMetaDataRegistry;
import com.zalrizo.report.buffered.record.RPTBufferedRecordsElement;
import com.zalrizo.report.chainreport.RPTChainReportSpec;
import com.zalrizo.report.filter.CompilableBoolExprRowFilter;
import com.zalrizo.report.record.RPTRecordFilterElement;
import com.zalrizo.report.record.RPTRecordFilterElementSpec;
import com.zalrizo.report.table.IRPTTableMetaData;
import com.zalrizo.report.table.RPTAbstractTableElement;
import com.zalrizo.report.table.RPTTableElementSpec;
import com.zalrizo.report.table.persisting.RPTPersistingTableElement;
import com.zalrizo.security.util.SecurityUtilities;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.expr.ExprException;
import com.zalrizo.util.expr.bool.BoolExpr;
import com.zalrizo.util.expr.bool.ValueBoolExpr;
import com.zalrizo.util.metadata.MetaDataRegistry;

/**
 * Represents a query for row filter. Row filter needs expression (valid flow filter expression) and
 * flag specifying if updates should be sent. Rows pass filter if their values suit expression.
 * Filter with updates enabled passes a row when it suits expression regardless updates meant that
 * this row suit expression before update or not.
 * Movement between groups can be configured during filter creation.
 * For other useful functionality of derived classes see also RPTExpressionTableRecordAcceptor (used to
 * extract state and check acceptance) and RPTRecordFilterElement (passes row change events).
 * 
 * @see RPTExpressionTableRecordAcceptor
 * @see RPTRecordFilterElement
 */
public class RPTTableStateQuery extends RPTTableRecordSetStateQuery implements IRPTExpressionStateQuery {
    /**
     * Updates are sent by default in every constructor that does not take an explicit sendUpdates
     * flag.
     */
    public static final boolean DEFAULT_SEND_UPDATES = true;
    private static final long serialVersionUID = 2804961442516330021L;

    /**
     * @see RPTQueryMetaDataRegistry
     */
    public static final String QUERY_TYPE = "Non-permissioned row filter";

    private String filterExpression;
    private boolean sendUpdates;
    private Object[] movingFieldIds;
    private Object metaDataId;
    private boolean suppressSourceErrors;

    public RPTTableStateQuery(String filterExpression) {
        this(filterExpression, DEFAULT_STATE_LIMIT);
    }
    
    /**
     * This constructor always uses the default limit and default update flag. The metadata id is
     * set after the acceptor exists, so an expression acceptor is updated with it.
     */
    public RPTTableStateQuery(String filterExpression, Object[] trackChangesFields, Object id, boolean suppressSourceErrors) {
        this(filterExpression, DEFAULT_STATE_LIMIT);
        this.movingFieldIds = trackChangesFields;
        setMetaDataId(id);
        this.suppressSourceErrors = suppressSourceErrors;
    }

    /**
     * @param filterExpression - valid flow filter expression
     * @param initialStateRecordLimit - the maximal number of initial state records
     */
    public RPTTableStateQuery(String filterExpression, int initialStateRecordLimit) {
        this(filterExpression, initialStateRecordLimit, DEFAULT_SEND_UPDATES);
    }

    /**
     * @param filterExpression - valid flow filter expression
     * @param initialStateRecordLimit - the maximal number of initial state records
     * @param trackChangesFields - identifiers of table fields that should be tracked while updating.
     * Updates will appear on moving rows from state to filtered group or from filtered to state group.
     */
    public RPTTableStateQuery(String filterExpression, int initialStateRecordLimit, Object[] trackChangesFields) {
        // movingFieldIds is assigned after chaining, because the chained constructors leave it
        // null.
        this(filterExpression, initialStateRecordLimit, DEFAULT_SEND_UPDATES);
        this.movingFieldIds = trackChangesFields;
    }

    /**
     * @param filterExpression - valid flow filter expression
     * @param initialStateRecordLimit - the maximal number of initial state records
     * @param trackChangesFields - identifiers of table fields that should be tracked while updating.
     * Updates will appear on moving rows from state to filtered group or from filtered to state group.
     * @param id - table metadata identifier. Used while parsing expression to check field existence.
     */
    public RPTTableStateQuery(String filterExpression, int initialStateRecordLimit, Object[] trackChangesFields, Object id) {
        this(filterExpression, initialStateRecordLimit, DEFAULT_SEND_UPDATES);
        this.movingFieldIds = trackChangesFields;
        setMetaDataId(id);
    }

    public RPTTableStateQuery(String filterExpression, int initialStateRecordLimit, Object[] trackChangesFields, Object id, boolean sendUpdates) {
        // Moving fields and metadata id must follow the chained call, because setMetaDataId needs
        // recordAcceptor_ to be set already.
        this(filterExpression, initialStateRecordLimit, sendUpdates);
        this.movingFieldIds = trackChangesFields;
        setMetaDataId(id);
    }

    /**
     * @param filterExpression - valid flow filter expression
     * @param initialStateRecordLimit - the maximal number of initial state records
     * @param sendUpdates - if updates should be sent. Please note that moving between groups implies updates.
     */
    public RPTTableStateQuery(String filterExpression, int initialStateRecordLimit, boolean sendUpdates) {
        this(new RPTExpressionTableRecordAcceptor(filterExpression), filterExpression, initialStateRecordLimit, sendUpdates);
    }

    /**
     * filterExpression is kept separately from the acceptor; it is what createEventFilter and
     * equality use, so it need not match a custom acceptor's own filter.
     */
    public RPTTableStateQuery(IRPTTableRecordAcceptor acceptor, String filterExpression, int initialStateRecordLimit, boolean sendUpdates) {
        super(acceptor, initialStateRecordLimit);
        this.filterExpression = filterExpression;
        this.sendUpdates = sendUpdates;
    }

    /**
     * @param filterExpression - valid flow filter expression
     * @param initialStateRecordLimit - the maximal number of initial state records
     * @param sendUpdates - if updates should be sent. Please note that moving between groups implies updates.
     */
    protected RPTTableStateQuery(IRPTTableRecordAcceptor acceptor, String filterExpression, int initialStateRecordLimit, boolean sendUpdates, Object[] trackChangesFields) {
        this(acceptor, filterExpression, initialStateRecordLimit, sendUpdates);
        movingFieldIds = trackChangesFields;
    }

    /**
     * @param filterExpression - valid flow filter expression
     * @param initialStateRecordLimit - the maximal number of initial state records
     * @param trackChangesFields - identifiers of table fields that should be tracked while updating.
     * @param sendUpdates - if updates should be sent. Please note that moving between groups implies updates.
     * Updates will appear on moving rows from state to filtered group or from filtered to state group.
     */
    private RPTTableStateQuery(String filterExpression, int initialStateRecordLimit, boolean sendUpdates, Object[] trackChangesFields) {
        this(new RPTExpressionTableRecordAcceptor(filterExpression), filterExpression, initialStateRecordLimit, sendUpdates, trackChangesFields);
    }

    public static IRPTQueryMetaData getMetaData() {
        return new QueryMetaData();
    }

    public Object getMetaDataId() {
        return metaDataId;
    }

    public RPTEventFilterElement createEventFilter(IRPTStateExtractorHelper helper) throws RPTIllegalListenerException {
        try {
            // An explicit metadata id wins. Otherwise the id is taken from the table spec of the
            // event source, which may be the last table spec inside a chain report.
            Object tableMetaDataId = metaDataId;
            if (tableMetaDataId == null) {
                RPTTableElementSpec tableElementSpec = null;
                IRPTEventSource eventSourse = helper.getEventSource();
                if (eventSourse instanceof IRPTElement)
                    tableElementSpec = findTableElementSpec(((IRPTElement)eventSourse).getSpec());

                if (tableElementSpec == null) {
                    // An IllegalStateException is not caught below, so a source without a table
                    // spec escapes as a runtime error rather than a listener exception.
                    throw new IllegalStateException("State extractor helper cannot provide table specification for "+this);
                } else {
                    tableMetaDataId = tableElementSpec.getTableMetaDataIdentifier();
                }
            }
            // System variables are expanded against the user ticket before parsing, so the filter
            // element and the stored expression may differ.
            BoolExpr expr = createExpressionForFlowConverter(tableMetaDataId, 
                SecurityUtilities.expandSystemVariables(getFilterExpression(), getUserTicket()));                
            RPTRecordFilterElementSpec filterElementSpec = new FlowFilterElementSpec(expr, tableMetaDataId, sendUpdates);
            // Moving field identifiers are passed as stored, possibly null.
            filterElementSpec.setMovingFieldIdentifiers(movingFieldIds);
            return createFilterElement(filterElementSpec);
        } catch(RPTException ex) {
            // Structure and expression parse failures are both reported as a listener exception
            // that cannot create the filter.
            throw RPTIllegalListenerException.createCannotCreateFilter(ex);
        } catch(ExprException ex) {
            throw RPTIllegalListenerException.createCannotCreateFilter(ex);
        }
    }
    
    protected RPTEventFilterElement createFilterElement(RPTRecordFilterElementSpec filterElementSpec) throws RPTElementStructureException {
        return new RPTRecordFilterElement(filterElementSpec);
    }

    public String getFilterExpression() {
        return filterExpression;
    }

    public Object[] getMovingFieldIds() {
        return movingFieldIds;
    }

    public boolean isSendUpdateEvents() {
        return sendUpdates;
    }

    public int hashCode() {
        int hashCode = super.hashCode();
        hashCode = 31 * hashCode + filterExpression.hashCode();
        // The two constants separate true from false in the hash; the moving fields are hashed in
        // array order, and a null element would throw.
        hashCode = 31 * hashCode + (sendUpdates ? 12345 : 54321);
        if (movingFieldIds != null) {
            for (int i = 0, l = movingFieldIds.length; i < l; ++i)
                hashCode = 31 * hashCode + movingFieldIds[i].hashCode();
        }
        return hashCode;
    }

    public boolean equals(Object obj) {
        if (obj == this)
            return true;

        // The check relies on UtilityFunctions to compare the moving field arrays, with null
        // arrays taken into account; the metadata id and suppressSourceErrors are not part of
        // equality.
        return super.equals(obj) && filterExpression.equals(((RPTTableStateQuery) obj).filterExpression) && 
            sendUpdates == ((RPTTableStateQuery) obj).sendUpdates && 
            UtilityFunctions.propertiesEqual(movingFieldIds, ((RPTTableStateQuery) obj).movingFieldIds);
    }

    public String toString() {
        String queryType = RPTQueryMetaDataRegistry.isInitialized()?RPTQueryMetaDataRegistry.getInstance().getQueryTypeByClass(getClass()):getClass().getName();
        return "Query [type='"+queryType+"', acceptor="+recordAcceptor_+", sendUpdates="+sendUpdates+"]";
    }

    static class FlowFilterElementSpec extends RPTRecordFilterElementSpec {
        private static final long serialVersionUID = -764643047970203297L;

        public FlowFilterElementSpec(BoolExpr expr, Object id, boolean sendUpdates) {
            // The true argument is passed unchanged for every flow filter; only sendUpdates
            // varies.
            super(new CompilableBoolExprRowFilter(expr), id, true, sendUpdates);
        }

        protected IFieldsMetaData getFieldsMetaData() {
            // When no metadata is registered for the identifier, the default table metadata is
            // used; null is returned only if neither exists.
            IRPTTableMetaData metaData = (IRPTTableMetaData)MetaDataRegistry.getInstance().getMetaData(recordMetaDataIdentifier_);
            if (metaData == null)
                metaData = MetaDataRegistry.getInstance().getDefaultMetaData(IRPTTableMetaData.class);

            if (metaData != null)
                return metaData.getFieldsMetaData();

            return null;
        }
    }

    static class QueryMetaData extends RPTDefaultQueryMetaData {
        public QueryMetaData() {
            // The listed element classes are the sources this query type is registered for.
            super(RPTTableStateQuery.class, QUERY_TYPE, new Class[] {RPTAbstractTableElement.class, RPTBufferedRecordsElement.class, RPTPersistingTableElement.class}, null);
        }

        public IRPTStateQuery createDefaultQuery(IRPTElementSpec elementSpec) {
            // The default query has an empty expression and so uses the default limit and send
            // updates flag.
            return new RPTTableStateQuery("");
        }
    }

    static RPTTableElementSpec findTableElementSpec(IRPTElementSpec spec) {
        // For a chain report, the last table spec found in the chain is the one used.
        if (spec instanceof RPTChainReportSpec)
            return ((RPTChainReportSpec) spec).findLastElementSpecOfClass(RPTTableElementSpec.class);
        else if (spec instanceof RPTTableElementSpec)
            return (RPTTableElementSpec) spec;

        return null;
    }

    protected BoolExpr createExpressionForFlowConverter(Object id, String expressionString) throws ExprException {
        IRPTTableMetaData tableMetaData = (IRPTTableMetaData)MetaDataRegistry.getInstance().getMetaData(id);
        // Unknown metadata yields an expression with no fields metadata. A null string is never
        // parsed, so the expression is returned unparsed.
        ValueBoolExpr expr = new  ValueBoolExpr((tableMetaData != null ? tableMetaData.getFieldsMetaData() : null));
        if (expressionString != null) {
            // Fields are referenced by tags while parsing.
            expr.setUseTagsForFields(true);
            expr.parse(expressionString);
        }
        return expr;
    }

    protected void setMetaDataId(Object id) {
        metaDataId = id;
        // A null id leaves the acceptor untouched, so it keeps any metadata given earlier.
        if ((metaDataId != null) && (recordAcceptor_ instanceof RPTExpressionTableRecordAcceptor)) {
            ((RPTExpressionTableRecordAcceptor) recordAcceptor_).updateForMetaData(id);
        }
    }

    public IRPTStateExtractor createStateExtractor() {
        return new RPTTableStateExtractor(this, suppressSourceErrors);
    }

    public String getExpression() {
        return getFilterExpression();
    }

    public IRPTExpressionStateQuery deriveQuery(String expression) {
        // The derived query keeps limit, update flag and moving fields, but not the metadata id or
        // suppressSourceErrors, and it gets a new expression acceptor.
        return new RPTTableStateQuery(expression, getInitialStateRecordLimit(), sendUpdates, getMovingFieldIds());
    }
}
