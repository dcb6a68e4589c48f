package com.zalrizo.report.table;

import com.zalrizo.report.fields.IRPTCompositeFieldMetaData;
import com.zalrizo.report.fields.IRPTField;
import com.zalrizo.report.table.fields.RPTTableFieldBase;
import com.zalrizo.report.util.RPTUtilityFunctions;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.dependency.CyclicDependenciesException;
import com.zalrizo.util.dependency.DependenciesChecker;
import com.zalrizo.util.dependency.DependencyException;
import com.zalrizo.util.dependency.EntityNotFoundException;
import com.zalrizo.util.dependency.ExtraDependenciesException;
import com.zalrizo.util.dependency.IDependenciesExtractor;

/**
 * Dependencies between the fields of a table spec: checks and calculation order.
 */
public class RPTTableFieldUtil
{
    /**
     * This entity name appears in every dependency check and in EntityNotFoundException for a
     * missing field.
     */
    public static String DEPENDENCIES_CHECK_ENTITY = "field";
    
    private static DependenciesChecker dependenciesChecker;
    
    /**
     * Created on first use and then shared by every check.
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
     * Checks the dependencies of every field of the spec against the spec's fields; the first
     * problem is raised wrapped in RPTTableElementStructureException.
     */
    public static void checkFieldDependencies(RPTTableElementSpec spec) 
        throws RPTTableElementStructureException
    {
        try
        {
            // Every field of the spec is checked against all of the spec's field identifiers.
            getDependenciesChecker().checkDependencies(spec.getFieldIdentifiers(), 
                new DependenciesExtractor(spec));
        }
        catch (DependencyException e)
        {
            throw new RPTTableElementStructureException(e);
        }
    }

    /**
     * Checks one field against the given identifiers. Dependency exceptions pass through
     * unwrapped.
     */
    public static void checkFieldDependencies(RPTTableElementSpec spec, Object fieldId, Object[] allFieldIds)
        throws EntityNotFoundException, CyclicDependenciesException, ExtraDependenciesException
    {
        getDependenciesChecker().checkDependencies(fieldId, allFieldIds, new DependenciesExtractor(spec));
    }
    
    /**
     * Returns the fields in an order where each field comes after the fields it depends on.
     */
    public static Object[] buildFieldOrderForCalculation(RPTTableElementSpec spec, Object[] fieldIds)
        throws EntityNotFoundException, CyclicDependenciesException, ExtraDependenciesException
    {
        // A null or empty array is returned as given, without consulting the checker.
        if (fieldIds != null && fieldIds.length >= 1)
        {
            return getDependenciesChecker().buildDependencyOrder(fieldIds, new DependenciesExtractor(spec));
        }
        return fieldIds;
    }
    
    /**
     * The field's own dependencies plus the helper dependencies of composite metadata; null
     * (depends on all fields) stays null.
     */
    public static Object[] getFieldDependencies(IRPTTableField field, RPTTableElementSpec spec)
    {
        Object[] dep = field.getDependencies(spec);
        // Null means the field depends on all fields. It stays null, and no helper dependencies
        // are added.
        if (dep != null && (field instanceof RPTTableFieldBase))
        {
            Object md = ((RPTTableFieldBase) field).getFieldMetaData();
            if (md instanceof IRPTCompositeFieldMetaData)
            {
                dep = UtilityFunctions.uniteArrays(dep, 
                    ((IRPTCompositeFieldMetaData) md).getHelperDependencies());
            }
        }
        return dep;
    }
    
    /**
     * A field is never recalculated after the record is created when its mode says never, or
     * when it follows its dependencies and has neither field nor source record dependencies.
     */
    public static boolean isFieldNeverRecalculated(IRPTTableField field, RPTTableElementSpec spec)
    {
        int mode = field.getCalculationMode();
        if (mode == IRPTField.CALCULATION_MODE_NEVER)
        {
            return true;
        }
        if (mode == IRPTField.CALCULATION_MODE_BASED_ON_DEPENDENCIES)
        {
            Object[] dep = getFieldDependencies(field, spec);
            // An empty array, not null, means no field dependencies. Other calculation modes are
            // always recalculated.
            return dep != null && dep.length == 0 
                && field.getSourceRecordDependency(spec) == IRPTTableField.NO_SOURCE_FIELD_DEPENDENCY;
        }
        return false;
    }
    
    public static Object[] getFrontendFieldIds(IFieldsMetaData fieldsMetaData)
    {
        return RPTUtilityFunctions.getFrontendFieldIds(fieldsMetaData);
    }

    private static class DependenciesExtractor implements IDependenciesExtractor
    {
        private RPTTableElementSpec spec_;
        
        DependenciesExtractor(RPTTableElementSpec spec)
        {
            spec_ = spec;
        }

        public Object[] getDependencies(Object id) throws EntityNotFoundException
        {
            // The uncloned registered field is used. A spec without a factory, or an unknown
            // identifier, raises EntityNotFoundException.
            RPTTableFieldFactory factory = spec_.getFieldFactory();
            IRPTTableField field = factory != null ? factory.getFieldInternal(id) : null;
            if (field == null)
            {
                throw new EntityNotFoundException(DEPENDENCIES_CHECK_ENTITY, id);
            }
            return getFieldDependencies(field, spec_);
        }
    }
}
