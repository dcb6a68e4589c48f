package com.zalrizo.report.tree;

import com.zalrizo.report.IRPTElementSpecCorrectable;
import com.zalrizo.report.IRPTSpecCorrectionResult;
import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.RPTAbstractElementSpec;
import com.zalrizo.report.RPTElementStructureException;
import com.zalrizo.report.RPTSpecCorrectionException;
import com.zalrizo.report.RPTSpecCorrectionProblem;
import com.zalrizo.report.RPTSpecCorrectionResult;
import com.zalrizo.report.tree.event.RPTTreeEvent;
import com.zalrizo.report.util.RPTUtilityFunctions;
import com.zalrizo.report.util.correction.RPTSpecCorrectionDecision;
import com.zalrizo.report.util.correction.RPTSpecCorrectionProblemContainer;
import com.zalrizo.util.CollectedException;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.IntArrayList;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.dependency.DependencyException;
import com.zalrizo.util.dependency.ExtraDependenciesException;
import com.zalrizo.util.map.IntToObjectHashMap;
import com.zalrizo.util.metadata.MetaDataRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

/**
  Common super class for all tree element specifications.<br>
  <br>
  <b>Service methods</b><br>
  <br>
  <I>getDefaultTreeMetaData</I>, <I>getTreeMetaData</I>, <I>getAllTreeMetaDatas</I> - allow to get already
  registered tree metadata.
  <br><br>
  <I>addLevel</I>, <I>addLevels</I>, <I>removeLevel</I>, <I>removeAllLevels</I>, <I>insertLevelAt</I>,
  <I>removeLevelAt</I>, <I>setTreeMetaDataIdentifier</I> - allow to modify specification.<br><br>
  <I>setDefaultInterceptorClass</I>, <I>setInterceptorClass</I> - allow to provide a custom
  interceptor class.<br><br>
  <I>setTreeBuilderClass</I>, <I>setNodeFactoryClass</I> - allow to provide custom tree builder
  and node factory classes.<br><br>
  <b>Corrections</b><br><br>
  <I>createValidSpec</I> performs correction of the specification according to metadata,
  returning corrected specification together with the problems found.<br><br>
  <b>Validation</b><br><br>
  <i>checkStructure</i> - checks logical structure.<br>
*/
public abstract class RPTTreeElementSpec extends RPTAbstractElementSpec implements IRPTElementSpecCorrectable,
                                                                                   IRPTTreeFieldsMetaDataProvider {
	private static final long serialVersionUID = 1L;
  /**
   * Names used in structure error messages.
   */
  protected static final String
      METADATA = "Metadata",
      LEVELS = "levels",
      LEVEL_ORDER = "Level order";
  /**
   * Can be set via {@link #setDefaultInterceptorClass setDefaultInterceptorClass(defaultInterceptorClass_)}.
   * Default value is <code>null</code>, i.e. no interceptor.
   */
  private static Class
    defaultInterceptorClass = null;
  /**
   * Level specification instances of this
   * tree report element.
   */
  private Vector<RPTLevelSpec>
    levelSpecs = new Vector<RPTLevelSpec>(10);

  /**
   * Lowest (highest with larger indices) level to which
   * purging is applied or -1 if any purging is absent.
   */
  private int
    purgingLevel = -1;

  /**
   * Stores column identifiers defining fields
   * values of which should be dynamically moved down or up on
   * grouping conditions change.
   */
  protected Object[]
    movingFieldIdentifiers_;

  /**
   * Identifier of tree metadata.
   */
  protected Object
    treeMetaDataIdentifier_;
  /**
   * Class of interceptor.
   */
  private Class
    interceptorClass;
  /**
   * Tree builder class.
   */
  private Class
    treeBuilderClass;
  /**
   * Node factory class.
   */
  private Class
    nodeFactoryClass;
  /**
   * Optional customizer of tree metadata and field factory.
   * Non-serializable.
   */
  protected transient IRPTTreeSpecFieldsCustomizer
    fieldsCustomizer_;
  /**
   * Sets levels specs, purging level, moving field identifiers,
   * tree metadata identifier and interceptor, tree builder and node factory classes.
   */
  public RPTTreeElementSpec(
      RPTLevelSpec[] aLevels,
      int aPurgingLevel,
      Object[] aMovingFieldIdentifiers,
      Object aTreeMetaDataIdentifier,
      Class interceptorClass_,
      Class treeBuilderClass_,
      Class nodeFactoryClass_) {
    super();
    // 1. specified levels
    addLevels(aLevels);
    // 2. purging level
    setPurgingLevel(aPurgingLevel);
    // 3. moving field identifiers
    movingFieldIdentifiers_ = aMovingFieldIdentifiers;
    // 4. metadata identifier
    setTreeMetaDataIdentifier(aTreeMetaDataIdentifier);
    // 5. interceptor class
    interceptorClass = interceptorClass_;
    // 6. tree builder class
    treeBuilderClass = treeBuilderClass_;
    // 7. node factory class
    nodeFactoryClass = nodeFactoryClass_;
  }
  /**
   * Creates report element specification copy.
   */
  public RPTTreeElementSpec(RPTTreeElementSpec aOriginalSpec) {
    super();
    if( aOriginalSpec == null ) {
      throw new IllegalArgumentException("Original spec cannot be null");
    }
    copyFrom(aOriginalSpec);
  }
  /**
   * Constructor for subclasses.
   */
  protected RPTTreeElementSpec() {
    super();
  }
  /**
   * Default value is <code>null</code>, i.e. no interceptor.
   */
  public static Class getDefaultInterceptorClass() {
    return defaultInterceptorClass;
  }
  /**
   * @see #getDefaultInterceptorClass()
   */
  public static void setDefaultInterceptorClass( Class defaultInterceptorClass_ ) {
    checkInterceptorClass(defaultInterceptorClass_);
    defaultInterceptorClass = defaultInterceptorClass_;
  }
  /**
   * @throws IllegalArgumentException if it is not instance of {@link IRPTTreeInterceptor IRPTTreeInterceptor}.
   */
  protected static void checkInterceptorClass( Class _interceptorClass ) {
    // Configuration check
    if( _interceptorClass != null ) {
      // A class is accepted only if it implements the interface and has a public no-argument
      // constructor; getConstructor finds only public constructors. Null is allowed and means none
      // is used.
      if(!IRPTTreeInterceptor.class.isAssignableFrom(_interceptorClass)) {
        throw new IllegalArgumentException("Must be an instance of " + IRPTTreeInterceptor.class);
      }
      try {
        _interceptorClass.getConstructor();
      }
      catch (NoSuchMethodException _e) {
        throw new IllegalArgumentException("Must have default constructor");
      }
      catch (SecurityException _e) {
        throw new IllegalArgumentException("Default constructor must be public");
      }
    }
  }

  /**
   * @throws IllegalArgumentException if it is not instance of {@link IRPTTreeBuilder IRPTTreeBuilder}.
   */
  protected static void checkTreeBuilderClass( Class _treeBuilderClass ) {
    // Configuration check
    if( _treeBuilderClass != null ) {
      // Same rule as for the interceptor: the builder interface plus a public no-argument
      // constructor, with null allowed.
      if(!IRPTTreeBuilder.class.isAssignableFrom(_treeBuilderClass)) {
        throw new IllegalArgumentException("Must be an instance of " + IRPTTreeBuilder.class);
      }
      try {
        _treeBuilderClass.getConstructor();
      }
      catch (NoSuchMethodException _e) {
        throw new IllegalArgumentException("Must have default constructor");
      }
      catch (SecurityException _e) {
        throw new IllegalArgumentException("Default constructor must be public");
      }
    }
  }
  /**
   * @throws IllegalArgumentException if it is not instance of {@link IRPTNodeFactory IRPTNodeFactory}.
   */
  protected static void checkNodeFactoryClass( Class _nodeFactoryClass ) {
    // Configuration check
    if( _nodeFactoryClass != null ) {
      // Same rule as for the interceptor: the node factory interface plus a public no-argument
      // constructor, with null allowed.
      if(!IRPTNodeFactory.class.isAssignableFrom(_nodeFactoryClass)) {
        throw new IllegalArgumentException("Must be an instance of " + IRPTNodeFactory.class);
      }
      try {
        _nodeFactoryClass.getConstructor();
      }
      catch (NoSuchMethodException _e) {
        throw new IllegalArgumentException("Must have default constructor");
      }
      catch (SecurityException _e) {
        throw new IllegalArgumentException("Default constructor must be public");
      }
    }
  }

  /**
   * Returns registered tree metadata with given identifier.
   */
  public static IRPTTreeMetaData getTreeMetaData(Object identifier) {
    return (IRPTTreeMetaData) MetaDataRegistry.getInstance().getMetaData(identifier);
  }
  public static IRPTTreeMetaData getDefaultTreeMetaData() {
    return MetaDataRegistry.getInstance().getDefaultMetaData(IRPTTreeMetaData.class);
  }
  public static IRPTTreeMetaData[] getAllTreeMetaDatas() {
    return MetaDataRegistry.getInstance().getAllMetaDatasByClass(IRPTTreeMetaData.class);
  }
  /**
   * Adds RPTTreeEvent to outgoing event classes.
   */
  @Override
  protected void addOutgoingEventClasses(ArrayList aEventList, IRPTStateQuery aQuery) {
    super.addOutgoingEventClasses(aEventList, aQuery);
    aEventList.add(RPTTreeEvent.class);
  }
  /**
   * @throws RPTElementStructureException if metadata cannot
   *   be correctly retrieved.
   */
  protected void checkUncorrectablePart()
        throws RPTElementStructureException {
    // levels
    if( getLevelCount() == 0 ) {
      // at least one level is required
      throw RPTTreeElementStructureException.createAtLeastOneLevelIsRequired();
    }
    // metadata identifier must be recognized
    IRPTTreeMetaData metaData = getTreeMetaData(getTreeMetaDataIdentifier());
    if( metaData == null ) {
      throw RPTElementStructureException.createElementWithIdentifierIsNotRegistered(METADATA,
        getTreeMetaDataIdentifier());
    }
    IRPTLevelsMetaData levelsMetaData = metaData.getLevelsMetaData();
    // level order for metadata identifier must be recognized
    try {
      // The order of this spec's levels is validated against the metadata.
      levelsMetaData.checkLevelOrder(getGrouperIds());
    }
    catch (IRPTLevelsMetaData.WrongLevelOrderException _e) {
      throw RPTElementStructureException.createElementIsWrong(LEVEL_ORDER);
    }
    // classes must be valid
    try {
      checkInterceptorClass(getInterceptorClass());
      checkTreeBuilderClass(getTreeBuilderClass());
      checkNodeFactoryClass(getNodeFactoryClass());
    }
    catch (IllegalArgumentException _e) {
      // Class configuration errors are rethrown as structure exceptions, so callers only deal with
      // one exception type.
      throw new RPTElementStructureException(_e);
    }
  }
  /**
   * Checks:<br>
   * 1. uncorrectable part (at least one level, metadata, classes);<br>
   * 2. structure of each level;<br>
   * 3. all field dependencies.
   */
  @Override
  public void checkStructure()
          throws RPTElementStructureException {
    // 1. tree's static validity (metadata-wise)
    checkUncorrectablePart();
    // 2. subordinate levels must be checked
    CollectedException collectedEception = null;
    // All level errors are gathered instead of stopping at the first. The triggering exception is
    // unwrapped when present, so the collected list holds root causes. Field dependency checks run
    // only when every level passed.
    for( int i = 0, cnt = getLevelCount(); i < cnt; i++ ) {
      try {
        getLevelSpecAt(i).checkStructure(this);
      }
      catch (RPTElementStructureException _e) {
        if( collectedEception == null ) {
          collectedEception = new CollectedException();
        }
        collectedEception.addException(_e.getTriggeringException() != null ? _e.getTriggeringException() : _e);
      }
    }
    if( collectedEception != null ) {
      throw new RPTElementStructureException(collectedEception);
    }
    // 3. all fields dependencies
    RPTTreeFieldUtil.checkAllFieldDependencies(this);
  }
  protected void checkBeforeCorrection() throws RPTSpecCorrectionException {
    try {
      checkUncorrectablePart();
    }
    catch (RPTElementStructureException _e) {
      throw new RPTSpecCorrectionException(_e);
    }
  }
  @Override
  public IRPTSpecCorrectionResult createValidSpec()
    throws RPTSpecCorrectionException {
    return createValidSpec(0);
  }
  public IRPTSpecCorrectionResult createValidSpec(int mode)
      throws RPTSpecCorrectionException {
    // check state before correction
    checkBeforeCorrection();

    // global problem list considering correction both on
    // field level and on level level
    RPTSpecCorrectionProblemContainer
      globalProblemContainer = new RPTSpecCorrectionProblemContainer();
    // Levels whose uncorrectable part fails are dropped before field correction starts. Each
    // dropped level records a remove-level problem, so the field pass only ever sees levels that
    // passed this check.
    RPTLevelSpec[] topLevelCorrection = correctLevels(globalProblemContainer);
    // derive RPTTreeElementSpec s with corrected levels only
    RPTTreeElementSpec allLevelsCorrectedSpec = deriveSpec(topLevelCorrection);

    // The derived spec does not carry the customizer, so it is copied over. Without it, the
    // corrector would resolve field factory and metadata through the registry rather than through
    // the customizer.
    allLevelsCorrectedSpec.fieldsCustomizer_ = fieldsCustomizer_;

    // modes 0 and 1 repair the spec by adding missing dependencies
    SpecCorrector corrector = new SpecCorrector(allLevelsCorrectedSpec, mode == 1 || mode == 0);
    RPTSpecCorrectionResult correctionResult = corrector.createValidSpec();
    globalProblemContainer.addAllProblems(correctionResult.getProblems());

    return new RPTSpecCorrectionResult(correctionResult.getCorrectedSpec(), globalProblemContainer
                                       .getAllProblems());
  }

  /**
   * Creates new element specification like this one
   * but with the given levels.
   */
  protected abstract RPTTreeElementSpec deriveSpec(RPTLevelSpec[] levels);

  /**
   * @param globalProblemList_ to add new problems to.
   */
  protected RPTLevelSpec[] correctLevels(RPTSpecCorrectionProblemContainer globalProblemList_)
    throws RPTSpecCorrectionException {
    int levelCnt = getLevelCount();

    // create valid spec with only existing levels
    ArrayList levelsToBeLeftInSpec = new ArrayList(levelCnt);

    for( int i = 0; i < levelCnt; i++ ) {
      RPTLevelSpec currentLevelSpec = getLevelSpecAt(i);
      try {
        currentLevelSpec.checkUncorrectablePart(this);
        levelsToBeLeftInSpec.add(currentLevelSpec);
      }
      catch (RPTElementStructureException _e) {
        GlobalSystem.getLogFacility().error().write( "Error correcting level ", _e);
        globalProblemList_.addProblem( new RPTSpecCorrectionProblem(
          _e.getMessage(),
          RPTTreeSolutionCreator.createRemoveLevelSolution(
            currentLevelSpec.getGroupingConditionIdentifier()
          )
        ));
      }
    }
    // none survived
    if( levelsToBeLeftInSpec.size() == 0 ) {
      // Correction cannot produce a tree with zero levels, so it fails outright when every level
      // was rejected.
      throw RPTSpecCorrectionException.createAllElementsIsWrong(LEVELS);
    }
    // convert valid levels to array
    return (RPTLevelSpec[]) levelsToBeLeftInSpec.toArray(new
      RPTLevelSpec[levelsToBeLeftInSpec.size()]);
  }

  public int getPurgingLevel() {
    return purgingLevel;
  }
  /**
   * @throws IllegalArgumentException if purging level is less than -1.
   */
  protected void setPurgingLevel(int aPurgingLevel) {
    // -1 means no purging. Values from 0 upward are not compared with the level count here.
    if( aPurgingLevel < -1 ) {
      throw new IllegalArgumentException("Wrong purging level " + aPurgingLevel);
    }
    purgingLevel = aPurgingLevel;
  }

  protected void setInterceptorClass(Class interceptorClass_) {
    interceptorClass = interceptorClass_;
  }
  protected void setTreeBuilderClass(Class treeBuilderClass_) {
    treeBuilderClass = treeBuilderClass_;
  }
  protected void setNodeFactoryClass(Class nodeFactoryClass_) {
    nodeFactoryClass = nodeFactoryClass_;
  }
  /**
   * @see #getLevelSpecAt(int)
   * @see #addLevel
   */
  public void addLevels(RPTLevelSpec[] levels) {
    for( int i = 0; i < levels.length; i++ ) {
      addLevel(levels[i]);
    }
  }
  /**
   * @see #getLevelSpecAt(int)
   * @see #addLevels(RPTLevelSpec[])
   */
  public void addLevel(RPTLevelSpec levels) {
    // Levels go through the createLevelSpec hook, so subclasses may substitute their own level
    // type. The base hook returns the same instance, not a copy.
    levelSpecs.addElement(createLevelSpec(levels));
  }
  /**
   * @see #getLevelSpecAt(int)
   */
  public void removeLevel(RPTLevelSpec levels) {
    // Removal relies on RPTLevelSpec equality and removes only the first match.
    levelSpecs.remove(levels);
  }
  /**
   * @see #getLevelSpecAt(int)
   */
  public void removeAllLevels() {
    levelSpecs.clear();
  }
  /**
   * Adds new level with grouping condition, filter
   * and local field identifier set for this level.
   */
  public void addLevel(Object groupingConditionIdentifier,
                       IRPTGroupFilter filter,
                       Object[] fieldIdentifiers, boolean sharingOfFieldValuesPermitted) {
    addLevel(createLevelSpec(groupingConditionIdentifier,
      filter, fieldIdentifiers, sharingOfFieldValuesPermitted));
  }
  public void insertLevelAt(RPTLevelSpec levels, int index) {
    levelSpecs.insertElementAt(createLevelSpec(levels), index);
  }
  public void removeLevelAt(int index) {
    levelSpecs.removeElementAt(index);
  }
  /**
   * @see {@link com.zalrizo.report.tree.IRPTTreeMetaData IRPTTreeMetaData}.
   */
  public void setTreeMetaDataIdentifier(Object id) {
    treeMetaDataIdentifier_ = id;
  }
  public void copyFrom(RPTTreeElementSpec aOriginalSpec) {
    // Clear
    removeAllLevels();
    // Levels
    for( int i = 0, cnt = aOriginalSpec.getLevelCount(); i < cnt; i++ ) {
      // Levels are deep-cloned, but the moving field array and customizer are shared with the
      // original.
      addLevel((RPTLevelSpec) aOriginalSpec.getLevelSpecAt(i).clone());
    }
    // Purging
    setPurgingLevel(aOriginalSpec.getPurgingLevel());
    // Metadata
    setTreeMetaDataIdentifier(aOriginalSpec.getTreeMetaDataIdentifier());
    // possibly non standard representation
    fieldsCustomizer_ = aOriginalSpec.getFieldsCustomizer();
    // moving fields (shared array)
    movingFieldIdentifiers_ = aOriginalSpec.movingFieldIdentifiers_;
    interceptorClass = aOriginalSpec.interceptorClass;
    treeBuilderClass = aOriginalSpec.treeBuilderClass;
    nodeFactoryClass = aOriginalSpec.nodeFactoryClass;
  }
  /**
   * Returns count of levels associated with this
   * tree report elements.
   */
  public int getLevelCount() {
    return levelSpecs.size();
  }
  /**
   * Returns level specification instance of this
   * tree report element.
   * Index should be between 0 and 'level count' not included.
   */
  public RPTLevelSpec getLevelSpecAt(int index) {
    return levelSpecs.elementAt(index);
  }
  /**
   * Returns grouping conditions of corresponding levels.
   * Index should be between 0 and 'level count' not included.
   */
  public Object getGroupingConditionIdentifierAt(int index) {
    return getLevelSpecAt(index).getGroupingConditionIdentifier();
  }
  /**
   * Returns filters for each level grouping conditions.
   * Index should be between 0 and 'level count' not included.
   */
  public IRPTGroupFilter getGroupFilterAt(int index) {
    return getLevelSpecAt(index).getGroupFilter();
  }
  /**
   * Returns field IDs for each level.
   * Index should be between 0 and 'level count' not included.
   */
  public Object[] getFieldIdentifiersAt(int index) {
    return getLevelSpecAt(index).getFieldIdentifiers();
  }
  /**
   * Returns field IDs of the level with given grouping condition ID
   * or <code>null</code> if there is no such level.
   */
  public Object[] getFieldIdentifiers(Object elementSpecID) {
    Object[] fieldIdentifiers = null;
    if( elementSpecID != null ) {
      // seek for this ID among level IDs
      for (int i = 0; i < getLevelCount(); i++)
        if (getGroupingConditionIdentifierAt(i).equals(elementSpecID)) {
          fieldIdentifiers = getFieldIdentifiersAt(i);
        }
    }
    return fieldIdentifiers;
  }
  /**
   * Returns level specification with given grouping condition ID or <code>null</code>.
   */
  public RPTLevelSpec getLevelSpec(Object _groupingConditionIdentifier) {
    int foundIndex = getLevelSpecIndex(_groupingConditionIdentifier);
    return foundIndex != -1 ? getLevelSpecAt(foundIndex) : null;
  }
  /**
   * Returns level specification above corresponding one or <code>null</code> for top level.
   */
  public RPTLevelSpec getUpperLevelSpec(Object _groupingConditionIdentifier) {
    int foundIndex = getLevelSpecIndex(_groupingConditionIdentifier);
    return foundIndex > 0 ? getLevelSpecAt(foundIndex - 1) : null;
  }
  /**
   * Returns level specification below corresponding one or <code>null</code> for bottom level.
   */
  public RPTLevelSpec getLowerLevelSpec(Object _groupingConditionIdentifier) {
    int foundIndex = getLevelSpecIndex(_groupingConditionIdentifier);
    // A -1 lookup result must be excluded explicitly; otherwise it would return the level at index
    // 0.
    return foundIndex != -1 && foundIndex < getLevelCount() - 1 ? getLevelSpecAt(foundIndex + 1) : null;
  }
  /**
   * Returns index of spec or -1 if not found.
   */
  public int getLevelSpecIndex(Object _groupingConditionIdentifier) {
    if( _groupingConditionIdentifier != null ) {
      // seek for this ID among level IDs
      for( int i = 0, cnt = getLevelCount(); i < cnt; i++ ) {
        if( getGroupingConditionIdentifierAt(i).equals(_groupingConditionIdentifier) ) {
          return i;
        }
      }
    }
    return -1;
  }
  public Object getTreeMetaDataIdentifier() {
    return treeMetaDataIdentifier_;
  }
  /**
   * @see {@link #getTreeMetaDataIdentifier()}.
   * @see {@link com.zalrizo.report.tree.IRPTTreeMetaData#getIdentifier IRPTTreeMetaData}.
   */
  public IRPTTreeMetaData getTreeMetaData() {
    // fields customizer may supply its own metadata
    return fieldsCustomizer_ != null ? fieldsCustomizer_.getTreeMetaData(this) : getTreeMetaData(
      getTreeMetaDataIdentifier());
  }
  /**
   * Checks whether supplied local field ID is valid for given level of this element.
   *
   * @param elementSpecID ID of specification of corresponding level.
   */
  public boolean isFieldValidForLevel(Object fieldIdentifier, Object elementSpecID) {
    // Validity is judged against the metadata fields for the level, not against the fields
    // currently chosen in the spec.
    return UtilityFunctions.indexOfInArray(fieldIdentifier, getTreeMetaData().getLevelsMetaData().getFieldIdentifiers(
      elementSpecID)) >= 0;
  }
  /**
   * Returns field factory of the fields customizer if any, else the one
   * registered for tree metadata identifier (or default tree metadata).
   */
  public RPTTreeFieldFactory getFieldFactory() {
    if( fieldsCustomizer_ != null ) {
      return fieldsCustomizer_.getFieldFactory(this);
    }
    else {
      Object tmrdId = getTreeMetaDataIdentifier();
      // A null metadata identifier falls back to the default tree metadata's factory.
      // getTreeMetaData() does not do this, so the two can disagree.
      return tmrdId != null ? RPTTreeFieldFactoryRegistry.getInstance().getTreeFieldFactory(tmrdId) :
                              RPTTreeFieldFactoryRegistry.getInstance().getTreeFieldFactory(
                                getDefaultTreeMetaData().getIdentifier());
    }
  }
  /**
   * Returns grouper factory registered for tree metadata identifier
   * (or default tree metadata).
   */
  public RPTGrouperFactory getGrouperFactory() {
    Object tmrdId = getTreeMetaDataIdentifier();
    return tmrdId != null ? RPTGrouperFactoryRegistry.getInstance().getGrouperFactory(tmrdId) :
           RPTGrouperFactoryRegistry.getInstance().getGrouperFactory(getDefaultTreeMetaData().getIdentifier());
  }
  /**
   * Returns fields metadata of specified level, or fields metadata
   * of the tree metadata if the level has none.
   */
  @Override
  public IFieldsMetaData getFieldsMetaData(Object groupingConditionIdentifier) {
    IFieldsMetaData metaData = getTreeMetaData().getLevelsMetaData().getFieldsMetaData(
      groupingConditionIdentifier);
    // The fallback applies when the level metadata has no fields metadata for that grouping
    // condition.
    if( metaData == null ) {
      // fall back to tree-wide fields metadata
      metaData = getTreeMetaData().getFieldsMetaData();
    }
    return metaData;
  }
  /**
   * See {@link #movingFieldIdentifiers_}
   */
  public Object[] getMovingFieldIdentifiers() {
    return movingFieldIdentifiers_;
  }
  /**
   * Returns grouping condition identifiers of all levels.
   */
  public Object[] getGrouperIds() {
    int lvlCnt = getLevelCount();
    Object[] lvlIds = new Object[lvlCnt];
    for( int i = 0; i < lvlCnt; i++ ) {
      lvlIds[i] = getGroupingConditionIdentifierAt(i);
    }
    return lvlIds;
  }
  /**
   * @see {@link #interceptorClass}.
   */
  public Class getInterceptorClass() {
    return interceptorClass;
  }
  /**
   * @see {@link #treeBuilderClass}.
   */
  public Class getTreeBuilderClass() {
    return treeBuilderClass;
  }
  /**
   * @see {@link #nodeFactoryClass}.
   */
  public Class getNodeFactoryClass() {
    return nodeFactoryClass;
  }
  /**
   * Instantiation hook.
   */
  protected RPTLevelSpec createLevelSpec(Object groupingConditionIdentifier,
                                         IRPTGroupFilter filter,
                                         Object[] fieldIdentifiers,
                                         boolean sharingOfFieldValuesAllowed) {
    return new RPTLevelSpec( groupingConditionIdentifier,
                             filter,
                             fieldIdentifiers,
                             sharingOfFieldValuesAllowed);
  }
  /**
   * Instantiation hook.
   */
  protected RPTLevelSpec createLevelSpec(RPTLevelSpec levelSpec) {
    return levelSpec;
  }
  /**
   * Returns <b>true</b> if grouping condition ID passed is specyfing the top level.
   */
  public boolean isTopLevel(Object groupingConditionIdentifier) {
    if( levelSpecs.size() == 0 ) {
      return false;
    }
    // This assumes the top level's grouping condition identifier is not null.
    return levelSpecs.get(0).getGroupingConditionIdentifier().equals(
      groupingConditionIdentifier);
  }
  /**
   * Returns <b>true</b> if grouping condition ID passed is specyfing the bottom level.
   * Top level itself may be the bottom one.
   */
  public boolean isBottomLevel(Object groupingConditionIdentifier) {
    if( levelSpecs.size() == 0 ) {
      return false;
    }
    return levelSpecs.get(levelSpecs.size() - 1).getGroupingConditionIdentifier().equals(
      groupingConditionIdentifier);
  }
  /**
   * @param obj :Object<br>
   * @return true if supplied object equals to this specification.
   */
  @Override
  public boolean equals(Object obj) {
    if( obj == this ) {
      return true;
    }
    if(!(obj instanceof RPTTreeElementSpec) ) {
      return false;
    }
    // Class fields are compared by identity, which is sufficient for Class objects from the same
    // loader. The customizer is included in the comparison. No matching hashCode is defined here.
    return purgingLevel == ((RPTTreeElementSpec) obj).purgingLevel &&
           UtilityFunctions.propertiesEqual(treeMetaDataIdentifier_, ((RPTTreeElementSpec) obj).treeMetaDataIdentifier_)
           &&
           levelSpecs.equals( ((RPTTreeElementSpec) obj).levelSpecs)
           &&
           interceptorClass == ((RPTTreeElementSpec) obj).interceptorClass
           &&
           treeBuilderClass == ((RPTTreeElementSpec) obj).treeBuilderClass
           &&
           nodeFactoryClass == ((RPTTreeElementSpec) obj).nodeFactoryClass
           &&
           UtilityFunctions.propertiesEqual(fieldsCustomizer_,
                                            ( (RPTTreeElementSpec) obj).fieldsCustomizer_);
  }
  /**
   * @return Object
   */
  @Override
  public Object clone() {
    RPTLevelSpec[] levelSpecs_ = new RPTLevelSpec[getLevelCount()];
    for( int i = 0; i < levelSpecs_.length; i++ ) {
      // clone as report element specification is a hierarchical structure
      levelSpecs_[i] = (RPTLevelSpec) getLevelSpecAt(i).clone();
    }
    // Cloning goes through deriveSpec, so the subclass decides which other properties the copy
    // keeps. Only the levels and customizer are set here.
    RPTTreeElementSpec expandedDTES = deriveSpec(levelSpecs_);
    expandedDTES.fieldsCustomizer_ = fieldsCustomizer_;

    return expandedDTES;
  }
  public IRPTTreeSpecFieldsCustomizer getFieldsCustomizer() {
    return fieldsCustomizer_;
  }
  /**
   * Creates a clone of this specification with the given fields customizer.
   */
  public RPTTreeElementSpec createCustomTreeSpec(IRPTTreeSpecFieldsCustomizer fieldsCustomizer_) {
    RPTTreeElementSpec expandedDTES = (RPTTreeElementSpec) clone();
    // The argument shadows the field, so the new customizer is assigned to the clone and this spec
    // keeps its own.
    expandedDTES.fieldsCustomizer_ = fieldsCustomizer_;
    return expandedDTES;
  }

  protected class SpecCorrector {
    private RPTTreeElementSpec spec;
    private boolean repairing;

    public SpecCorrector(RPTTreeElementSpec spec_, boolean repairing_) {
      spec = spec_;
      repairing = repairing_;
    }

    public RPTSpecCorrectionResult createValidSpec() {
      RPTSpecCorrectionProblemContainer globalProblemContainer = new RPTSpecCorrectionProblemContainer();

      fieldValidityByLevel = createLevelMaps();

      dependentFieldsByLevel = new IntToObjectHashMap();

      // levels are processed from bottom to top
      for( int i = spec.getLevelCount() - 1; i >= 0; i-- ) {
        RPTLevelSpec levelSpec = spec.getLevelSpecAt(i);
        Object levelId = levelSpec.getGroupingConditionIdentifier();

        Object[] levelFields = levelSpec.getLocalFieldIdentifiers(spec);

        try {
          // An edited level that fails this check is reset to its immutable field set. Fields
          // absent from that original set are marked invalid so that later dependency checks from
          // other levels will not re-add them when repairing. The level is then skipped entirely.
          levelSpec.checkWhetherEdited();
        }
        catch (RPTElementStructureException _e) {
          // restore original field set
          Object[] originalFields = levelSpec.getImmutableFieldSet();

          levelSpec.setFieldIds(originalFields);

          globalProblemContainer.addProblem(new RPTSpecCorrectionProblem(_e.getMessage(),
                                                                         RPTTreeSolutionCreator.
                                                                         createSetOriginalFieldsSolution(levelId)));
          for( int j = 0; j < levelFields.length; j++ ) {
            if( UtilityFunctions.indexOfInArray(levelFields[j], originalFields) == -1 ) {
              // Field is not found in original level
              fieldValidityByLevel[i].put(levelFields[j], Boolean.FALSE);
            }
          }
          continue;
        }

        IntArrayList duplFieldIndices = new IntArrayList();
        for( int j = 0; j < levelFields.length; j++ ) {
          // Indices already reported as duplicates of an earlier field are skipped, so each
          // distinct field is corrected only once per level.
          if( duplFieldIndices.contains(j) ) {
            // already processed
            continue;
          }
          int[] duplicates = RPTUtilityFunctions.getDuplicatedFieldIndices(j, levelFields);
          RPTSpecCorrectionDecision subsequentProblems = new RPTSpecCorrectionDecision();
          // A fresh creation list per field collects only the fields added while repairing this
          // field. A fatal result can then roll back exactly those additions and nothing added for
          // earlier fields.
          ArrayList[] fieldLevelCreationLists = createLevelLists();
          correctField(i, levelFields[j], subsequentProblems, fieldLevelCreationLists);
          RPTSpecCorrectionProblem[] corP = subsequentProblems.toArray(repairing);
          // When repairing, a fatal decision replaces the solution of the first problem with
          // removal of the field, and undoes the dependency fields added for it. This relies on
          // toArray returning at least one problem whenever the decision is fatal.
          if( repairing && subsequentProblems.isFatal() ) {
            // field is removed instead, so fields added for it are rolled back
            corP[0].setSolution(RPTTreeSolutionCreator.createRemoveSolution(levelId,
              new Object[] {levelFields[j]}
            ));
            rollback(fieldLevelCreationLists);
          }
          globalProblemContainer.addAllProblems(corP);

          if( duplicates.length > 0 ) {
            // level field identifier correction
            duplFieldIndices.addAll(duplicates);
            // removeFieldDupls is expected to leave a single occurrence. If the identifier is
            // still present after the call, the level keeps a duplicate that needs a separate
            // problem.
            levelSpec.removeFieldDupls(levelFields[j]);
            // field still duplicated after removal of duplicates
            if( levelSpec.containsFieldIdentifier(levelFields[j]) ) {
              RPTElementStructureException _e = RPTTreeElementStructureException.
                                                createFieldIsDuplicatedOnLevel(levelFields[j], levelId);
              globalProblemContainer.addProblem(new RPTSpecCorrectionProblem(
                _e.getMessage(), RPTTreeSolutionCreator.createRemoveDuplsSolution(levelId,
                levelFields[j])));
            }
          }
        }
      }

      return new RPTSpecCorrectionResult(spec, globalProblemContainer.getAllProblems());
    }

    private HashMap[] fieldValidityByLevel;
    private IntToObjectHashMap dependentFieldsByLevel;

    private HashMap[] createLevelMaps() {
      int levelCnt = spec.getLevelCount();
      HashMap[] levelValidites = new HashMap[levelCnt];
      for( int i = 0; i < levelCnt; i++ ) {
        levelValidites[i] = new HashMap();
      }
      return levelValidites;
    }

    private ArrayList[] createLevelLists() {
      // fields added on each level, to be removed on rollback
      ArrayList[] fieldCreationLists = new ArrayList[spec.getLevelCount()];
      for( int i = 0; i < fieldCreationLists.length; i++ ) {
        fieldCreationLists[i] = new ArrayList();
      }
      return fieldCreationLists;
    }

    private boolean correctField(int levelIndex, Object field,
                                 RPTSpecCorrectionDecision subsequentProblems_, ArrayList[] allCreationLists_) {

      RPTLevelSpec levelSpec = spec.getLevelSpecAt(levelIndex);
      Object levelId = levelSpec.getGroupingConditionIdentifier();

      // first check validity from previous steps
      Boolean isValid = (Boolean) fieldValidityByLevel[levelIndex].get(field);
      // A field already judged in this run is not checked again. This also stops infinite
      // recursion through cyclic dependencies, because the verdict is stored before the recursive
      // checks of dependent fields finish only for fields met later. The only effect of a stored
      // negative verdict is a fatal decision, and only when repairing.
      if( isValid != null ) {
        // if invalid, don't work
        if(!isValid.booleanValue() && repairing) {
          new RPTSpecCorrectionDecision("Field \"" + field + "\" on level \""
                                         + levelId + "\" has been marked as incorrect.",
                                         "", subsequentProblems_, true);
        }
      }
      else if( levelSpec.isLocalField(spec, field) ) {
        // not yet checked local field
        String elementSpecError = null;
        try {
          Object[] levelFields = RPTLevelSpec.getMetaDataLevelFieldIds(RPTTreeElementSpec.this, levelId);
          levelSpec.checkField(field, levelFields, RPTTreeElementSpec.this);
          // 1. same level dependencies
          try {
            // This records fields that have same-level dependencies on every level except the top,
            // keyed by level index. It feeds checkWrongVerticalDependency for the level above. An
            // ExtraDependenciesException from this check is deliberately ignored here, because the
            // sidewise step below reports the same dependencies.
            if( RPTTreeFieldUtil.checkSameLevelFieldDependencies(spec, levelId, field, levelFields)
                && !spec.isTopLevel(levelId) ) {
              Set dependedFieldSet = (Set) dependentFieldsByLevel.get(levelIndex);
              if( dependedFieldSet == null ) {
                dependedFieldSet = new HashSet();
                dependentFieldsByLevel.put(levelIndex, dependedFieldSet);
              }
              dependedFieldSet.add(field);
            }
          }
          catch (ExtraDependenciesException _e) {}

          IRPTTreeField treeField = getFieldFactory().getFieldInternal(field, levelId);

          // now check field dependencies
          // 2. sidewise
          Object[] sameLevelDependencies = RPTTreeFieldUtil.getSameLevelFieldDependencies(treeField, spec, levelId);
          if( sameLevelDependencies != null && sameLevelDependencies.length > 0 ) {
            checkFieldDependencies(levelIndex, levelIndex, field, sameLevelDependencies, subsequentProblems_,
                                   allCreationLists_);
          }
          // 3. downwards if this is not bottom level
          if(!subsequentProblems_.isFatal() && !spec.isBottomLevel(levelId) ) {
            Object[] lowerLevelDependencies = treeField.getLowerLevelDependencies(spec, levelId);
            if( lowerLevelDependencies != null && lowerLevelDependencies.length > 0 ) {
              checkFieldDependencies(levelIndex + 1, levelIndex, field, lowerLevelDependencies, subsequentProblems_,
                                     allCreationLists_);
              // additional check on dependency to upper level dependent fields
              if(!subsequentProblems_.isFatal() ) {
                checkWrongVerticalDependency(levelIndex + 1, levelIndex, field, lowerLevelDependencies,
                                             subsequentProblems_);
              }
            }
          }
          // 4. upwards if this is not top level
          if(!subsequentProblems_.isFatal() && !spec.isTopLevel(levelId) ) {
            Object[] upperLevelDependencies = treeField.getUpperLevelDependencies(spec, levelId);
            if( upperLevelDependencies != null && upperLevelDependencies.length > 0 ) {
              checkFieldDependencies(levelIndex-1, levelIndex, field, upperLevelDependencies,
                                     subsequentProblems_, allCreationLists_);
            }
          }
        }
        catch (RPTTreeElementStructureException _e) {
          // not dependencies-specific error
          elementSpecError = _e.getMessage();
        }
        catch (DependencyException _e) {
          // dependency error
          elementSpecError = _e.getMessage();
        }
        if( elementSpecError != null ) {
          new RPTSpecCorrectionDecision( elementSpecError,
                                            RPTTreeSolutionCreator.createRemoveSolution(
                                               levelId,
                                               new Object[] {field}
                                            ),
                                            subsequentProblems_,
                                            true);
        }
        // The verdict is stored even when the field is invalid. Later visits to the same field and
        // level, for example as a dependency target, then reuse it.
        fieldValidityByLevel[levelIndex].put(field, new Boolean(!subsequentProblems_.isFatal()));
      }
      // A fatal field is removed from its level here, regardless of whether this call did the
      // check or a stored verdict was reused.
      if( subsequentProblems_.isFatal() ) {
        // Invalidate fatally bad field
        levelSpec.removeFieldIdentifier(field);
      }
      return !subsequentProblems_.isFatal();
    }
    /**
     * @param dependentLevelIndex depended level index.
     * @param levelIndex upper level of dependencies including {@code field}.
     */
    protected void checkWrongVerticalDependency(int dependentLevelIndex, int levelIndex, Object field,
                                                 Object[] fieldDependencies,
                                                 RPTSpecCorrectionDecision solutions_) {
      // An upper-level field that depends on a lower-level field is rejected when that lower field
      // itself depends on same-level fields. The last argument tells the message whether the lower
      // field has no upper-level dependencies at all, shown as an empty array.
      Set dependedFieldSet = (Set) dependentFieldsByLevel.get(dependentLevelIndex);
      if( dependedFieldSet != null ) {
        for( int i = 0; i < fieldDependencies.length; i++ ) {
          if( dependedFieldSet.contains(fieldDependencies[i]) ) {
            Object upperLevelSourceId = spec.getLevelSpecAt(levelIndex).getGroupingConditionIdentifier();
            Object upperLevelDependentId = spec.getLevelSpecAt(dependentLevelIndex).getGroupingConditionIdentifier();
            Object[] intermediateDeps = spec.getFieldFactory().getFieldInternal(fieldDependencies[i],
              upperLevelDependentId ).getUpperLevelDependencies(spec, upperLevelDependentId);
            RPTElementStructureException _e = RPTTreeElementStructureException.
                createWrongDependencyToUpperLevelDependentField(
                  upperLevelSourceId, upperLevelDependentId, field, fieldDependencies[i],
                  intermediateDeps != null && intermediateDeps.length == 0);

            new RPTSpecCorrectionDecision(_e.getMessage(), RPTTreeSolutionCreator.
              createRemoveSolution(upperLevelSourceId, new Object[] {field}), solutions_, true);
          }
        }
      }
    }

    protected void rollback(ArrayList[] createLists_) {
      for( int i = 0; i < createLists_.length; i++ ) {
        for( int j = 0; j < createLists_[i].size(); j++ ) {
          Object createdField = createLists_[i].get(j);
          spec.getLevelSpecAt(i).removeFieldIdentifier(createdField);
          // Storing null, rather than removing the key, still makes get return null. A rolled-back
          // field is therefore re-checked from scratch if it is met again.
          fieldValidityByLevel[i].put(createdField, null);
        }
        createLists_[i].clear();
      }
    }

    protected void checkFieldDependencies(int levelIndex, int originalLevel,
                                           Object source, Object[] targets,
                                           RPTSpecCorrectionDecision solutions_, ArrayList[] allCreationLists_) {

      RPTLevelSpec levelSpec = spec.getLevelSpecAt(levelIndex);
      // Targets are split into those already present on the level and those missing. Missing ones
      // are either added when repairing, or cause the source field to be removed.
      Object[] correctFields = UtilityFunctions.findIntersectionOfArrays(levelSpec.getFieldIdentifiers(), targets);
      Object[] incorrectFields = UtilityFunctions.excludeFromArray(targets, correctFields);

      if( incorrectFields.length > 0 ) {
        if( repairing ) {
          // Add missing fields to the level
          checkDependedFields(levelIndex, incorrectFields, createExtraDependenciesDecision(true, levelIndex,
            originalLevel, source, incorrectFields, solutions_, false), allCreationLists_);
        }
        else {
          // remove source field instead of adding missing ones
          createExtraDependenciesDecision(false, levelIndex, originalLevel, source, incorrectFields,
                                           solutions_, true);
          levelSpec.removeFieldIdentifier(source);
        }
      }
      if(!solutions_.isFatal() ) {
        // check fields present on the level
        checkDependedFields(levelIndex, correctFields, solutions_, allCreationLists_);
        // When not repairing, a fatal result from checking present targets re-runs the check for
        // the same source. Because the decision is already fatal, the recursion does not descend
        // again, so it stops after one extra pass.
        if( solutions_.isFatal() && !repairing ) {
          checkFieldDependencies(levelIndex, originalLevel, source, correctFields, solutions_, allCreationLists_);
        }
      }
    }

    private RPTSpecCorrectionDecision createExtraDependenciesDecision(boolean
      adding, int levelIndex, int originalLevel, Object field,
      Object[] incorrectFields, RPTSpecCorrectionDecision solutions_, boolean fatal) {

      Object originalId = spec.getLevelSpecAt(levelIndex).getGroupingConditionIdentifier();
      Object dependencyId = spec.getLevelSpecAt(originalLevel).getGroupingConditionIdentifier();
      RPTTreeElementStructureException _e = null;
      // The difference originalLevel minus levelIndex is 0 for sidewise, -1 for a lower dependency
      // and 1 for an upper one. Any other difference leaves _e null and fails at getMessage, so
      // callers must pass adjacent or equal levels only.
      switch( originalLevel - levelIndex ) {
        case 0:
          _e = RPTTreeElementStructureException.createSameLevelExtraDependenciesDetected(dependencyId, field,
            incorrectFields);
          break;
        case -1:
          _e = RPTTreeElementStructureException.createLowerLevelExtraDependenciesDetected(dependencyId, field,
            incorrectFields);
          break;
        case 1:
          _e = RPTTreeElementStructureException.createUpperLevelExtraDependenciesDetected(dependencyId, field,
            incorrectFields);
          break;
      }
      return new RPTSpecCorrectionDecision(_e.getMessage(),
        (adding ? RPTTreeSolutionCreator.createAddSolution(originalId, incorrectFields) :
         RPTTreeSolutionCreator.createRemoveSolution(dependencyId, new Object[] {field} )), solutions_, fatal);
    }

    /**
     * Correction of target set.
     *
     * @param targets fields on the given level to be added if absent and corrected.
     */
    protected void checkDependedFields(int levelIndex, Object[] targets,
                                            RPTSpecCorrectionDecision solutions_, ArrayList[] allCreationLists_) {
      RPTLevelSpec levelSpec = spec.getLevelSpecAt(levelIndex);
      for( int i = 0; i < targets.length; i++ ) {
        if(!levelSpec.containsFieldIdentifier(targets[i])) {
          // add missing field and remember it for rollback
          levelSpec.addFieldIdentifier(targets[i]);
          // Every field added while repairing is recorded against its level so that rollback can
          // remove it if the originating field turns out fatal.
          allCreationLists_[levelIndex].add(targets[i]);
        }
        // Iteration stops at the first target that makes the decision fatal, because later targets
        // would only add fields that are about to be rolled back.
        if(!correctField(levelIndex, targets[i], solutions_, allCreationLists_) ) {
          // stop on first fatal decision
          break;
        }
      }
    }
  }
}
