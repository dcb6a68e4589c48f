/*
 * Hands out facet keys as consecutive array indices and builds storages backed by an Object array
 * with one slot per key issued. All keys must exist before the first createStorage call; later
 * createKey calls throw IllegalStateException, so each storage covers every key.
 */
package com.zalrizo.util.facet;

/**
 * <code>ObjectArrayFacetManager</code> uses Object array to implement the <code>IFacetStorage</code> interface
 * 
 */
public class ObjectArrayFacetManager implements IFacetManager {
	private int keyCount = 0;
	private boolean storageCreated = false;

	@Override
	public <V> IFacetKey<V> createKey(Object belongTo, Class<V> valueType) {
		if (storageCreated) {
			throw new IllegalStateException();
		}
		// Indices start at 0: three keys get 0, 1 and 2, and storages created afterwards hold
		// three slots.
		int id = keyCount++;
		return new Key<V>(id);
	}

	@Override
	public IFacetStorage createStorage() {
		this.storageCreated = true;
		return new Storage(this.keyCount);
	}

	private static class Key<V> implements IFacetKey<V> {
		private final int index;

		public Key(int index) {
			this.index = index;
		}
	}

	private static class Storage implements IFacetStorage {
		private Object[] values;

		public Storage(int size) {
			this.values = new Object[size];
		}

		@Override
		public <V> V getInfo(IFacetKey<V> key) {
			return (V) this.values[((Key<V>) key).index];
		}

		@Override
		public <V> void setInfo(IFacetKey<V> key, V value) {
			this.values[((Key<V>) key).index] = value;
		}
	}
}
