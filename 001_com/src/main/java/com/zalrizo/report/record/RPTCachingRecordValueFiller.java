/*
 * Record value filler that resolves Key field keys to record field indexes once and reuses them,
 * while other keys are resolved against the context on every call.
 */
package com.zalrizo.report.record;

import com.zalrizo.util.IValueFiller;
import com.zalrizo.util.text.ICompoundValueFiller;
import com.zalrizo.util.value.Value;

import java.util.Arrays;

public class RPTCachingRecordValueFiller extends RPTRecordFieldValueFiller implements ICompoundValueFiller {

	private int[] fieldIndexCache;
	private int cacheCapacity;
	
	
	public RPTCachingRecordValueFiller(int cacheCapacity) {
		this.cacheCapacity = cacheCapacity;
	}
	
	public void reset(){
		fieldIndexCache = null;
	}
	
	@Override
	protected IValueFiller getFillerOfRecord(){	
		return null;
	}

	
	/**
	 * Each Key's index must be non-negative and below cacheCapacity. A result of -1 is not kept
	 * and is looked up again; kept entries serve any later context until reset clears them.
	 */
	@Override
	protected int getFieldIndex(IRPTRecordContext context, Object fieldKey){
		if(fieldKey instanceof Key){
			// lazily created cache of resolved field indexes, -1 marks unresolved
			if(fieldIndexCache == null){
				fieldIndexCache = new int[cacheCapacity];
				Arrays.fill(fieldIndexCache, -1);
			}
			Key key = (Key)fieldKey;
			int index = key.getIndex();
			if(fieldIndexCache[index] == -1)
				fieldIndexCache[index] = context.getFieldIndex(key.getIdentifier());
			return fieldIndexCache[index];
		}
		return context.getFieldIndex(fieldKey);
	}
	
	@Override
	public boolean fillValueWithCompoundKey(Key key, Value value){
		return fillValue(key, value);
	}
}
