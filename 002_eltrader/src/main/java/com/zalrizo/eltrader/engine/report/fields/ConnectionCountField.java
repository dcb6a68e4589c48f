/*
 * Numeric tree field that counts connections under a node. At "Mode" grouper nodes it sums this
 * same field's value across the children. At other nodes it counts children: all of them when no
 * `countedValue` is configured, otherwise those whose State equals it, and 0 when Engine State is
 * null or "unavailable". String and leaf requests throw. `initializeDependentFieldTags` must run
 * before any value is computed, since every tag starts at -1.
 */
package com.zalrizo.eltrader.engine.report.fields;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.tree.RPTNode;
import com.zalrizo.report.tree.RPTTreeElement;
import com.zalrizo.report.tree.RPTTreeElementSpec;
import com.zalrizo.report.tree.fields.IRPTTreeFieldMetaData;
import com.zalrizo.report.tree.fields.RPTParentUpdatingFieldBase;
import com.zalrizo.util.IFieldsMetaData;

public class ConnectionCountField extends RPTParentUpdatingFieldBase {

  private String countedValue;
  /**
   * A change to a child's State makes the framework recompute this field.
   */
  private final static Object[] stateDependencies = { "State" }; 
  
  private int stateTag = -1;
  private int engineStateTag = -1;
  private int identifierTag = -1;


  public ConnectionCountField(IRPTTreeFieldMetaData metaData){
    super(metaData);
    // The metadata must be a `ConnectionCountFieldMetaData`; any other type throws
    // `ClassCastException`.
    ConnectionCountFieldMetaData connCountMetaData = (ConnectionCountFieldMetaData) metaData;
    countedValue = connCountMetaData.getCountedValue();
  }
  

  public double getNumericValue (RPTEvent event, RPTTreeElement treeElement, RPTNode node, RPTNode child, int type) {
    return getNodeNumericValue(node, treeElement, event);
  }

  public String getStringValue (RPTEvent event, RPTTreeElement treeElement, RPTNode node, RPTNode child, int type) {
    throw new IllegalStateException("Connection count doesn't support string");
  }
  
  public Object[] getLowerLevelDependencies (RPTTreeElementSpec treeElement, Object eventType) {
    // Mode nodes depend on this field's own values in their children, so changes in engine-level
    // counts roll up to the mode.
    if(eventType.equals("Mode")){
      return new Object[] {getIdentifier()};
    } else {
      return stateDependencies;
    }
  }
 
  @Override
  protected double getNodeNumericValue (RPTNode node, RPTTreeElement treeElement, RPTEvent event ) {
    if(node.getGrouperIdentifier().equals("Mode")){
      return  connectionCountForMode(node);
    } else {
      return  connectionCountForEngine(node);
    }

  }

  @Override
  protected double getLeafNumericValue(RPTNode leaf,  RPTTreeElement treeElement, RPTEvent event) {
   throw new IllegalStateException("Connection count doesn't support numeric");
  }

  @Override
  protected String getLeafStringValue (RPTNode node, RPTTreeElement treeElement, RPTEvent event) {
    throw new IllegalStateException("Engine status cannot be at leaf level");
  }

  @Override
  protected String getNodeStringValue(RPTNode node, RPTTreeElement treeElement, RPTEvent event) {
    throw new IllegalStateException("Connection count doesn't support string");
  }
  
  protected int connectionCountForMode(RPTNode node){
    int result = 0;
    int numChildren = node.getChildCount();
    for (int j=0; j < numChildren; j++)         {
      RPTNode childNode = (RPTNode) node.getChildAt(j);
      // Each child value is truncated to int. For example, children holding 3 and 2 give 5.
      result += (int)childNode.getNumericFieldValue(identifierTag);
    }
    return result;
  }
    
  protected int connectionCountForEngine(RPTNode node){
    int result = 0;
    String engineState = node.getStringFieldValue(engineStateTag);
    int numChildren = node.getChildCount();
    // With no `countedValue`, every child counts regardless of engine state.
    if (countedValue == null){
      result = numChildren;
    } else {
      // Example: engine "available", children in states "up", "down", "up", and `countedValue`
      // "up" gives 2.
      if(engineState != null && !engineState.equals("unavailable")){
        for (int j=0; j < numChildren; j++)         {
          RPTNode childNode = (RPTNode) node.getChildAt(j);
          String chState = childNode.getStringFieldValue(stateTag);
          if(chState.equals(countedValue)){
            result++;
          }
        }
      } else {
        result = 0;
      }
    }
    return result;
  }

  @Override
  public void initializeDependentFieldTags (IFieldsMetaData fieldsMetadata) {
    super.initializeDependentFieldTags(fieldsMetadata);
    stateTag = fieldsMetadata.getFieldTagById("State");
    engineStateTag = fieldsMetadata.getFieldTagById("Engine State");
    // The lookup by its own identifier lets Mode nodes read the counts already stored at engine
    // level.
    identifierTag = fieldsMetadata.getFieldTagById(getIdentifier());
  }
}
