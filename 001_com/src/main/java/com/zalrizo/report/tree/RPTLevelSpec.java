package com.zalrizo.report.tree;

import com.zalrizo.report.RPTElementStructureException;
import com.zalrizo.report.RPTSpecCorrectionException;
import com.zalrizo.report.RPTSpecCorrectionProblem;
import com.zalrizo.report.util.RPTUtilityFunctions;
import com.zalrizo.report.util.correction.RPTSpecCorrectionProblemContainer;
import com.zalrizo.util.CollectedException;
import com.zalrizo.util.EmptyArrays;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IntArrayList;
import com.zalrizo.util.PrimeNumbers;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.dependency.DependencyException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * This class configures the behavior of a grouping tree level.
 * @see RPTGroupingTreeElementSpec */
public class RPTLevelSpec implements Serializable, Cloneable {
	/** Use serialVersionUID for interoperability. */
	private static final long	serialVersionUID			= 398475674565020138L;
	/** Display name of the grouper property. */
	private final String grouperDisplayName  			= "Grouper";
	/** Display name of the grouper identifier property. */
	private final String grouperIdentifierLabel				= "Grouper identifier";
	/** Label displayed on field identifiers array. */
	private final String fieldIdentifiersLabel				= "Array of field identifiers";

	/** The identifier of the grouping condition used by this tree grouping level. */
	private Object groupingConditionIdentifier;
	/** Optional grouping filter used by this tree grouping level to prune data structure. */
	private IRPTGroupFilter groupFilter;
	/**
	 * The identifiers of the fields collected and calculated in this tree grouping level.
	 */
	private List fieldIdentifiers;
	/**
	 * The identifiers of all the fields of this tree grouping level in the order following the dependencies.
	 */
	private Object[] calculationFieldOrder;
	/**
	 * The resource defining the field sources of this level.
	 */
	private String fieldsSourceResource;
	/**
	 * Whether field values are shared; if set, the field set of the level may not be edited.
	 */
	private boolean shareFieldValues;

	/**
	 * The field set that is immutable according to MetaData. If current field set is different then an exception
	 * will be thrown.
	 */
	private Object[] immutableFieldSet;

	/**
	 * Creates a level definition using the given components.
	 */
	public RPTLevelSpec(Object groupingConditionIdentifier, IRPTGroupFilter groupFilter, 
			Object[] fieldIdentifiers, boolean shareFieldValues) {
		this.groupingConditionIdentifier = groupingConditionIdentifier;
		this.groupFilter = groupFilter;
		this.shareFieldValues = shareFieldValues;
		// The fields are copied into a new list, so later edits do not change the caller's array.
		setFieldIds(fieldIdentifiers);
		if(this.shareFieldValues){
			// Holds the caller's array by reference, not a copy; a null array becomes an empty
			// array.
			this.immutableFieldSet = fieldIdentifiers==null?EmptyArrays.OBJECT_ARRAY:fieldIdentifiers;
		}
	}

	/** Creates a copy of the level. */
	public RPTLevelSpec(RPTLevelSpec origin) {
		this(origin.getGroupingConditionIdentifier(), origin.getGroupFilter(), origin.getFieldIdentifiers(), origin.isShareFieldValues());
		setFieldsSourceResource(origin.getFieldsSourceResource());
		// Overrides the value set by this(...), so a copy keeps the origin's immutable set even
		// when it is null.
		this.immutableFieldSet = origin.immutableFieldSet;
	}

	/** Sets the field identifiers array.
	 * @param fieldIdentifiers
	 */
	protected void setFieldIds(Object[] fieldIdentifiers) {
		if (fieldIdentifiers != null) {
			// Duplicate identifiers are kept; duplicates are caught later by checkStructure or
			// createValidSpec.
			this.fieldIdentifiers = new ArrayList( fieldIdentifiers.length );
			this.fieldIdentifiers.addAll( Arrays.asList( fieldIdentifiers ) );
		} else {
			this.fieldIdentifiers = new ArrayList( 0 );
		}
	}

	public String getFieldsSourceResource() {
		return fieldsSourceResource;
	}

	public void setFieldsSourceResource(String fieldsSourceResource) {
		this.fieldsSourceResource = fieldsSourceResource;
	}

	/** Returns the grouping condition used by this level.
	 * @return Identifier of the grouper used by this level. */
	public Object getGroupingConditionIdentifier() {
		return groupingConditionIdentifier;
	}

	/**
	 * Returns the optional grouping filter used by this tree grouping level to prune data structure.
	 * @return an {@link IRPTGroupFilter} filter.
	 */
	public IRPTGroupFilter getGroupFilter() {
		return groupFilter;
	}

	public void setGroupFilter(IRPTGroupFilter groupFilter) {
		this.groupFilter = groupFilter;
	}

	/**
	 * Returns the identifiers of the fields collected and calculated in this tree grouping level.
	 * @return Array of field identifiers of the fields of the tree level.
	 */
	public Object[] getFieldIdentifiers() {
		// Returns a fresh array each time, so changing it does not affect the level.
		return fieldIdentifiers.toArray( );
	}
	protected boolean isLocalField(RPTTreeElementSpec treeSpec, Object fieldIdentifier){
		return true;
	}
	protected Object[] getLocalFieldIdentifiers(RPTTreeElementSpec treeSpec){
		return getFieldIdentifiers();
	}
	/**
	 * Returns a fieldorder of fields preserving dependencies.
	 */
	protected Object[] getCalculationFieldOrder(RPTTreeElementSpec treeSpec) {
		// Computed once and cached; later field edits or a different treeSpec do not rebuild it.
		if (calculationFieldOrder == null) {
			calculationFieldOrder = createCalculationFieldOrder(treeSpec);
		}
		return calculationFieldOrder;
	}

	/** Returns ordering of processing the fields in correct order, for the level.
	 * @return Reordered fields array or the configured fields array, if the dependencies cannot be
	 *         determined. */
	protected Object[] createCalculationFieldOrder(RPTTreeElementSpec treeSpec) {
		Object[] fieldIdentifiers = this.getFieldIdentifiers();
		try {
			// On a DependencyException the error is logged and the configured order is returned
			// unchanged.
			fieldIdentifiers =
				RPTTreeFieldUtil.buildFieldOrderForCalculation(treeSpec, getGroupingConditionIdentifier(), fieldIdentifiers);
		} catch (DependencyException e) {
			// If it happens, we will not be able to precisely calculate the fields
			GlobalSystem.getLogFacility().error().write(e);
		}
		return fieldIdentifiers;
	}

	/**
	 * Determines if the level contains a given field ID.
	 * @param id
	 *        The field ID to search
	 * @return <code>true</code> if the given field ID was found in this level, otherwise <code>false</code>
	 */
	public boolean containsFieldIdentifier(Object id) {
		return fieldIdentifiers.contains( id );
	}

	/**
	 * Adds a field to the level. Always appends the field to the field array.
	 * @param id
	 *        The ID of the field to add
	 */
	public void addFieldIdentifier(Object id) {
		fieldIdentifiers.add( id );
	}

	/**
	 * Removes a field from the level.
	 * @param id
	 *        The ID of the field to remove
	 */
	public void removeFieldIdentifier(Object id) {
		// List.remove drops only the first match, so the loop repeats until every copy is gone.
		while( fieldIdentifiers.contains( id ) ) {
			fieldIdentifiers.remove( id );
		}
	}

	/**
	 * Removes duplications of a field.
	 * @param id
	 *        The ID of the field to process
	 */
	protected void removeFieldDupls(Object id) {
		// Keeps one copy at the position of the first occurrence. For example, [a,b,a] becomes [b]
		// and then [a,b].
		int index = fieldIdentifiers.indexOf( id );
		if(index >= 0) {
			removeFieldIdentifier( id );
			fieldIdentifiers.add( index, id );
		}
	}

	/** Clones the level including content. */
	@Override
	public Object clone() {
        // Built through createSpec so that subclasses clone to their own type; the immutable set
        // is shared, not copied.
        RPTLevelSpec ts = createSpec(groupingConditionIdentifier, groupFilter, getFieldIdentifiers(), shareFieldValues);
        ts.immutableFieldSet = this.immutableFieldSet;
		ts.setFieldsSourceResource( this.fieldsSourceResource );
		return ts;
	}
	
	/**
	 * Returns immutable field set.
	 * @return the immutable
	 */
	protected Object[] getImmutableFieldSet() {
		return immutableFieldSet;
	}

	protected void checkWhetherEdited() throws RPTElementStructureException{
		// A shared-values level fails if its fields differ from the set it was created with.
		if(isShareFieldValues() && !UtilityFunctions.propertiesEqual(this.getFieldIdentifiers(), this.immutableFieldSet)){
			throw RPTTreeElementStructureException.createCannotChangeNonEditableLevel(getGroupingConditionIdentifier());
		}
	}
	/**
	 * Additional validation
	 * @throws RPTElementStructureException
	 */
	protected void checkUncorrectablePart(RPTTreeElementSpec spec) throws RPTElementStructureException{
		if(groupingConditionIdentifier == null)
			throw RPTElementStructureException.createElementIsNull(grouperIdentifierLabel);
		// Needs the grouper to be registered with the factory and also present in the tree
		// metadata.
		if(!spec.getGrouperFactory().isGrouperRegistered(groupingConditionIdentifier))
			throw RPTElementStructureException.createElementWithIdentifierIsNotRegistered(grouperDisplayName, groupingConditionIdentifier);
        Object[] levels = getMetaDataLevelIds(spec);
        if(UtilityFunctions.indexOfInArray( groupingConditionIdentifier, levels ) < 0)
            throw RPTTreeElementStructureException.createLevelIsNotRegisteredInMetaData(groupingConditionIdentifier, spec.getTreeMetaDataIdentifier());
        if(fieldIdentifiers == null)
        	throw RPTElementStructureException.createElementIsNull(fieldIdentifiersLabel);
	}
	/**
	 * Checks whether the given fieldid is correct at this position in tree
	 * @param id
	 * @param fields
	 * @param spec
	 * @throws RPTTreeElementStructureException
	 */
	protected void checkField(Object id, Object[] fields, RPTTreeElementSpec spec) throws RPTTreeElementStructureException{
		// A null id, an unregistered id, or an id missing from the metadata field list is rejected
		// as not registered.
		if(id == null || !spec.getFieldFactory().isFieldRegistered(id, groupingConditionIdentifier) ||
				UtilityFunctions.indexOfInArray(id, fields)<0) {
			//The field with this ID is not registered or is not in the MetaData table
			throw RPTTreeElementStructureException.createFieldIsNotRegisteredOnLevel(id, getGroupingConditionIdentifier());	
		}else if(isShareFieldValues() && UtilityFunctions.indexOfInArray(id, getImmutableFieldSet())==-1){
			// Field is present on this level, but is not habitual for it
			throw RPTTreeElementStructureException.createFieldIsNotAllowedOnLevel(id, getGroupingConditionIdentifier());	
		}
	}

	/**
	 * Checks this level's structure.
	 * @throws RPTElementStructureException
	 */
	public void checkStructure(RPTTreeElementSpec treeSpec) throws RPTElementStructureException {
		// Fails fast, with a single exception, on grouper, metadata and edit problems before any
		// field is checked.
		checkUncorrectablePart(treeSpec);
		checkWhetherEdited();
		Object[] fieldIDs = getFieldIdentifiers();
		// Only the first duplicate found is reported.
		Object dupl = RPTUtilityFunctions.getDuplicatedFieldId( fieldIDs );
		if(dupl != null) {
			throw RPTTreeElementStructureException.createFieldIsDuplicatedOnLevel( dupl, getGroupingConditionIdentifier() );
		}
		ArrayList collected = null;
		Object[] fields = getMetaDataLevelFieldIds(treeSpec, getGroupingConditionIdentifier());
		// Per-field errors are collected rather than thrown, so one exception reports every bad
		// field.
		for(int i = 0; i < fieldIDs.length; i++) {
			try {
				checkField(fieldIDs[i], fields, treeSpec);
			} catch(RPTTreeElementStructureException ex) {
				if(collected == null) {
					collected = new ArrayList();
				}
				collected.add( ex );
			}
		}
		if(collected != null && collected.size() > 0) {
			Throwable[] exceptions = new Throwable[collected.size()];
			collected.toArray( exceptions );
			throw new RPTElementStructureException( new CollectedException( exceptions ) );
		}
	}

	/** Creates a valid level specification for the current properties by including only valid structure
	 * parts and removing the unrecognized and duplicated field identifiers.
	 * @param problemContainer Storage container used by this method to report all the problems found in
	 *        this level, each identifying one or more possible correction solutions.
	 * @param level Index of the level. */
	public RPTLevelSpec createValidSpec(RPTTreeElementSpec treeSpec, RPTSpecCorrectionProblemContainer problemContainer,
			int level) throws RPTSpecCorrectionException {
		Object[] fieldIdentifiers = getFieldIdentifiers();
		
		Object grouperId = getGroupingConditionIdentifier();
        // An edited shared-values level is not repaired field by field; it is reset to its
        // immutable set.
        if(isShareFieldValues() && !UtilityFunctions.propertiesEqual(fieldIdentifiers, this.immutableFieldSet)){
			RPTTreeElementStructureException ex = 
				RPTTreeElementStructureException.createCannotChangeNonEditableLevel(getGroupingConditionIdentifier());
    		problemContainer.addProblem( new RPTSpecCorrectionProblem( ex.getMessage(),RPTTreeSolutionCreator.createSetOriginalFieldsSolution(grouperId) ) );
    		RPTLevelSpec result = createSpec(grouperId, getGroupFilter(), immutableFieldSet,isShareFieldValues());
    		result.setFieldsSourceResource( fieldsSourceResource );
    		return result;
    	}else{
    		ArrayList resultIDs = new ArrayList();
			Object[] fields = getMetaDataLevelFieldIds(treeSpec, grouperId);
			IntArrayList removedIndices = new IntArrayList();
			for(int i = 0; i < fieldIdentifiers.length; i++){
				// Later copies of an identifier are skipped, so only the first occurrence is
				// checked and kept.
				if(removedIndices.contains( i )) {
					continue;
				}
				int[] duplIndices =  RPTUtilityFunctions.getDuplicatedFieldIndices( i, fieldIdentifiers );
				if(duplIndices.length > 0) {
					removedIndices.addAll( duplIndices );
				}
				try{
					checkField(fieldIdentifiers[i], fields, treeSpec);
					// Reached only if checkField passed; an invalid field is reported with a
					// remove solution and left out.
					resultIDs.add(fieldIdentifiers[i]);
					if(duplIndices.length > 0){
						RPTTreeElementStructureException ex = 
							RPTTreeElementStructureException.createFieldIsDuplicatedOnLevel( 
									fieldIdentifiers[i], grouperId );
						problemContainer.addProblem( new RPTSpecCorrectionProblem( ex.getMessage(),
								RPTTreeSolutionCreator.createRemoveDuplsSolution( grouperId, fieldIdentifiers[i] ) ) );	
					}
				}catch(RPTTreeElementStructureException ex){
					problemContainer.addProblem( new RPTSpecCorrectionProblem( ex.getMessage(),
							RPTTreeSolutionCreator.createRemoveSolution( grouperId, new Object[]{fieldIdentifiers[i]} ) ) );	
				}	
			}
			// The result keeps the valid fields in their original order, with each identifier
			// appearing at most once.
			RPTLevelSpec result = createSpec(grouperId, getGroupFilter(), resultIDs.toArray(),isShareFieldValues());
			result.setFieldsSourceResource( fieldsSourceResource );
			return result;
    	}
	}
	/** Returns the identifiers of fields on the level that are known to the metadata of the tree.
	 * @param treeSpec Tree specification the level is used in.
	 * @param id Identifier of the level to get fields for.
	 * @return An array of field identifiers of fields on the level that are known to the metadata
	 *         of the tree.
	 */
	public static Object[] getMetaDataLevelFieldIds(RPTTreeElementSpec treeSpec, Object id){
   		// Assumes the tree metadata and its levels metadata are present.
   		return treeSpec.getTreeMetaData().getLevelsMetaData().getFieldIdentifiers(id);
	}
	/** Returns identifiers of levels known to the metadata of the tree.
	 * @param treeSpec Tree specification the level is used in.
	 * @return Array of identifiers of levels known to the metadata of the tree.
	 */
	public static Object[] getMetaDataLevelIds( RPTTreeElementSpec treeSpec ) {
		return treeSpec.getTreeMetaData().getLevelsMetaData().getLevelIdentifiers();
	}

	/** Returns a description of this grouping tree level.
	 * @return Description of this grouping tree level.
	 */
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append( "Level Specification:" );
		buffer.append( "\ngrouper = " );
		buffer.append( groupingConditionIdentifier );
		buffer.append( "\ngroup filter = " );
		buffer.append( groupFilter );
		buffer.append( "\nfields:" );
		for(Iterator iter = fieldIdentifiers.iterator(); iter.hasNext();) {
			buffer.append( ' ' );
			buffer.append( iter.next() );
			buffer.append( ';' );
		}
		return buffer.toString();
	}

	/**
	 * Returns whether this level definition equals the given object.
	 *  @param obj The object to test against
	 * @return <code>true</code> if <code>obj</code> is a level definition and its definition equals this
	 *         one, <code>false</code> otherwise
	 */
	@Override
	public boolean equals(Object obj) {
		if(obj == this) {
			return true;
		}
		if(!( obj instanceof RPTLevelSpec )) {
			return false;
		}
		RPTLevelSpec other = (RPTLevelSpec) obj;
		// Identifiers differ only when both are non-null; a null identifier matches any
		// identifier.
		if(groupingConditionIdentifier != null && other.groupingConditionIdentifier != null &&
				!groupingConditionIdentifier.equals( other.groupingConditionIdentifier )) {
			return false;
		}
		if(groupFilter != null ? !groupFilter.equals( other.groupFilter ) : other.groupFilter != null) {
			return false;
		}
		// Field order is ignored, so levels with the same fields in a different order are equal.
		// hashCode uses only the parts that equal levels always share.
		return containsSameElements( fieldIdentifiers, other.fieldIdentifiers );
	}

	/** Returns a hash code consistent with {@link #equals(Object)}.
	 * @return Hash code built from the group filter and the number of fields. */
	@Override
	public int hashCode() {
		int result = groupFilter != null ? groupFilter.hashCode() : 0;
		return 31 * result + ( fieldIdentifiers != null ? fieldIdentifiers.size() : 0 );
	}

	/** Returns whether two lists contain the same elements.
	 * @param a
	 *        The first list
	 * @param b
	 *        The second list
	 * @return <code>true</code> if and only if both <code>a</code> and <code>b</code> are
	 *         <code>null</code>, or if both have the same size and every element of <code>b</code> is contained in
	 *         <code>a</code> (according to <code>equals()</code>)
	 */
	private static boolean containsSameElements(List a, List b) {
		if(a == b || a == null && b == null) {
			return true;
		}
		if(a == null || b == null) {
			return false;
		}
		if(a.size() != b.size()) {
			return false;
		}
		boolean result = true;
		// Uses only size and membership. For example, [a,a,b] and [a,b,b] count as equal because
		// both have 3 elements and every element of b is in a.
		HashSet set = new HashSet( PrimeNumbers.getNearestGreaterPrime( a.size() ) );
		set.addAll( a );
		Iterator iter = b.iterator();
		while(result && iter.hasNext()) {
			Object obj = iter.next();
			result = set.contains( obj );
		}
		return result;
	}

	public boolean isShareFieldValues() {
		return shareFieldValues;
	}
	protected RPTLevelSpec createSpec(Object groupingConditionIdentifier, IRPTGroupFilter groupFilter, Object[] fieldIdentifiers, boolean shareFieldValues){
		return new RPTLevelSpec(groupingConditionIdentifier,groupFilter,fieldIdentifiers,shareFieldValues);
	}



}
