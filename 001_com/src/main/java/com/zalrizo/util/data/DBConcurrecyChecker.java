package com.zalrizo.util.data;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.ReflectionUtils;
import com.zalrizo.util.UtilityFunctions;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * A DB connection wrapper class for finding concurrency issues
 * related to access to the one nested DB connection object 
 * from the multiple threads
 * 
 *
 */
public class DBConcurrecyChecker implements InvocationHandler {
    /**
     * One context is shared by a connection and every statement and result set proxied from it, so
     * a call on any of them by another thread is detected.
     */
    private static class CallingContext {
        public volatile Thread callingThread_;    // thread which has started call to this connection (we assume that JDBC objects can be called from only one thread)
        public volatile String stackDump_;        // initial stack trace which lead to this or child connection/statement call 
    }
    
    private Object target;
    
    private CallingContext context;
    
    public DBConcurrecyChecker(Object target) {
        this(target, new CallingContext());
    }

    public DBConcurrecyChecker(Object target, CallingContext context) {
        this.target = target;
        this.context = context;
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // when toplevel call is made with this connection we have to
        // check thread correctness
        boolean clearedThread = false;
        // The first call, with no call in progress, claims the context and records where it
        // started. Nested calls from the same thread pass through unchanged.
        if(context.callingThread_ == null) {
            context.callingThread_ = Thread.currentThread();
            context.stackDump_ = UtilityFunctions.exceptionToString(new Exception());
            clearedThread = true;
        } else
            if(context.callingThread_ != Thread.currentThread()) {
                GlobalSystem.getLogFacility().error().write(new Object[]{"JDBC concurrent access is possible. Thread dumps are:\n",
                    "1st thread is '" + context.callingThread_.getName() + "':\n", context.stackDump_,
                    "2nd thread is '" + Thread.currentThread().getName() + "':\n", new Exception()});
            }
        Object result = null;
        try {
            /* Invoke the desired method on the wrapped object transferring
             * it the arguments */
            result = method.invoke(target, args);
        } catch(InvocationTargetException e) {
            // Rethrows the driver's own exception instead of the reflection wrapper, so callers
            // see the same SQLException as without the proxy.
            if(clearedThread)
                context.callingThread_ = null;
            throw e.getTargetException();
        }
        
        // Post-operation processing - wrap Statement/ResultSet instances if needed
        Class<?> returnType = method.getReturnType();
        if(result != null && (Statement.class.isAssignableFrom(returnType) || ResultSet.class.isAssignableFrom(returnType))) {
            // Returned statements and result sets are wrapped with the same context, so their
            // calls are checked against the same owning thread.
            result = Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), 
                    ReflectionUtils.getAllImplementedInterfaces(result.getClass()), 
                    new DBConcurrecyChecker(result, context));
        }
        
        // clear calling thread info after the top-level call has completed
        if(clearedThread)
            context.callingThread_ = null;

        return result;
    }
    
    public String toString() {
        return getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(this));
    }
}
