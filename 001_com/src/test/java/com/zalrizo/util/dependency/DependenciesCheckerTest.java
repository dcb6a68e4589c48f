/*
 * Builds an IDependenciesExtractor from short strings and checks three things in
 * DependenciesChecker: the order it builds, the cycle it reports, and the dependencies outside the
 * id set that it reports.
 */
package com.zalrizo.util.dependency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * Entities are ordered so that each comes after those it depends on; a cycle or a dependency
 * outside the set is reported with the entities concerned.
 */
public class DependenciesCheckerTest {

	/**
	 * Each string is entity:dependencies. An asterisk maps to null, an empty part to an empty
	 * array, and anything else to a comma-separated list. Splitting with limit -1 keeps the empty
	 * part of B: instead of dropping it.
	 */
	private static IDependenciesExtractor extractor(final String... deps) {
		final Map<Object, Object[]> map = new HashMap<Object, Object[]>();
		for (String dep : deps) {
			String[] parts = dep.split(":", -1);
			map.put(parts[0], parts[1].equals("*") ? null : parts[1].isEmpty() ? new Object[0] : parts[1].split(","));
		}
		return new IDependenciesExtractor() {
			public Object[] getDependencies(Object entityId) {
				return map.get(entityId);
			}
		};
	}

	@Test
	public void ordersEntitiesAfterTheirDependencies() throws Exception {
		Object[] ids = {"A", "B", "C", "D"};
		// B needs nothing, C needs B, and A needs C. D's null list adds no constraint here, so the
		// order is B, C, A, D.
		Object[] order = new DependenciesChecker("report").buildDependencyOrder(ids, extractor("A:C", "C:B", "B:", "D:*"));
		assertEquals(Arrays.asList("B", "C", "A", "D"), Arrays.asList(order));
	}

	@Test
	public void cyclesAndExtraDependenciesAreReported() throws Exception {
		Object[] ids = {"A", "B", "C", "D"};
		try {
			// The only change from the ordering test is B's null list. The checker then reports
			// the cycle path A, C, B, A in its message.
			DependenciesChecker.getDefaultInstance().buildDependencyOrder(ids, extractor("A:C", "C:B", "B:*", "D:*"));
			fail("cycle not found");
		} catch (CyclicDependenciesException e) {
			assertEquals("Entity dependencies are cyclic: A, C, B, A", e.getMessage());
		}
		try {
			// C depends on X, which is not among the ids, so checkDependencies reports X as the
			// only extra dependency.
			new DependenciesChecker("report").checkDependencies(ids, extractor("A:C", "C:X", "B:", "D:"));
			fail("dependency outside the set accepted");
		} catch (ExtraDependenciesException e) {
			assertEquals(Arrays.asList("X"), Arrays.asList(e.getExtraDependencies()));
		}
	}
}
