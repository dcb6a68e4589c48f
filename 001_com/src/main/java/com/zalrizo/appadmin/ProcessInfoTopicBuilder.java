package com.zalrizo.appadmin;

import com.zalrizo.jms.JMSDestinationNameBuilder;
import com.zalrizo.jms.JMSDestinationNameFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * ProcessInfoTopicBuilder is a ChainTopicBuilder which prepends the type, name and handle arguments
 * to any arguments that are passed in. It is used to produce the topic names that the ProcessOperator
 * uses for the distribution of process info messages.
 */
public class ProcessInfoTopicBuilder extends ChainTopicBuilder {
    /**
     * String to add to the arguments list after the type argument
     */
    private String name = null;
    /**
     * String to add to the arguments list after the name argument
     */
    private String handle = null;
    /**
     * String to add first to the arguments list
     */
    private String type = null;
    
    /**
     * Create a ProcessInfoTopicBuilder that prepends the specified type to the normal set of
     * arguments used by Appadmin.
     *
     * @param type 		String to add to the arguments list prior to the normal arguments
     * @param nameFactory   factory used to build the destination names
     */
    public ProcessInfoTopicBuilder(String type, JMSDestinationNameFactory nameFactory) {
        // With name and handle null, only the type is prefixed.
        this(type, nameFactory, null, null);
    }
    
    /**
     * Create a ProcessInfoTopicBuilder that prepends the specified type, name and handle
     * to the normal set of arguments used by Appadmin.
     *
     * @param type 		String to add to the arguments list prior to the normal arguments
     * @param name 		String to add to the arguments list prior to the normal arguments
     * @param handle 	String to add to the arguments list prior to the normal arguments
     * @param nameFactory   factory used to build the destination names
     */
    public ProcessInfoTopicBuilder(String type, JMSDestinationNameFactory nameFactory, String name, String handle) {
    		super( nameFactory );
        this.type = type;
        this.name = name;
        this.handle = handle;
    }

    /**
     * Create a ProcessInfoTopicBuilder that prepends the specified type to the normal set of
     * arguments used by Appadmin.
     *
     * @param type 		String to add to the arguments list prior to the normal arguments
     * @param nameBuilder   builder used to build the destination names
     */
    public ProcessInfoTopicBuilder(String type, JMSDestinationNameBuilder nameBuilder) {
        this(type, nameBuilder, null, null);
    }
    
    /**
     * Create a ProcessInfoTopicBuilder that prepends the specified type, name and handle
     * to the normal set of arguments used by Appadmin.
     *
     * @param type 		String to add to the arguments list prior to the normal arguments
     * @param name 		String to add to the arguments list prior to the normal arguments
     * @param handle 	String to add to the arguments list prior to the normal arguments
     * @param nameBuilder   builder used to build the destination names
     */
    public ProcessInfoTopicBuilder(String type, JMSDestinationNameBuilder nameBuilder, String name, String handle) {
    		super( nameBuilder );
        this.type = type;
        this.name = name;
        this.handle = handle;
    }

    /**
     * Prepends the prefix arguments before building the name.
     */
    public String buildDestinationName( Object[] args ) {
		// The resulting name is built from type, name, handle and then the caller's arguments, in
		// that order.
		return super.buildDestinationName( withPrefixArgs( args ) );
    }

	/**
	 * @see com.zalrizo.jms.JMSDestinationNameFactory#buildDestinationNameArray(java.lang.Object[])
	 */
	public Object[] buildDestinationNameArray(Object[] args) {
		return super.buildDestinationNameArray( withPrefixArgs( args ) );
	}

	/** 
	 * Given an array of Objects, return a new array with the prefix arguments added.
	 * Implementation note: the args array may be immutable.
	 * @param args the parameters to modify
	 * @return the modified parameters
	 */
	private final Object[] withPrefixArgs( Object[] args ) {
		Object[] prefixedArgs = null;
		
		int reservedSlots = 0;
		
		// Only non-null, non-empty prefixes take a slot. For example, type "t", name null, handle
		// "h" and args {a, b} give {t, h, a, b}, a length of 4.
		if ( null != type && 0 != type.length() ) reservedSlots++;
		if ( null != name && 0 != name.length() ) reservedSlots++;
		if ( null != handle && 0 != handle.length() ) reservedSlots++;
		
		int processingIndex = 0;
		
		if ( null != args && 0 < args.length ) {
			// A new array is always built and the caller's array is only read, because it may be
			// immutable.
			prefixedArgs = new Object[ args.length + reservedSlots ];
			
			{
				if ( null != type && 0 != type.length() ) prefixedArgs[ processingIndex++ ] = type;
				if ( null != name && 0 != name.length() ) prefixedArgs[ processingIndex++ ] = name;
				if ( null != handle && 0 != handle.length() ) prefixedArgs[ processingIndex++ ] = handle;
				// At this point processingIndex equals reservedSlots, so the arguments land
				// directly after the prefixes.
				System.arraycopy( args, 0, prefixedArgs, processingIndex, args.length );
			}
		} else {
			// With no arguments the result holds only the prefix values.
			prefixedArgs = new Object[ reservedSlots ];
			
			prefixedArgs[ processingIndex++ ] = type;
			if ( null != name && 0 != name.length() ) prefixedArgs[ processingIndex++ ] = name;
			if ( null != handle && 0 != handle.length() ) prefixedArgs[ processingIndex ] = handle;
		}
		
		return prefixedArgs;
	}
	
    /**
     * Prepends the prefix arguments before building the name.
     */
    public String buildDestinationName( List argsList ) {
		// The prefixed list is passed to the super List overload, so the prefixes come before the
		// caller's entries.
		return super.buildDestinationName( buildDestinationNameList( argsList ) );
    }

	/**
	 * @see com.zalrizo.jms.JMSDestinationNameFactory#buildDestinationNameList(java.util.List)
	 */
	public List buildDestinationNameList(List argsList) {
		// argsList must be non-null and is never modified. The list handed on is a fixed-size view
		// over the new prefixed array.
		return super.buildDestinationNameList( Arrays.asList( withPrefixArgs( argsList.toArray() ) ) );
	}

	/** 
	 * Given a List of arguments, insert the prefix arguments at its start and return it.
	 * A new list is created when the given one is null.
	 * 
	 * @param args the list to modify
	 */
	private final List withPrefixList( List args ) {
		int processingIndex = 0;
		
		if ( null == args ) {
			args = new ArrayList(3);
		}
		
		args.add( processingIndex++, type );
		if ( null != name && 0 != name.length() ) args.add( processingIndex++, name );
		if ( null != handle && 0 != handle.length() ) args.add( processingIndex, handle );
		
		return args;
	}
}
