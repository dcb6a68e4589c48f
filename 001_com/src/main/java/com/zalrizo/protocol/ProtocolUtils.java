/*
 * Builds protocol components by reflection from configuration. Each create...Spec method reads the
 * "implementation" attribute of an XML element, appends "Spec" and constructs that class with the
 * XML as its only argument. The matching create method then constructs the class named by the
 * spec's getImplementation(). It passes the spec, plus a connection handler for acceptors and
 * connectors. Constructor signatures come from each interface's DEFAULT_CONSTRUCTOR_PARAMS, and
 * every path ends in createInstance.
 */
package com.zalrizo.protocol;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.xml.XMLData;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

public class ProtocolUtils {
	
	/**
	 * The spec class name is derived, not configured: implementation="a.b.Foo" loads
	 * "a.b.FooSpec".
	 */
	public static IAcceptorSpec createAcceptorSpec(XMLData xmlData) {
	    return (IAcceptorSpec) createInstance(xmlData.getAttributeStringValue("implementation") + "Spec", 
	            IAcceptorSpec.DEFAULT_CONSTRUCTOR_PARAMS, new Object[] {xmlData}, IAcceptorSpec.class);
	}

    /**
     * The args array order (spec, then handler) must match IAcceptor.DEFAULT_CONSTRUCTOR_PARAMS,
     * or lookup fails with NoSuchMethodException.
     */
    public static IAcceptor createAcceptor(IAcceptorSpec spec, IConnectionHandler handler) {
        return (IAcceptor) createInstance(spec.getImplementation(), IAcceptor.DEFAULT_CONSTRUCTOR_PARAMS, new Object[] {spec, handler},
                IAcceptor.class);
    }   

    public static IConnectorSpec createConnectorSpec(XMLData xmlData) {
        return (IConnectorSpec) createInstance(xmlData.getAttributeStringValue("implementation") + "Spec", 
                IConnectorSpec.DEFAULT_CONSTRUCTOR_PARAMS, new Object[] {xmlData}, IConnectorSpec.class);
    }

    public static IConnector createConnector(IConnectorSpec spec, IConnectionHandler handler) {
        return (IConnector) createInstance(spec.getImplementation(), IConnector.DEFAULT_CONSTRUCTOR_PARAMS, new Object[] {spec, handler},
                IConnector.class);
    }

    public static IConnectionHandlerSpec createConnectionHandlerSpec(XMLData xmlData) {
        return (IConnectionHandlerSpec) createInstance(xmlData.getAttributeStringValue("implementation") + "Spec", 
                IConnectionHandlerSpec.DEFAULT_CONSTRUCTOR_PARAMS, new Object[] {xmlData}, IConnectionHandlerSpec.class);
    }

    public static IConnectionHandler createConnectionHandler(IConnectionHandlerSpec spec) {
        return (IConnectionHandler) createInstance(spec.getImplementation(), IConnectionHandler.DEFAULT_CONSTRUCTOR_PARAMS, 
                new Object[] {spec}, IConnectionHandler.class);
    }

    public static IProtocolStackSpec createProtocolStackSpec(XMLData xmlData) {
        return (IProtocolStackSpec) createInstance(xmlData.getAttributeStringValue("implementation") + "Spec", 
                IProtocolStackSpec.DEFAULT_CONSTRUCTOR_PARAMS, new Object[] {xmlData}, IProtocolStackSpec.class);
    }
    
    public static IProtocolStack createProtocolStack(IProtocolStackSpec spec) {
        return (IProtocolStack) createInstance(spec.getImplementation(), IProtocolStack.DEFAULT_CONSTRUCTOR_PARAMS,
                new Object[] {spec}, IProtocolStack.class);
    }
    
    public static IProtocolSpec createProtocolSpec(XMLData xmlData) {
        return (IProtocolSpec) createInstance(xmlData.getAttributeStringValue("implementation") + "Spec", 
                IProtocolSpec.DEFAULT_CONSTRUCTOR_PARAMS, new Object[] {xmlData}, IProtocolSpec.class);
    }

    public static IProtocol createProtocol(IProtocolSpec spec) {
        return (IProtocol) createInstance(spec.getImplementation(), IProtocol.DEFAULT_CONSTRUCTOR_PARAMS, new Object[] {spec}, 
                IProtocol.class);
    }
    
    /**
     * Turns each checked reflection exception into an unchecked IllegalStateException, so none of
     * the create methods declare throws. Each exception is first written to the error log; the new
     * exception carries only a message, so the stack trace survives only in the log. outerType is
     * used only to word the messages.
     */
    protected static Object createInstance(String className, Class<?>[] paramTypes, Object[] args, Class outerType) {
        try {
            return UtilityFunctions.createInstance(className, paramTypes, args);
        } catch (ClassNotFoundException cnfe) {
            GlobalSystem.getLogFacility().error().write(cnfe);
            throw new IllegalStateException("Cannot find " + outerType + " implementation " + className);
        } catch (NoSuchMethodException nsme) {
            GlobalSystem.getLogFacility().error().write(nsme);
            // Arrays.asList renders the expected parameter types as a readable list, e.g. "[class
            // X, interface Y]".
            throw new IllegalStateException(className + " does not have a public constructor which takes " + Arrays.asList(paramTypes));
        } catch (InvocationTargetException ite) {
            // InvocationTargetException means the constructor was found and called but threw; the
            // real failure is wrapped inside it.
            GlobalSystem.getLogFacility().error().write(ite);
            throw new IllegalStateException(className + " constructor which takes " + Arrays.asList(paramTypes) + " has failed");
        } catch (IllegalAccessException iae) {
            GlobalSystem.getLogFacility().error().write(iae);
            throw new IllegalStateException(className + " constructor which takes " + Arrays.asList(paramTypes) + " must be public");
        } catch (InstantiationException ie) {
            GlobalSystem.getLogFacility().error().write(ie);
            throw new IllegalStateException("Unable to instantiate " + className + " implementation of " + outerType);
        }
    }
}
