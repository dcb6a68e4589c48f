/*
 * Describes one remote method call: target reference, method name, parameter types and arguments.
 * It is written and read field by field for transport, and invoke runs it by reflection on the
 * receiving object.
 */
package com.zalrizo.jms.methodinvoke;

import com.zalrizo.util.IExternalizable;
import com.zalrizo.util.UtilityFunctions;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Invocation of some method on particular object
 *
 */
public final class JMSMethodInvocation implements IExternalizable {

    private JMSObjectReference reference;
    private Serializable[] params;
    private Class[] paramTypes;
    private String methodName;

    public JMSMethodInvocation() {
    }

    JMSMethodInvocation( JMSObjectReference reference, String methodName, Class[] paramTypes,
            Serializable[] params ) {
        this.reference = reference;
        this.paramTypes = paramTypes;
        this.params = params;
        this.methodName = methodName;
    }

    final JMSObjectReference getTargetReference() {
        return reference;
    }

    final String getMethodName() {
        return methodName;
    }

    final Class[] getParamTypes() {
        return paramTypes;
    }

    final Serializable[] getParams() {
        return params;
    }

    /**
     * Called only on a server side! Invoke method on target and return a result
     */
    final Object invoke( Object target ) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        Method method;
        try {
            // Methods declared on the exact class, public or not, are tried first. Then public
            // methods found through getMethod are tried, which also covers inherited ones, and a
            // failure there propagates as NoSuchMethodException.
            method = target.getClass().getDeclaredMethod( methodName, paramTypes );
        } catch ( NoSuchMethodException e ) {
            method = target.getClass().getMethod( methodName, paramTypes );
        }
        // A null params array reaches Method.invoke as no arguments, so zero-argument calls work
        // after a round trip.
        return method.invoke( target, (Object[]) params );
    }
    
	@Override
	public final void writeExternal( ObjectOutput out ) throws IOException {
		// The write order is reference, name, types, count, then values, and readExternal must
		// read in exactly this order.
		reference.writeExternal( out);
		UtilityFunctions.writeString( out, methodName);
		out.writeObject( paramTypes);
		// A null array and an empty array are both written as count 0 and both read back as null.
		if ( null == params){
			out.writeInt(0); 
		} else {
			out.writeInt( params.length);
			for( int i=0; i < params.length;i++){
				out.writeObject( params[i]);
			}
		}// end if

	}

	@Override
	public void readExternal( ObjectInput in) throws IOException,ClassNotFoundException {
		readExternal( in, new StringBuilder());
	}
	@Override
	public final void readExternal( ObjectInput in,	StringBuilder sb ) throws IOException, ClassNotFoundException {
		reference = new JMSObjectReference();
		reference.readExternal( in,sb);
		methodName = UtilityFunctions.readString( in, sb);
		paramTypes = (Class[]) in.readObject();
		int count = in.readInt();
		if ( count == 0){
			params = null;
		} else {
			params = new Serializable[count];
			for( int i =0 ; i < count; i++){
				params[i] = (Serializable)in.readObject();
			}
		}
	}
}
