package com.zalrizo.report.table;

import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.IRPTElementSpecCorrectable;
import com.zalrizo.report.IRPTParameterizedElementSpec;
import com.zalrizo.report.IRPTSpecCorrectionProblem;
import com.zalrizo.report.IRPTSpecCorrectionResult;
import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.RPTAbstractElementSpec;
import com.zalrizo.report.RPTElementStructureException;
import com.zalrizo.report.RPTSpecCorrectionException;
import com.zalrizo.report.RPTSpecCorrectionProblem;
import com.zalrizo.report.RPTSpecCorrectionResult;
import com.zalrizo.report.util.RPTUtilityFunctions;
import com.zalrizo.report.util.correction.RPTBaseSolutionCreator;
import com.zalrizo.report.util.correction.RPTSpecCorrectionDecision;
import com.zalrizo.report.util.correction.RPTSpecCorrectionProblemContainer;
import com.zalrizo.report.util.fields.RPTFieldDuplicatedException;
import com.zalrizo.util.EmptyArrays;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IParametersContainer;
import com.zalrizo.util.IntArrayList;
import com.zalrizo.util.ParametersContainer;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.dependency.DependencyException;
import com.zalrizo.util.dependency.ExtraDependenciesException;
import com.zalrizo.util.metadata.MetaDataRegistry;
import com.zalrizo.util.value.Value;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Specification of the <code>RPTTableElement</code>.
 */
public class RPTTableElementSpec extends RPTAbstractElementSpec implements IRPTElementSpecCorrectable, IRPTParameterizedElementSpec {

    private static final long serialVersionUID = 194414136844767259L;
    
    /**
     * Default max row count.
     */
    public static final int DEFAULT_MAX_ROW_COUNT = 0;

    /**
     * The identifiers of the fields building the element.
     */
    private Object[] fieldIdentifiers;
    
    /**
     * Pre-calculated order of the fields for values calculation.
     */
    private Object[] calculationOrder;

    /**
     * The identifier of the metadata based on which the fields are built.
     */
    protected Object tableMetaDataIdentifier_;

    /**
     * Maximum number of rows allowed by the spec. Use <code>0</code> for no limitations.
     */
    private int maxRowCount;
    
    /**
     * Specification parameters.
     */
    private IParametersContainer parameters;

    /**
     * Indicates whether table element should generate record identifiers.<br>
     * Default value is <code>false</code>.
     */
    private boolean generateRecordIdentifiers;

    /**
     * Optional data source from which fields should be loaded.
     * <p>
     * May be <code>null</code>.
     */
    private String fieldsSourceResource;
    
    /**
     * Copy constructor.
     */
    public RPTTableElementSpec(RPTTableElementSpec anotherSpec) {
        // The copy constructor carries over field ids, metadata id, parameters and row limit only;
        // generateRecordIdentifiers and fieldsSourceResource are left at their defaults, and the
        // field id array and parameter container are shared with the source spec.
        this(anotherSpec.getFieldIdentifiers(), anotherSpec.getTableMetaDataIdentifier(),
            anotherSpec.getParameters(), anotherSpec.getMaxRowCount());
    }

    /**
     * Create a new table spec with no limitations for number of rows.
     */
    public RPTTableElementSpec(final Object[] fids, final Object tableMetaDataName, final IParametersContainer params) {
        this(fids, tableMetaDataName, params, DEFAULT_MAX_ROW_COUNT);
    }

    /**
     * Constructor.
     *
     * <i>Note</i>: the constructor does not clone <code>params</code>
     * (only its reference is assigned).
     */
    public RPTTableElementSpec(final Object[] fids, final Object tableMetaDataName, final IParametersContainer params,
            final int maxCount) {
        // All constructors end here, so a null metadata id becomes the registry default, a
        // negative row limit becomes 0 and a null parameter container becomes an empty one.
        initialize(fids, tableMetaDataName, params, maxCount);
    }

    /**
     * Get an object, which may be used to set and get the parameter accessible from within the
     * fields.
     *
     * @return <code>IParametersContainer</code> the parameter store.
     */
    public IParametersContainer getParameters() {
        return parameters;
    }
    
    public void setParameters(IParametersContainer parameters) {
    	this.parameters = parameters;
    }
    
    /**
     * Check whether table element should generate record identifiers.
     * 
     * @return A <code>boolean</code>.
     */
    public boolean shouldGenerateRecordIdentifiers() {
        return generateRecordIdentifiers;
    }

    public void setShouldGenerateRecordIdentifiers(boolean cond) {
        this.generateRecordIdentifiers = cond;
    }

    /**
     * Get the data source from which the fields should be loaded.
     * 
     * @return A <code>String</code>.
     */
    public String getFieldsSourceResource() {
        return fieldsSourceResource;
    }
    
    /**
     * Set the data source from which the fields should be loaded.
     * 
     * @param resource A <code>String</code> (may be <code>null</code>).
     */
    public void setFieldsSourceResource(String resource) {
        this.fieldsSourceResource = resource;
    }
    
    /*-- IRPTElementSpec interface ---------------------------------------------------*/

    /**
     * Add the classes of the events sent by the element.
     * 
     * @param outputClasses The list to fill.
     * @param stateQuery The state query.
     */
    protected void addOutgoingEventClasses(ArrayList outputClasses, IRPTStateQuery stateQuery) {
        super.addOutgoingEventClasses(outputClasses, stateQuery);
        outputClasses.add(RPTTableEvent.class);
    }
    
    /**
     * Check a part of the structure that cannot be corrected. 
     * <p>
     * This method is called directly from <code>createValidSpec()</code> and from <code>checkStructure()</code>.  
     * 
     * @throws RPTElementStructureException If this part of structure is incorrect.
     */
    protected void checkUncorrectablePart() throws RPTElementStructureException {
        Object[] fids = getFieldIdentifiers();
        if (fids != null && fids.length != 0) {
            return;
        }
        throw RPTTableElementStructureException.createAtLeastOneFieldIsRequired();
    }

    /**
     * Check dependencies between fields. 
     * 
     * @throws RPTElementStructureException If structure is incorrect.
     */
    protected void checkFieldDependencies() throws RPTElementStructureException {
        RPTTableFieldUtil.checkFieldDependencies(this);
    }
    
    /**
     * Check the structure of the element specification.
     * 
     * @throws RPTElementStructureException If structure is incorrect.
     */
    public void checkStructure() throws RPTElementStructureException {
        checkUncorrectablePart();
        Object duplFieldId = RPTUtilityFunctions.getDuplicatedFieldId(getFieldIdentifiers());
        if (duplFieldId != null) {
            throw new RPTElementStructureException(new RPTFieldDuplicatedException(duplFieldId));
        }
        checkFieldDependencies();
    }
    
    /*-- table metadata ---------------------------------------------------------------*/
    
    public static IRPTTableMetaData getTableMetaData(Object metaDataId) {
        return (IRPTTableMetaData)MetaDataRegistry.getInstance().getMetaData(metaDataId);
    }

    public static IRPTTableMetaData getDefaultTableMetaData() {
        return MetaDataRegistry.getInstance().getDefaultMetaData(IRPTTableMetaData.class);
    }
    
    public IRPTTableMetaData getTableMetaData() {
        Object metaDataId = getTableMetaDataIdentifier();
        return getTableMetaData(metaDataId);
    }
    
    public void setTableMetaDataIdentifier(Object metaDataIdentifier) {
        // A null identifier is replaced by the default table metadata id, so after construction
        // the field is never null unless the registry default has a null id; hashCode relies on
        // this.
        tableMetaDataIdentifier_ = (metaDataIdentifier != null) ? metaDataIdentifier : MetaDataRegistry.getInstance().
            getDefaultMetaData(IRPTTableMetaData.class).getIdentifier();
    }
    
    public Object getTableMetaDataIdentifier() {
        return tableMetaDataIdentifier_;
    }
    
    /*-- provide access to the object with utilities related to the specification and all fields --*/
    
    /**
     * Returns <code>RPTTableFieldFactory</code> object which created all instances of the table fields. 
     * Pay attention: the returned object should be used only as a tool to build fields, its modification 
     * may lead to corruption of the fields created with it.
     * 
     * @return A <code>RPTTableFieldFactory</code> object associated with the table spec.
     */
    public RPTTableFieldFactory getFieldFactory() {
        return RPTTableFieldFactoryRegistry.getInstance().getTableFieldFactory(getTableMetaDataIdentifier());
    }
    
    /*-- public access to member data ------------------------------------------------*/
    
    public void setFieldIdentifiers(Object[] value) {
        fieldIdentifiers = value;
        // The cached calculation order depends on the field list, so it is dropped here and
        // rebuilt lazily by getCalculationFieldOrder.
        calculationOrder = null;
    }

    public Object[] getFieldIdentifiers() {
        return fieldIdentifiers;
    }
    
    public boolean isFieldLocal(Object fieldId) {
    	// Every field is treated as local to this spec, whatever id is passed.
    	return true; // all fields are local
    }
    
    public int getMaxRowCount() {
        return maxRowCount;
    }

    public void setMaxRowCount(int value) {
        // Negative limits are clamped to 0, which means no limit; for example -5 is stored as 0.
        maxRowCount = Math.max(0, value);
    }

    /**
     * Returns calculation field order.
     * 
     * @return An <code>Object[]</code>.
     */
    public Object[] getCalculationFieldOrder() {
        // The order is computed once and cached until setFieldIdentifiers clears it; initialize
        // and the SpecCorrector assign fieldIdentifiers directly and leave the cache as it is.
        if (calculationOrder == null) {
            try {
                calculationOrder = RPTTableFieldUtil.buildFieldOrderForCalculation(this, getFieldIdentifiers());
            }
            catch (DependencyException e) { // shouldn't arise here
                GlobalSystem.getLogFacility().error().write(e);
                // On a dependency failure nothing is cached, so the next call tries again, and
                // callers get the declared field order for this call.
                return getFieldIdentifiers(); // any order
            }
        }
        return calculationOrder;
    }

    public RPTTableElementSpec clone() {
        RPTTableElementSpec clone = (RPTTableElementSpec)super.clone();
        // super.clone copies the field references; initialize then reapplies the normalising
        // rules. The clone still shares the field id array and parameter container with this spec.
        clone.initialize(fieldIdentifiers, tableMetaDataIdentifier_, parameters, maxRowCount);
        clone.calculationOrder = null;
        return clone;
    }

    /**
     * Create a valid and consistent clone of this table spec.
     *
     * @return The result of the correction done on a clone of this table spec.
     * @exception RPTSpecCorrectionException If the correction process has encountered an uncorrectable 
     *  structural error. 
     * @see RPTSpecCorrectionResult
     */
    public IRPTSpecCorrectionResult createValidSpec() throws RPTSpecCorrectionException {
        // Mode 0 corrects the spec, as mode 1 does.
        return createValidSpec(0);
    }
    
    /**
     * Create a valid and consistent clone of this table spec.
     * 
     * @param mode The mode of spec correction.
     * @return The result of the correction done on a clone of this table spec.
     * @exception RPTSpecCorrectionException If the correction process has encountered an uncorrectable 
     *  structural error. 
     * @see RPTSpecCorrectionResult
     */
    public IRPTSpecCorrectionResult createValidSpec(int mode) throws RPTSpecCorrectionException {
    	try {
    		// An empty or null field list cannot be corrected, so it fails before any clone is
    		// made.
    		checkUncorrectablePart();
    	}
    	catch (RPTElementStructureException e) {
    		throw new RPTSpecCorrectionException(e); // corrected element is not created
    	}
        // Correction works on a clone, so this spec is never changed by createValidSpec.
        RPTTableElementSpec corrected = clone();
        // modes 0 and 1 correct the spec, other modes only report problems
        return createSpecCorrector(corrected, mode == 1 
        	|| mode == 0).createValidSpec();
    }
    
    /**
     * Create the corrector of this spec.
     * 
     * @param clone The clone of this spec for correction.
     * @param shouldCorrect Indicates whether to correct the spec or to report errors only.
     * @return A <code>SpecCorrector</code>.
     */
    protected SpecCorrector createSpecCorrector(RPTTableElementSpec clone, boolean shouldCorrect) {
    	return new SpecCorrector(clone, shouldCorrect);
    }

    public boolean equals(final Object another) {
        if (another == this) {
            return true;
        }
        if (!(another instanceof RPTTableElementSpec)) {
            return false;
        }
        final RPTTableElementSpec otherSpec = (RPTTableElementSpec)another;
        // calculationOrder and fieldsSourceResource are left out of equality; hashCode uses a
        // subset of these fields, so equal specs still hash the same.
        return (maxRowCount == otherSpec.maxRowCount)
            && (UtilityFunctions.propertiesEqual(tableMetaDataIdentifier_, otherSpec.tableMetaDataIdentifier_))
            && (UtilityFunctions.propertiesEqual(fieldIdentifiers, otherSpec.fieldIdentifiers))
            && (UtilityFunctions.propertiesEqual(parameters, otherSpec.parameters))
            && (generateRecordIdentifiers == otherSpec.shouldGenerateRecordIdentifiers());
    }

    public int hashCode() {
        // Relies on the metadata id never being null, which setTableMetaDataIdentifier gives when
        // a default exists.
        return maxRowCount ^ tableMetaDataIdentifier_.hashCode() ^ Arrays.hashCode(fieldIdentifiers);
    }
    
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("Table Specification:");
        buf.append("\nclass: " + getClass());
        buf.append("\nfield identifiers: ");
        if (fieldIdentifiers != null) {
            for (int f = 0, fnum = fieldIdentifiers.length; f < fnum; f++) {
                buf.append(' ').append(fieldIdentifiers[f]).append(';');
            }
        }
        buf.append("\nfields meta data name: ").append(getTableMetaDataIdentifier());
        buf.append("\ncalculation order: ");
        if (calculationOrder != null) {
            buf.append(Arrays.asList(calculationOrder).toString());
        }
        else {
            buf.append("none");
        }
        return buf.toString();
    }
    
    /*-- IRPTParameterizedElementSpec interface --------------------------------------*/

    public String[] getAllParameterNames() {
    	// parameters is never null after initialize, but setParameters can store null, after which
    	// these calls throw.
    	return parameters.getAllParameterNames();
    }
  
    public Value getParameterValue(final String parameterName) {
    	return parameters.getParameterValue(parameterName);
    }

    /*-- auxiliary methods -----------------------------------------------------------*/

    private void initialize(final Object[] fids, final Object tableMetaDataName, final IParametersContainer params,
            final int maxCount) {
        fieldIdentifiers = fids;
        setTableMetaDataIdentifier(tableMetaDataName);
        maxRowCount = Math.max(0, maxCount);
        // The given container is kept by reference, not copied.
        parameters = (params != null) ?  params : new ParametersContainer(EmptyArrays.STRING_ARRAY, EmptyArrays.VALUE_ARRAY);
    }
        
    /*-- Auxiliary classes --*/
    
    /**
     * Corrects table element specification. 
     * <p>
     * The correction checks every field in the spec one by one. It handles two situations:
     * <ul>
     * <li>The spec contains a field that depends on field(s) that are NOT in the spec. 
     *  The corrector adds the depended field(s) to the spec.
     * <li>The spec contains a field that needs correction. Such a field is removed from the spec.
     * </ul>
     * <p> 
     * Problems during the correction are reported by decision options (<code>RPTSpecCorrectionDecision</code>).
     * 
     * @see RPTSpecCorrectionDecision
     */
    protected class SpecCorrector {
    /*-- member data --*/ 
        private RPTTableElementSpec spec; // spec
        /**
         * Caches each checked field as valid or invalid so a field reached again through several
         * dependents is checked only once per run.
         */
        private HashMap fieldValidity; // <fieldId><Boolean>
        private boolean shouldCorrect; // indicates whether to correct the spec or to report errors only
        /**
         * Loaded once in the constructor from the spec's metadata and used as the full set of
         * known fields in every dependency check.
         */
        private Object[] allFieldIds; // complete meta data doesn't change during the check
        
    /*-- constructors --*/
    
        public SpecCorrector(RPTTableElementSpec spec, boolean shouldCorrect) {
            this.spec = spec;
            this.shouldCorrect = shouldCorrect;
            allFieldIds = loadAllFieldIds();
        }
        
    /*-- services --*/
        
        /**
         * Correct the spec.
         *
         * @return The result of the correction with the corrected spec and the found problems.
         */
        public RPTSpecCorrectionResult createValidSpec() {
            RPTSpecCorrectionProblemContainer problemContainer = new RPTSpecCorrectionProblemContainer();
            fieldValidity = newValidityMap();
            Object[] fids = spec.getFieldIdentifiers();
            // Later occurrences of a field are skipped; the first occurrence decides the field's
            // problems and fate, and all copies are collapsed at the end.
            IntArrayList dupls = new IntArrayList(); // indices of duplicated fields (solution is in field's first occurence)
            // check every field
            for (int f = 0, fnum = fids.length; f < fnum; f++) {
                // IntArrayList.contains is a linear scan, so this loop is quadratic in the number
                // of duplicated fields.
                if (dupls.contains(f)) {
                    continue; // jump over duplicated fields
                }
                RPTSpecCorrectionDecision decision = new RPTSpecCorrectionDecision();
                ArrayList newFields = newProblemList();
                int[] duplIndices = RPTUtilityFunctions.getDuplicatedFieldIndices(f, fids);
                // checkField may add dependency fields to the spec and remove fatal ones, so fids
                // is a snapshot and later checks read the live spec.
                checkField(fids[f], decision, newFields);
                // retrieve problems (to avoid dependencies from fatal decision)
                RPTSpecCorrectionProblem[] trivial = decision.toArray(shouldCorrect);
                // if decision is fatal then remove the field (note: all already added fields may stay)
                if (shouldCorrect && decision.isFatal()) {
                    // trivial[0] is the main problem of a fatal decision; its solution is replaced
                    // by the removal of the field itself.
                    trivial[0].setSolution(SolutionCreator.createRemoveSolution(new Object[]{fids[f]}));
                    // Dependencies added for a field that is then removed are taken out again, so
                    // only fields needed by kept fields stay.
                    rollback(newFields); // rollback added fields (the example are dependencies related to removed field)
                }
                problemContainer.addAllProblems(trivial);
                if (duplIndices.length > 0) {
                    dupls.addAll(duplIndices); // accumulate to use in next iterations
                    // A duplicate problem is reported only if the field survived the check; a
                    // removed field needs no deduplication.
                    if (UtilityFunctions.indexOfInArray(fids[f], spec.getFieldIdentifiers()) >= 0) { // the duplicated field is still in the spec
                        RPTFieldDuplicatedException cause = new RPTFieldDuplicatedException(fids[f]);
                        problemContainer.addProblem(new RPTSpecCorrectionProblem(cause.getMessage(),
                            SolutionCreator.createRemoveDuplsSolution(fids[f])));
                    }
                }
            }
            // remove duplicates
            spec.fieldIdentifiers = removeDupls(spec.getFieldIdentifiers());
            // Applied after the loop because duplicates still need their indices while the loop
            // runs; order of first occurrence is kept.
            return createSpecCorrectionResult(spec, problemContainer.getAllProblems());
        }
        
        /*-- support for the behaviour on field-duplicates --*/
        
        /**
         * Remove duplicated field ids.
         * 
         * @param fieldIds An array of identifiers.
         * @return An array of deduplicated identifiers.
         */
        protected Object[] removeDupls(Object[] fieldIds) {
            ArrayList filtered = new ArrayList(fieldIds.length);
            for (int f = 0; f < fieldIds.length; f++) {
                // ArrayList.contains makes this quadratic, and ids are compared with equals.
                if (!filtered.contains(fieldIds[f])) {
                    filtered.add(fieldIds[f]);
                }
            }
            return filtered.toArray();
        }
        
        /*-- support for subclass addition --*/
        
        /**
         * Create a result of spec correction.
         * 
         * @param correctedSpec The corrected spec.
         * @param problems The found problems.
         * @return A <code>RPTSpecCorrectionResult</code>.
         */
        protected RPTSpecCorrectionResult createSpecCorrectionResult(IRPTElementSpec correctedSpec, IRPTSpecCorrectionProblem[] problems) {
        	return new RPTSpecCorrectionResult(correctedSpec, problems);
        }
        
        /*-- checking support --*/
        
        private HashMap newValidityMap() {
        	return new HashMap();
        }
        
        private ArrayList newProblemList() {
        	return new ArrayList();
        }
                
        /*-- field checking --*/
        
        /**
         * Check whether field needs correction. If yes then fill the decision with problem.
         * <p>
         * <code>newFields</code> should be filled
         * by all fields that are added to the spec during the check (depended fields).
         * 
         * @param fieldId The id of the field to check.
         * @param decision A decision to fill in all problems.
         * @param newFields A list of fields that were added to the spec during the check.
         * @see RPTSpecCorrectionDecision
         */
        private void checkField(Object fieldId, RPTSpecCorrectionDecision decision, ArrayList newFields) {
            // retrieve known validity
            Boolean validity = (Boolean)fieldValidity.get(fieldId);
            if (validity != null) {
                // A field already found invalid is again reported as fatal, but only when
                // correcting; in report-only mode it is not flagged a second time.
                if (!validity.booleanValue() && shouldCorrect) { // skip invalid field
                    // The constructor links the new decision into the parent decision as fatal;
                    // the instance itself is not kept.
                    new RPTSpecCorrectionDecision("Field \"" + fieldId + "\" has been marked as incorrect.", "", decision, true);
                }
            }
            else {
                try {
	                try {
		                // Extra dependencies are ignored here because checkFieldDependencies adds
		                // or reports them below; only cyclic and other dependency errors reach the
		                // outer catch.
		                RPTTableFieldUtil.checkFieldDependencies(RPTTableElementSpec.this, fieldId, allFieldIds);
	                }
	                catch (ExtraDependenciesException ignore) {
	                    // extra dependencies are acceptable here
	                }
	                
	                Object[] depFieldIds = RPTTableFieldUtil.getFieldDependencies(getFieldFactory().getFieldInternal(fieldId), RPTTableElementSpec.this);
	                if ((depFieldIds != null) && (depFieldIds.length > 0)) {
		                checkFieldDependencies(fieldId, depFieldIds, decision, newFields);
	                }
                }
                catch (DependencyException e) { // cyclic or extra dependencies
                    new RPTSpecCorrectionDecision(e.getMessage(), SolutionCreator.createRemoveSolution(new Object[]{fieldId}), decision, true);
                }
                // store field validity (if decision is fatal then field is invalid)
                fieldValidity.put(fieldId, new Boolean(!decision.isFatal()));
            }
            // remove fatally incorrect field
            if (decision.isFatal()) {
            	removeFieldIdentifier(fieldId);
            }
        }
        
        protected void rollback(ArrayList newFields) {
            // rollback added fields (the example are dependencies related to removed field)
            for (int f = 0; f < newFields.size(); f++) {
            	Object fieldId = newFields.get(f);
                removeFieldIdentifier(fieldId); // preventive removal
                // Storing null, not removing the key, still makes get return null, so the field is
                // checked afresh if it comes back.
                fieldValidity.put(fieldId, null); // the fields will be tested again if they do appear in the correct spec
            }
            newFields.clear();
        }
        
        /**
         * Check dependencies between fields. Depended fields missing in the spec are either added
         * (when correcting) or cause the field to be removed.
         * 
         * @param fieldId The field to check for dependencies.
         * @param depFieldIds The fields that the source field depends on.
         * @param decision A decision to fill in all problems. It may already 
         *  contain decisions.
         * @param newFields A list of fields that were added to the spec during the check.
         * @see RPTSpecCorrectionDecision
         */
        protected void checkFieldDependencies(Object fieldId, Object[] depFieldIds, RPTSpecCorrectionDecision decision, ArrayList newFields) {
            Object[] existing = UtilityFunctions.findIntersectionOfArrays(spec.getFieldIdentifiers(), depFieldIds);
            Object[] extra = UtilityFunctions.excludeFromArray(depFieldIds, existing);
            // if there are extra fields then check them
            if (extra.length > 0) {
                if (shouldCorrect) {
	                RPTSpecCorrectionDecision extraDecision = // create decision for extra dependencies correction
	                	createDependencyDecision(true, fieldId, extra, decision, false); 
	                checkDependedFields(extra, extraDecision, newFields);
                }
                else { // remove incorrect field but create a problem
	                createDependencyDecision(false, fieldId, extra, decision, true); 
	                // In report-only mode the field is removed at once so that later fields do not
	                // count it as present in the spec.
	                removeFieldIdentifier(fieldId); // otherwise the field will be taken into account later in spec => incorrect spec
                }
            }
            // check already existing depended fields only if no fatal decision was made
            if (!decision.isFatal()) {
		        checkDependedFields(existing, decision, newFields);
            }
        }
        
        /**
         * Create a decision about extra dependencies problems.
         * 
         * @param addSolution Indicates whether the solution adds the extra dependencies or removes the field.
         * @param fieldId The field that depends on others.
         * @param extraDeps Extra dependencies of <code>fieldId</code>.
         * @param decision A decision to fill in all problems. It may already 
         *  contain decisions.
         * @param fatal Indicates whether problem is fatal (then the field must be dropped out). 
         * @see RPTSpecCorrectionDecision
         */
        private RPTSpecCorrectionDecision createDependencyDecision(boolean addSolution, Object fieldId, Object[] extraDeps, RPTSpecCorrectionDecision decision, boolean fatal) {
            ExtraDependenciesException cause = new ExtraDependenciesException(
            	RPTTableFieldUtil.DEPENDENCIES_CHECK_ENTITY, fieldId, extraDeps);
            return new RPTSpecCorrectionDecision(cause.getMessage(), 
            	addSolution ? SolutionCreator.createAddSolution(extraDeps)
            		: SolutionCreator.createRemoveSolution(new Object[]{fieldId}),
                decision, fatal);
        }
        
        /**
         * Check an array of depended fields.
         * 
         * @param depFieldIds Field identifiers.
         * @param decision A decision to fill in all problems. It may already 
         *  contain decisions.
         * @param newFields A list of fields that were added to the spec during the check.
         * @see RPTSpecCorrectionDecision
         */
        protected void checkDependedFields(Object[] depFieldIds, RPTSpecCorrectionDecision decision, ArrayList newFields) {
            // add depended fields to the spec and correct
            Object[] refSpecFields = spec.getFieldIdentifiers();
            for (int f = 0; f < depFieldIds.length; f++) {
                // add if doesn't exist
                if (UtilityFunctions.indexOfInArray(depFieldIds[f], refSpecFields) < 0) {
                	addFieldIdentifier(depFieldIds[f]);
                    newFields.add(depFieldIds[f]); // mark as added to rollback later if required
                }
                // check newly added or existing field, with dependencies
                checkField(depFieldIds[f], decision, newFields);
                if (decision.isFatal()) {
                    // remove incorrect depended field
                    removeFieldIdentifier(depFieldIds[f]);
                    // The first fatal dependency ends the loop; the dependent field then counts as
                    // invalid too.
                    break;
                }
            }
        }
        
        /*-- Utils --*/
        
        protected void addFieldIdentifier(Object fieldId) {
        	// add field automatically only if it doesn't exist
        	if (UtilityFunctions.indexOfInArray(fieldId, spec.fieldIdentifiers) < 0) {
	        	// uniteArrays is applied to a one-element array and only when the id is absent, so
	        	// ids stay unique apart from duplicates already in the spec.
	        	spec.fieldIdentifiers = UtilityFunctions.uniteArrays(spec.fieldIdentifiers,
		            new Object[]{fieldId});
        	}
        }
        
        protected void removeFieldIdentifier(Object fieldId) {
        	spec.fieldIdentifiers = UtilityFunctions.excludeFromArray(spec.fieldIdentifiers,
	        	fieldId);
        }
        
        protected void removeFieldIdentifier(int index) {
        	Object[] refSpecFields = spec.getFieldIdentifiers();
            // The index must be between 0 and length-1. For example, removing index 1 from [a,b,c]
            // copies a, then c, giving [a,c].
            Object[] newFields = new Object[refSpecFields.length - 1];
            if (index > 0) {
                System.arraycopy(refSpecFields, 0, newFields, 0, index);
            }
            if (index < newFields.length) {
                System.arraycopy(refSpecFields, index + 1, newFields, index, newFields.length - index);
            }
            spec.fieldIdentifiers = newFields;
        }
        
        private Object[] loadAllFieldIds() {
        	// Uses the outer spec's metadata id, which is the same as the clone's since the clone
        	// is copied from it.
        	return ((IRPTTableMetaData)MetaDataRegistry.getInstance().getMetaData(tableMetaDataIdentifier_)). 
    			getFieldsMetaData().getAllFieldIds();
        }
        
	}
    
	/**
	 * Solution strings creator for <i>RPTTableElementSpec</i>.
	 */
	protected static class SolutionCreator extends RPTBaseSolutionCreator {
	
		private static SolutionCreator instance = new SolutionCreator();
		
		public static String createAddSolution(Object[] ids) {
			// The codes 0, 1 and 2 select the add, remove and remove-duplicates solution kinds in
			// the base creator.
			return instance.createSolution(0, ids);
		}
		
		public static String createRemoveSolution(Object[] ids) {
			return instance.createSolution(1, ids);
		}
		
		public static String createRemoveDuplsSolution(Object id) {
			return instance.createSolution(2, new Object[]{id});
		}
		
	}
    
}
