package com.zalrizo.report.tree;

import com.zalrizo.report.IRPTParameterizedElementSpec;
import com.zalrizo.report.tree.targetedtree.RPTTargetedTreeElementSpec;
import com.zalrizo.util.EmptyArrays;
import com.zalrizo.util.IParametersContainer;
import com.zalrizo.util.ParametersContainer;
import com.zalrizo.util.value.Value;

import java.util.Objects;

/** Specification of a grouping tree element: a {@link RPTTargetedTreeElementSpec} extended with
 *    named parameters, a reusing level and the buffered event sending flag.
 */
public class RPTGroupingTreeElementSpec extends RPTTargetedTreeElementSpec implements IRPTParameterizedElementSpec {
  /** Use serialVersionUID for interoperability. */
  static final long serialVersionUID = 4260442084204269757L;

  /**
   * -1 is the lowest allowed value, enforced by setReusingLevel.
   */
  private int reusingLevel = -1;
  /**
   * Never null after the full constructor runs, but the copy constructor and setParameters(null)
   * can leave it null.
   */
  private IParametersContainer parameters;
  private boolean acceptBufferedEventSending;
  
  /** Creates specification for a grouping tree element using the default interceptor class,
   *    no tree builder and node factory classes and a targeting buffering threshold of 10.
   *    @param levels  Specification of the tree levels.
   *    @param parameters Container holding the named parameters; an empty container is used if null.
   *    @param release The purging level of the tree.
   *    @param reuse Level of the tree where the nodes are buffered for reuse.
   *    @param acceptBufferedEventSending Whether buffered event sending is allowed.
   *    @param movingFieldIdentifiers Moving field identifiers.
   * @param treeMetaDataIdentifier The identifier of the tree metadata. */
  public RPTGroupingTreeElementSpec(RPTLevelSpec[] levels, IParametersContainer parameters, int release,
      int reuse, boolean acceptBufferedEventSending, Object[] movingFieldIdentifiers, Object treeMetaDataIdentifier) {
    // Uses no tree builder class, no node factory class and a targeting buffering threshold of 10.
    this(levels, parameters, release, reuse, acceptBufferedEventSending, movingFieldIdentifiers, treeMetaDataIdentifier,
    		RPTGroupingTreeElementSpec.getDefaultInterceptorClass(),
    null, null, 10
    );
  }
  
  /** Creates specification for a grouping tree element.
   *    @param levels  Specification of the tree levels.
   *    @param parameters Container holding the named parameters; an empty container is used if null.
   *    @param release The purging level of the tree.
   *    @param reuse Level of the tree where the nodes are buffered for reuse.
   *    @param acceptBufferedEventSending Whether buffered event sending is allowed.
   *    @param movingFieldIdentifiers Moving field identifiers.
   * @param treeMetaDataIdentifier The identifier of the tree metadata.
   * @param interceptorClass Class of the interceptor.
   * @param treeBuilderClass Class of the tree builder. 
   * @param nodeFactoryClass Class of the node factory to use when creating new tree nodes.
   * @param targetingMargin The targeting buffering threshold. */
  public RPTGroupingTreeElementSpec(RPTLevelSpec[] levels, IParametersContainer parameters, int release,
      int reuse, boolean acceptBufferedEventSending, Object[] movingFieldIdentifiers, Object treeMetaDataIdentifier,
      Class interceptorClass, Class treeBuilderClass, Class nodeFactoryClass, int targetingMargin) {
    super(levels, release, movingFieldIdentifiers, treeMetaDataIdentifier, interceptorClass,
        treeBuilderClass, nodeFactoryClass, targetingMargin);
    // Throws IllegalArgumentException when reuse is below -1, after the superclass has already
    // been built.
    setReusingLevel(reuse);
    // Substitutes an empty container so that getAllParameterNames and getParameterValue do not
    // fail on a null argument.
    this.parameters = parameters != null ? parameters : new ParametersContainer(EmptyArrays.STRING_ARRAY, EmptyArrays.VALUE_ARRAY);
    this.acceptBufferedEventSending = acceptBufferedEventSending;
  }


  /** Creates element spec from given spec.
   * @param spec The spec this spec is created from. */
  public RPTGroupingTreeElementSpec(RPTTreeElementSpec spec) {
    // Copies the base spec state, then the grouping properties when the given spec has them.
    super(spec);
    if (spec instanceof RPTGroupingTreeElementSpec) {
      RPTGroupingTreeElementSpec groupingTreeSpec = (RPTGroupingTreeElementSpec) spec;
      reusingLevel = groupingTreeSpec.getReusingLevel();
      parameters = groupingTreeSpec.getParameters();
      acceptBufferedEventSending = groupingTreeSpec.isBufferedEventSendingAllowed();
    }
  }

  /**  {@link IRPTParameterizedElementSpec} */
  public IParametersContainer getParameters() {
    return parameters;
  }
  /**  {@link IRPTParameterizedElementSpec} */
  @Override
  public void setParameters(IParametersContainer parameters) {
    // Stored as given with no copy, and null is accepted.
    this.parameters = parameters;
  }
  public boolean isBufferedEventSendingAllowed() {
    return acceptBufferedEventSending;
  }


  /** Returns value of the element spec property reusingLevel.
   *    @return Value of the element spec property reusingLevel
   *    @see #setReusingLevel(int) */
  public int getReusingLevel() {
    return reusingLevel;
  }


  /** Specifies the level of the tree where the tree nodes are buffered for reuse.
   *    @param reuse The reusing level; must not be less than -1. */
  protected void setReusingLevel(int reuse) {
    // For example, -1 is allowed and -2 is rejected.
    if (reuse < - 1) {
      throw new IllegalArgumentException("Wrong reusing level " + reuse);
    }
    reusingLevel = reuse;
  }

  /**  {@link RPTTreeElementSpec} */
  @Override
  public void copyFrom(RPTTreeElementSpec other) {
    super.copyFrom(other);
    if(other instanceof RPTGroupingTreeElementSpec){
    	RPTGroupingTreeElementSpec groupingTreeSpec = (RPTGroupingTreeElementSpec)other;
    	// The reusing level is revalidated while it is being copied.
    	setReusingLevel(groupingTreeSpec.getReusingLevel());
    	// The container is shared with the other spec, not copied.
    	setParameters(groupingTreeSpec.getParameters());
    	acceptBufferedEventSending = groupingTreeSpec.isBufferedEventSendingAllowed();
    }else{
    	// For any other spec type the parameters become null, and reusingLevel and the flag keep
    	// their current values.
    	setParameters(null);
    }
  }

  /** Creates and returns a level spec for the specified properties.
   *    @param groupingConditionIdentifier  Identifier of the grouper of the level.<br>
   *    @param groupFilter An optional filter used to prune the data set in this level.
   *    @param fieldIdentifiers  Identifiers of the fields collected and calculated in this level.<BR>
   *    @param shareFieldValues Whether field values are shared on the level.
   *    @return  A new grouping tree level spec.<BR> */
  @Override
  protected RPTLevelSpec createLevelSpec(Object groupingConditionIdentifier,
      IRPTGroupFilter groupFilter, Object[] fieldIdentifiers, boolean shareFieldValues) {
    // Overridden so that levels built by this spec are grouping tree level specs.
    return new RPTGroupingTreeLevelSpec(groupingConditionIdentifier, groupFilter, fieldIdentifiers, shareFieldValues);
  }

  /** Creates and returns a level spec copied from the given one.
   *    @param baseSpec  The level spec to copy.
   *    @return  A new grouping tree level spec.<BR> */
  @Override
  protected RPTLevelSpec createLevelSpec(RPTLevelSpec baseSpec) {
    return new RPTGroupingTreeLevelSpec(baseSpec);
  }

  /**  {@link RPTTreeElementSpec}
   *    @return  A new grouping tree element spec with the given levels and the properties of this one.<BR> */
  @Override
  protected RPTGroupingTreeElementSpec deriveSpec(RPTLevelSpec[] levels) {
    // The parameters container is shared with the derived spec rather than copied.
    return new RPTGroupingTreeElementSpec(levels,parameters, getPurgingLevel(), getReusingLevel(), isBufferedEventSendingAllowed(),
        getMovingFieldIdentifiers(), this.getTreeMetaDataIdentifier(), this.getInterceptorClass(), this.getTreeBuilderClass(), this.getNodeFactoryClass(), this.getTargetingBufferingThreshold());
  }

  /** Returns a string representation of the tree specification for printing.
   *    @return  String representation of the complete tree spec.<BR> */
  @Override
  public String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append("Grouping Tree Specification:\n");
    int levels = getLevelCount();
    for (int i = 0; i < levels; i++) {
      buffer.append('\n');
      buffer.append(getLevelSpecAt(i));
    }
    buffer.append("\nTree metadata name: ");
    buffer.append(getTreeMetaDataIdentifier());
    
    return buffer.toString();
  }
  
  /*  (non-Javadoc)
   * @see com.zalrizo.report.tree.RPTTreeElementSpec#equals(java.lang.Object) */
  @Override
  public boolean equals(Object obj) {
    // A plain RPTTreeElementSpec never equals a grouping spec, although the reverse comparison may
    // still succeed.
    if (!(obj instanceof RPTGroupingTreeElementSpec)){
      return false;
    }
    if (!super.equals(obj)) {
    	return false;
    }
    // Compares only reusingLevel and parameters on top of super; acceptBufferedEventSending is
    // ignored. Null parameters are equal only to null parameters.
    return reusingLevel == ((RPTGroupingTreeElementSpec) obj).reusingLevel && 
      Objects.equals(((RPTGroupingTreeElementSpec) obj).parameters, parameters);
  }

  @Override
  public String[] getAllParameterNames() {
    // Delegates to the container, so this fails when parameters are null.
    return parameters.getAllParameterNames();
  }
  @Override
  public Value getParameterValue(String name) {
    return parameters.getParameterValue(name);
  }
}
