/*
 * Checked exception that pairs a method invocation with the milliseconds waited for its reply. Its
 * message reads like "'foo' method call on [ref] timeout after 5000 msec", and every getter except
 * getTimeout reads from the invocation.
 */
package com.zalrizo.jms.methodinvoke;

/**
 * Exception thrown if the invocation timeout was expired, allows caller to process timeout
 * appropriately
 */
public final class JMSInvokeTimeoutException extends Exception {
	private static final long serialVersionUID = 1L;
	private JMSMethodInvocation invocation;

    /** Milliseconds waited for reply */
    private long timeout;

    public JMSInvokeTimeoutException( JMSMethodInvocation invocation, long timeout) {
        super("'" + invocation.getMethodName()+"' method call on [" + invocation.getTargetReference() +
            "] timeout after "+timeout+" msec" );
        this.invocation = invocation;
        this.timeout = timeout;
    }

    public final JMSObjectReference getReference() {
        return invocation.getTargetReference();
    }

    public final String getMethodName() {
        return invocation.getMethodName();
    }

    public final Class[] getParamTypes() {
        return invocation.getParamTypes();
    }

    public final Object[] getParams() {
       return invocation.getParams();
    }

    public final long getTimeout() {
        return timeout;
    }
}
