/*
 * Holds one shared storage; getInstance returns that same object, typed for whatever value type
 * the caller names.
 */
package com.zalrizo.protocol.fast.service.serializer;

public  class SingletonStorage<V> extends ObjectByIdStorage<V>{
	
	public static  SingletonStorage INSTANCE = new SingletonStorage();
	private SingletonStorage() {}
	@SuppressWarnings("unchecked")
	public static <V> SingletonStorage<V> getInstance(){
		return INSTANCE;
	}	
}
