/*
 * Table spec for client tables that adds a list of stable field ids to the targeted table spec;
 * RPTClientTableData turns these ids into its stable field flags. Equality also compares the
 * stable ids, while the copy constructor and clone keep the same array reference.
 */
package com.zalrizo.report.table;

import com.zalrizo.report.fields.IRPTFieldMetaData;
import com.zalrizo.report.table.targetedtable.RPTTargetedTableElementSpec;
import com.zalrizo.util.UtilityFunctions;

public class RPTClientTableElementSpec extends RPTTargetedTableElementSpec {
  private static final long serialVersionUID = 1L;
  
  private Object[] stableFieldIds;

  public RPTClientTableElementSpec(Object[] fieldIdentifiers, Object[] stableFieldIds, Object tableMetaDataIdentifier) {
    super(fieldIdentifiers, tableMetaDataIdentifier, null);
    this.stableFieldIds = stableFieldIds;
  }
  
  public RPTClientTableElementSpec(Object[] fieldIdentifiers, Object[] stableFieldIds, Object tableMetaDataIdentifier, int maxRowCount) {
    super(fieldIdentifiers, tableMetaDataIdentifier, null, maxRowCount);
    this.stableFieldIds = stableFieldIds;
  }

  public RPTClientTableElementSpec(RPTClientTableElementSpec original) {
    // The copy keeps the field ids, stable ids, metadata id and max row count, and passes along
    // the same stable id array.
    this(original.getFieldIdentifiers(), original.getStableFieldIds(), original.getTableMetaDataIdentifier(), original.getMaxRowCount());
  }

  public Object[] getStableFieldIds() {
    return stableFieldIds;
  }

   public RPTClientTableElementSpec clone() {
     RPTClientTableElementSpec clone = (RPTClientTableElementSpec) super.clone();
     // Changes to the array made through one spec are also seen by the clone.
     clone.stableFieldIds = stableFieldIds; //sharing stable field ids array
     return clone;
   }

   public boolean equals(Object other) {
     if(other == null) {
       return false;
     } else if (other == this) {
       return true;
     } else if (!(other instanceof RPTClientTableElementSpec)) {
       return false;
     }

     RPTClientTableElementSpec otherSpec = (RPTClientTableElementSpec) other;
     // Stable ids are compared with propertiesEqual in addition to the parent's equality.
     return super.equals(otherSpec)
         && UtilityFunctions.propertiesEqual(stableFieldIds, otherSpec.stableFieldIds);
   }

  public boolean isFieldLocal(Object fieldIdentifier) {
    IRPTFieldMetaData fieldMetaData = (IRPTFieldMetaData) getTableMetaData()
        .getFieldsMetaData().getFieldMetaDataById(fieldIdentifier);
    // An unknown field id gives false rather than an exception.
    return fieldMetaData != null ? fieldMetaData.isFrontendField() : false;
  }
}
