package com.zalrizo.report.tree.query;

import com.zalrizo.report.IRPTElement;
import com.zalrizo.report.IRPTExpressionStateQuery;
import com.zalrizo.report.IRPTQueryMetaData;
import com.zalrizo.report.IRPTStateExtractor;
import com.zalrizo.report.IRPTStateExtractorHelper;
import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.RPTIllegalListenerException;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.RPTRecordEvent;
import com.zalrizo.report.tree.RPTTreeElementSpec;
import com.zalrizo.report.tree.RPTTreeFilteredRecordEventConverterElement;
import com.zalrizo.report.tree.RPTTreeFilteredRecordEventConverterElementSpec;
import com.zalrizo.security.util.SecurityUtilities;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.expr.ExprException;
import com.zalrizo.util.expr.bool.BoolExpr;
import com.zalrizo.util.expr.bool.ValueBoolExpr;

/**
* <P>
* Tree element level records state query is designed to return a state equivalent
* to the state as if tree event flow converter element was added to arrive tree
* events with specified path index that are produced for nodes on specified level;
* those events should have path indices of elements that match specified expression.
* By default, when added to listener, listener receives events <code>RPTTreeRecordEvent</code>
* instead of <code>RPTTreeEvent</code>.</P>
*
*/
public class RPTLevelNodeRecordsStateQuery extends RPTNodeRecordsStateQuery implements IRPTExpressionStateQuery {
	/**
	 * <P>Default value for a flag that indicates that <code>RPTRecordEvent</code>s should be dispatched
	 * to listener of this state query each time when state of the tree has changed; this value
	 * is assumed by this query when a constructor without this flag parameter is used.
	 * </P>
	 * 
	 */
	public final static boolean SEND_RECORD_UPDATE_ON_TREE_UPDATE_DEFAULT = true;
	/**
	 * Default value for a <code>ignoreFilteredOutRecords_</code> flag
	 */
	protected final static boolean IGNORE_FILTERED_OUT_RECORDS_DEFAULT = false;
	/**
	 * Serial version UID
	 */
	static final long serialVersionUID = -8439731850406602790L;	
	/**
	 * Query name
	 */
    private static final String NAME = "Non-permissioned single-level filter";	

	/**
	 * Level identifier, which nodes are searched
	 */
	protected Object mainLevelId_;
    /**
     * Group value path to the root element of the tree
     */
    protected Object[] groupValuePathToRoot_;
	/**
	 * Level identifier array
	 */
	protected Object [] levelIds_;
	/**
	 * Array parallel to the level identifiers array that contains filter expressions for the level
	 * with the same index
	 */
	protected String [] filterExpressions_;
    /**
     * Name of the tree fields meta data used to build filter expressions
     */
    protected Object treeFieldsMetaDataName_;
	/**
	 * Flag that tells if records that fail to pass the filter should be reported as non-filtered;
	 * by default, these records are reported as filtered out (and therefore deleted from the set)
	 */
	protected boolean ignoreFilteredOutRecords_ = IGNORE_FILTERED_OUT_RECORDS_DEFAULT;
	/**
	 * <P>Flag that indicates if <code>RPTRecordEvent</code>s should be dispatched
	 * to listener of this state query each time when state of the tree has changed </P>
	 * 
	 */
	protected boolean sendRecordUpdateOnTreeUpdate_ = SEND_RECORD_UPDATE_ON_TREE_UPDATE_DEFAULT;	

	/**
	 * Converted filter expressions are stored here so that each of them 
	 * could be calculated only once per query instance; value with index i
	 * corresponds to filter expression with index i; if <code>null</code>, the
	 * expression has not been converted yet; array is created when the first
	 * expression is converted and contains as many elements as <code>levelIds_</code>.
	 */
	transient protected String [] convertedFilterExpressions_;
	
	/**
	 * Single-level state query constructor 
	 *
	 * @param groupValuePathToRoot array of group values that specify path to root element
	 * @param mainLevelId main level identifier
	 * @param sendRecordUpdateOnTreeUpdate flag that indicates if 
	 * <code>RPTRecordEvent</code>s should be dispatched
	 * each time when state of the tree has changed instead 
	 * of receiving dispatched <code>RPTRecordEvent</code>s when 
	 * corresponding <code>RPTTreeFilteredRecordEventConverterElement</code> 
	 * element filter conditions change 
	 */
	public RPTLevelNodeRecordsStateQuery(Object [] groupValuePathToRoot, Object mainLevelId, boolean sendRecordUpdateOnTreeUpdate) {
		// The single-level form walks every node on the main level with no expression acceptor,
		// which is why its filter expression is the empty string.
		super(new RPTLevelNodesIteratorCreator(groupValuePathToRoot, mainLevelId));
        this.groupValuePathToRoot_ = groupValuePathToRoot;
		this.mainLevelId_ = mainLevelId;
		this.levelIds_ = new Object [] { mainLevelId };
		// An empty expression makes createExpression return null for this level, so the converter
		// element gets no condition for it.
		this.filterExpressions_ = new String [] { "" };
		this.sendRecordUpdateOnTreeUpdate_ = sendRecordUpdateOnTreeUpdate;
	}
	
	/**
	 * Single-level state query constructor with default values of the attribute that specifies
	 * whether state query listener should be served with <code>RPTRecordEvent</code>s via
	 * on tree updates proactively 
	 *
	 * @param groupValuePathToRoot array of group values that specify path to root element
	 * @param mainLevelId main level identifier
	 */
	public RPTLevelNodeRecordsStateQuery(Object [] groupValuePathToRoot, Object mainLevelId) {
		this(groupValuePathToRoot, mainLevelId, SEND_RECORD_UPDATE_ON_TREE_UPDATE_DEFAULT);
	}

	/**
	 * Single-level state query constructor without group value path specification (it is 
	 * assumed that tree does not have grouping levels) with default values of the attribute that specifies
	 * whether state query listener should be served with <code>RPTRecordEvent</code>s via
	 * on tree updates proactively 
	 *
	 * @param mainLevelId main level identifier
	 */
	public RPTLevelNodeRecordsStateQuery(Object mainLevelId) {
		// An empty path means the search starts at the tree root, since
		// RPTLevelNodesIteratorCreator rejects a null path but accepts a zero-length one.
		this(new Object [] {  }, mainLevelId);
	}	

	/**
	 * Full constructor for multi-level state query
	 *
	 * @param groupValuePathToRoot array of group values that specify path to root element
     * @param mainLevelId main level identifier
	 * @param levelIds level identifiers in their order of presence in conditions arrays
	 * @param filterExpressions filter expressions for conditions specified in <code>levelIds</code>
	 * @param treeFieldsMetaDataName name of the fields meta data that should be associated with
     *  tree created during creation of this query    
	 * @param ignoreFilteredOutRecords flag that tells if records that fail to pass the filter should 
     *  be positively reported by state evaluator
	 * @param sendRecordUpdateOnTreeUpdate flag that indicates if 
	 * <code>RPTRecordEvent</code>s should be dispatched
	 * each time when state of the tree has changed instead 
	 * of receiving dispatched <code>RPTRecordEvent</code>s when 
	 * corresponding <code>RPTTreeFilteredRecordEventConverterElement</code> 
	 * element filter conditions change 
	 */
	public RPTLevelNodeRecordsStateQuery(Object [] groupValuePathToRoot, Object mainLevelId, Object [] levelIds, String [] filterExpressions, String treeFieldsMetaDataName, boolean ignoreFilteredOutRecords, boolean sendRecordUpdateOnTreeUpdate) {
		// mainLevelId must appear in levelIds; otherwise indexOfInArray gives a negative index and
		// the array access throws before any field is set.
		super(new RPTSelectiveNodeIteratorCreator(
				new RPTTreeLevelNodesIteratorCreator(groupValuePathToRoot, mainLevelId, levelIds, filterExpressions),				
                new RPTExpressionNodeAcceptor(filterExpressions[UtilityFunctions.indexOfInArray(mainLevelId, levelIds)])));
		this.mainLevelId_ = mainLevelId;
		this.levelIds_ = levelIds;
		this.filterExpressions_ = filterExpressions;
        this.groupValuePathToRoot_ = groupValuePathToRoot;
        this.treeFieldsMetaDataName_ = treeFieldsMetaDataName;
        this.ignoreFilteredOutRecords_ = ignoreFilteredOutRecords;
		this.sendRecordUpdateOnTreeUpdate_ = sendRecordUpdateOnTreeUpdate;
	}

	/**
	 * Constructor for single-level state query that takes filter expression and specifies if filtered out
     * records are included into state derived by this query
	 *
	 * @param groupValuePathToRoot array of group values that specify path to root element
	 * @param mainLevelId main level identifier
     * @param filterExpression a filter expression
	 * @param treeFieldsMetaDataName name of the fields meta data that should be associated with
     *  tree created by this query    
     * @param ignoreFilteredOutRecords a flag that specifies whether filtered out records 
     *  should be included into state
	 * @param sendRecordUpdateOnTreeUpdate flag that indicates if 
	 * <code>RPTRecordEvent</code>s should be dispatched
	 * each time when state of the tree has changed instead 
	 * of receiving dispatched <code>RPTRecordEvent</code>s when 
	 * corresponding <code>RPTTreeFilteredRecordEventConverterElement</code> 
	 * element filter conditions change 
	 */
	public RPTLevelNodeRecordsStateQuery(Object [] groupValuePathToRoot, Object mainLevelId, String filterExpression, String treeFieldsMetaDataName, boolean ignoreFilteredOutRecords, boolean sendRecordUpdateOnTreeUpdate) {
		// The single-level form is stored as one-element arrays, so every multi-level method,
		// including equals and deriveQuery, also works for it.
		this(groupValuePathToRoot, mainLevelId, new Object [] { mainLevelId }, new String [] { filterExpression }, treeFieldsMetaDataName, ignoreFilteredOutRecords, sendRecordUpdateOnTreeUpdate);
	}
					
	/**
	 * Constructor for multi-level state query with default values of the attribute that specifies
	 * whether state query listener should be served with <code>RPTRecordEvent</code>s via
	 * on tree updates proactively 
	 *
     * @param mainLevelId main level identifier
	 * @param levelIds level identifiers in their order of presence in conditions arrays
	 * @param filterExpressions filter expressions for conditions specified in <code>levelIds</code>
	 * @param treeFieldsMetaDataName name of the fields meta data that should be associated with
     *  tree created at the time of creation of this query
	 */	
	public RPTLevelNodeRecordsStateQuery(Object mainLevelId, Object [] levelIds, String [] filterExpressions, String treeFieldsMetaDataName) {
		this(new Object [] {  }, mainLevelId, levelIds, filterExpressions, treeFieldsMetaDataName, IGNORE_FILTERED_OUT_RECORDS_DEFAULT, SEND_RECORD_UPDATE_ON_TREE_UPDATE_DEFAULT);
	}
    	
	/** 
	 * Constructor for single-level state query without group values path to root specified, it is assumed
     * that tree does not have grouping levels
	 *
	 * @param mainLevelId main level identifier
	 * @param filterExpression main level filter expression
	 * @param treeFieldsMetaDataName name of the fields meta data that should be associated with
     *  tree created at the time of creation of this query
	 * @param ignoreFilteredOutRecords flag that tells if records that fail to pass the filter should 
     *  be positively reported by state evaluator
	 */	
    public RPTLevelNodeRecordsStateQuery(Object mainLevelId, String filterExpression, String treeFieldsMetaDataName, boolean ignoreFilteredOutRecords) {
        this(new Object [] {  }, mainLevelId, filterExpression, treeFieldsMetaDataName, ignoreFilteredOutRecords, SEND_RECORD_UPDATE_ON_TREE_UPDATE_DEFAULT);
    }    
    
	/**
     * Returns query meta data 
	 *
     * @return query meta data
	 */
	public static IRPTQueryMetaData getMetaData() {
		return new QueryMetaData();
	}	

	/**
	 * Protected constructor for subclasses
	 *
	 */
	protected RPTLevelNodeRecordsStateQuery(IRPTNodeIteratorCreator nodeIteratorCreator) {
		super(nodeIteratorCreator);
	}
		
	/**
	 * Get level identifier, whose records are used for generating state
	 *
	 * @return level identifier
	 */
	public Object getLevelId() {
		return this.mainLevelId_;
	}

    /**
     * Returns tree fields meta data name
     * 
     * @return tree fields meta data name
     */
    public Object getTreeFieldsMetaDataId() {
        return this.treeFieldsMetaDataName_;
    }    

    /**
     * Get group value path to the root of the tree
     *
     * @return group value path to the root of the tree
     */
    public Object [] getGroupValuePathToRoot() {
        return this.groupValuePathToRoot_;
    }
    
	/**
	 * Get filter expression at specified level
	 *
	 * @param levelId level identifier
	 * @return filter expression, or empty string if identifier cannot be found
	 */
	public String getFilterExpression(Object levelId) {
		// This lookup uses indexOfInArray, so if levelIds holds a duplicate id, only the first
		// match is used.
		int index = UtilityFunctions.indexOfInArray(levelId, this.levelIds_);
		return index >= 0 ? this.filterExpressions_[index] : "";
	}

	/**
	 * Get filter expression by its index in condition array
	 *
	 * @param arrayIndex array index
	 * @return filter expression
	 */
	public String getFilterExpression(int arrayIndex) {
		return this.filterExpressions_[arrayIndex];
	}

	/**
	 * Get expanded filter expression at specified level
	 *
	 * @param levelId level identifier
	 * @return filter expression, or empty string if identifier cannot be found
	 */
	public String getConvertedFilterExpression(Object levelId) {
		int index = UtilityFunctions.indexOfInArray(levelId, this.levelIds_);
		// An unknown level gives "" without touching the cache, so lookups that miss allocate
		// nothing.
		return index >= 0 ? getExpandedFilterExpression(index) : "";		
	}

	/**
	 * Get filter expression by its index with system variables expanded
	 * for the user ticket of this query; expanded values are cached
	 *
	 * @param index array index
	 * @return expanded filter expression
	 */
	private String getExpandedFilterExpression(int index) {
		// The cache is created lazily and is transient, so after deserialization it starts as null
		// and is rebuilt on demand.
		if(this.convertedFilterExpressions_ == null) {
			// The cache is sized from levelIds rather than filterExpressions, so index stays in
			// range only while the two arrays have the same length.
			this.convertedFilterExpressions_ = new String [this.levelIds_.length];
		}
		// The expanded result is cached for the lifetime of this instance, so a later change to
		// the user ticket does not re-expand an expression that is already cached.
		if(this.convertedFilterExpressions_[index] == null) {
			this.convertedFilterExpressions_[index] = SecurityUtilities.expandSystemVariables(this.filterExpressions_[index], getUserTicket());
		}
		return this.convertedFilterExpressions_[index];
	}

	/**
	 * Get array of filter conditions at specified levels of the tree specified above;
	 * conditions are ordered by position in query specification
	 *
	 * @return filter expression array
	 */
	public String [] getFilterExpressions() {
		return this.filterExpressions_;
	}
	
	/**
	 * Get level identifiers whose filters are interpreted by this state query;
	 * level identifiers are returned in their array order
	 *
	 * @return level identifiers
	 */
	public Object [] getLevelIds() {
		return this.levelIds_;
	}

	/**
	 * Checks if records that fail to pass the filter are ignored
	 *
	 * @return value of the ignore filtered out records flag
	 */
	public boolean areFilteredOutRecordsIgnored() {
		return this.ignoreFilteredOutRecords_;
	}
	
	/**
	 * <P>Returns a value of a flag that indicates that <code>RPTRecordEvent</code>s should be dispatched
	 * to listener of this state query each time when state of the tree has changed.</P> 
	 *
	 * @return flag's value value 
	 */
	public boolean getSendRecordUpdateOnTreeUpdate() {
		return this.sendRecordUpdateOnTreeUpdate_;
	}	    

	/**
	 * Create state extractor that is associated with this state query
	 *
	 * @return state extractor
	 */
	protected IRPTStateExtractor createStateExtractor() {
		// Each record accepted into the initial state is also registered with the converter
		// element, so later updates about that record are judged against what the listener already
		// holds.
		return new RPTNodeRecordsStateExtractor(this) {
		    protected void onNodeRecordAcceptedForState(IRPTRecord record) {
		        // filter_ may hold another element type or null; in that case the record is only
		        // reported and not registered.
		        if(RPTLevelNodeRecordsStateQuery.this.filter_ instanceof RPTTreeFilteredRecordEventConverterElement) {
		            ((RPTTreeFilteredRecordEventConverterElement) RPTLevelNodeRecordsStateQuery.this.filter_).addSatisfiedEntity(record);
		        }
		    }
		};
	}
	
	/**
	 * Create flow converter element that is used as a filter for this state query
	 *
	 * @param helper RPTListener helper 
	 * @return flow update filter that results in generation of appropriate state
	 * @exception RPTIllegalListenerException if element cannot be created
	 */
	protected IRPTElement createEventFilter(IRPTStateExtractorHelper helper) throws RPTIllegalListenerException {
	    try {
	        // The array is sized from filterExpressions but indexed into levelIds, so the two
	        // arrays must be parallel. A null entry means that level has no condition.
	        BoolExpr [] expressions = new BoolExpr [this.filterExpressions_.length];
	        for(int i = 0; i < this.filterExpressions_.length; i++) {
	            expressions[i] = createExpression(this.levelIds_[i], getConvertedFilterExpression(this.levelIds_[i]));
	        }		        
	        // The spec's flag is the inverse of ignoreFilteredOutRecords_: when it is true,
	        // records that fail the filter are reported as removed.
	        return new RPTTreeFilteredRecordEventConverterElement(new RPTTreeFilteredRecordEventConverterElementSpec(getLevelId(), levelIds_, expressions, !this.ignoreFilteredOutRecords_, this.sendRecordUpdateOnTreeUpdate_));
	    } catch(Exception ex) {
	        // Any failure here, including an expression parse error, is rethrown as a listener
	        // exception, so the caller sees one exception type.
	        throw RPTIllegalListenerException.createCannotCreateFilter(ex);
	    }
	}
	
	/**
	 * Creates boolean expression with filter 
	 *
	 * @param filterExpression filter expression
	 * @return filter boolean expression
	 * @throws ExprException if error occurred in creation
	 */
	protected BoolExpr createExpression(Object levelId, String filterExpression) throws ExprException {
		ValueBoolExpr filterExpr = null;
		// Null or blank expressions produce no expression at all, and the tree meta data is not
		// required for them.
		if(filterExpression != null && filterExpression.trim().length() > 0) {
			if(RPTTreeElementSpec.getTreeMetaData(this.treeFieldsMetaDataName_) == null) { 
				GlobalSystem.getLogFacility().error().write("Unable to create filter expression for flow converter element - cannot get tree metadata by name=" + this.treeFieldsMetaDataName_);
				// A missing meta data name is logged and returns null, so that level is built
				// without a condition rather than failing the whole filter.
				return null;
			}
			IFieldsMetaData fieldsMetaData = RPTTreeElementSpec.getTreeMetaData(this.treeFieldsMetaDataName_).getFieldsMetaData();
			filterExpr = new ValueBoolExpr(fieldsMetaData, filterExpression);
		}
		return filterExpr;
	}	
	
	public int hashCode() {
		int superHashCode = super.hashCode(); 
		int levelsHashCode = 0;
		for(int i = 0; i < this.levelIds_.length; i++) {
		    // The terms for each level are summed, so the hash does not depend on level order,
		    // just as equals matches levels by id rather than by position.
		    levelsHashCode += (UtilityFunctions.nullableHashCode(this.filterExpressions_[i]) ^ UtilityFunctions.nullableHashCode(this.levelIds_[i])) * 31;
		}
		// Each flag value maps to a different constant, so queries that differ only in a flag
		// usually hash differently.
		return superHashCode ^ (this.ignoreFilteredOutRecords_ ? 12345 : 54321) ^ (this.sendRecordUpdateOnTreeUpdate_ ? 6789 : 9876) ^ levelsHashCode;
	}
	
	public boolean equals(Object object) {
		if(object == this) {
			return true;
    	}
    	// The cast is safe only because super.equals must first return true for the object; if it
    	// can return true for another class, this line throws ClassCastException.
    	boolean equals = super.equals(object) && ((RPTLevelNodeRecordsStateQuery) object).ignoreFilteredOutRecords_ == this.ignoreFilteredOutRecords_  && ((RPTLevelNodeRecordsStateQuery) object).sendRecordUpdateOnTreeUpdate_ == this.sendRecordUpdateOnTreeUpdate_;
    	if(equals) {
    	    RPTLevelNodeRecordsStateQuery multiLevelQueryObj = (RPTLevelNodeRecordsStateQuery) object;
    	    if(getLevelIds().length == multiLevelQueryObj.getLevelIds().length) {
	    	    for(int i = 0; i < this.levelIds_.length; i++) {
	    	        int index = UtilityFunctions.indexOfInArray(this.levelIds_[i], multiLevelQueryObj.getLevelIds());
	    	        if(index < 0) {
	    	            return false;
			    	} else {
			    		// With the same user ticket the raw expressions are compared. With
			    		// different tickets the expressions are compared after expanding system
			    		// variables, so the same text can expand to different values for different
			    		// users.
			    		if(getUserTicket().equals(multiLevelQueryObj.getUserTicket())) {
			    			if(!getFilterExpression(i).equals(multiLevelQueryObj.getFilterExpression(index))) {
			    				return false;
			    			}
			    		} else {
			    			if(!getExpandedFilterExpression(i).equals(multiLevelQueryObj.getExpandedFilterExpression(index))) {
			    				return false;
			    			}			    			
			    		}
			    	}
    	        }
    	    } else {
    	    	return false;
    	    }
    	}
    	return equals;		
	}
	
    /**
     * String representing query     
     * 
     * @return String representing this query
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();
        if(this.groupValuePathToRoot_ == null || this.groupValuePathToRoot_.length == 0) {
            buf.append("Level: ");
        } else {
            buf.append("Path: ");
	        for(int i = 0; i < this.groupValuePathToRoot_.length; i++) {
	            buf.append("\\").append(this.groupValuePathToRoot_[i]);
	        }
	        buf.append(", level: ");
        }
        buf.append("\"").append(getLevelId()).append("\"");
        String levelCondition = getFilterExpression(getLevelId());
        if(levelCondition == null || levelCondition.trim().length() == 0) {
            buf.append(", everything");
        } else {
            buf.append(", for \"").append(levelCondition).append("\"");
        }
        for(int i = 0; i < this.levelIds_.length; i++) {
            // Levels are compared by their toString values, so the main level and any level that
            // prints the same are skipped, as are blank filters.
            if(!getLevelId().toString().equals(this.levelIds_[i].toString()) && getFilterExpression(this.levelIds_[i]).trim().length() > 0) {
	            buf.append(", filter for level \"").append(this.levelIds_[i]).append("\" is \"").append(getFilterExpression(this.levelIds_[i])).append("\"");
            }
	    }        	        
        return buf.toString();
    }	
    
	/**
	 * <P>Multilevel query meta data class</P>
	 * 
	 */
	static class QueryMetaData extends RPTAbstractTreeQueryMetaData {
		/**
		 * Meta data constructor
		 */
		public QueryMetaData() {
			super(RPTLevelNodeRecordsStateQuery.class, NAME, new Class [] { RPTRecordEvent.class });
		}
		
		/**
		 * Create default non-filterable query with specified spec
		 * 
		 * @param spec tree element spec 
		 * @return default query with specified spec
		 */
		public IRPTStateQuery createDefaultQuery(RPTTreeElementSpec spec) {
			if(spec != null) {
				// The default query uses the first grouper level with no grouping path and no
				// filter.
				return new RPTLevelNodeRecordsStateQuery(spec.getGrouperIds()[0]);
			} else {
				return null;
			}
		}
	}
	
	/**
	 * Gets expression which is used in filter; returns the filter
	 * expression of the last level.
	 * 
	 * @return filter expression of the last level
	 */
	public String getExpression() {
		// With the single-level constructors, the last expression is the main level's expression.
		return getFilterExpression(getFilterExpressions().length - 1);
	}	
	
	/**
	 * Creates a new instance of state query object with all of the information
	 * of this object except the last filter expression, which is replaced
	 * with specified value 
	 * 
	 * @param expression new expression to use 
	 * @return a new instance of query object with specified expression
	 * value instead of this expression 
	 */
	public IRPTExpressionStateQuery deriveQuery(String expression) {
	    // The array is cloned so that the derived query does not change this query's expressions.
	    String [] newConditions = getFilterExpressions().clone();
	    newConditions[newConditions.length - 1] = expression;
		return new RPTLevelNodeRecordsStateQuery(this.groupValuePathToRoot_, this.mainLevelId_, levelIds_, newConditions, (String) treeFieldsMetaDataName_, this.ignoreFilteredOutRecords_, this.sendRecordUpdateOnTreeUpdate_);		
	}	
	
    public IRPTExpressionStateQuery deriveQuery(String [] expressions) {
        // The given expressions must match levelIds position by position, and the main level must
        // appear in levelIds, or construction fails.
        return new RPTLevelNodeRecordsStateQuery(this.groupValuePathToRoot_, this.mainLevelId_, this.levelIds_, expressions, (String) this.treeFieldsMetaDataName_, this.ignoreFilteredOutRecords_, this.sendRecordUpdateOnTreeUpdate_);        
    }
}
