/*
 * Times calls made through a dynamic proxy that forwards each call on the given interfaces to a
 * wrapped object. The constructor creates one nanosecond record per method name. The invocation
 * handler looks up the record by name, measures the forwarded call and adds its duration. reset
 * and toString walk all of the records.
 */
package com.zalrizo.util.execstats;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

public class ObjectStatistics<T>{
	private final Class<?>[] interfaces;
	private final T object;
	private final T proxy;
	private final Map<String, ExecStatsRecord<?>> recordsByMethod;

	@SuppressWarnings( "unchecked" )
	public ObjectStatistics( Class<?>[] interfaces, T object ) {
		this.interfaces = interfaces;
		this.object = object;
		this.proxy = (T) Proxy.newProxyInstance( this.object.getClass().getClassLoader(), this.interfaces, new StatisticsInvocationHandler() );
		
		recordsByMethod = new HashMap<>();
		for( Class<?> iface : interfaces ){
			for( Method method : iface.getMethods() ){
				ExecStatsRecordNanos record = ExecStatsRecord.createNanosRecord( object.getClass().getSimpleName() + "." + method.getName() );
				// Records are keyed by name only, so overloaded or same-named methods across
				// interfaces share one record, and the last put replaces the earlier ones.
				recordsByMethod.put( method.getName(), record );
			}
		}
	}

	public T getProxy(){
		return proxy;
	}
	
	public T getObject(){
		return object;
	}
	
	public void reset(){
		for( ExecStatsRecord<?> record : recordsByMethod.values() ){
			record.reset();
		}
	}
	
	public String toString(){
		StringBuilder builder = new StringBuilder();
		for( ExecStatsRecord<?> record : recordsByMethod.values() ){
			builder.append( record.reportState( "    ", true ));
		}
		return builder.toString();
	}
	
	private class StatisticsInvocationHandler implements InvocationHandler{
		@Override
		public Object invoke( Object proxy, Method method, Object[] args ) throws Throwable{
			Object result = null;
			final String methodName = method.getName();
			final ExecStatsRecord<?> record = recordsByMethod.get( methodName );
			// Methods with no record, such as hashCode, equals and toString (which the proxy also
			// routes here unless an interface declares them), are forwarded without timing.
			if(record != null){
				final long startTime = System.nanoTime();
				// If the target throws, its original exception is passed up and no
				// measurement is recorded.
				try{
					result = method.invoke( object, args );
				}catch( InvocationTargetException e ){
					throw e.getCause();
				}
				final long duration = System.nanoTime() - startTime;
				record.processMeasurement( duration );
			}else{
				result = method.invoke( object, args );
			}
			
			
			return result;
		}
	}
}
