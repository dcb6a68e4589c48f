/*
 * Static helpers that read and select fields of a time-series record, whose context is split into
 * a common record context for the record's shared fields and one entity record context whose field
 * layout is reused for each entity. Every lookup first casts the record's context to the
 * time-series context and picks the common or the entity side according to the identifier. It then
 * resolves a field index, and for entity fields an entity index, and treats a negative index as
 * absent. Numeric values use NaN and string values use null to mean unset, which
 * isFieldSetInRecord and fillValue both rely on. The findSatisfiedIdsInRecord overloads expand
 * wildcard identifiers into concrete ones, either collecting what is named or starting from every
 * field and removing what is named.
 */
package com.zalrizo.report.timeseries;

import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.report.record.RPTRecordContext;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.value.Value;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility methods for RPTTimeSeries.
 */
public class RPTTimeSeriesUtilities
{
    /**
     * A zero-length array has no slots to modify, so one instance can be shared by every caller.
     */
    public static final IRPTTimeSeriesRecord[] EMPTY_RECORD_ARRAY = new IRPTTimeSeriesRecord[0];


    /**
     * Explicit private constructor.
     */
    private RPTTimeSeriesUtilities()
    {
    }


    /**
     * Determines if the specified field is numeric in the specified record.
     */
    public static boolean isFieldNumeric(
        IRPTTimeSeriesRecord record,
        IRPTTimeSeriesFieldIdentifier identifier)
    {
        // The cast assumes the record's context is a time-series context; any other context type
        // throws ClassCastException here.
        IRPTTimeSeriesRecordContext recordContext = (IRPTTimeSeriesRecordContext)record.getRecordContext();

        // Entity fields are typed by the single entity record context shared by all entities, so
        // the entity id is not looked up here and an unknown entity still yields the field's type.
        if (identifier.isCommonField())
        {
            IRPTRecordContext commonRecordContext = recordContext.getCommonRecordContext();

            int index = commonRecordContext.getFieldIndex(identifier.getCommonFieldIndentifier());

            // A field missing from the context reports false rather than throwing.
            return index >= 0 ? commonRecordContext.isFieldNumericAt(index) : false;
        }
        else
        {
            IRPTRecordContext entityRecordContext = recordContext.getEntityRecordContext();

            int index = entityRecordContext.getFieldIndex(identifier.getEntityFieldIndentifier());

            return index >= 0 ? entityRecordContext.isFieldNumericAt(index) : false;
        }
    }


    /**
     * Gets the numeric field value for the specified field in the specified record.
     */
    public static double getNumericFieldValue(
        IRPTTimeSeriesRecord record,
        IRPTTimeSeriesFieldIdentifier identifier)
    {
        // NaN is returned both when the field or entity cannot be resolved and when the stored
        // value is unset, so callers cannot tell these cases apart from the result.
        double ret = Double.NaN;

        IRPTTimeSeriesRecordContext recordContext = (IRPTTimeSeriesRecordContext)record.getRecordContext();

        if (identifier.isCommonField())
        {
            int index = recordContext.getCommonRecordContext()
                .getFieldIndex(identifier.getCommonFieldIndentifier());

            if (index >= 0)
            {
                ret = record.getCommonNumericFieldValueAt(index);
            }
        }
        else
        {
            // Both the entity position and the field position within the entity layout must
            // resolve; for example, entity index 1 and field index 2 read the third field of the
            // second entity.
            int entityIndex = recordContext.getEntityIndex(identifier.getEntityIndentifier());

            int fieldIndex = recordContext.getEntityRecordContext()
                .getFieldIndex(identifier.getEntityFieldIndentifier());

            if (entityIndex >= 0 && fieldIndex >= 0)
            {
                ret = record.getEntityNumericFieldValueAt(entityIndex, fieldIndex);
            }
        }

        return ret;
    }


    /**
     * Gets the string field value for the specified field in the specified record.
     */
    public static String getStringFieldValue(
        IRPTTimeSeriesRecord record,
        IRPTTimeSeriesFieldIdentifier identifier)
    {
        // Null is the result both for an unresolved field and for an unset string value.
        String ret = null;

        IRPTTimeSeriesRecordContext recordContext = (IRPTTimeSeriesRecordContext)record.getRecordContext();

        if (identifier.isCommonField())
        {
            int index = recordContext.getCommonRecordContext()
                .getFieldIndex(identifier.getCommonFieldIndentifier());

            if (index >= 0)
            {
                ret = record.getCommonStringFieldValueAt(index);
            }
        }
        else
        {
            int entityIndex = recordContext.getEntityIndex(identifier.getEntityIndentifier());

            int fieldIndex = recordContext.getEntityRecordContext()
                .getFieldIndex(identifier.getEntityFieldIndentifier());

            if (entityIndex >= 0 && fieldIndex >= 0)
            {
                ret = record.getEntityStringFieldValueAt(entityIndex, fieldIndex);
            }
        }

        return ret;
    }


    /**
     * Converts an Object into an IRPTTimeSeriesFieldIdentifier.
     */
    public static IRPTTimeSeriesFieldIdentifier convert(
        Object identifier)
    {
        // A null identifier throws NullPointerException here. The text after the last dot is the
        // field and everything before it is the entity, so "IBM.e1" gives entity "IBM" and field
        // "e1", and "a.b.c" gives entity "a.b" and field "c". A trailing dot, as in "IBM.", yields
        // an empty field id.
        String id = identifier.toString();

        int dotIndex = id.lastIndexOf(".");

        if (dotIndex == -1 || dotIndex >= id.length())
        {
            // Without a dot, the whole object, not its string form, is passed to the
            // single-argument constructor.
            return new RPTTimeSeriesFieldIdentifier(identifier);
        }

        String entity = id.substring(0, dotIndex);

        String field = id.substring(dotIndex + 1);

        return new RPTTimeSeriesFieldIdentifier(entity, field);
    }


    /**
     * Converts an Object array into an IRPTTimeSeriesFieldIdentifier array.
     */
    public static IRPTTimeSeriesFieldIdentifier[] convert(
        Object[] identifiers)
    {
        // The output keeps the input's order and length; each element goes through the
        // single-object convert, so a null element throws NullPointerException there.
        IRPTTimeSeriesFieldIdentifier[] ret = new IRPTTimeSeriesFieldIdentifier[identifiers.length];

        for (int i = 0; i < identifiers.length; i++)
        {
            ret[i] = convert(identifiers[i]);
        }

        return ret;
    }


    /**
     * Finds identifier matches in record with support for wildcards on both
     * entity and field ids.
     */
    public static IRPTTimeSeriesFieldIdentifier[] findSatisfiedIdsInRecord(
        IRPTTimeSeriesRecord record,
        IRPTTimeSeriesFieldIdentifier[] identifiers,
        boolean includeEntities)
    {
        // The list starts empty, and the five-argument overload clears it anyway before filling
        // it.
        ArrayList ret = new ArrayList();

        findSatisfiedIdsInRecord(record, identifiers, includeEntities, ret);

        return (IRPTTimeSeriesFieldIdentifier[])ret.toArray(new IRPTTimeSeriesFieldIdentifier[ret.size()]);
    }


    /**
     * Finds identifier matches in record with support for wildcards on both
     * entity and field ids. Matched identifiers are put into the result list.
     */
    public static void findSatisfiedIdsInRecord(
        IRPTTimeSeriesRecord record,
        IRPTTimeSeriesFieldIdentifier[] identifiers,
        boolean includeEntities,
        List result)
    {
        // Delegates with identifiersAreNumeric false, so string and numeric fields are both
        // eligible.
        findSatisfiedIdsInRecord(record, identifiers, includeEntities, false, result);
    }


    /**
     * Finds identifier matches in record with support for wildcards on both
     * entity and field ids. The result list is cleared first and matched
     * identifiers are put into it.
     */
    public static void findSatisfiedIdsInRecord(
        IRPTTimeSeriesRecord record,
        IRPTTimeSeriesFieldIdentifier[] identifiers,
        boolean includeEntities,
        boolean identifiersAreNumeric,
        List result)
    {
        // Clearing first makes the list hold only this call's matches, so a caller may reuse one
        // list across records.
        result.clear();

        IRPTTimeSeriesRecordContext recordContext = (IRPTTimeSeriesRecordContext)record.getRecordContext();

        IRPTRecordContext commonRecordContext = recordContext.getCommonRecordContext();

        IRPTRecordContext entityRecordContext = recordContext.getEntityRecordContext();

        // With includeEntities, the identifiers act as exclusions: the list is seeded with every
        // common field (entity null) and every field of every entity, and the loop below removes
        // what the identifiers name. Without it, the list starts empty and the loop adds only what
        // they name.
        if (includeEntities)
        {
            addOrRemoveFieldIdentifiers(
                commonRecordContext,
                null,
                false,
                identifiersAreNumeric,
                result);

            for (int e = 0, ecount = recordContext.getEntityCount(); e < ecount; e++)
            {
                addOrRemoveFieldIdentifiers(
                    entityRecordContext,
                    recordContext.getEntityIdentifierAt(e),
                    false,
                    identifiersAreNumeric,
                    result);
            }
        }

        for (int i = 0; i < identifiers.length; i++)
        {
            // Identifiers are handled in array order; in inclusion mode the contains checks keep
            // overlapping identifiers, such as ("IBM","*") followed by ("IBM","e1"), from adding
            // the same field twice.
            if (identifiers[i].isCommonField())
            {
                // A common field id of "*" stands for all common fields; passing includeEntities
                // as the remove flag removes them in exclusion mode and adds them otherwise.
                if (identifiers[i].getCommonFieldIndentifier().equals("*"))
                {
                    addOrRemoveFieldIdentifiers(
                        commonRecordContext,
                        null,
                        includeEntities,
                        identifiersAreNumeric,
                        result);
                }
                else if (includeEntities)
                {
                    // The identifier object itself is removed, so removal relies on it being equal
                    // to one of the seeded identifiers; when numeric filtering is on, only numeric
                    // fields are removed, since only those were seeded.
                    int index = commonRecordContext.getFieldIndex(identifiers[i].getCommonFieldIndentifier());

                    if (!identifiersAreNumeric || (index >= 0 && commonRecordContext.isFieldNumericAt(index)))
                    {
                        result.remove(identifiers[i]);
                    }
                }
                else
                {
                    // In inclusion mode, a field is added only if the common context defines it
                    // and, when filtering, only if it is numeric.
                    int index = commonRecordContext.getFieldIndex(identifiers[i].getCommonFieldIndentifier());

                    if (index >= 0 && (!identifiersAreNumeric || commonRecordContext.isFieldNumericAt(index))
                        && !result.contains(identifiers[i]))
                    {
                        result.add(identifiers[i]);
                    }
                }
            }
            else
            {
                // Each entity of the record is tested against the identifier's entity id with
                // UtilityFunctions.isStringLike on their string forms, so one identifier can
                // select several entities.
                for (int e = 0, ecount = recordContext.getEntityCount(); e < ecount; e++)
                {
                    Object entity = recordContext.getEntityIdentifierAt(e);

                    if (UtilityFunctions.isStringLike(entity.toString(), identifiers[i].getEntityIndentifier().toString()))
                    {
                        // A field id of "*" selects every field of the matched entity.
                        if (identifiers[i].getEntityFieldIndentifier().equals("*"))
                        {
                            addOrRemoveFieldIdentifiers(
                                entityRecordContext,
                                entity,
                                includeEntities,
                                identifiersAreNumeric,
                                result);
                        }
                        else
                        {
                            if (includeEntities)
                            {
                                // A new identifier bound to the concrete matched entity is
                                // removed, because the seeded list holds concrete entities rather
                                // than the pattern.
                                result.remove(new RPTTimeSeriesFieldIdentifier(entity, identifiers[i].getEntityFieldIndentifier()));
                            }
                            else
                            {
                                Object fieldId = identifiers[i].getEntityFieldIndentifier();

                                boolean ok = true;

                                // Unknown fields are skipped silently, and with numeric filtering
                                // a non-numeric field is skipped too.
                                int index = entityRecordContext.getFieldIndex(fieldId);

                                if (index >= 0)
                                {
                                    if (identifiersAreNumeric)
                                    {
                                        if (!entityRecordContext.isFieldNumericAt(index))
                                        {
                                            ok = false;
                                        }
                                    }

                                    if (ok)
                                    {
                                        // The stored identifier names the concrete entity, not the
                                        // pattern; for example, an entity pattern with field "e1"
                                        // matching both IBM and SUN yields ("IBM","e1") and
                                        // ("SUN","e1").
                                        RPTTimeSeriesFieldIdentifier newId = new RPTTimeSeriesFieldIdentifier(entity, fieldId);

                                        if (!result.contains(newId))
                                        {
                                            result.add(newId);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Removes from or adds to the list an identifier for every field of the
     * record context (only numeric fields if requested), bound to the given entity.
     */
    private static void addOrRemoveFieldIdentifiers(
        IRPTRecordContext recordContext,
        Object entity,
        boolean remove,
        boolean identifiersAreNumeric,
        List list)
    {
        if (remove)
        {
            // Fields are visited at indices from zero up to the numeric count plus the string
            // count minus one; a context with 2 numeric fields and 1 string field visits indices
            // 0, 1 and 2.
            int numFields = recordContext.getNumericFieldCount() + recordContext.getStringFieldCount();

            for (int i = 0; i < numFields; i++)
            {
                if (!identifiersAreNumeric || recordContext.isFieldNumericAt(i))
                {
                    // Removal builds a fresh identifier, so it depends on identifier equality
                    // rather than identity, and List.remove drops only the first equal element.
                    list.remove(new RPTTimeSeriesFieldIdentifier(entity, recordContext.getFieldIdentifierAt(i)));
                }
            }
        }
        else
        {
            int numFields = recordContext.getNumericFieldCount() + recordContext.getStringFieldCount();

            for (int i = 0; i < numFields; i++)
            {
                // A null entity stands for the common side, as the callers pass null together with
                // the common context.
                IRPTTimeSeriesFieldIdentifier identifier = new RPTTimeSeriesFieldIdentifier(entity, recordContext.getFieldIdentifierAt(i));

                if (!identifiersAreNumeric || recordContext.isFieldNumericAt(i))
                {
                    // The contains check keeps equal duplicates out; both contains and remove scan
                    // the whole list, so the cost grows with list size times field count.
                    if (!list.contains(identifier))
                    {
                        list.add(identifier);
                    }
                }
            }
        }
    }


    /**
     * Reports whether a field resolves and holds a value, with NaN marking an unset numeric field
     * and null an unset string field. The numeric test here uses isFieldNumericAt, while fillValue
     * decides by field type.
     */
    public static boolean isFieldSetInRecord(
        IRPTTimeSeriesRecord record,
        IRPTTimeSeriesFieldIdentifier identifier)
    {
        IRPTTimeSeriesRecordContext recordContext = (IRPTTimeSeriesRecordContext)record.getRecordContext();

        if (identifier.isCommonField())
        {
            IRPTRecordContext commonRecordContext = recordContext.getCommonRecordContext();

            int fieldIndex = commonRecordContext.getFieldIndex(identifier.getCommonFieldIndentifier());

            if (fieldIndex < 0)
            {
                return false;
            }

            if (commonRecordContext.isFieldNumericAt(fieldIndex))
            {
                return !Double.isNaN(record.getCommonNumericFieldValueAt(fieldIndex));
            }
            else
            {
                return record.getCommonStringFieldValueAt(fieldIndex) != null;
            }
        }
        else
        {
            IRPTRecordContext entityRecordContext = recordContext.getEntityRecordContext();

            int fieldIndex = entityRecordContext.getFieldIndex(identifier.getEntityFieldIndentifier());

            int entityIndex = recordContext.getEntityIndex(identifier.getEntityIndentifier());

            // Both the field and the entity must resolve; an unknown entity gives false even if
            // the field exists in the entity layout.
            if (fieldIndex <0 || entityIndex < 0)
            {
                return false;
            }

            if (entityRecordContext.isFieldNumericAt(fieldIndex))
            {
                return !Double.isNaN(record.getEntityNumericFieldValueAt(entityIndex, fieldIndex));
            }
            else
            {
                return record.getEntityStringFieldValueAt(entityIndex, fieldIndex) != null;
            }
        }
    }


    /**
     * Copies a field into the given Value and returns true if the field resolved; on false the
     * Value is left untouched. On true the Value takes the field's type, then holds either the
     * stored value or, for NaN or null, a cleared state.
     */
    public static boolean fillValue(
        IRPTTimeSeriesRecord record,
        IRPTTimeSeriesFieldIdentifier identifier,
        Value property)
    {
        IRPTTimeSeriesRecordContext recordContext = (IRPTTimeSeriesRecordContext)record.getRecordContext();

        if (identifier.isCommonField())
        {
            IRPTRecordContext commonRecordContext = recordContext.getCommonRecordContext();

            int fieldIndex = commonRecordContext.getFieldIndex(identifier.getCommonFieldIndentifier());

            if (fieldIndex < 0)
            {
                return false;
            }

            int fieldType = commonRecordContext.getFieldTypeAt(fieldIndex);

            // The type is set before the value or the clear call, so a cleared Value still carries
            // the field's type.
            property.setType(fieldType);

            // The branch follows the field type through Value.canHaveNumericRepresentation rather
            // than isFieldNumericAt.
            if (Value.canHaveNumericRepresentation(fieldType))
            {
                double numericValue = record.getCommonNumericFieldValueAt(fieldIndex);

                if (Double.isNaN(numericValue))
                {
                    property.clear();
                }
                else
                {
                    property.setValue(numericValue);
                }
            }
            else
            {
                String stringValue = record.getCommonStringFieldValueAt(fieldIndex);

                if (stringValue == null)
                {
                    property.clear();
                }
                else
                {
                    property.setValue(stringValue);
                }
            }
        }
        else
        {
            IRPTRecordContext entityRecordContext = recordContext.getEntityRecordContext();

            int fieldIndex = entityRecordContext.getFieldIndex(identifier.getEntityFieldIndentifier());

            int entityIndex = recordContext.getEntityIndex(identifier.getEntityIndentifier());

            // As in isFieldSetInRecord, an unknown entity or field returns false before the Value
            // is touched.
            if (fieldIndex <0 || entityIndex < 0)
            {
                return false;
            }

            int fieldType = entityRecordContext.getFieldTypeAt(fieldIndex);

            property.setType(fieldType);

            if (Value.canHaveNumericRepresentation(fieldType))
            {
                double numericValue = record.getEntityNumericFieldValueAt(entityIndex, fieldIndex);

                if (Double.isNaN(numericValue))
                {
                    property.clear();
                }
                else
                {
                    property.setValue(numericValue);
                }
            }
            else
            {
                String stringValue = record.getEntityStringFieldValueAt(entityIndex, fieldIndex);

                if (stringValue == null)
                {
                    property.clear();
                }
                else
                {
                    property.setValue(stringValue);
                }
            }
        }

        return true;
    }



//////////////////////////////////////////////////////////////
// test / debug
//

    public static void main(String[] args)
    {
        // Builds a sample record with two common fields and two entities that each have three
        // fields.
        IRPTTimeSeriesRecord rec = createSampleRecord();

        System.out.println("rec: " + rec);

        IRPTTimeSeriesFieldIdentifier[] candidate_ids = new IRPTTimeSeriesFieldIdentifier[]{
            new RPTTimeSeriesFieldIdentifier("c1"),
            new RPTTimeSeriesFieldIdentifier("IBM", "*"),
            new RPTTimeSeriesFieldIdentifier("*", "e1")};


        // Exclusion mode starts from every field and removes c1, all IBM fields and field e1 of
        // each entity matching "*", so the printout shows what remains.
        IRPTTimeSeriesFieldIdentifier[] found_ids = findSatisfiedIdsInRecord(rec, candidate_ids, true);

        for (int i = 0; i < found_ids.length; i++)
        {
            System.out.println("res: [" + i + "] = " + found_ids[i]);
        }

    }


    private static IRPTTimeSeriesRecord createSampleRecord()
    {
        // The common context gets field ids c1 and c2, paired position for position with the type
        // codes in cit.
        Object[] cie = new Object[]{"c1", "c2"};
        int[] cit = new int[]{3, 2};
        RPTRecordContext commonRC = new RPTRecordContext(cie, cit);

        Object[] eie = new Object[]{"e1", "e2", "e3"};
        int[] eit = new int[]{3, 6, 2};
        RPTRecordContext entityRC = new RPTRecordContext(eie, eit);

        Object[] eids = new Object[]{"IBM", "SUN"};

        // Entities IBM and SUN share the entity context's three-field layout.
        RPTTimeSeriesRecordContext recContext = new RPTTimeSeriesRecordContext(eids, commonRC, entityRC);

        RPTTimeSeriesRecord rec = new RPTTimeSeriesRecord("id", recContext);

        // Fills every field through the record context's flat field index, writing i itself for
        // numeric fields and "##" followed by i for string fields, so each printed value shows
        // which index it came from.
        int fieldCount = recContext.getNumericFieldCount() + recContext.getStringFieldCount();

        for (int i = 0; i < fieldCount; i++)
        {
            if (recContext.isFieldNumericAt(i))
            {
                rec.setNumericFieldValueAt(i, i);
            }
            else
            {
                rec.setStringFieldValueAt(i, "##" + i);
            }
        }

        return rec;
    }


}
