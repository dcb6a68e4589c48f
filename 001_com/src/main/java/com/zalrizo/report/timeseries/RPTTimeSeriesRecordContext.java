/*
 * Presents a flat field layout for a time-series record: the common context's fields come first,
 * then one block of the entity context's fields for each entity identifier, in entity order.
 * Field-level queries split a flat index into either a common field or an (entity, field) pair,
 * using subtraction, division and remainder, and then delegate to the matching inner context.
 * Entity fields are named "<entityId>.<fieldId>", and getFieldIndex reverses that naming. Numeric
 * and string value indexes follow the same layout in two separate value spaces: common values
 * first, then one equal-sized block per entity.
 */
package com.zalrizo.report.timeseries;

import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.report.record.RPTRecordContext;
import com.zalrizo.util.map.ObjectToIntHashMap;

public class RPTTimeSeriesRecordContext implements IRPTTimeSeriesRecordContext
{
  private static final long serialVersionUID = 1L;

  /**
   * Entity identifiers in entity-index order. This is a private copy made in initialize, so later
   * edits to the caller's array do not change the layout.
   */
  protected Object[] entityIds_;
  /**
   * Reverse lookup from an entity identifier to its position in entityIds_, rebuilt whenever
   * initialize runs.
   */
  protected ObjectToIntHashMap entityIdToIndex_;
  protected RPTRecordContext entityRecordContext_;
  protected RPTRecordContext commonRecordContext_;

  /**
   * Copies the entity identifiers out of another context one at a time through its accessors. Its
   * inner contexts are shared when they already are RPTRecordContext instances, and are converted
   * through the RPTRecordContext constructor otherwise, because the fields need that concrete
   * type.
   */
  public RPTTimeSeriesRecordContext(IRPTTimeSeriesRecordContext copyFrom)
  {
    Object[] entityIds;
    entityIds = new Object[copyFrom.getEntityCount()];

    for (int i = 0;
         i < entityIds.length;
         i++)
    {
      entityIds[i] = copyFrom.getEntityIdentifierAt(i);
    }

    RPTRecordContext commonRecordContext = (copyFrom.getCommonRecordContext() instanceof RPTRecordContext) ? (RPTRecordContext)copyFrom.getCommonRecordContext() : new RPTRecordContext(copyFrom.getCommonRecordContext());

    RPTRecordContext entityRecordContext = (copyFrom.getEntityRecordContext() instanceof RPTRecordContext) ? (RPTRecordContext)copyFrom.getEntityRecordContext() : new RPTRecordContext(copyFrom.getEntityRecordContext());


    initialize(entityIds, commonRecordContext, entityRecordContext);
  }

  public RPTTimeSeriesRecordContext(Object[] entityIds,
                                    RPTRecordContext commonRecordContext,
                                    RPTRecordContext entityRecordContext)
  {
    initialize(entityIds, commonRecordContext, entityRecordContext);
  }

  /**
   * Both constructors use this method, and it must run before any query, since every other method
   * reads the fields it sets.
   */
  protected void initialize(Object[] entityIds,
                            RPTRecordContext commonRecordContext,
                            RPTRecordContext entityRecordContext)
  {
    commonRecordContext_ = commonRecordContext;
    entityRecordContext_ = entityRecordContext;
    int len = entityIds.length;
    entityIds_ = new Object[len];
    System.arraycopy(entityIds, 0, entityIds_, 0, len);
    
    entityIdToIndex_ = new ObjectToIntHashMap(len);
    for (int i = 0; i < len; i++)
    {
      entityIdToIndex_.put(entityIds_[i], i);
    }
  }

  /**
   * Returns whatever the map holds for the identifier; getFieldIndex compares this same lookup
   * with Integer.MIN_VALUE to detect an unknown entity.
   */
  public int getEntityIndex(Object entityIdentifier)
  {
    return entityIdToIndex_.get(entityIdentifier);
  }

  public Object getEntityIdentifierAt(int entityIndex)
  {
    return entityIds_[entityIndex];
  }

  public int getEntityCount()
  {
    return entityIds_.length;
  }

  public IRPTRecordContext getEntityRecordContext()
  {
    return entityRecordContext_;
  }

  public IRPTRecordContext getCommonRecordContext()
  {
    return commonRecordContext_;
  }
  
  /**
   * Every entity repeats the full entity field set: 3 common fields and 5 entity fields over 2
   * entities give 5 * 2 + 3 = 13.
   */
  public int getFieldCount()
  {
    return entityRecordContext_.getFieldCount() * entityIds_.length + commonRecordContext_.getFieldCount();
  }
  
  public int getNumericFieldCount()
  {
    return entityRecordContext_.getNumericFieldCount() * entityIds_.length + commonRecordContext_.getNumericFieldCount();
  }  
  
  public int getStringFieldCount()
  {
    return entityRecordContext_.getStringFieldCount() * entityIds_.length + commonRecordContext_.getStringFieldCount();
  }
  
  /**
   * Example with 3 common fields, 5 entity fields and entities {IBM, SUN}: index 9 minus 3 leaves
   * 6, 6 / 5 = 1 picks SUN, and 6 % 5 = 1 picks entity field 1, giving for example "SUN.e2".
   */
  public Object getFieldIdentifierAt(int fieldIndex)
  {
    Object fieldIdentifier = null;
    int commonFieldsSum = commonRecordContext_.getNumericFieldCount() + commonRecordContext_.getStringFieldCount();
    if (fieldIndex < commonFieldsSum) fieldIdentifier = commonRecordContext_.getFieldIdentifierAt(fieldIndex);
    else
    {
      fieldIndex -= commonFieldsSum;
      int entityFieldsSum = entityRecordContext_.getNumericFieldCount() + entityRecordContext_.getStringFieldCount();
      fieldIdentifier = entityIds_[fieldIndex / entityFieldsSum] + "." + entityRecordContext_.getFieldIdentifierAt(fieldIndex % entityFieldsSum);
    }
    
    return fieldIdentifier;
  }
  
  /**
   * Only the position inside the entity block matters, because every entity shares the same field
   * types; the remainder drops the entity number.
   */
  public boolean isFieldNumericAt(int fieldIndex)
  {
    boolean isNumeric = false;
    int commonFieldsSum = commonRecordContext_.getNumericFieldCount() + commonRecordContext_.getStringFieldCount();
    if (fieldIndex < commonFieldsSum) isNumeric = commonRecordContext_.isFieldNumericAt(fieldIndex);
    else isNumeric = entityRecordContext_.isFieldNumericAt((fieldIndex - commonFieldsSum) % (entityRecordContext_.getNumericFieldCount() + entityRecordContext_.getStringFieldCount()));
    
    return isNumeric;
  }
  
  public int getFieldTypeAt(int fieldIndex)
  {
    int fieldType;
    int commonFieldsSum = commonRecordContext_.getNumericFieldCount() + commonRecordContext_.getStringFieldCount();
    if (fieldIndex < commonFieldsSum) fieldType = commonRecordContext_.getFieldTypeAt(fieldIndex);
    else fieldType = entityRecordContext_.getFieldTypeAt((fieldIndex - commonFieldsSum) % (entityRecordContext_.getNumericFieldCount() + entityRecordContext_.getStringFieldCount()));
    
    return fieldType;
  }
  
  /**
   * Tries the common context first and parses an entity field name only when that lookup yields
   * Integer.MIN_VALUE.
   */
  public int getFieldIndex(Object fieldIdentifier)
  {
    int result = commonRecordContext_.getFieldIndex(fieldIdentifier);
    if (result == Integer.MIN_VALUE)
    {
      // entity fields are identified as "<entityId>.<fieldId>"
      String s = fieldIdentifier.toString();
      // Splits at the last dot, so an entity identifier may itself contain dots.
      int lastIndex = s.lastIndexOf(".");
      if (lastIndex != -1 && lastIndex < s.length())
      {
        String field1 = s.substring(0, lastIndex);
        String field2 = s.substring(lastIndex + 1);
        // The entity part is looked up as a String, so it matches only map keys equal to that
        // String.
        int r1 = entityIdToIndex_.get(field1);
        // Reverses getFieldIdentifierAt: for "SUN.e2", with SUN as entity 1, e2 as entity field 1,
        // 3 common fields and 5 entity fields, the result is 1 + 3 + 1 * 5 = 9.
        if (r1 != Integer.MIN_VALUE) result = entityRecordContext_.getFieldIndex(field2) + commonRecordContext_.getFieldCount() + r1 * entityRecordContext_.getFieldCount();
      }
    }
    
    return result;
  }
    
  /**
   * A common field keeps the slot its own context gives it. An entity field is split into an
   * (entity, field) pair and placed by the two-argument overload.
   */
  public int getNumericFieldValueIndexAt(int fieldIndex)
  {
    int index;
    int commonFieldCount = commonRecordContext_.getNumericFieldCount() + commonRecordContext_.getStringFieldCount();
    if (fieldIndex < commonFieldCount) index = getCommonNumericFieldValueIndexAt(fieldIndex);
    else
    {
      int fieldCount = entityRecordContext_.getNumericFieldCount() + entityRecordContext_.getStringFieldCount();
      fieldIndex -= commonFieldCount;
      index = getNumericFieldValueIndexAt(fieldIndex / fieldCount, fieldIndex % fieldCount);
    }

    return index;
  }

  public int getCommonNumericFieldValueIndexAt(int fieldIndex)
  {
    return commonRecordContext_.getNumericFieldValueIndexAt(fieldIndex);
  }

  /**
   * Common numeric values come first, then one block per entity, each the size of the entity
   * numeric count. With 1 common numeric and 2 numeric entity fields, entity 1's field at entity
   * numeric slot 0 lands at 2 * 1 + 0 + 1 = 3.
   */
  public int getNumericFieldValueIndexAt(int entityIndex,
                                         int fieldIndex)
  {
    return entityRecordContext_.getNumericFieldCount() * entityIndex + entityRecordContext_.getNumericFieldValueIndexAt(fieldIndex) + commonRecordContext_.getNumericFieldCount();
  }

  /**
   * Same split as getNumericFieldValueIndexAt, but into the string value space.
   */
  public int getStringFieldValueIndexAt(int fieldIndex)
  {
    int index;
    int commonFieldCount = commonRecordContext_.getNumericFieldCount() + commonRecordContext_.getStringFieldCount();
    if (fieldIndex < commonFieldCount) index = getCommonStringFieldValueIndexAt(fieldIndex);
    else
    {
      int fieldCount = entityRecordContext_.getNumericFieldCount() + entityRecordContext_.getStringFieldCount();
      fieldIndex -= commonFieldCount;
      index = getStringFieldValueIndexAt(fieldIndex / fieldCount, fieldIndex % fieldCount);
    }
    
    return index;

  }  
  
  public int getCommonStringFieldValueIndexAt(int fieldIndex)
  {
    return commonRecordContext_.getStringFieldValueIndexAt(fieldIndex);
  }

  /**
   * String counterpart of the numeric layout: common string values first, then one block per
   * entity, each the size of the entity string count.
   */
  public int getStringFieldValueIndexAt(int entityIndex,
                                        int fieldIndex)
  {
    return entityRecordContext_.getStringFieldCount() * entityIndex + entityRecordContext_.getStringFieldValueIndexAt(fieldIndex) + commonRecordContext_.getStringFieldCount();
  }
  
  /**
   * Cloning is refused; the constructor taking an IRPTTimeSeriesRecordContext is the copying path
   * this class provides.
   */
  public Object clone()
  {
    throw new UnsupportedOperationException("Should not be used");
  }
  
  /**
   * Builds 3 common and 5 entity fields over two entities, then for each of the 13 flat indexes
   * prints three things: the generated identifier, the index getFieldIndex recovers from it, and
   * that field's type code. If the identifier and index columns disagree, the round trip is
   * broken.
   */
  public static void main(String[] args)
  {
    Object[] commonIds = {"c1", "c2", "c3"};
    int[] commonTypes = {3, 6, 2};
    RPTRecordContext commonContext = new RPTRecordContext(commonIds, commonTypes);
    
    Object[] entityIds = {"e1", "e2", "e3", "e4", "e5"};
    int[] entityTypes = {3, 6, 3, 6, 2};
    RPTRecordContext entityContext = new RPTRecordContext(entityIds, entityTypes);
    
    Object[] eIds = {"IBM", "SUN"};
    RPTTimeSeriesRecordContext ctx = new RPTTimeSeriesRecordContext(eIds, commonContext, entityContext);
    
    int len = ctx.getNumericFieldCount() + ctx.getStringFieldCount(); 
    for (int i = 0; i < len; i++)
    {
      Object fieldIdentifier = ctx.getFieldIdentifierAt(i);
      int fieldIndex = ctx.getFieldIndex(fieldIdentifier);
      System.out.println("" + fieldIdentifier + "; " + fieldIndex + "; " + ctx.getFieldTypeAt(fieldIndex));
    }
    
  }


}
