/*
 * Pattern backed by a map from key to item; getPatternItem returns the map's value, so an absent
 * key gives null, which the matchers treat as no item at that key.
 */
package com.zalrizo.util.patternmatcher;

import com.zalrizo.util.IExternalizable;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Map;

public class DefaultPattern<K,I> implements IExternalizable, IPattern<K,I> {
	// map containing pairs (key,item)
	protected Map<K,I> keyItems_;

	public DefaultPattern() {
	    this(null);
	}

	public DefaultPattern(Map<K,I> keyItems) {
	    setItems(keyItems);
	}

	public void setItems(Map<K,I> keyItems) {
	    this.keyItems_ = keyItems;
	}

	/**
	 * Needs a map set first; the no-argument constructor leaves it null until setItems or
	 * readExternal is called.
	 */
	public I getPatternItem(K key) {
	    return keyItems_.get(key);
	}

	public String toString() {
		return keyItems_ != null ? keyItems_.toString() : "null";
	}

    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeObject(keyItems_);
    }

    /**
     * Delegates with a fresh StringBuilder, which this class's overload does not read.
     */
    public final void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        readExternal(in, new StringBuilder());
    }
    
    public void readExternal(ObjectInput in, StringBuilder byteArrayHolder) throws IOException, ClassNotFoundException {
    	keyItems_ = (Map<K,I>) in.readObject();
    }
}
