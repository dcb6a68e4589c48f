/*
 * Turns a map of field names to string values into field containers or report records. When field
 * metadata is available, it is used to convert each string to a number or text. The plural
 * builders split each value on commas and fan out into several containers or records. A single
 * value is set on all of them, and the first multi-valued field decides how many copies exist.
 * setFieldValue and setRecordFieldValue do the per-field conversion that every builder shares.
 */
package com.zalrizo.util.test.scenario;

import com.zalrizo.report.RPTException;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.report.record.RPTDefaultRecord;
import com.zalrizo.report.util.RPTUtilityFunctions;
import com.zalrizo.util.FieldsContainer;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IFieldMetaData;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.StringConvertUtilityFunctions;
import com.zalrizo.util.metadata.MetaDataRegistry;
import com.zalrizo.util.value.Value;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
public class ScenarioActionValues implements IScenarioActionValues {
  /**
   * Marker string in the fields map meaning the field has no value: numeric fields get NaN and
   * text fields get null wherever metadata or a record context is used.
   */
  public static final String NULL = "<NULL>";
  /**
   * The same map object passed to the constructor; ScenarioExecutionContext.copyValues reads it
   * directly, and its iteration order is the order in which fields are set.
   */
  Map<String, String> fields_;

  public ScenarioActionValues(final Map<String, String> fields_) {
    this.fields_ = fields_;
  }

  public Map<String, String> getFields() {
    return fields_;
  }

  @Override
  public FieldsContainer createFieldsContainer(Object metadataId) {
    // A null id yields null metadata, which makes the overload below guess each field's type from
    // its text.
    final IFieldsMetaData fmd = metadataId == null
      ? null
      : MetaDataRegistry.getInstance().getMetaData(metadataId).getFieldsMetaData();
    return createFieldsContainer(fmd);
  }

  @Override
  public FieldsContainer createFieldsContainer(final IFieldsMetaData fmd) {
    if (fmd == null) {
      GlobalSystem.getLogFacility().warning().write(getClass().getSimpleName() +
                                                    ". Fields meta data is not defined. Fields container may be created roughly!. Values" + this);
    }
    final FieldsContainer container = new FieldsContainer();
    // Every entry in fields_ is written into the one container, so commas in a value are not split
    // here.
    for (final Map.Entry<String, String> e : fields_.entrySet()) {
      setFieldValue(container, e.getKey(), e.getValue(), fmd);
    }
    return container;
  }

  @Override
  public FieldsContainer[] createFieldsContainers(final String metadataId) {
    final IFieldsMetaData fmd = MetaDataRegistry.getInstance().getMetaData(metadataId)
      .getFieldsMetaData();
    List<FieldsContainer> containersList = new ArrayList<FieldsContainer>();
    // Building starts from one container; copies of it are made only when the first multi-valued
    // field appears.
    containersList.add(new FieldsContainer());
    for (final Map.Entry<String, String> e : fields_.entrySet()) {
      final String fieldName = e.getKey();
      final String strValue = e.getValue();
      // For example "1,2,3" gives three values, while "x" or "x," gives one, since Java drops
      // trailing empty strings from split.
      final String[] values = strValue.split(",");
      // A single value goes to every container that exists now; containers copied later inherit it
      // because they are copies of container 0.
      if (values.length == 1) {
        for (FieldsContainer container : containersList) {
          setFieldValue(container, fieldName, values[0], fmd);
        }
        continue;
      }

      // Trace with a="x" then b="1,2,3": after a there is one container; at b two copies of
      // container 0 are added, making three, and b gets 1, 2 and 3 respectively.
      if (containersList.size() == 1) {
        for (int i = 0; i < values.length - 1; i++) {
          FieldsContainer copy = new FieldsContainer(containersList.get(0));
          containersList.add(copy);
        }
      }
      else if (containersList.size() != values.length) {
        throw new IllegalStateException("Field " + fieldName + " has " + values.length + " values but there are " +
                                        containersList.size() + " containers");
      }
      for (int i = 0; i < values.length; i++) {
        setFieldValue(containersList.get(i), fieldName, values[i], fmd);
      }

    }
    return containersList.toArray(new FieldsContainer[containersList.size()]);

  }

  @Override
  public IRPTRecord createRecord(final IRPTRecordContext recordContext) {
    // No metadata is passed, so strings are converted without field type information and only the
    // record context decides numeric versus text.
    RPTDefaultRecord record = new RPTDefaultRecord("", recordContext);
    for (final Map.Entry<String, String> e : fields_.entrySet()) {
      setRecordFieldValue(record, e.getKey(), e.getValue(), recordContext, null);
    }
    return record;
  }

  @Override
  public IRPTRecord createRecord(final Object metaDataId) {
    try {
      // Metadata drives both the record context and value conversion; RPTException from building
      // the context is rethrown as IllegalStateException.
      final IFieldsMetaData fmd = MetaDataRegistry.getInstance().getMetaData(metaDataId).getFieldsMetaData();
      IRPTRecordContext recordContext = RPTUtilityFunctions.createRecordContext(fmd);
      RPTDefaultRecord record = new RPTDefaultRecord("", recordContext);
      for (final Map.Entry<String, String> e : fields_.entrySet()) {
        setRecordFieldValue(record, e.getKey(), e.getValue(), recordContext, fmd);
      }
      return record;
    }
    catch (RPTException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public IRPTRecord[] createRecords(final Object metaDataId) {
    try {
      final IFieldsMetaData fmd = MetaDataRegistry.getInstance().getMetaData(metaDataId).getFieldsMetaData();
      IRPTRecordContext recordContext = RPTUtilityFunctions.createRecordContext(fmd);
      List<RPTDefaultRecord> recordsList = new ArrayList<RPTDefaultRecord>();
      // Same fan-out rule as createFieldsContainers, but records are copied with the
      // RPTDefaultRecord copy constructor.
      recordsList.add(new RPTDefaultRecord(1L, recordContext));
      for (final Map.Entry<String, String> e : fields_.entrySet()) {
        final String fieldName = e.getKey();
        final String strValue = e.getValue();
        final String[] values = strValue.split(",");
        if (values.length == 1) {
          for (RPTDefaultRecord record : recordsList) {
            setRecordFieldValue(record, fieldName, values[0], recordContext, fmd);
          }
          continue;
        }
        if (recordsList.size() == 1) {
          for (int i = 0; i < values.length - 1; i++) {
            RPTDefaultRecord copy = new RPTDefaultRecord(recordsList.get(0));
            recordsList.add(copy);
          }
        }
        else if (recordsList.size() != values.length) {
          throw new IllegalStateException("Field " + fieldName + " has " + values.length + " values but there are " +
                                          recordsList.size() + " records");
        }
        for (int i = 0; i < values.length; i++) {
          setRecordFieldValue(recordsList.get(i), fieldName, values[i], recordContext, fmd);
        }

      }
      return recordsList.toArray(new IRPTRecord[recordsList.size()]);
    }
    catch (RPTException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * The field must exist in the record context or an IllegalStateException is thrown. The context,
   * not the metadata, decides whether the value is stored as a double or a string. Metadata only
   * guides parsing, and <NULL> becomes NaN or null.
   */
  private static void setRecordFieldValue(final RPTDefaultRecord record, final String field, final String value,
                                          final IRPTRecordContext recordContext, IFieldsMetaData fmd) {
    final IFieldMetaData fmeta = fmd != null ? fmd.getFieldMetaDataById(field) : null;
    int fieldIndex = recordContext.getFieldIndex(field);
    if (fieldIndex < 0) {
      throw new IllegalStateException("Field " + field + " is not found in record context");
    }
    final Value v = NULL.equals(value) ? null : StringConvertUtilityFunctions.convertToValue(value, fmeta);
    if (recordContext.isFieldNumericAt(fieldIndex)) {
      record.setNumericFieldValueAt(v != null ? v.doubleValue() : Double.NaN, fieldIndex);
    }
    else {
      record.setStringFieldValueAt(v != null ? v.stringValue() : null, fieldIndex);
    }
  }

  /**
   * Without metadata, the text is stored as a double if Double.valueOf parses it and as the raw
   * string otherwise; the <NULL> marker is not special in that branch. With metadata, the field
   * must be defined, and its type decides numeric (NaN for <NULL>) or string (null for <NULL>)
   * storage.
   */
  public static void setFieldValue(final FieldsContainer container, final String fieldId, final String value,
                                   final IFieldsMetaData fieldsMetaData) {
    if (fieldsMetaData == null) {
      try {
        final double doubleValue = Double.valueOf(value);
        container.setFieldValue(fieldId, doubleValue);
      }
      catch (NumberFormatException e) {
        container.setFieldValue(fieldId, value);
      }
    }
    else {
      final IFieldMetaData fmeta = fieldsMetaData.getFieldMetaDataById(fieldId);
      if (fmeta == null) {
        throw new IllegalArgumentException("Field " + fieldId + " is not defined in metadata");
      }
      final Value v = NULL.equals(value) ? null : StringConvertUtilityFunctions.convertToValue(value, fmeta);
      if (Value.canHaveNumericRepresentation(fmeta.getType())) {
        container.setFieldValue(fieldId, v != null ? v.doubleValue() : Double.NaN);
      }
      else {
        container.setFieldValue(fieldId, v != null ? v.stringValue() : null);
      }
    }
  }

  @Override
  public String toString() {
    return fields_.toString();
  }
}
