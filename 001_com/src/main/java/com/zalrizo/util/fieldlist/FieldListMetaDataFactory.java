/*
 * Builds field list metadata objects from XML and keeps them in a static registry keyed by type.
 * Each creation makes a fresh ExtendedClassLoader, optionally extended by the classPath attribute,
 * and loads the class named by metaDataClassName through it. The object is instantiated with its
 * public no-argument constructor, handed the loader, initialized from the same XML and then
 * registered. createMetaData refuses a type that is already registered, while reloadMetaData
 * replaces the existing entry.
 */
package com.zalrizo.util.fieldlist;

import com.zalrizo.util.ExtendedClassLoader;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.log.ILogFacility;
import com.zalrizo.util.xml.XMLData;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

public class FieldListMetaDataFactory {
	protected static Class[] FieldListMetaDataParameterTypes_ = new Class[]{};
	protected static Object[] FieldListMetaDataArguments_ = new Object[]{};
	
	/**
	 * Access goes through the synchronized static methods, which lock the class, so lookups and
	 * registrations do not interleave.
	 */
	protected static Map<Object,IFieldListMetaData> MetaDataRegistry_ = new HashMap<Object,IFieldListMetaData>();
	
	/**
	 * Create MetaData of IFieldListMetaData interface type from the given configuration.
	 * MetaData implementation is loaded as attribute metaDataClassName of metaDataData.
	 */
	public static IFieldListMetaData createMetaData(XMLData metaDataData) {
		return createMetaData(metaDataData, true);
	}
	
	/**
	 * Reload MetaData of IFieldListMetaData interface type from the given configuration.
	 */
	public static IFieldListMetaData reloadMetaData(XMLData metaDataData) {
		return createMetaData(metaDataData, false);
	}
	
	/** Get registered metadata by type. */
	public synchronized static IFieldListMetaData getMetaData(String metadataName) {
		return MetaDataRegistry_.get(metadataName);
	}
	
	/**
	 * The duplicate check uses the type attribute while registration uses getType() of the new
	 * object; for FieldListMetaData both come from the same attribute.
	 */
	protected synchronized static IFieldListMetaData createMetaData(XMLData metaDataData, boolean makeRegistryCheck) {
        // get metadata class name and its classpath
        // create classloader with this classpath
        // load class by name
        // create loaded metadata instance
    	// write this instance into metadata registry

    	String metaDataTypeName = metaDataData.getAttributeStringValue("type");
		if (makeRegistryCheck && MetaDataRegistry_.containsKey(metaDataTypeName)) 
					throw new IllegalStateException("Metadata implementing IFieldListMetaData already exits with type "+metaDataTypeName);
			
	    String metaDataClassName = metaDataData.getAttributeStringValue("metaDataClassName");
	    String classPath = metaDataData.getAttributeStringValue("classPath", null);
	    // A new loader per call, so each metadata object gets its own loader and class path.
	    ExtendedClassLoader classLoader = new ExtendedClassLoader();
	    if (null != classPath) {
	      classLoader.addToClassPath(classPath);
	      getLogFacility().debug().write("ClassPath for "+metaDataTypeName+"--->"+classPath);
	    }
	    
	    try {
	      ILoadableFieldListMetaData metaData = (ILoadableFieldListMetaData) classLoader.loadClass(metaDataClassName)
						.getConstructor(FieldListMetaDataParameterTypes_).newInstance(FieldListMetaDataArguments_);
	      // The loader is set before initialize because FieldListMetaData.initialize loads the
	      // value container and editor classes through it.
	      metaData.setClassLoader(classLoader);
	      metaData.initialize(metaDataData);

	      // Registration happens only after initialize returns, so a failing configuration leaves
	      // the registry unchanged.
	      MetaDataRegistry_.put(metaData.getType(), metaData);
	      return metaData;
		} catch (ClassNotFoundException e) {
				getLogFacility().error().write(e);
				throw new IllegalArgumentException(metaDataClassName + " is not a valid metadata class name.");
		} catch (NoSuchMethodException e) {
				getLogFacility().error().write(e);
				throw new IllegalArgumentException("Metadata implementation " + metaDataClassName + " does not have a public default constructor.");
	    } catch (InvocationTargetException e) {
	    			getLogFacility().error().write(e);
	    			throw new IllegalStateException("Unable to create an metadata instance of "+metaDataClassName+".");
	    } catch (IllegalArgumentException e) {
	    			getLogFacility().error().write(e);
	    			throw new IllegalStateException("Unable to create an metadata instance of "+metaDataClassName+".");
	    } catch (IllegalAccessException e) {
	    			getLogFacility().error().write(e);
	    			throw new IllegalStateException("Unable to create an metadata instance of "+metaDataClassName+".");
	    } catch (InstantiationException e) {
	    			getLogFacility().error().write(e);
	    			throw new IllegalStateException("Unable to create an metadata instance of "+metaDataClassName+".");
	    }
	}

	protected static ILogFacility getLogFacility() {
		return GlobalSystem.getLogFacility();
	}
}
