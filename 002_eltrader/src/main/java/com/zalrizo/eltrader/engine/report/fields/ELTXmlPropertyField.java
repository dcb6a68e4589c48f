package com.zalrizo.eltrader.engine.report.fields;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.tree.RPTNode;
import com.zalrizo.report.tree.RPTTreeElement;
import com.zalrizo.report.tree.fields.IRPTTreeFieldMetaData;
import com.zalrizo.report.tree.fields.RPTConstantField;
import com.zalrizo.util.value.Value;
import com.zalrizo.util.xml.XMLData;

/**
 * Base for fields that show one named attribute from XML properties supplied per node by a
 * subclass. The constructor reads property name, default and type from
 * `ELTXmlPropertyFieldMetaData`, and parses the default ahead of time for non-string types. Each
 * value request fetches the XML anew and passes the matching default to the attribute getter.
 */
public abstract class ELTXmlPropertyField extends RPTConstantField {
  protected String propertyName_;
  protected boolean isBooleanField_ = false;
  protected final String dfltStringValue_;
  protected boolean dfltBooleanValue_ = false;
  /**
   * NaN stays the numeric default when no default text is configured.
   */
  protected double dfltDoubleValue_ = Double.NaN;

  protected ELTXmlPropertyField(IRPTTreeFieldMetaData metaData) {
    super(metaData);

    ELTXmlPropertyFieldMetaData xmlFieldMetaData = (ELTXmlPropertyFieldMetaData) getFieldMetaData();
    propertyName_ = xmlFieldMetaData.getPropertyName();
    dfltStringValue_ = xmlFieldMetaData.getDefaultValue();
    int tp = xmlFieldMetaData.getType();

    // String-typed fields keep only the string default.
    if (!Value.isTypeRepresentedAsString(tp)) {
      // type 11 denotes a boolean field
      this.isBooleanField_ = tp == 11;

      if (this.dfltStringValue_ != null) {
        if (this.isBooleanField_) {
          // `Boolean.valueOf` gives true only for "true" in any letter case, so "yes" becomes
          // false.
          this.dfltBooleanValue_ = Boolean.valueOf(dfltStringValue_)
              .booleanValue();
        } else {
          // A non-numeric default makes `parseDouble` throw `NumberFormatException` during
          // construction.
          this.dfltDoubleValue_ = Double.parseDouble(dfltStringValue_);
        }
      }
    }

  }

  /**
   * @param node
   * @return xml properties in appropriate node
   */
  public abstract XMLData getXmlProperties(RPTNode node);

  public String getStringValue(RPTNode node, RPTTreeElement treeElement,
      RPTEvent event) {
    XMLData xmlProps = getXmlProperties(node);
    return xmlProps.getAttributeStringValueSubst(propertyName_,
        dfltStringValue_);
  }

  public double getNumericValue(RPTNode leaf, RPTTreeElement treeElement,
      RPTEvent event) {
    XMLData xmlProps = getXmlProperties(leaf);
    if (isBooleanField_) {
      boolean boolRes = xmlProps.getAttributeBooleanValueSubst(propertyName_,
          dfltBooleanValue_);
      // The boolean is reported numerically as `Value.YES` or `Value.NO`.
      return boolRes ? Value.YES : Value.NO;
    } else {
      return xmlProps.getAttributeDoubleValueSubst(propertyName_,
          dfltDoubleValue_);
    }
  }

}
