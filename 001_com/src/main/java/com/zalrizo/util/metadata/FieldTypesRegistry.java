package com.zalrizo.util.metadata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** Registry of classes of field data and their corresponding metadata classes.
 */
public class FieldTypesRegistry {
	/**
	 * Created eagerly when the class loads; the map below is not synchronized, so concurrent
	 * registration needs outside locking.
	 */
	private static FieldTypesRegistry instance = new FieldTypesRegistry();

	public static FieldTypesRegistry getInstance() {
		return instance;
	}

	private Map fieldClassesByMetaDataClass = new HashMap();

	/** Adds mapping of a fieldClass to a metaDataClass to the registry.
	 * @param fieldClass field class to register (ignored if null)
	 * @param metaDataClass metadata class the field class belongs to
	 * */
	public void registerFieldAndMetaData(Class fieldClass,
			Class metaDataClass) {
		// All field classes registered for one metadata class share one item; a null fieldClass
		// still creates an empty item for that metadata class.
		FieldMetaDataItem item = (FieldMetaDataItem)fieldClassesByMetaDataClass.get(metaDataClass);
		if(item != null) {			
			item.registerFieldClass(fieldClass);
		} else {
			FieldMetaDataItem newItem = new FieldMetaDataItem(fieldClass, metaDataClass);
			fieldClassesByMetaDataClass.put(metaDataClass, newItem);
		}
	}

	/** Returns metaDataClasses that are assignable to supplied metaDataClass.
	 * @param metaDataClass base metadata class
	 * @return registered metadata classes assignable to it
	 */ 
	public Class[] getFieldMetaDataClasses(Class metaDataClass) {
		List classes = new ArrayList();
		// The result holds every registered metadata class that is metaDataClass or a subtype of
		// it; a null metaDataClass throws NullPointerException.
		for (Iterator i=fieldClassesByMetaDataClass.keySet().iterator(); i.hasNext();){
			Class cls = (Class) i.next();
			if(metaDataClass.isAssignableFrom(cls)) 
				classes.add(cls);
		}
				
		return (Class[]) classes.toArray(new Class[classes.size()]);
	}
	/** Returns fieldClasses corresponding to supplied metaDataClass.
	 * @param metaDataClass
	 * @return fieldClasses Class[] array of corresponding field classes 
	 */
	public Class[] getFieldClasses(Class metaDataClass) {
		FieldMetaDataItem item = (FieldMetaDataItem)fieldClassesByMetaDataClass.get(metaDataClass);
		// An unknown metadata class gives an empty array, never null.
		return item != null ? item.getFieldClasses() : new Class[0];
	}

	/**
	 * Returns the first metadata class whose item holds fieldClass, or null; if the same field
	 * class is registered under several metadata classes, which one is found depends on HashMap
	 * iteration order.
	 */
	public Class getFieldMetaDataClassForField(Class fieldClass) {
		for (Iterator it = this.fieldClassesByMetaDataClass.keySet().iterator(); it.hasNext();){
			Class metaDataClass = (Class) it.next();
			FieldMetaDataItem item = (FieldMetaDataItem)fieldClassesByMetaDataClass.get(metaDataClass);
			if(item.containsFieldClass(fieldClass)) return metaDataClass;
		}
		return null;
	}

	private static class FieldMetaDataItem {
		private Class metaDataClass;
		private Collection fieldClasses;
		public FieldMetaDataItem(Class fieldClass, Class metaDataClass) {
			this.metaDataClass = metaDataClass;
			this.fieldClasses = new HashSet();
			registerFieldClass(fieldClass);		
		}

		public void registerFieldClass(Class fieldClass) {
			if (fieldClass != null) this.fieldClasses.add(fieldClass);
		}

		public boolean containsFieldClass(Class fieldClass) {
			return fieldClasses.contains(fieldClass);
		}

		public Class[] getFieldClasses() {
			return (Class[])fieldClasses.toArray(new Class[fieldClasses.size()]);
		}
	}

}
