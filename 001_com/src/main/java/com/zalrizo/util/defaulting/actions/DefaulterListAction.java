/*
 * Implements list actions that edit the helper's current list of entities: set, append,
 * intersection, remove, sort (or shuffle), and a custom functor. Instances come only from the
 * three static factories. Each factory takes a stateless performer from a static table keyed by
 * operation name and fills the fields that performer reads. performActionImpl casts the helper to
 * IListEntityDefaulterHelper and calls the performer. Set, append, intersection and remove fetch
 * candidates by method and formatted parameter, then filter them with the criteria expression.
 * Unless applyIfClearsList is set, set, intersection and remove leave the list unchanged when
 * their result would be empty.
 */
package com.zalrizo.util.defaulting.actions;

import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.defaulting.DefaulterException;
import com.zalrizo.util.defaulting.IDefaulterDataProvider;
import com.zalrizo.util.defaulting.IDefaulterHelper;
import com.zalrizo.util.defaulting.IDefaulterListActionFunctor;
import com.zalrizo.util.defaulting.IListEntity;
import com.zalrizo.util.defaulting.IListEntityDefaulterHelper;
import com.zalrizo.util.defaulting.pool.DefaulterBooleanExpressionPool;
import com.zalrizo.util.defaulting.pool.DefaulterFormatterPool;
import com.zalrizo.util.text.TextFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DefaulterListAction extends AbstractDefaulterAction {

	public final static Object ACTION_TYPE = "List";
	
	public static final String OPERATION_TYPE_SET = "set";
	public static final String OPERATION_TYPE_APPEND = "append";
	public static final String OPERATION_TYPE_INTERSECTION = "intersection";
	public static final String OPERATION_TYPE_REMOVE = "remove";
	public static final String OPERATION_TYPE_SORT = "sort";
	public static final String OPERATION_TYPE_CUSTOM = "custom";
	
	public static final String SORT_DIRECTION_ASCENDING = "asc";
	public static final String SORT_DIRECTION_DESCENDING = "desc";
	public static final String SORT_DIRECTION_SHUFFLE = "shuf";

	/**
	 * Parsed sort specification. Properties are split on commas or bars, and each may carry a
	 * colon and its own direction. An overall direction beginning with shuf selects shuffling
	 * instead.
	 */
	private static class SortingMode {
		
		String propertyString_;
		String directionString_;
		String[] properties_;
		boolean[] ascending_;
		
		SortingMode(String propertyString, String directionString) {
			this.propertyString_	= propertyString;
			this.directionString_	= directionString;
			// Direction checks are case-insensitive prefix tests, so Shuffle and SHUF both select
			// shuffling and leave both arrays null.
			if (directionString != null && directionString.toLowerCase().startsWith(SORT_DIRECTION_SHUFFLE)) {
				properties_ = null;
				ascending_ = null;
			} else {
				// Items without their own direction use the overall one, which is ascending when
				// absent. Any direction not starting with asc means descending.
				boolean defaultAscending = directionString == null || directionString.toLowerCase().startsWith(SORT_DIRECTION_ASCENDING);
				String[] tokens = UtilityFunctions.getTokens(propertyString, ",|", true, true);
				properties_ = new String[tokens.length];
				ascending_ = new boolean[tokens.length];
				for (int i=0; i<tokens.length; i++) {
					String[] tokens_ = UtilityFunctions.getTokens(tokens[i], ":", true, true);
					properties_[i] = tokens_[0];
					// For example, properties "a:desc,b" with a null direction give properties_
					// [a, b] and ascending_ [false, true].
					ascending_[i] = tokens_.length > 1 ? tokens_[1].toLowerCase().startsWith(SORT_DIRECTION_ASCENDING) : defaultAscending;
				}
			}
		}

		/**
		 * Shuffling is chosen either by the direction or when the property string yields no
		 * tokens.
		 */
		public boolean isShuffle() {
			return properties_ == null || properties_.length == 0;
		}
		
		/**
		 * Only the parsed arrays are compared, so raw strings that parse alike are equal, for
		 * example "a:ASC" and "a:asc".
		 */
		public boolean equals(Object obj) {
			return obj instanceof SortingMode && 
			       UtilityFunctions.propertiesEqual(properties_,  ((SortingMode)obj).properties_) &&
			       UtilityFunctions.propertiesEqual(ascending_,  ((SortingMode)obj).ascending_);
		}
	}
	
	/**
	 * Lookup method passed to getAvailableEntities. When it is null or empty, fetching passes
	 * null, and remove instead filters the current list.
	 */
	private String method;
	private String criteria;
	private String parameter;
	private DefaulterFormatterPool parameterFormatterPool;
	/**
	 * When false, set, intersection and remove leave the current list alone if their result would
	 * empty it.
	 */
	private boolean applyIfClearsList;
	private SortingMode sortingMode;
	private String actionImplClass;
	/**
	 * Chosen from operationPerformers by the factory. equals compares it by identity, and each
	 * operation has one shared performer instance.
	 */
	private IPerformer performer;
	private String operation;
	/**
	 * Custom-operation plug-in, created lazily by getFunctor.
	 */
	private IDefaulterListActionFunctor functor;
	/**
	 * Failure from creating the functor; it is rethrown on every later call.
	 */
	protected DefaulterException initializationException_;

	private DefaulterBooleanExpressionPool criteriaPool;
	/**
	 * Static table from operation name to performer, filled once in the static block below and
	 * read by the factories.
	 */
	private static Map<String, IPerformer> operationPerformers = new HashMap<String, IPerformer>();

	static {
		operationPerformers.put(OPERATION_TYPE_SET, new IPerformer() {
			public void performAction(DefaulterListAction action, IListEntityDefaulterHelper helper) throws Exception {
				// Candidates replace the whole current list. Filtering is skipped when nothing was
				// fetched.
				List<IListEntity> nueList = fetchEntities(action, helper);
				if (nueList != null && !nueList.isEmpty()) applyCriteria(nueList, action, helper);
				// Example: the fetch gives [A, B] and the criteria reject both. Without
				// applyIfClearsList the current list stays as it was; with it, the list is
				// cleared.
				if (action.applyIfClearsList || (nueList != null && nueList.size() > 0)) {
					List<IListEntity> currentList = helper.getCurrentEntities();
					currentList.clear();
					if (nueList != null && nueList.size() > 0) {
						currentList.addAll(nueList);
					}
				}
			}
		});
		operationPerformers.put(OPERATION_TYPE_APPEND, new IPerformer() {
			public void performAction(DefaulterListAction action, IListEntityDefaulterHelper helper) throws Exception {
				List<IListEntity> currentList = helper.getCurrentEntities();
				List<IListEntity> nueList = fetchEntities(action, helper);
				if (nueList != null && nueList.size() > 0) {
					applyCriteria(nueList, action, helper);
					for (IListEntity element : nueList) {
						// Entries already present by equals are skipped, so appending [B, C] to
						// [A, B] gives [A, B, C].
						if (!currentList.contains(element)) {
							currentList.add(element);
						}
					}
				}
			}
		});
		operationPerformers.put(OPERATION_TYPE_INTERSECTION, new IPerformer() {
			public void performAction(DefaulterListAction action, IListEntityDefaulterHelper helper) throws Exception {
				List<IListEntity> currentList = helper.getCurrentEntities();
				// An empty current list stays empty, since any intersection with it is empty.
				if (currentList.size() > 0) {
					List<IListEntity> nueList = fetchEntities(action, helper);
					if (nueList != null && !nueList.isEmpty()) {
						applyCriteria(nueList, action, helper);
						// Keeps only candidates already present, in the candidates' order. Current
						// [A, B, C] with candidates [C, X, A] gives [C, A].
						for (Iterator<IListEntity> it = nueList.iterator(); it.hasNext(); ) {
							if (!currentList.contains(it.next())) {
								it.remove();
							}
						}
					}
					// If no candidates were fetched, nueList may be null; the list is then cleared
					// only when applyIfClearsList allows it.
					if (action.applyIfClearsList || (nueList != null && nueList.size() > 0)) {
						currentList.clear();
						if (nueList != null && nueList.size() > 0) {
							currentList.addAll(nueList);
						}
					}
				}
			}
		});
		operationPerformers.put(OPERATION_TYPE_REMOVE, new IPerformer() {
			public void performAction(DefaulterListAction action, IListEntityDefaulterHelper helper) throws Exception {
				List<IListEntity> currentList = helper.getCurrentEntities();
				if (currentList.size() > 0) {
					// With a method, the fetched and filtered candidates are removed from the
					// current list.
					if (action.method != null && action.method.length() > 0) {
						List<IListEntity> nueList = fetchEntities(action, helper);
						if (nueList != null && !nueList.isEmpty()) {
							applyCriteria(nueList, action, helper);
							//unless allowed, do not remove anything if the removal would clear the whole list
							if (!action.applyIfClearsList) {
								boolean keepsSomeEntity = false;
								for (IListEntity element : currentList) {
									if (!nueList.contains(element)) {
										keepsSomeEntity = true;
										break;
									}
								}
								if (!keepsSomeEntity) {
									return;
								}
							}
							// Removes every current entry equal to a candidate. Current [A, B, C]
							// with candidates [B] gives [A, C]; candidates [A, B, C] without
							// applyIfClearsList leave the list untouched.
							for (Iterator<IListEntity> it = currentList.iterator(); it.hasNext(); ) {
								if (nueList.contains(it.next())) {
									it.remove();
								}
							}
						}
					} else { //without a method, the criteria filters the current list itself
						// Here the criteria pick entries to keep: applyCriteria drops those that
						// fail, filtering the list in place.
						if (action.applyIfClearsList) {
							applyCriteria(currentList, action, helper);
						} else {
							// A copy is filtered, and the current list is replaced only if at
							// least one entry survives.
							List<IListEntity> nueList = new ArrayList<IListEntity>(currentList);
							applyCriteria(nueList, action, helper);
							if (!nueList.isEmpty()) {
								currentList.clear();
								currentList.addAll(nueList);
							}
						}
					}
				}
			}
		});
		operationPerformers.put(OPERATION_TYPE_SORT, new IPerformer() {
			public void performAction(DefaulterListAction action, IListEntityDefaulterHelper helper) throws Exception {
				List<IListEntity> currentList = helper.getCurrentEntities();
				if (currentList.size() > 0) {
					// With no parsed properties, or a shuffle direction, the order is randomized.
					if (action.sortingMode.isShuffle()) { //shuffle the list
						Collections.shuffle(currentList);
					} else {
						// Compares property by property, swapping the arguments for descending
						// ones, and stops at the first difference. Collections.sort is stable, so
						// fully tied entities keep their relative order.
						Collections.sort(currentList, new Comparator<IListEntity>() {
							public int compare(IListEntity entity1, IListEntity entity2) {
								int c = 0;
								for (int propNum=0; propNum<action.sortingMode.properties_.length; propNum++) {
									String propertyName = action.sortingMode.properties_[propNum];
									c = action.sortingMode.ascending_[propNum]
									        ? UtilityFunctions.compareTo(entity1.getValue(propertyName), 
									        							 entity2.getValue(propertyName))
									        : UtilityFunctions.compareTo(entity2.getValue(propertyName), 
									        							 entity1.getValue(propertyName));
									if (c != 0) {
										break;
									}
								}
								return c;
							}
						});
					}
				}
			}
		});
		operationPerformers.put(OPERATION_TYPE_CUSTOM, new IPerformer() {
			public void performAction(DefaulterListAction action, IListEntityDefaulterHelper helper) throws Exception {
				// A non-empty parameter is formatted against the helper; otherwise the raw value
				// is passed, which may be null or empty.
				String parameterValue = action.parameterFormatterPool != null ? 
									   action.parameterFormatterPool.getReusable(helper).format(helper) : action.parameter;
				// getFunctor creates the plug-in on first use and may rethrow its cached failure.
				action.getFunctor().perform(helper, parameterValue);
			}
		});
	}
	
	/**
	 * Private, so instances come only from the factories, which set the fields after construction.
	 */
	private DefaulterListAction(String comment) throws DefaulterException {
		super(comment);
	}
	
	public Object getActionType() {
		return ACTION_TYPE;
	}

	public Map<Object, Object[]> getFieldsAndValues(IDefaulterDataProvider dataProvider) {
		return null;
	}

	public String getMethod() {
		return method;
	}

	public String getCriteria() {
		return criteria;
	}
	
	public String getParameter() {
		return parameter;
	}

	public boolean isApplyIfClearsList() {
		return applyIfClearsList;
	}
	
	public String getSortProperty() {
		return sortingMode != null ? sortingMode.propertyString_ : null;
	}

	public String getSortDirection() {
		return sortingMode != null ? sortingMode.directionString_ : null;
	}

	public String getActionImplClass() {
		return actionImplClass;
	}

	public IDefaulterListActionFunctor getAction() {
		return functor;
	}

	public DefaulterBooleanExpressionPool getCriteriaPool() {
		return criteriaPool;
	}
	
	public String getOperation() {
		return operation;
	}

	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj instanceof DefaulterListAction) {
			DefaulterListAction another = (DefaulterListAction)obj;
			// operation, the pools and the functor are not compared; different operations still
			// differ through the performer's identity.
			return super.equals(obj) &&
			performer == another.performer &&
			UtilityFunctions.propertiesEqual(method, another.method) &&
			UtilityFunctions.propertiesEqual(criteria, another.criteria) &&
			UtilityFunctions.propertiesEqual(parameter, another.parameter) &&
			UtilityFunctions.propertiesEqual(sortingMode, another.sortingMode) &&
			UtilityFunctions.propertiesEqual(actionImplClass, another.actionImplClass);
		} else {
			return false;
		}
	}
	
	private static List<IListEntity> fetchEntities(DefaulterListAction action, IListEntityDefaulterHelper dr) throws Exception {
		// Formats the parameter when a pool exists and passes the raw value otherwise. An empty
		// method is turned into null.
		String parameterValue = action.parameterFormatterPool != null ? action.parameterFormatterPool.getReusable(dr).format(dr) : action.parameter;
		return action.method != null && action.method.length() > 0 ? dr.getAvailableEntities(action.method, parameterValue) : dr.getAvailableEntities(null, parameterValue);
	}
	
	/**
	 * Removes in place each entity the criteria expression rejects; with no criteria the list is
	 * left as it is.
	 */
	private static void applyCriteria(List<IListEntity> availableEntities, DefaulterListAction action, IListEntityDefaulterHelper dr) throws Exception {
		if (action.criteriaPool != null) {
			for (Iterator<IListEntity> it = availableEntities.iterator(); it.hasNext(); ) {
				// A pooled expression is requested again for each entity.
				if (!dr.evaluateCandidateEntity(it.next(), action.criteriaPool.getReusable(dr))) {
					it.remove();
				}
			}
		}
	}

	protected void performActionImpl(IDefaulterHelper helper) throws Exception {
		// Helpers that are not list-entity helpers fail here with a ClassCastException.
		IListEntityDefaulterHelper dr = (IListEntityDefaulterHelper)helper;
		performer.performAction(this, dr);
	}
	
	/**
	 * The performer is looked up first, and unknown operation names, null included, fail with a
	 * configuration error. Pools are created only for non-empty criteria and parameter, so empty
	 * ones skip filtering and formatting.
	 */
	public static IDefaulterAction createListAction(String operation, String criteria, String method, String parameter, boolean applyIfClearsList, String comment) throws DefaulterException {
		String operation_ = operation;
		DefaulterListAction action = new DefaulterListAction(comment);
		action.operation = operation;
		action.performer = operationPerformers.get(operation);
		if (action.performer == null) throw DefaulterException.createConfigurationError(null, "Unknown operation type specified: " + operation_);
		action.criteria = criteria;
		if (criteria != null && criteria.length() > 0) {
			action.criteriaPool = new DefaulterBooleanExpressionPool(criteria);
		}
		action.method = method;
		action.parameter = parameter;
		if (parameter != null && parameter.length() > 0) {
			action.parameterFormatterPool = new DefaulterFormatterPool(parameter);
		}
		action.applyIfClearsList = applyIfClearsList;
		return action;
	}

	/**
	 * Sort actions use no criteria, method or parameter; properties and direction are parsed at
	 * once into a SortingMode.
	 */
	public static IDefaulterAction createSortListAction(String sortProperty, String sortDirection, String comment) throws DefaulterException {
		DefaulterListAction action = new DefaulterListAction(comment);
		action.operation = OPERATION_TYPE_SORT;
		action.performer = operationPerformers.get(OPERATION_TYPE_SORT);
		action.sortingMode = new SortingMode(sortProperty, sortDirection);
		return action;
	}

	/**
	 * The functor class is only named here; it is instantiated on the first perform.
	 */
	public static IDefaulterAction createCustomListAction(String actionImpl, String parameter, String comment) throws DefaulterException {
		DefaulterListAction action = new DefaulterListAction(comment);
		action.operation = OPERATION_TYPE_CUSTOM;
		action.performer = operationPerformers.get(OPERATION_TYPE_CUSTOM);
		action.actionImplClass = actionImpl;
		action.parameter = parameter;
		if (parameter != null && parameter.length() > 0) {
			action.parameterFormatterPool = new DefaulterFormatterPool(parameter);
		}
		return action;
	}

	/**
	 * Synchronized, so the functor is created once. No initialization call is made on it, and a
	 * null or wrongly typed instance is recorded as an invalid-implementation error for every
	 * later call.
	 */
	protected synchronized IDefaulterListActionFunctor getFunctor() throws DefaulterException {
		if (initializationException_ != null) {
			throw initializationException_;
		}
		if (functor == null) {
			Object action = UtilityFunctions.instantiateObject(actionImplClass);
			if (action instanceof IDefaulterListActionFunctor) {
				functor = (IDefaulterListActionFunctor)action;
			} else {
				initializationException_ = DefaulterException.createInvalidCustomActionImplClassError(actionImplClass);
				throw initializationException_;
			}
		}
		return functor;
	}

	/**
	 * Behavior of one operation, given the action's configuration and the helper whose current
	 * list it changes.
	 */
	private interface IPerformer {
		public void performAction(DefaulterListAction action, IListEntityDefaulterHelper helper) throws Exception;
	}
}
