package com.zalrizo.util.defaulting.pool;

import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.defaulting.DefaulterException;
import com.zalrizo.util.defaulting.IDefaulterDataProvider;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Holds the objects built from one text of a defaulter rule (formats, expressions). They are not
 * thread safe, so each thread gets its own, built once for each fields metadata it meets and
 * reused afterwards.
 */
public abstract class AbstractDefaulterPool<T> {

	private final String text;

	/**
	 * Keys are compared by reference, so equal but distinct metadata objects each get their own
	 * object.
	 */
	private final ThreadLocal<Map<IFieldsMetaData, T>> reusables = new ThreadLocal<Map<IFieldsMetaData, T>>() {
		@Override
		protected Map<IFieldsMetaData, T> initialValue() {
			return new IdentityHashMap<IFieldsMetaData, T>();
		}
	};

	protected AbstractDefaulterPool(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	/**
	 * Returns this thread's object for the fields metadata of the data (none when data is null).
	 */
	public T getReusable(IDefaulterDataProvider data) throws DefaulterException {
		// Null data becomes a null key, which IdentityHashMap accepts, so the object built without
		// metadata is cached too.
		IFieldsMetaData fieldsMetaData = data != null ? data.getFieldsMetaData() : null;
		Map<IFieldsMetaData, T> map = reusables.get();
		T reusable = map.get(fieldsMetaData);
		if (reusable == null) {
			// If create throws, nothing is stored and the next call tries again.
			reusable = create(text, fieldsMetaData);
			map.put(fieldsMetaData, reusable);
		}
		return reusable;
	}

	protected abstract T create(String text, IFieldsMetaData fieldsMetaData) throws DefaulterException;
}
