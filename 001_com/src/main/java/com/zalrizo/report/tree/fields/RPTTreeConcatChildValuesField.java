package com.zalrizo.report.tree.fields;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.tree.RPTNode;
import com.zalrizo.report.tree.RPTTreeElement;
import com.zalrizo.report.util.RPTUtilityFunctions;
import com.zalrizo.util.UtilityFunctions;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Field whose value joins the distinct values of its children, or of the mapped record field on a
 * leaf, with the separator from its meta data.
 */
public class RPTTreeConcatChildValuesField extends RPTParentUpdatingFieldBase {

  public RPTTreeConcatChildValuesField(IRPTTreeFieldMetaData fieldMetaData) {
    super(fieldMetaData);
    // The getters below cast the meta data to this type, so a wrong type is rejected here rather
    // than on first use.
    if (!(fieldMetaData instanceof RPTTreeConcatChildValuesFieldMetaData))
      throw new IllegalStateException("Field meta data should be \""
          + RPTTreeConcatChildValuesFieldMetaData.class.getName() + "\"");
  }

  protected String getNodeStringValue(RPTNode node, RPTTreeElement treeElement, RPTEvent event) {
    //get child values
    String separator = getSeparator();
    int childCount = node.getChildCount();
    //unique values
    Set<String> valuesSet = null;
    // Each child value may already be a joined string, so it is split and merged; a LinkedHashSet
    // drops duplicates and keeps the order they were first seen in.
    for (int i = 0; i < childCount; i++) {
      RPTNode childNode = (RPTNode)node.getChildAt(i);
      String nodeValues = childNode.getStringFieldValue(getTag());
      // Null or empty child values add nothing; if every child is like this the result is null,
      // not an empty string.
      if (nodeValues == null || nodeValues.isEmpty()) continue;
      //split string to values
      String[] nodeValuesParts = UtilityFunctions.getTokensWithFullDelimeter(nodeValues, separator);
      //create the set lazily on the first non-empty child value
      if (valuesSet == null) {
        valuesSet = new LinkedHashSet<String>(nodeValuesParts.length);
      }
      //add values to set preserving order
      valuesSet.addAll(Arrays.asList(nodeValuesParts));
    }
    //if collecting result is none return null
    //otherwise return concatenated string
    return valuesSet != null ? UtilityFunctions.listToString(valuesSet, getSeparator(), null) : null;
  }

  /**
   * Incremental update: the changed child's value is split and each part is appended to the node's
   * current value unless it is already there.
   */
  @Override
  public String getStringValue(RPTEvent event, RPTTreeElement treeElement, RPTNode node, RPTNode changedNode, int partCalc) {
    //get existing string values
    String value = node.getStringFieldValue(getTag());
    //get changed child value(s)
    String changed = getActualStringChildValue(getTag(), changedNode, partCalc);
    //if there are changed values then add to value with separator if needed
    if (changed != null) {
      //split string into parts, iterate over parts
      String[] parts = UtilityFunctions.getTokensWithFullDelimeter(changed, getSeparator());
      // Parts are appended one at a time so duplicates inside the changed value are also skipped.
      for (String part : parts) {
        value = appendToken(value, part);
      }
    }
    return value;
  }

  @Override
  protected String getLeafStringValue(RPTNode node, RPTTreeElement treeElement, RPTEvent event) {
    //get existing value from field
    String value = node.getStringFieldValue(getTag());
    //get value from mapped field from record
    String fieldValue = RPTUtilityFunctions.getStringFieldValueFromRecord(node.getRecordForCalculation(),
        getRecordFieldIdentifier());
    return appendToken(value, fieldValue);
  }

  /**
   * Appends token after a separator unless it already occurs as a whole item; a null or empty
   * token leaves the string unchanged.
   */
  private String appendToken(String joinedString, String token) {
    if (token == null || token.isEmpty())
      return joinedString;
    else if (joinedString == null || joinedString.isEmpty()) {
      return token;
    }
    else {
      //look for instance of token in value
      boolean tokenFound = false;
      String separator = getSeparator();
      // The whole separator is used for the boundary check, so with a separator
      // like ", " the match needs ", " as the boundary.
      int start = -1;
      // A match counts only if both ends touch the string edge or the delimiter; with "ab/c",
      // token "b" is found at index 1 but is preceded by 'a', so it is appended, giving "ab/c/b".
      while ((start = joinedString.indexOf(token, start + 1)) >= 0) {
        int end = start + token.length();
        if ((start == 0 || joinedString.startsWith(separator, start - separator.length())) &&
            (end == joinedString.length() || joinedString.startsWith(separator, end))) {
          tokenFound = true;
          break;
        }
      }
      if (!tokenFound) {
        //add separator and changed value
        joinedString = joinedString.concat(separator).concat(token);
      }
    }
    return joinedString;
  }

  protected String getSeparator() {
    return ((RPTTreeConcatChildValuesFieldMetaData)getFieldMetaData()).getSeparator();
  }

  /**
   * Casts to the parent meta data type, which the concat meta data extends.
   */
  protected Object getRecordFieldIdentifier() {
    return ((RPTTreeRecordValueFieldMetaData)getFieldMetaData()).getRecordFieldId();
  }

  /**
   * Concatenation has only a string form; every numeric path throws.
   */
  public double getNumericValue(RPTEvent event, RPTTreeElement treeElement, RPTNode node, RPTNode changedNode, int partCalc) {
    throw new IllegalStateException("Concat is not implemented for numbers");
  }

  protected double getLeafNumericValue(RPTNode node, RPTTreeElement treeElement, RPTEvent event) {
    throw new IllegalStateException("Concat is not implemented for numbers");
  }

  protected double getNodeNumericValue(RPTNode node, RPTTreeElement treeElement, RPTEvent event) {
    throw new IllegalStateException("Concat is not implemented for numbers");
  }


}
