/*
 * Single- or multi-level node records query whose results are limited both by explicit filter
 * expressions and by the user's level filter permission. Each constructor wraps a level iterator
 * creator in an RPTSelectiveNodeIteratorCreator with an RPTPermissionedNodeAcceptor for the main
 * level. It then records the path, levels, filters and metadata name that deriveQuery and
 * createExpression reuse. Most constructors read the user ticket from GlobalSystem when built; the
 * one taking a UserTicket and the private one used by deriveQuery take it as given.
 * createExpression adds the user's permission expression to the main level's filter only.
 */
package com.zalrizo.report.tree.query;

import com.zalrizo.report.IRPTExpressionStateQuery;
import com.zalrizo.report.IRPTQueryMetaData;
import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.record.RPTRecordEvent;
import com.zalrizo.report.tree.IRPTTreeMetaData;
import com.zalrizo.report.tree.RPTTreeElementSpec;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.expr.ExprException;
import com.zalrizo.util.expr.bool.BoolExpr;
import com.zalrizo.util.expr.bool.ValueBoolExpr;

public class RPTPermissionedLevelNodeRecordsStateQuery extends RPTLevelNodeRecordsStateQuery
{
    static final long serialVersionUID = -8879685456229642561L;

    /**
     * Query type name reported by QueryMetaData.
     */
    private static final String singleLevelFilterType = "Single-level filter";

    public RPTPermissionedLevelNodeRecordsStateQuery(Object o_mainLevelId_, Object o_treeFieldsMetaDataName_)
    {
        // Empty path, empty filter, and no record updates on tree updates.
        this(new Object[0], o_mainLevelId_, o_treeFieldsMetaDataName_, false);
    }

    public RPTPermissionedLevelNodeRecordsStateQuery(Object[] pathToRootOfValues, Object mainLevelIdentifier, Object treeFieldsMetaDataName, boolean o_sendRecordUpdateOnTreeUpdate_)
    {
        // The acceptor gets the globally held user ticket and an empty filter expression.
        super(new RPTSelectiveNodeIteratorCreator(new RPTLevelNodesIteratorCreator(pathToRootOfValues, mainLevelIdentifier), new RPTPermissionedNodeAcceptor(GlobalSystem.getUserTicket(), mainLevelIdentifier, "", treeFieldsMetaDataName)));

        groupValuePathToRoot_ = pathToRootOfValues;

        mainLevelId_ = mainLevelIdentifier;

        // Single-level form: levelIds_ and filterExpressions_ each hold one entry, so
        // deriveQuery(String) replaces the only filter.
        levelIds_ = new Object[] {mainLevelIdentifier};

        filterExpressions_ = new String[] {""};

        treeFieldsMetaDataName_ = treeFieldsMetaDataName;
        
        sendRecordUpdateOnTreeUpdate_ = o_sendRecordUpdateOnTreeUpdate_;
    }

    public RPTPermissionedLevelNodeRecordsStateQuery(Object[] o_groupValuePathToRoot_, Object o_mainLevelId_, String o_filterExpression_, Object o_treeFieldsMetaDataName_)
    {
        // The path argument is passed on; filtered-out records
        // are not ignored and updates are sent on tree updates.
        this(o_groupValuePathToRoot_, o_mainLevelId_, o_filterExpression_, o_treeFieldsMetaDataName_, false, true);
    }
    
    public RPTPermissionedLevelNodeRecordsStateQuery(Object o_mainLevelId_, String o_filterExpression_, Object o_treeFieldsMetaDataName_, boolean o_ignoreFilteredOutRecords_)
    {
        // Record updates on tree updates are on by default.
        this(o_mainLevelId_, o_filterExpression_, o_treeFieldsMetaDataName_, o_ignoreFilteredOutRecords_, true);
    }
    
    public RPTPermissionedLevelNodeRecordsStateQuery(Object o_mainLevelId_, String o_filterExpression_, Object o_treeFieldsMetaDataName_, boolean o_ignoreFilteredOutRecords_, boolean o_sendRecordUpdateOnTreeUpdate_)
    {
        this(new Object[0], o_mainLevelId_, o_filterExpression_, o_treeFieldsMetaDataName_, o_ignoreFilteredOutRecords_, o_sendRecordUpdateOnTreeUpdate_);
    }

    public RPTPermissionedLevelNodeRecordsStateQuery(Object mainLevelIdentifier_, String filterExpression_, Object treeFieldsMetaDataName_, UserTicket userTicket_)
    {
        // This is the only public constructor that takes an explicit user ticket; the others read
        // the global ticket.
        super(new RPTSelectiveNodeIteratorCreator(new RPTLevelNodesIteratorCreator(new Object[0], mainLevelIdentifier_), new RPTPermissionedNodeAcceptor(userTicket_, mainLevelIdentifier_, filterExpression_, treeFieldsMetaDataName_)));

        groupValuePathToRoot_ = new Object[0];

        mainLevelId_ = mainLevelIdentifier_;

        levelIds_ = new Object[] {mainLevelIdentifier_};

        filterExpressions_ = new String[] {filterExpression_};

        this.treeFieldsMetaDataName_ = treeFieldsMetaDataName_;

        ignoreFilteredOutRecords_ = false;

        sendRecordUpdateOnTreeUpdate_ = true;

        this.userTicket_ = userTicket_;
    }

    public RPTPermissionedLevelNodeRecordsStateQuery(Object o_mainLevelId_, Object[] levels_, String[] filterExpressions_, String treeFieldsMetaDataName_, boolean o_sendRecordUpdateOnTreeUpdate_)
    {
        // Empty path, and filtered-out records are not ignored.
        this(new Object[0], o_mainLevelId_, levels_, filterExpressions_, treeFieldsMetaDataName_, false, o_sendRecordUpdateOnTreeUpdate_);
    }



    public RPTPermissionedLevelNodeRecordsStateQuery(Object[] groupValuePathToRoot, Object mainLevelIdentifier, Object[] levels_, String[] filterExpressions_, String treeFieldsMetaDataName_, boolean ignoreFilteredOutRecords_, boolean o_sendRecordUpdateOnTreeUpdate_)
    {
        this(groupValuePathToRoot, mainLevelIdentifier, levels_, filterExpressions_, treeFieldsMetaDataName_, ignoreFilteredOutRecords_, o_sendRecordUpdateOnTreeUpdate_, GlobalSystem.getUserTicket());
    }

    private RPTPermissionedLevelNodeRecordsStateQuery(Object[] groupValuePathToRoot, Object mainLevelIdentifier, Object[] levels_, String[] filterExpressions_, String treeFieldsMetaDataName_, boolean ignoreFilteredOutRecords_, boolean o_sendRecordUpdateOnTreeUpdate_, UserTicket user)
    {
        // levels_ and filterExpressions_ are parallel arrays. With levels {A, B, C}, filters {f1,
        // f2, f3} and main level B, the acceptor gets f2, while the tree iterator receives the
        // full arrays. The main level must appear in levels_.
        super(new RPTSelectiveNodeIteratorCreator(new RPTTreeLevelNodesIteratorCreator(groupValuePathToRoot, mainLevelIdentifier, levels_, filterExpressions_), new RPTPermissionedNodeAcceptor(user, mainLevelIdentifier, filterExpressions_[UtilityFunctions.indexOfInArray(mainLevelIdentifier, levels_)], treeFieldsMetaDataName_)));
        
        mainLevelId_ = mainLevelIdentifier;

        levelIds_ = levels_;

        this.filterExpressions_ = filterExpressions_;

        groupValuePathToRoot_ = groupValuePathToRoot;

        this.treeFieldsMetaDataName_ = treeFieldsMetaDataName_;

        this.ignoreFilteredOutRecords_ = ignoreFilteredOutRecords_;

        sendRecordUpdateOnTreeUpdate_ = o_sendRecordUpdateOnTreeUpdate_;

        // The ticket is kept so that queries derived from this one filter for the same user rather
        // than for whoever is current when deriving.
        userTicket_ = user;
    }

	public RPTPermissionedLevelNodeRecordsStateQuery(Object[] groupValuePathToRoot, Object mainLevelIdentifier, String filterExpression_, Object treeFieldsMetaDataName_, boolean ignoreFilteredOutRecords_, boolean o_sendRecordUpdateOnTreeUpdate_)
	{
		// Same shape as the path-and-main-level constructor above, but with the caller's filter
		// and flags.
		super(new RPTSelectiveNodeIteratorCreator(new RPTLevelNodesIteratorCreator(groupValuePathToRoot, mainLevelIdentifier), new RPTPermissionedNodeAcceptor(GlobalSystem.getUserTicket(), mainLevelIdentifier, filterExpression_, treeFieldsMetaDataName_)));

		groupValuePathToRoot_ = groupValuePathToRoot;

		mainLevelId_ = mainLevelIdentifier;

        levelIds_ = new Object[] {mainLevelIdentifier};

        filterExpressions_ = new String[] {filterExpression_};

        this.treeFieldsMetaDataName_ = treeFieldsMetaDataName_;

        this.ignoreFilteredOutRecords_ = ignoreFilteredOutRecords_;

        sendRecordUpdateOnTreeUpdate_ = o_sendRecordUpdateOnTreeUpdate_;
	}

	/**
	 * Each call returns a new metadata object.
	 */
	public static IRPTQueryMetaData getMetaData()
	{
	    return new QueryMetaData();
	}

    public String toString(int indent_)
    {
        // Adds the user ticket to the plain description.
        return toString() + ", " + getUserTicket();
    }

    
    protected BoolExpr createExpression(Object o_levelId_, String o_expression_) throws ExprException
    {
        // Tree metadata is looked up by the stored name; if none is found, the error is logged and
        // null is returned, leaving no expression for this level.
        IRPTTreeMetaData treeMetaData = RPTTreeElementSpec.getTreeMetaData(treeFieldsMetaDataName_);

        if (treeMetaData == null) {
            GlobalSystem.getLogFacility().error().write("Unable to create filter expression for flow converter element - cannot get tree metadata by name=" + treeFieldsMetaDataName_);
            return null;
        }

        BoolExpr expression = super.createExpression(o_levelId_,o_expression_);
        
        // Reference comparison: only the identical main-level object gets the permission filter,
        // and other levels keep their plain expression.
        if (o_levelId_ != mainLevelId_)
            return expression;
        
        String userExpression = RPTPermissionedNodeAcceptor.getUserExpressionForLevel(treeMetaData.getIdentifier(), o_levelId_, getUserTicket());
        // A null or blank permission expression adds no restriction, so the plain expression is
        // returned unchanged.
        if (userExpression == null || userExpression.trim().length() == 0)
            return expression;
        
        IFieldsMetaData fieldsMetaData = RPTTreeElementSpec.getTreeMetaData(treeFieldsMetaDataName_).getFieldsMetaData();

        // The permission expression becomes the root and the plain filter is appended with the
        // default operation. For example, permission P and filter F give P combined with F, while
        // a null plain filter leaves P alone.
        ValueBoolExpr exp = new ValueBoolExpr(fieldsMetaData, userExpression);

        if (expression != null)
            exp.addElementWithDefaultOperation(expression);

        return exp;
    }
	
	
    public boolean equals(Object o_)
    {
     	// Identity shortcut before the base comparison.
     	if (o_ == this)
    		return true;

        return super.equals(o_);
    }


    static class QueryMetaData extends RPTAbstractTreeQueryMetaData
    {
        public QueryMetaData()
        {
            // Registered as the single-level filter type, producing RPTRecordEvent events.
            super(RPTPermissionedLevelNodeRecordsStateQuery.class,
                  singleLevelFilterType,
                  new Class[] {RPTRecordEvent.class}
            );
        }

        public IRPTStateQuery createDefaultQuery(RPTTreeElementSpec treeSpec_)
        {
            // Default query: the first grouper as main level, the tree's metadata identifier, and
            // no filter; a null spec yields null.
            if (treeSpec_ != null)
                return new RPTPermissionedLevelNodeRecordsStateQuery(treeSpec_.getGrouperIds()[0],
                                                                     treeSpec_.getTreeMetaDataIdentifier());
            return null;
        }
    }

    
    public IRPTExpressionStateQuery deriveQuery(String filterExpression_)
    {
        // Cloned so this query's own array stays intact. The last entry, which belongs to the last
        // level, is replaced: {f1, f2} with "g" becomes {f1, g}.
        String[] newFilters = getFilterExpressions().clone();
        newFilters[newFilters.length - 1] = filterExpression_;

        // The metadata name must be a String here, because the private constructor takes one.
        return new RPTPermissionedLevelNodeRecordsStateQuery(groupValuePathToRoot_, mainLevelId_, levelIds_, newFilters, (String) treeFieldsMetaDataName_, ignoreFilteredOutRecords_, sendRecordUpdateOnTreeUpdate_, userTicket_);
    }

    public IRPTExpressionStateQuery deriveQuery(String[] filterExpressions_)
    {
        // The given array replaces every filter and must line up with levelIds_, because the
        // private constructor indexes it by the main level's position.
        return new RPTPermissionedLevelNodeRecordsStateQuery(groupValuePathToRoot_, mainLevelId_, levelIds_, filterExpressions_, (String) treeFieldsMetaDataName_, ignoreFilteredOutRecords_, sendRecordUpdateOnTreeUpdate_, userTicket_);
    }
}
