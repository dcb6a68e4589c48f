/*
 * Validates and orders tree-report fields by the dependencies each field declares toward fields on
 * its own level, the level below and the level above. checkAllFieldDependencies walks the spec's
 * levels in three passes. The first pass records which fields touch upper levels, the second pass
 * uses that record, and all failures are gathered into one exception at the end. The dependency
 * walking itself goes to a lazily created, shared DependenciesChecker, which calls back into
 * nested extractor classes that look fields up in the spec's field factory for one level. Further
 * helpers compute calculation order, allowed frontend fields and dependency closures, and a main
 * method runs the check on a small in-memory sample.
 */
package com.zalrizo.report.tree;

import com.zalrizo.directory.DirectorySystem;
import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.fields.IRPTCompositeFieldMetaData;
import com.zalrizo.report.fields.IRPTFieldMetaData;
import com.zalrizo.report.tree.fields.IRPTTreeFieldMetaData;
import com.zalrizo.report.tree.fields.RPTTreeFieldBase;
import com.zalrizo.report.util.RPTUtilityFunctions;
import com.zalrizo.util.CollectedException;
import com.zalrizo.util.EmptyArrays;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.ObjectHolder;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.dependency.CyclicDependenciesException;
import com.zalrizo.util.dependency.DependenciesChecker;
import com.zalrizo.util.dependency.DependencyException;
import com.zalrizo.util.dependency.EntityNotFoundException;
import com.zalrizo.util.dependency.ExtraDependenciesException;
import com.zalrizo.util.dependency.IDependenciesExtractor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class RPTTreeFieldUtil
{
    /**
     * Entity name passed to the shared checker and to every ExtraDependenciesException and
     * EntityNotFoundException built here. The checker keeps the value it was created with, so
     * reassigning this field after first use makes the two disagree.
     */
    public static String DEPENDENCIES_CHECK_ENTITY = "field";
    
    /**
     * Shared by all static methods; created on first request and never replaced.
     */
    private static DependenciesChecker dependenciesChecker;
    
    /**
     * Builds the checker with the current entity name on the first call; every later call returns
     * that same instance.
     */
    private static DependenciesChecker getDependenciesChecker()
    {
        if (dependenciesChecker == null)
        {
            dependenciesChecker = new DependenciesChecker(DEPENDENCIES_CHECK_ENTITY);
        }
        return dependenciesChecker;
    }
    
    /**
     * Runs three passes over the levels, treating index 0 as the top and index+1 as the level
     * beneath it. Pass one checks each local field's same-level dependencies against all fields
     * selected on its level and records which fields reach upper-level-dependent fields. Pass two
     * checks lower-level dependencies against the next level's fields and against that record.
     * Pass three checks upper-level dependencies against the previous level's fields. A local
     * field missing from the factory aborts at once; every other problem is collected and thrown
     * together after all passes.
     */
    public static void checkAllFieldDependencies(RPTTreeElementSpec spec) 
        throws RPTTreeElementStructureException
    {
        // Accumulates the merged errors of all passes; stays null while nothing has failed.
        CollectedException bigException = null;
        // Maps each level id to the set of its local fields whose same-level walk met a field with
        // upper-level dependencies, or to null when there are none. Pass two reads the entry of
        // the level below.
        HashMap sameLevelFieldIds = new HashMap();
        RPTTreeFieldFactory fieldFactory = spec.getFieldFactory();
        // Both holders are reused by every level of every pass and reset at the start of each
        // level, so each level reports only its own errors.
        ObjectHolder extraDependenciesHolder = new ObjectHolder();
        ObjectHolder otherErrorsHolder = new ObjectHolder();
        for (int levelIndex = 0; levelIndex < spec.getLevelCount(); levelIndex++)
        {
            RPTLevelSpec levelSpec = spec.getLevelSpecAt(levelIndex);
            Object levelId = levelSpec.getGroupingConditionIdentifier();
            Object[] allSelectedFields = levelSpec.getFieldIdentifiers();
            Object[] localFields = levelSpec.getLocalFieldIdentifiers(spec);
            extraDependenciesHolder.setObject(null);
            otherErrorsHolder.setObject(null);
            HashSet sameLevelField = null;
            for (int fieldIndex = 0; fieldIndex < localFields.length; fieldIndex++)
            {
                // Unregistered fields throw immediately rather than being collected, so passes two
                // and three only look up fields that passed isFieldRegistered for their level.
                if (!fieldFactory.isFieldRegistered(localFields[fieldIndex], levelId))
                {
                    throw RPTTreeElementStructureException.createFieldIsNotRegisteredOnLevel(
                        localFields[fieldIndex], levelId);
                }
                try
                {
                    // True when any field the checker looked up during this walk declares
                    // upper-level dependencies, or returns null for them.
                    boolean isSameLevelDependentField = checkSameLevelFieldDependencies(
                        spec, levelId, localFields[fieldIndex], allSelectedFields);
                    if (isSameLevelDependentField)
                    {
                        if (sameLevelField == null)
                        {
                            sameLevelField = new HashSet();
                        }
                        sameLevelField.add(localFields[fieldIndex]);
                    }
                }
                catch (ExtraDependenciesException e)
                {
                    // Extra dependencies are kept apart from other dependency errors because they
                    // are reported through a dedicated per-level info exception.
                    ArrayList collected = (ArrayList)extraDependenciesHolder.getObject();
                    if (collected == null)
                    {
                        collected = new ArrayList();
                        extraDependenciesHolder.setObject(collected);
                    }
                    collected.add(e);
                }
                catch (DependencyException e)
                {
                    // Every other dependency problem on this level is pooled here and wrapped
                    // below with the level id.
                    CollectedException collected = (CollectedException)otherErrorsHolder.getObject();
                    if (collected == null)
                    {
                        collected = new CollectedException();
                        otherErrorsHolder.setObject(collected);
                    }
                    collected.addException(e);
                }
            }
            // Stored even when null, so the map holds an entry for every level id.
            sameLevelFieldIds.put(levelId, sameLevelField);
            RPTTreeElementStructureException infoException = null;
            if (!extraDependenciesHolder.isNull())
            {
                infoException = RPTTreeElementStructureException
                    .createSameLevelExtraDependenciesDetected(levelId, 
                        (ExtraDependenciesException[])((ArrayList)extraDependenciesHolder.getObject()).toArray(
                            new ExtraDependenciesException[0]));
            }
            // In this pass the other errors are wrapped with the level id first, so
            // mergeExceptions receives them as one throwable tagged with this level.
            bigException = mergeExceptions(bigException, infoException, 
                !otherErrorsHolder.isNull() ? new RPTTreeElementStructureException(levelId, (Throwable)otherErrorsHolder.getObject()) : null);
        }
        // Stops one short of the last level because the bottom level has no level beneath it to
        // depend on.
        for (int levelIndex = 0; levelIndex < spec.getLevelCount() - 1; levelIndex++)
        {
            RPTLevelSpec lowerLevelSpec = spec.getLevelSpecAt(levelIndex + 1);
            Object[] lowerLeveLFields = lowerLevelSpec.getFieldIdentifiers();
            RPTLevelSpec levelSpec = spec.getLevelSpecAt(levelIndex);
            Object levelId = levelSpec.getGroupingConditionIdentifier();
            Object[] localFields = levelSpec.getLocalFieldIdentifiers(spec);
            // Fields of the lower level that reach upper-level-dependent fields; a dependency from
            // this level on one of them is reported as an error.
            Set sameLevelFieldsForLowerLevel = (Set)sameLevelFieldIds.get(lowerLevelSpec.getGroupingConditionIdentifier());
            extraDependenciesHolder.setObject(null);
            otherErrorsHolder.setObject(null);
            for (int fieldIndex = 0; fieldIndex < localFields.length; fieldIndex++)
            {
                IRPTTreeField field = fieldFactory.getFieldInternal(localFields[fieldIndex], levelId);
                // A null or empty result is skipped inside collectLevelDependencyErrors.
                Object[] lowerDependencies = field.getLowerLevelDependencies(spec, levelId);
                collectLevelDependencyErrors(spec, localFields[fieldIndex], 
                    lowerDependencies, lowerLeveLFields, levelId, 
                    lowerLevelSpec.getGroupingConditionIdentifier(), sameLevelFieldsForLowerLevel, 
                    extraDependenciesHolder, otherErrorsHolder);
            }
            RPTTreeElementStructureException infoException = null;
            if (!extraDependenciesHolder.isNull())
            {
                infoException = RPTTreeElementStructureException.createLowerLevelExtraDependenciesDetected(
                    levelId,
                    (ExtraDependenciesException[])((ArrayList)extraDependenciesHolder.getObject()).toArray(
                        new ExtraDependenciesException[0]));
            }
            // Unlike pass one, the collected errors are passed unwrapped, so mergeExceptions
            // flattens them into the overall list.
            bigException = mergeExceptions(bigException, infoException, 
                (Throwable)otherErrorsHolder.getObject());
        }
        // Starts at index 1 because the top level has no level above it.
        for (int levelIndex = 1; levelIndex < spec.getLevelCount(); levelIndex++)
        {
            RPTLevelSpec higherLevelSpec = spec.getLevelSpecAt(levelIndex - 1);
            Object[] higherLevelFields = higherLevelSpec.getFieldIdentifiers();
            RPTLevelSpec levelSpec = spec.getLevelSpecAt(levelIndex);
            Object levelId = levelSpec.getGroupingConditionIdentifier();
            Object[] localFields = levelSpec.getLocalFieldIdentifiers(spec);
            extraDependenciesHolder.setObject(null);
            otherErrorsHolder.setObject(null);
            for (int fieldIndex = 0; fieldIndex < localFields.length; fieldIndex++)
            {
                IRPTTreeField field = fieldFactory.getFieldInternal(localFields[fieldIndex], levelId);
                Object[] higherDependencies = field.getUpperLevelDependencies(spec, levelId);
                // Passing null for the dependent set means this pass reports only dependencies
                // that name fields absent from the level above.
                collectLevelDependencyErrors(spec, localFields[fieldIndex], 
                    higherDependencies, higherLevelFields, levelId, 
                    higherLevelSpec.getGroupingConditionIdentifier(), null, 
                    extraDependenciesHolder, otherErrorsHolder);
            }
            RPTTreeElementStructureException infoException = null;
            if (!extraDependenciesHolder.isNull())
            {
                infoException = RPTTreeElementStructureException.createUpperLevelExtraDependenciesDetected(levelId,
                    (ExtraDependenciesException[])((ArrayList)extraDependenciesHolder.getObject()).toArray(
                        new ExtraDependenciesException[0]));
            }
            bigException = mergeExceptions(bigException, infoException, 
                (Throwable)otherErrorsHolder.getObject());
        }
        // Wraps all problems collected by the three passes in a single structure exception.
        if (bigException != null)
        {
            throw new RPTTreeElementStructureException(bigException);
        }
    }

    /**
     * Records problems with one field's cross-level dependencies into the two caller-owned
     * holders, creating each holder's collection on first use. When any dependency is absent from
     * validFields, one ExtraDependenciesException listing all absent ids is added, and the
     * dependent-set check is skipped for that field. Otherwise each dependency found in
     * upperLevelIdsForDependents yields its own wrong-dependency error.
     */
    private static void collectLevelDependencyErrors(RPTTreeElementSpec spec, Object id,
        Object[] dependencies, Object[] validFields, Object levelId, 
        Object dependentLevel, Set upperLevelIdsForDependents,
        ObjectHolder extraDependenciesHolder, ObjectHolder errorsHolder)
    {
        // Null and empty dependency arrays both mean there is nothing to check.
        if (dependencies != null && dependencies.length > 0)
        {
            // The dependencies that excludeFromArray leaves after taking out validFields, that is,
            // those naming a field the target level does not list.
            Object[] extraDependencies = UtilityFunctions.excludeFromArray(
                dependencies, validFields);
            if (extraDependencies.length > 0)
            {
                ArrayList collected = (ArrayList)extraDependenciesHolder.getObject();
                if (collected == null)
                {
                    collected = new ArrayList();
                    extraDependenciesHolder.setObject(collected);
                }
                collected.add(
                    new ExtraDependenciesException(DEPENDENCIES_CHECK_ENTITY, id, extraDependencies));
            }
            else if (upperLevelIdsForDependents != null)
            {
                for (int i = 0; i < dependencies.length; i++)
                {
                    if (upperLevelIdsForDependents.contains(dependencies[i]))
                    {
                        CollectedException collected = (CollectedException)errorsHolder.getObject();
                        if (collected == null)
                        {
                            collected = new CollectedException();
                            errorsHolder.setObject(collected);
                        }
                        // Looks the offending field up on the dependent level to compute a flag
                        // that is true only when its upper-level dependency array is non-null and
                        // empty.
                        Object[] specialHigherDependencies = spec.getFieldFactory()
                        .getFieldInternal(dependencies[i], dependentLevel)
                            .getUpperLevelDependencies(spec, dependentLevel);
                        collected.addException(
                            RPTTreeElementStructureException.createWrongDependencyToUpperLevelDependentField(
                                levelId, dependentLevel, id, dependencies[i],
                                specialHigherDependencies != null && specialHigherDependencies.length == 0));
                    }
                }
            }
        }
    }

    /**
     * Adds info and then error to bigException, creating it only when at least one of them is
     * present, and returns it. A CollectedException error is unpacked so its members are added one
     * by one rather than nested. When both arguments are null, the input comes back unchanged,
     * which may be null.
     */
    private static CollectedException mergeExceptions(CollectedException bigException, 
        RPTTreeElementStructureException info, Throwable error)
    {
        if (info != null || error != null)
        {
            if (bigException == null)
            {
                bigException = new CollectedException();
            }
            if (info != null)
            {
                bigException.addException(info);
            }
            if (error instanceof CollectedException)
            {
                Throwable[] subExceptions = ((CollectedException)error).getExceptions();
                for (int j = 0; j < subExceptions.length; j++)
                {
                    bigException.addException(subExceptions[j]);
                }
            }
            else if (error != null)
            {
                bigException.addException(error);
            }
        }
        return bigException;
    }

    /**
     * Walks the same-level dependency graph of fieldId with allSelectedFields as the permitted
     * set, and lets the checker's exceptions propagate. A fresh extractor is made for each call
     * because its upper-field flag accumulates over one walk only.
     */
    static boolean checkSameLevelFieldDependencies(RPTTreeElementSpec spec,
        Object levelId, Object fieldId, Object[] allSelectedFields)
        throws EntityNotFoundException, CyclicDependenciesException,
        ExtraDependenciesException
    {
        AdvancedSameLevelDependenciesExtractor extractor = 
            new AdvancedSameLevelDependenciesExtractor(spec, levelId);
        getDependenciesChecker().checkDependencies(fieldId, allSelectedFields, extractor);
        return extractor.doesReferenceUpperFields();
    }
    
    /**
     * Orders the given fields by their same-level dependencies through the shared checker. With
     * frontendFieldsOnly set, fields lacking frontend metadata contribute no dependencies, so only
     * frontend fields constrain the order.
     */
    public static Object[] buildFieldOrderForCalculation(RPTTreeElementSpec spec, 
        Object levelId, Object[] dependentSameLevelFields, boolean frontendFieldsOnly)
        throws EntityNotFoundException, CyclicDependenciesException,
        ExtraDependenciesException
    {
        // A null or empty array needs no ordering and is returned as it is, null included.
        if (dependentSameLevelFields != null && dependentSameLevelFields.length >= 1)
        {
            IDependenciesExtractor dependenciesExtractor;
            if (!frontendFieldsOnly)
                dependenciesExtractor = new SameLevelDependenciesExtractor(spec, levelId);
            else
                dependenciesExtractor = new FrontendFieldsDependenciesExtractor(spec, levelId);
            
            return getDependenciesChecker().buildDependencyOrder(
                dependentSameLevelFields, dependenciesExtractor);
        }
        else
        {
            return dependentSameLevelFields;
        }
    }

    /**
     * Same ordering, using every field's dependencies and not only frontend ones.
     */
    public static Object[] buildFieldOrderForCalculation(RPTTreeElementSpec spec, 
        Object levelId, Object[] dependentSameLevelFields)
        throws EntityNotFoundException, CyclicDependenciesException,
        ExtraDependenciesException
    {
        return buildFieldOrderForCalculation(spec, levelId, dependentSameLevelFields, false);
    }
    
    public static Object[] getFrontendFieldIds(IFieldsMetaData fieldsMetaData)
    {
        return RPTUtilityFunctions.getFrontendFieldIds(fieldsMetaData);
    }
    
    public static Object[] getBackendFieldIds(IFieldsMetaData fieldsMetaData)
    {
        return RPTUtilityFunctions.getBackendFieldIds(fieldsMetaData);
    }
    
    /**
     * Backend field ids of the tree metadata that are also among the identifiers the levels
     * metadata lists for levelId.
     */
    public static Object[] getBackendFieldIds(IRPTTreeMetaData treeMetaData, Object levelId)
    {
        return UtilityFunctions.findIntersectionOfArrays(
            getBackendFieldIds(treeMetaData.getFieldsMetaData()), 
            treeMetaData.getLevelsMetaData().getFieldIdentifiers(levelId));
    }
    
    /**
     * Returns the selected ids united with every frontend field that can be added on this level.
     * Candidates are the level's frontend ids plus the selection. A candidate is kept only when
     * its tree field metadata marks it frontend, it appears in the level's field ids, and it
     * passes the same-level dependency check against the candidate pool. Selected ids are kept
     * even when they fail these tests.
     */
    public static Object[] getAllowedFrontendFields(RPTTreeElementSpec spec, 
        Object[] selectedFieldIds, Object levelId)
    {
        IFieldsMetaData fieldsMetaData = spec.getFieldsMetaData(levelId);
        Object[] levelFieldIds = spec.getTreeMetaData().getLevelsMetaData().getFieldIdentifiers(levelId);
        Object[] frontendFields = UtilityFunctions.uniteArrays(
            getFrontendFieldIds(fieldsMetaData), selectedFieldIds);
        ArrayList goodFrontendFields = new ArrayList(frontendFields.length);
        for (int i = 0; i < frontendFields.length; i++)
        {
            IRPTTreeFieldMetaData md = (IRPTTreeFieldMetaData) fieldsMetaData
                .getFieldMetaDataById(frontendFields[i]);
            if (md != null && md.isFrontendField() 
                && UtilityFunctions.indexOfInArray(frontendFields[i], levelFieldIds) >= 0)
            {
                try
                {
                    // A DependencyException from this check skips the add below and drops the
                    // candidate without reporting anything to the caller.
                    getDependenciesChecker().checkDependencies(
                        frontendFields[i], frontendFields, 
                        new SameLevelDependenciesExtractor(spec, levelId));
                    goodFrontendFields.add(frontendFields[i]);
                }
                catch (DependencyException e)
                {
                }
            }
        }
        return UtilityFunctions.uniteArrays(
                selectedFieldIds, goodFrontendFields.toArray());
    }

    /**
     * Supplies the checker with a field's same-level dependencies on one level, looking fields up
     * in the spec's factory.
     */
    private static class SameLevelDependenciesExtractor 
        implements IDependenciesExtractor
    {
        protected RPTTreeElementSpec spec_;
        protected Object levelId_;
        
        protected SameLevelDependenciesExtractor(RPTTreeElementSpec spec, Object levelId)
        {
            spec_ = spec;
            levelId_ = levelId;
        }

        /**
         * Overridable lookup hook; a subclass sees every field the checker asks about through it.
         */
        protected IRPTTreeField getFieldInstance(Object id)
        {
            return spec_.getFieldFactory().getFieldInternal(id, levelId_);
        }
        
        /**
         * Throws EntityNotFoundException when the factory has no field for id on this level.
         */
        public Object[] getDependencies(Object id) 
            throws EntityNotFoundException
        {
            IRPTTreeField field = getFieldInstance(id);
            if (field == null)
            {
                throw new EntityNotFoundException(
                    DEPENDENCIES_CHECK_ENTITY, id);
            }
            // Fields the level spec does not treat as local report no dependencies, so the walk
            // ends at them.
            if (spec_.getLevelSpec(levelId_).isLocalField(spec_, id))
            {
                return getSameLevelFieldDependencies(field, spec_, levelId_);
            }
            else
            {
                return EmptyArrays.OBJECT_ARRAY;
            }
        }
    }

    /**
     * Same extractor, additionally remembering whether any field looked up during one walk has
     * upper-level dependencies.
     */
    private static class AdvancedSameLevelDependenciesExtractor extends SameLevelDependenciesExtractor
    {
        private boolean referencesUpperFields;

        protected AdvancedSameLevelDependenciesExtractor(RPTTreeElementSpec spec, Object levelId)
        {
            super(spec, levelId);
        }
        
        protected IRPTTreeField getFieldInstance(Object id)
        {
            IRPTTreeField field = super.getFieldInstance(id);
            if (field != null)
            {
                Object[] upperLevelDependencies = field.getUpperLevelDependencies(spec_, levelId_);
                // A null array counts as an upper-level reference, just like a non-empty one. A
                // missing field leaves the flag unchanged, and the base class then throws.
                if (upperLevelDependencies == null || upperLevelDependencies.length > 0)
                {
                    referencesUpperFields = true;
                }
            }
            return field;
        }

        public boolean doesReferenceUpperFields()
        {
            return referencesUpperFields;
        }
    }

    /**
     * Restricts dependency traversal to fields whose metadata marks them as frontend.
     */
    private static class FrontendFieldsDependenciesExtractor extends SameLevelDependenciesExtractor
    {
        private IFieldsMetaData fieldsMetaData;

        protected FrontendFieldsDependenciesExtractor(RPTTreeElementSpec spec, Object levelId)
        {
            super(spec, levelId);
            // Metadata is fetched once at construction and used for every later lookup.
            fieldsMetaData = spec.getFieldsMetaData(levelId);
        }
        
        public Object[] getDependencies(Object id) 
            throws EntityNotFoundException
        {
            IRPTFieldMetaData md = (IRPTFieldMetaData)fieldsMetaData.getFieldMetaDataById(id);
            if (md != null && md.isFrontendField())
            {
                return super.getDependencies(id);
            }
            else
            {
                // Unknown and non-frontend ids yield no dependencies and are never looked up in
                // the factory, so they raise no EntityNotFoundException here.
                return EmptyArrays.STRING_ARRAY;
            }
        }
    }

    /**
     * Returns the field's declared same-level dependencies. When the field is an RPTTreeFieldBase
     * with composite metadata, its helper dependencies are united in. A null declaration is
     * returned as null, without helpers.
     */
    protected static Object[] getSameLevelFieldDependencies(
        IRPTTreeField fld, RPTTreeElementSpec spec, Object levelId)
    {
        Object[] dep = fld.getSameLevelDependencies(spec, levelId);
        if (dep != null && (fld instanceof RPTTreeFieldBase))
        {
            IRPTTreeFieldMetaData md = ((RPTTreeFieldBase) fld)
            .getFieldMetaData();
            if (md instanceof IRPTCompositeFieldMetaData)
            {
                Object[] helperDeps = ((IRPTCompositeFieldMetaData) md)
                    .getHelperDependencies();
                dep = UtilityFunctions.uniteArrays(dep, helperDeps);
            }
        }
        return dep;
    }
    
    /**
     * Collects fieldIds together with all fields they reach through same-level dependencies on
     * levelId. The result comes from a HashSet, so it holds no duplicates and has no defined
     * order.
     */
    public static Object[] getFieldIdsWithDependencies(
        Object[] fieldIds, Object levelId, RPTTreeElementSpec spec)
    {
        RPTTreeFieldFactory fieldFactory = spec.getFieldFactory();
        HashSet result = new HashSet();
        for (int i = 0; i < fieldIds.length; i++)
        {
            if (!result.contains(fieldIds[i]))
                collectFieldIdsWithDependencies(
                    result, fieldFactory, spec, fieldIds[i], levelId);
        }
        return result.toArray();
    }
    
    private static void collectFieldIdsWithDependencies(
        HashSet result, RPTTreeFieldFactory fieldFactory, RPTTreeElementSpec spec, 
        Object fieldId, Object levelId)
    {
        // Fields not valid for the level are left out, together with everything reachable only
        // through them.
        if (spec.isFieldValidForLevel(fieldId, levelId))
        {
            IRPTTreeField field = fieldFactory.getFieldInternal(fieldId, levelId);
            Object[] dependencies = field != null 
                ? RPTTreeFieldUtil.getSameLevelFieldDependencies(
                    field, spec, levelId) : null;
            if (dependencies != null)
                for (int i = 0; i < dependencies.length; i++)
                {
                    if (!result.contains(dependencies[i]))
                        collectFieldIdsWithDependencies(result, fieldFactory, spec, 
                            dependencies[i], levelId);
                }
            // Added after its dependencies have been visited, so the contains checks above skip
            // fields already finished.
            result.add(fieldId);
        }
    }
    
    /**
     * Minimal field for the sample data. It returns fixed dependency arrays, null as string value,
     * NaN as numeric value and zero for type and calculation mode, ignoring the spec and level
     * passed in.
     */
    static class Field implements IRPTTreeField
    {
        String id_;
        Object[] sameLevelDependencies_ = NO_FIELD_DEPENDENCIES;
        Object[] lowerLevelDependencies_ = NO_FIELD_DEPENDENCIES;
        Object[] upperLevelDependencies_ = NO_FIELD_DEPENDENCIES;
        
        public Field(String id)
        {
            id_ = id;
        }
        
        /**
         * The arguments come in this order: same-level, then lower-level, then upper-level
         * dependencies.
         */
        public Field(String id, Object[] sameLevelDependencies, 
            Object[] lowerLevelDependencies, Object[] upperLevelDependencies)
        {
            id_ = id;
            sameLevelDependencies_ = sameLevelDependencies;
            upperLevelDependencies_ = upperLevelDependencies;
            lowerLevelDependencies_ = lowerLevelDependencies;
        }

        public Object getIdentifier()
        {
            return id_;
        }

        public int getType()
        {
            return 0;
        }

        public boolean isNumeric()
        {
            return false;
        }

        public int getCalculationMode()
        {
            return 0;
        }

        public String getStringValue(RPTNode node, RPTTreeElement treeElement,
            RPTEvent curEvent)
        {
            return null;
        }

        public double getNumericValue(RPTNode node, RPTTreeElement treeElement,
            RPTEvent curEvent)
        {
            return Double.NaN;
        }

        public Object[] getSameLevelDependencies(RPTTreeElementSpec spec, Object levelId)
        {
            return sameLevelDependencies_;
        }

        public Object[] getLowerLevelDependencies(RPTTreeElementSpec spec, Object levelId)
        {
            return lowerLevelDependencies_;
        }

        public Object[] getUpperLevelDependencies(RPTTreeElementSpec spec, Object levelId)
        {
            return upperLevelDependencies_;
        }
        
        /**
         * Prints the id with same-level and lower-level dependencies only, calling the getters
         * with null spec and level.
         */
        public String toString()
        {
            return getIdentifier() + "\nsame level:\n" 
                + Arrays.asList(getSameLevelDependencies(null, null))
                + "\nlower level:\n" + Arrays.asList(getLowerLevelDependencies(null, null));
        }
    }
    
    /**
     * Initializes the directory system and registers the sample fields in a factory for
     * "testMetaData". It then installs that factory in a fresh registry and points the sample spec
     * at the same metadata id before running the check. Any failure, including the collected
     * structure exception, is printed.
     */
    public static void main(String[] args)
    {
        try
        {
            DirectorySystem.initializeDefault(
                "\\Acme\\Projects\\Releases\\Acme\\TMS_DEV\\release\\backend\\Directory");
            RPTTreeFieldFactory fieldFactory = new RPTTreeFieldFactory("testMetaData");
            IRPTTreeField[] fields = loadFields();
            for (int i = 0; i < fields.length; i++)
            {
                fieldFactory.registerField(fields[i]);
            }
            RPTTreeFieldFactoryRegistry.initialize(new RPTTreeFieldFactoryRegistry());
            RPTTreeFieldFactoryRegistry.getInstance().registerTreeFieldFactory(fieldFactory);
            RPTTreeElementSpec spec = loadTreeSpec();
            spec.setTreeMetaDataIdentifier("testMetaData");
            RPTTreeFieldUtil.checkAllFieldDependencies(spec);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Three-level sample spec with l1 on top. l1 selects field1 and field3, l2 adds field4 and
     * field5, and l3 holds field1 and field2.
     */
    static RPTTreeElementSpec loadTreeSpec()
    {
        return new RPTGroupingTreeElementSpec(
            new RPTGroupingTreeLevelSpec[] {
            new RPTGroupingTreeLevelSpec("l1", null, new Object[] {"field1", "field3"}, false),
            new RPTGroupingTreeLevelSpec("l2", null, new Object[] {"field1", "field3", "field4", "field5"}, false),
            new RPTGroupingTreeLevelSpec("l3", null, new Object[] {"field1", "field2"}, false)
            }, 
            null, -1, -1, true, null, null);
    }

    /**
     * Sample fields: field2 depends on field1. field4 depends on field3 on its own level and on
     * the level above. field5 depends on field4 on its own level and on field1 above.
     */
    static IRPTTreeField[] loadFields()
    {
        return new IRPTTreeField[] {
            new Field("field1", IRPTTreeField.NO_FIELD_DEPENDENCIES, IRPTTreeField.NO_FIELD_DEPENDENCIES, IRPTTreeField.NO_FIELD_DEPENDENCIES),
            new Field("field2", new Object[] {"field1"}, IRPTTreeField.NO_FIELD_DEPENDENCIES, IRPTTreeField.NO_FIELD_DEPENDENCIES),
            new Field("field4", new Object[] {"field3"}, IRPTTreeField.NO_FIELD_DEPENDENCIES, 
                new Object[] {"field3"}),
            new Field("field5", new Object[] {"field4"}, IRPTTreeField.NO_FIELD_DEPENDENCIES, 
                new Object[] {"field1"}),
            new Field("field3")
            {
                // field3 depends on field1 on its own level, whatever the level. This overrides
                // the default of the single-argument constructor.
                public Object[] getSameLevelDependencies(RPTTreeElementSpec spec,
                    Object levelId)
                {
                    return new Object[] {"field1"};
                }
                
                public Object[] getLowerLevelDependencies(RPTTreeElementSpec spec,
                    Object levelId)
                {
                    // Declares a lower-level dependency on field3 only at l1. At every other level
                    // it returns null, which collectLevelDependencyErrors treats as no
                    // dependencies.
                    return levelId.equals("l1") ? new Object[] {"field3"} : null;
                }
            }
        };
    }
}
