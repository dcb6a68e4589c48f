/*
 * Orders record fields so that each one is calculated after the fields it depends on, and rejects
 * dependency cycles. For each name it first walks the dependency graph depth-first to find cycles,
 * then pushes priority numbers down to the dependencies, so a field gets a higher number than
 * every field that needs it. Sorting by descending number gives the first order.
 * getCalculationFieldOrder then regroups it into fields with no dependencies, ordinary fields, and
 * fields that depend on all others. Fields are looked up in the given map, and names missing from
 * it count as having no dependencies.
 */
package com.zalrizo.recorddata.fields;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.map.OrderedMap;

import java.util.Arrays;
import java.util.Map;

public class RDFieldsUtilityFunctions
{
    /**
     * Stored as the dependency count of a field whose getDependencies returns null. In the
     * priority sort it puts that field ahead of others with the same priority.
     */
    public static final int PRIORITY_DEPENDS_FROM_ALL = -1;

    public static Object [] getCalculationFieldOrder(Object [] fieldNames, Map fields, int fieldCount)
    throws RDFieldCyclicDependenciesException
    {
        // Null or empty input is returned unchanged, without reading the map.
        if (fieldNames == null || fieldNames.length < 1) return fieldNames;

        Object [] retval = buildFieldOrderForCalculation(fieldNames, fields, fieldCount);
        // Second pass: a stable sort by group alone, with ties kept in priority-pass order. For
        // example [A (no dependencies), X (all), B (some)] becomes [A, B, X].
        Field[] f = new Field[retval.length];
        for (int i = 0; i < f.length; i++)
        {
            // A name not in the map wraps a null field, which sorts with the no-dependency group
            // and comes back below as a null name.
            f[i] = new Field((IRDField) fields.get(retval[i]), i);
        }
        Arrays.sort(f);
        for (int i = 0; i < f.length; i++)
        {
            // Names come from the IRDField itself, so map keys are expected to equal field names.
            retval[i] = f[i].getName();
        }
        return retval;
    }

    public static Object [] buildFieldOrderForCalculation(Object [] fieldNames, Map fields, int fieldCount)
    throws RDFieldCyclicDependenciesException
    {
        OrderedMap<Object,FieldPriority> priorities = new OrderedMap<Object,FieldPriority>(fieldNames.length);

        for (int i = 0; i < fieldNames.length; i++)
        {
            Object [] fieldDependencies = getDependencies(fieldNames[i], fields);
            // Every field starts at priority 0. The dependency count, or -1 for "depends on all",
            // only breaks ties when sorting.
            priorities.add(fieldNames[i], new FieldPriority(fieldNames[i],
                    fieldDependencies == IRDField.ALL_FIELD_DEPENDENCIES ? PRIORITY_DEPENDS_FROM_ALL : fieldDependencies.length));
        }

        // Holds the current path during cycle checks and is reused for every start field.
        // fieldCount must exceed the longest dependency path, or writing past the end of the array
        // throws.
        Object [] chain = new Object [fieldCount] ;

        for (int i = 0; i < fieldNames.length; i++)
        {
            // The cycle check must run before propagation for the same name, because
            // propagatePriorities recurses with no cycle guard of its own.
            fillDependencyChain(fieldNames, chain, fieldNames[i], 0, fields);
            propagatePriorities(priorities, fieldNames, fieldNames[i], fields);
        }

        Object[] prioritiesArr = priorities.values().toArray();
        // FieldPriority sorts by descending priority, then by ascending dependency count.
        Arrays.sort(prioritiesArr);

        Object [] retval = new Object[prioritiesArr.length];
        for (int i = 0, n = prioritiesArr.length; i < n; i++)
        {
            retval[i] = ((FieldPriority)prioritiesArr[i]).getFieldName();
        }

        return retval;
    }

    /**
     * Raises each dependency of fieldName to at least one above fieldName's priority, then
     * recurses into those dependencies, so priority grows with depth. Example: C needs B and B
     * needs A. Starting at C (0), B becomes 1 and A becomes 2, giving the order A, B, C.
     */
    private static void propagatePriorities(OrderedMap<Object,FieldPriority> priorities, Object [] fieldNames, Object fieldName, Map fields)
    {
        FieldPriority fp = priorities.get(fieldName);

        Object [] dependencies = getDependencies(fieldName, fields);

        // A null list means the field depends on all others. It is expanded to every other name,
        // which assumes fieldName appears exactly once in fieldNames so that the array fills
        // exactly.
        if (dependencies == null)
        {
            int k = 0;
            dependencies = new Object [fieldNames.length - 1];
            for (int i = 0, n = fieldNames.length; i < n; i++)
            {
                if (!fieldName.equals(fieldNames[i]))
                {
                    dependencies[k++] = fieldNames[i];
                }
            }
        }

        for (int i = 0; i < dependencies.length; i++)
        {
            FieldPriority priority = priorities.get(dependencies[i]);
            // Dependencies that are not in fieldNames have no priority entry and are skipped here,
            // but their own dependencies are still visited below.
            if (priority != null)
            {
                priority.increaseFieldPriorityWithBase(fp.getFieldPriority());
            }
        }

        for (int i = 0; i < dependencies.length; i++)
        {
            propagatePriorities(priorities, fieldNames, dependencies[i], fields);
        }
    }

    /**
     * Depth-first walk that keeps the current path in chain[0..chainPos] and throws as soon as a
     * name repeats on it. The thrown chain is the path plus the repeated name. A field that
     * depends on all others reaches every other name, so two such fields always form a cycle.
     */
    private static void fillDependencyChain(Object [] fieldNames, Object [] chain, Object fieldName, int chainPos, Map fields)
    throws RDFieldCyclicDependenciesException
    {
        // Only the current path is checked, so a field reached through two separate branches is
        // not treated as a cycle.
        for (int i = 0; i < chainPos; i++)
        {
            if (chain[i].equals(fieldName) )
            {
                Object [] fieldsInDependencyChain = new Object [chainPos + 1];
                System.arraycopy(chain, 0, fieldsInDependencyChain, 0, fieldsInDependencyChain.length - 1);
                fieldsInDependencyChain[chainPos] = fieldName;
                throw new RDFieldCyclicDependenciesException(fieldsInDependencyChain);
            }
        }

        chain[chainPos] = fieldName;

        Object [] dependencies = getDependencies(fieldName, fields);
        if (dependencies == null)
        {
            for (int i = 0, n = fieldNames.length; i < n; i++)
            {
                if (!fieldNames[i].equals(fieldName))
                {
                    fillDependencyChain(fieldNames, chain, fieldNames[i], chainPos + 1, fields);
                }
            }
        }
        else
        {
            for (int i = 0; i < dependencies.length; i++)
            {
                fillDependencyChain(fieldNames, chain, dependencies[i], chainPos + 1, fields);
            }
        }
    }

    private static Object [] getDependencies(Object fieldName, Map fields)
    {
        IRDField field = (IRDField) fields.get(fieldName);

        // Unknown names count as having no dependencies. A known field's own answer is passed on,
        // including null for "depends on all".
        return field == null ? IRDField.NO_FIELD_DEPENDENCIES : field.getDependencies();
    }

    private static class FieldPriority implements Comparable
    {
        private Object fieldName;
        private int priority = 0;
        private int dependenciesCount;

        public FieldPriority(Object fieldName, int dependenciesCount)
        {
            this.fieldName = fieldName;
            priority = 0;
            this.dependenciesCount = dependenciesCount;
        }

        public Object getFieldName()
        {
            return fieldName;
        }

        public int getFieldPriority()
        {
            return priority;
        }

        /**
         * Keeps the largest value over all fields that depend on this one: with a current priority
         * of 3 and other at 1, it stays 3.
         */
        public void increaseFieldPriorityWithBase(int other)
        {
            if (priority == PRIORITY_DEPENDS_FROM_ALL) return;

            if (other + 1 > priority) priority = other + 1;
        }

        public int getFieldDependenciesCount()
        {
            return dependenciesCount;
        }

        /**
         * Higher priority sorts first. At equal priority fewer dependencies sort first, and -1
         * sorts before 0.
         */
        public int compareTo(Object o)
        {
            FieldPriority other = (FieldPriority)o;

            if (priority < other.priority)
            {
                return 1;
            }
            else
            {
                if (priority == other.priority)
                {
                    if (dependenciesCount < other.dependenciesCount)
                    {
                        return -1;
                    }
                    else if (dependenciesCount == other.dependenciesCount)
                    {
                        return 0;
                    }
                    else
                    {
                        return 1;
                    }
                }
                else
                {
                    return -1;
                }
            }
        }

        public String toString()
        {
            return "name: " + getFieldName() + " priority: " + getFieldPriority() + " dependenciesCount: " + getFieldDependenciesCount();
        }
    }

    private static class Field implements Comparable
    {
        private IRDField field;
        private int index;

        public Field(IRDField field, int index)
        {
            this.field = field;
            this.index = index;
        }

        public String getName()
        {
            return field == null ? null : field.getName();
        }

        public int compareTo(Object o)
        {
            if (o == this)
            {
                return 0;
            }
            Field other = (Field) o;
            int val = getSortRank(field) - getSortRank(other.field);

            if (val != 0)
            {
                return val;
            }
            else
            {
                return this.index - other.index;
            }
        }

        /**
         * Compares by identity with the shared constants, so a field that returns its own empty
         * array ranks 2, like any field with dependencies.
         */
        private int getSortRank(IRDField f)
        {
            // fields without dependencies first, fields depending on all others last
            int rank = 2;
            if (f == null || f.getDependencies() == IRDField.NO_FIELD_DEPENDENCIES)
            {
                rank = 1;
            }
            else if (f.getDependencies() == IRDField.ALL_FIELD_DEPENDENCIES)
            {
                rank = 3;
            }
            return rank;
        }
    }

    /**
     * Parses an integer attribute. It logs an error and falls back to defaultValue when the text
     * is not an integer (including null) or is negative. Zero is accepted: "0" gives 0, while "-5"
     * gives defaultValue.
     */
    public static int convertStringToIntValue(String attrName, String dirtValue, int defaultValue)
    {
        int result = defaultValue;
        try
        {
            result = Integer.parseInt(dirtValue);

            if (result < 0) throw new Exception(dirtValue + " is NOT positive");
        }
        catch (Throwable x)
        {
            result = defaultValue;
            GlobalSystem.getLogFacility().error().write(new Object [] {attrName + " attribute is not valid, exception: ", x});
        }
        return result;
    }

}
