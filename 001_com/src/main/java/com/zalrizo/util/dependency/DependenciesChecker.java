/*
 * Checks that each entity depends only on ids in a given set and that no chain of dependencies
 * loops, then orders the entities so that dependencies come before the entities that need them.
 * checkDependencyPath walks depth-first from a root and keeps the current path in an array that is
 * shared across the recursion; it throws when an id repeats on that path or when an entity names
 * dependencies outside the set. An extractor result of null means the entity depends on every
 * other id in the set. The two build methods validate each entity, wrap it in an EntityDescriptor,
 * push priorities down the dependency links with propagatePriorities, and sort the descriptors.
 */
package com.zalrizo.util.dependency;

import com.zalrizo.directory.DirectorySystem;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.map.OrderedMap;

import java.util.Arrays;
import java.util.Iterator;

/**
 * This class is intended to analyze whether a list of identifiers represents 
 * dependencies between entities identified by these identifiers and allows 
 * to generate an execution order for entities.
 */
public class DependenciesChecker
{
	/**
	 * Type label passed into every exception this checker throws; the default instance uses
	 * "entity".
	 */
	private String  entityType;
	
	private static DependenciesChecker  defaultInstance;
	
	
	/**
	 * Creates one shared instance on first use, with type "entity". The method is synchronized so
	 * that concurrent first calls get the same object.
	 */
	public static synchronized DependenciesChecker getDefaultInstance() {
		if (defaultInstance == null) {
			defaultInstance = new DependenciesChecker();
		}
		return defaultInstance;
	}

	protected DependenciesChecker() {
		this("entity");
	}

	public DependenciesChecker(String entityType) {
		if (entityType == null) {
			throw new IllegalArgumentException("Entity type cannot be null");
		}
		this.entityType = entityType;
	}
	
	/**
	 * Each id is walked as a root, with the whole array as the allowed set.
	 */
	public void checkDependencies(Object[] entityIds, IDependenciesExtractor dependencyExtractor) throws EntityNotFoundException, ExtraDependenciesException, CyclicDependenciesException {
		for (Object entityId : entityIds) {
			checkDependencies(entityId, entityIds, dependencyExtractor);
		}
	}
	
	/**
	 * The path buffer gets one slot for each allowed id.
	 */
	public void checkDependencies(Object entityId, Object[] baseIds, IDependenciesExtractor dependencyExtractor) throws EntityNotFoundException, ExtraDependenciesException, CyclicDependenciesException {
		Object[]  checkPath = new Object[baseIds.length];
		checkDependencyPath(baseIds, checkPath, entityId, 0, dependencyExtractor);
	}

	/**
	 * Example: A depends on [B], B on [C], and C on an empty array. Propagation raises B to 1 and
	 * C to 2, so sorting gives C, B, A. Any exception from the check stops the build.
	 */
	public Object[] buildDependencyOrder(Object[] entityIds, IDependenciesExtractor dependencyExtractor) throws EntityNotFoundException, ExtraDependenciesException, CyclicDependenciesException {
		OrderedMap entities = new OrderedMap(entityIds.length);
		Object[] checkDependencyChain = new Object[entityIds.length];
		for (int ii = 0; ii < entityIds.length; ii++) {
			checkDependencyPath(entityIds, checkDependencyChain, entityIds[ii], 0, dependencyExtractor);
			EntityDescriptor ed = EntityDescriptor.create(entityIds[ii], dependencyExtractor);
			entities.add(entityIds[ii], ed);
		}
		// Every entity starts a propagation in input order. Each call recurses through all
		// dependencies, so an entity ends with a priority equal to the length of the longest chain
		// of dependents leading to it.
		Iterator iter = entities.keyIterator();
		while (iter.hasNext()) {
			propagatePriorities(entities, entityIds, iter.next());
		}
		Object[] arrEntities = entities.values().toArray();
		// compareTo puts higher priorities first, so dependencies precede their dependents.
		Arrays.sort(arrEntities);
		Object[] res = new Object[arrEntities.length];
		int ii = 0;
		for (Object ed : arrEntities) {
			res[ii++] = ((EntityDescriptor)ed).getEntityId();
		}
		return res;
	}
	
	/**
	 * Works like buildDependencyOrder, except that an id whose check or descriptor lookup throws a
	 * DependencyException is left out of the result instead of aborting the build.
	 */
	public Object[] buildErrorFreeDependencyOrder(Object[] entityIds, IDependenciesExtractor dependencyExtractor) {
		OrderedMap entities = new OrderedMap(entityIds.length);
		Object[] checkDependencyChain = new Object[entityIds.length];
		for (int ii = 0; ii < entityIds.length; ii++) {
			try {
				checkDependencyPath(entityIds, checkDependencyChain, entityIds[ii], 0, dependencyExtractor);
				EntityDescriptor ed = EntityDescriptor.create(entityIds[ii], dependencyExtractor);
				entities.add(entityIds[ii], ed);
			}
			catch (DependencyException de) {
				// swallow it
			}
		}
		Iterator iter = entities.keyIterator();
		while (iter.hasNext()) {
			propagatePriorities(entities, entityIds, iter.next());
		}
		Object[] arrEntities = entities.values().toArray();
		Arrays.sort(arrEntities);
		Object[] res = new Object[arrEntities.length];
		int ii = 0;
		for (Object ed : arrEntities) {
			res[ii++] = ((EntityDescriptor)ed).getEntityId();
		}
		return res;
	}
	
	/**
	 * Raises each dependency of currId to at least currId's priority + 1, then repeats the step
	 * from each dependency. The absence of cycles, which the earlier checks enforce, lets this
	 * recursion end.
	 */
	private static void propagatePriorities(OrderedMap entities, Object[] entityIds, Object currId) {
		int ii;
		EntityDescriptor ce = (EntityDescriptor)entities.get(currId);
		Object[] currDependencies = ce.getDependencies();
		if (currDependencies == null) {
			// dependent from all!
			currDependencies = new Object[entityIds.length - 1];
			ii = 0;
			for (Object id : entityIds) {
				if (!currId.equals(id)) {
					currDependencies[ii++] = id;
				}
			}
		}
		for (ii = 0; ii < currDependencies.length; ii++) {
			((EntityDescriptor)entities.get(currDependencies[ii])).increasePriorityWithBase(ce.getPriority());
		}
		for (ii = 0; ii < currDependencies.length; ii++) {
			propagatePriorities(entities, entityIds, currDependencies[ii]);
		}
	}
	
	/**
	 * Depth-first walk in which startFrom is the depth of currId. If currId is already in slots
	 * 0..startFrom-1, the path plus currId is thrown as the cycle; otherwise currId is recorded
	 * and each of its dependencies is visited one level deeper.
	 */
	private void checkDependencyPath(Object[] baseEntityIds, Object[] checkDependencyChain, Object currId, int startFrom, IDependenciesExtractor dependencyExtractor) throws EntityNotFoundException, ExtraDependenciesException, CyclicDependenciesException {
		int ii;
		for (ii = 0; ii < startFrom; ii++) {
			if (checkDependencyChain[ii].equals(currId)) {
				Object[] cdeps = new Object[startFrom + 1];
				System.arraycopy(checkDependencyChain, 0, cdeps, 0, cdeps.length - 1);
				cdeps[startFrom] = currId;
				throw new CyclicDependenciesException(entityType, cdeps);
			}
		}
		// Slots past startFrom may still hold ids from earlier branches, but the scan above reads
		// only slots 0..startFrom-1.
		checkDependencyChain[startFrom] = currId;
		Object[] entityDeps = dependencyExtractor.getDependencies(currId);
		if (entityDeps == null) {
			// dependent from all!
			for (ii = 0; ii < baseEntityIds.length; ii++) {
				if (!baseEntityIds[ii].equals(currId)) {
					checkDependencyPath(baseEntityIds, checkDependencyChain, baseEntityIds[ii], startFrom + 1, dependencyExtractor);
				}
			}
		}
		else {
			// The error is reported against checkDependencyChain[0], the root of the walk, rather
			// than against currId.
			Object[] extraDeps = UtilityFunctions.excludeFromArray(entityDeps, baseEntityIds);
			if (extraDeps.length > 0) {
				throw new ExtraDependenciesException(entityType, checkDependencyChain[0], extraDeps);
			}
			for (Object dep : entityDeps) {
				checkDependencyPath(baseEntityIds, checkDependencyChain, dep, startFrom + 1, dependencyExtractor);
			}
		}
	}
	
	/**
	 * Holds one entity's id, its dependency list, its dependency count and the priority raised
	 * during propagation. Its ordering decides the final sequence.
	 */
	private static class EntityDescriptor implements Comparable<EntityDescriptor>
	{
		public static final int DEPENDS_FROM_ALL = -1;
		
		Object  entityId_;
		int  priority_;
		Object[]  dependencies_;
		int  dependenciesCount_;
		
		static EntityDescriptor create(Object entityId, IDependenciesExtractor dependencyExtractor) throws EntityNotFoundException {
			EntityDescriptor res = new EntityDescriptor();
			res.entityId_ = entityId;
			res.priority_ = 0;
			res.dependencies_ = dependencyExtractor.getDependencies(entityId);
			// An entity whose dependencies are null gets a count of -1. At equal priority it
			// therefore sorts ahead of entities that have zero or more dependencies.
			res.dependenciesCount_ = res.dependencies_ == null ? DEPENDS_FROM_ALL : res.dependencies_.length;
			return res;
		}
		
		public Object getEntityId() {
			return entityId_;
		}
		
		public int getPriority() {
			return priority_;
		}
		
		public Object[] getDependencies() {
			return dependencies_;
		}
		
		public int getDependenciesCount() {
			return dependenciesCount_;
		}
		
		public void increasePriorityWithBase(int basePriority) {
			if (priority_ == DEPENDS_FROM_ALL) {
				return;
			}
			if (basePriority + 1 > priority_) {
				priority_ = basePriority + 1;
			}
		}

		/**
		 * Sorts by descending priority; among equal priorities, the entity with fewer dependencies
		 * comes first.
		 */
		public int compareTo(EntityDescriptor ed) {
			int res = ed.priority_ - priority_;
			if (res == 0) {
				res = dependenciesCount_ - ed.dependenciesCount_;
			}
			return res;
		}

		public String toString() {
			return "id: " + getEntityId() + " [" + getPriority() + "/" + getDependenciesCount() + "]";
		}
	}
	
	/**
	 * In this sample, B and D have null dependencies, so B depends on A. The walk from A then
	 * finds the cycle A, C, B, A, buildDependencyOrder throws CyclicDependenciesException, and the
	 * catch prints it.
	 */
	public static void main(String[] args) {
		try {
			// the directory folder is set with -Ddirectory=<folder>
			DirectorySystem.initializeDefault(System.getProperty("directory", "C:\\Vendor\\Projects\\Releases\\Vendor\\TMS_DEV\\release\\backend\\Directory"));
			String[] ids = new String[]{"A", "B", "C", "D"};
			System.out.println("calculation order is " + Arrays.asList(DependenciesChecker.getDefaultInstance().buildDependencyOrder(ids, new IDependenciesExtractor()
				{
					public Object[] getDependencies(Object entityId) throws EntityNotFoundException
					{
						if (entityId.equals("A")) {
							return new String[]{"C"};
						}
						else if (entityId.equals("C")) {
							return new String[]{"B"};
						}
						else {
							return null;
						}
					}
				})));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
