/*
 * Caches the fields of one symbol's quote by tag and records the query id of the subscription that
 * feeds it. getField first checks the cache and, on a miss, asks the createField hook for a new
 * field, then stores it. Later lookups for that tag are served from the cache.
 */
package com.zalrizo.util.comstock.ctf;

import com.zalrizo.util.comstock.IField;
import com.zalrizo.util.comstock.IFieldProvider;
import com.zalrizo.util.comstock.Symbol;
import com.zalrizo.util.map.IntToObjectHashMap;

public class CTFQuote implements IFieldProvider {

	protected long subscribtionQueryId_;
	protected Symbol symbol_;
	protected IntToObjectHashMap fieldMap_ = new IntToObjectHashMap();

	public CTFQuote(Symbol symbol) {
		super();
		symbol_ = symbol;
	}

	@Override
	public void setField(IField field) {
		fieldMap_.put(field.getTag(), field);
	}

	/**
	 * A field made by createField is stored through setField, so the hook runs at most once for a
	 * tag while it returns non-null.
	 */
	@Override
	public IField getField(int tag) {
		IField field = (IField) fieldMap_.get(tag);
		if (field == null) {
			field = createField(tag);
			if (field != null) {
				setField(field);
			}
		}
		return field;
	}

	public IField[] getFields() {
		// Returns a new array of the fields cached at call time, in map order.
		return (IField[]) fieldMap_.values().toArray(new IField[fieldMap_.size()]);
	}

	protected IField createField(int tag) {
		// By default no field is created; until a subclass overrides this, getField returns null.
		return null;
	}

	public void setSubscriptionQueryId(long subscribtionQueryId) {
		subscribtionQueryId_ = subscribtionQueryId;
	}
	
	public long getSubscriptionQueryId() {
		return subscribtionQueryId_;
	}

	@Override
	public String toString() {
		return "CTFQuote [" + symbol_ + "]";
	}

}
