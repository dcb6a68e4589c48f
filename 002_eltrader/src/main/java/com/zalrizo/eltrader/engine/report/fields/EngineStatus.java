package com.zalrizo.eltrader.engine.report.fields;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.tree.RPTNode;
import com.zalrizo.report.tree.RPTTreeElement;
import com.zalrizo.report.tree.fields.IRPTTreeFieldMetaData;
import com.zalrizo.report.tree.fields.RPTParentUpdatingFieldBase;
import com.zalrizo.util.IFieldsMetaData;

/**
 * String node field giving an engine's availability from its child connections' State. It is
 * "available" when any child's State is not "unavailable", otherwise "unavailable".
 * `getStringValue` updates incrementally from the stored Engine State according to the event type
 * and rescans children only when availability may be lost. `getNodeStringValue` always rescans.
 * Numeric and leaf requests throw, and `initializeDependentFieldTags` must set the tags first.
 */
public class EngineStatus extends RPTParentUpdatingFieldBase {

  private static Object[] stateDependencies = {"State"}; 
  
  private int stateTag = -1;
  private int engineStateTag = -1;

  public EngineStatus(IRPTTreeFieldMetaData metaData){
    super(metaData);
    // Registering State as a lower-level dependency makes child State changes reach
    // `getStringValue`.
    setLowerLevelDependencies(stateDependencies);
  }
  
  public double getNumericValue (RPTEvent event, RPTTreeElement treeElement, RPTNode node, RPTNode child, int type) {
      throw new IllegalStateException("Engine status doesn't support numeric");
  }

  @Override
  protected double getNodeNumericValue (RPTNode node, RPTTreeElement treeElement, RPTEvent event) {
    throw new IllegalStateException("Engine status doesn't support numeric");
  }

  @Override
  protected double getLeafNumericValue(RPTNode leaf,  RPTTreeElement treeElement, RPTEvent event) {
   throw new IllegalStateException("Engine status doesn't support numeric");
  }

  @Override
  protected String getNodeStringValue(RPTNode node, RPTTreeElement treeElement, RPTEvent event) {
    return recalculateEngineState(node);
  }

  @Override
  protected String getLeafStringValue (RPTNode node, RPTTreeElement treeElement, RPTEvent event) {
    throw new IllegalStateException("Engine status cannot be at leaf level");
  }

  public String getStringValue (RPTEvent event, RPTTreeElement treeElement, RPTNode node, RPTNode childOrLeaf, int eventType) {
    String currentValue = node.getStringFieldValue(engineStateTag);
    // A missing Engine State counts as unavailable, so the first available child turns it on.
    if (null == currentValue) {
      currentValue = "unavailable";
    }
    boolean engineWasAvailable = currentValue.equals("available");
    
    String childStringValue = getActualStringChildValue(stateTag, childOrLeaf, eventType);
    // Any child state other than "unavailable" counts as an available link.
    boolean linkIsAvailable = !childStringValue.equals("unavailable");
    
    // event types: 4 - node moved, 1 - child changed, 0 - node inserted, 2 - node removed
    if (eventType == 4) {
      // A moved node may have gained or lost children in any mix, so only a full rescan is
      // reliable.
      currentValue = recalculateEngineState(node);
    } else if (eventType == 1) {
      // An unavailable engine becomes available as soon as one link is, without a scan. An
      // available engine rescans only when this link dropped, since others may still be up.
      // Example: links A and B are both up, A goes unavailable, the rescan finds B, and the engine
      // stays "available".
      if (!childStringValue.equals(getPreviousStringChildValue(stateTag, childOrLeaf, eventType))) { // there was difference
        if (engineWasAvailable) {
          if (!linkIsAvailable) { // and its availability changed
            currentValue = recalculateEngineState(node);
          }
        } else { // engine was UNAVAILABLE, childStringValue had difference as well
          if (linkIsAvailable) {
            currentValue = "available";
          }
        }
      }
    } else if (eventType == 0) {
      // An insert can only switch the engine to available; an already available engine is
      // unchanged.
      if (!engineWasAvailable && linkIsAvailable) {
        currentValue = "available";
      }
    } else if (eventType == 2) {
      // Removing a child from an unavailable engine leaves it unavailable without a scan.
      if (engineWasAvailable) { // there was only one available link of this engine
        currentValue = recalculateEngineState(node);
      }
    }
    return currentValue;
  }
  
  
  @Override
  public void initializeDependentFieldTags (IFieldsMetaData fieldsMetadata) {
    super.initializeDependentFieldTags(fieldsMetadata);
    stateTag = fieldsMetadata.getFieldTagById("State");
    engineStateTag = fieldsMetadata.getFieldTagById("Engine State");
  };

  /**
   * Searches for an available link between all engine's connections,
   * having the link available means that its state is not UNAVAILABLE.
   * If such a link exists, the engine itself is AVAILABLE.
   * @param node is an engine node
   * @return this engine's state
   */
  protected String recalculateEngineState(RPTNode node) {
    // A node with no children stays "unavailable".
    String stateCalculated = "unavailable";
    Object linkState = null;
    for (int i = 0, iend = node.getChildCount(); i < iend; ++i) {
      linkState = ((RPTNode) node.getChildAt(i)).getStringFieldValue(stateTag);
      // The scan stops at the first available link.
      if (!linkState.equals("unavailable")) {
        stateCalculated = "available";
        break;
      }
    }
    return stateCalculated;
  }
}
