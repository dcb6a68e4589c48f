/*
 * Configures one kind of field list from XML. initialize reads the type, the field definitions and
 * the optional editor configuration, and resolves by reflection the constructor of the value
 * container class and, when views are in use, of the editor class. Afterwards createValueContainer
 * and createEditor build new instances through those constructors, logging failures and returning
 * null rather than throwing. The class loader must be set through setClassLoader before
 * initialize, because both classes are loaded through it; FieldListMetaDataFactory does this in
 * that order.
 */
package com.zalrizo.util.fieldlist;

import com.zalrizo.util.ExtendedClassLoader;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IFieldMetaData;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.log.ILogFacility;
import com.zalrizo.util.xml.XMLBadDataException;
import com.zalrizo.util.xml.XMLBaseFieldsMetaData;
import com.zalrizo.util.xml.XMLData;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class FieldListMetaData implements ILoadableFieldListMetaData {
    /**
     * Value container classes need a public constructor taking an IFieldListMetaData;
     * createValueContainer passes this object as that argument.
     */
    protected static final Class[] ValueContainerParameterTypes_ = { IFieldListMetaData.class };
    /**
     * Empty, so the editor class needs a public no-argument constructor.
     */
    protected static final Class[] EditorParameterTypes_ = {};

    protected Constructor valueContainerConstructor_; // for IFieldListValueContainer
    protected Constructor editorConstructor_; // for Editor

    protected ExtendedClassLoader classLoader_;
    protected IFieldListValidator validator_;

    protected IFieldsMetaData fieldsMetadata_;
    protected XMLData editorConfigData_; // configuration data for editor
    protected String valueContainerXMLRootElementName_;
    protected String type_;

    public void initialize(XMLData metaDataConfig) {
        // A null configuration leaves every field unset, including both constructors.
        if (null == metaDataConfig) return;
        type_ = metaDataConfig.getAttributeStringValue("type");
        valueContainerXMLRootElementName_ = metaDataConfig.getAttributeStringValue("valueContainerXMLRootElementName");
        // read editor configuration data
        editorConfigData_ = metaDataConfig.getDocumentPart("EditorConfig", false);

        try {
            fieldsMetadata_ = new XMLBaseFieldsMetaData(metaDataConfig).getFieldsMetaData();
        } catch (XMLBadDataException e) {
            // Field definitions rejected as bad XML leave fieldsMetadata_ null; getFieldMetaData
            // and getAllFieldMetaDatas dereference it and so need it set.
            fieldsMetadata_ = null;
        }

        String valueContainerClassName = metaDataConfig.getAttributeStringValue("valueContainerClassName");
        try {
            // getConstructor finds only public constructors; a missing class or constructor is
            // logged and turned into an IllegalArgumentException naming the class.
            valueContainerConstructor_ = classLoader_.loadClass(valueContainerClassName).getConstructor(ValueContainerParameterTypes_);
        } catch (ClassNotFoundException e) {
            getLogFacility().error().write(e);
            throw new IllegalArgumentException(valueContainerClassName+" is not a valid implementation class name.");
        } catch (NoSuchMethodException e) {
            getLogFacility().error().write(e);
            throw new IllegalArgumentException("Implementation " + valueContainerClassName + " does not have a public constructor with argument " + IFieldListMetaData.class.getName());
        }
        
        // resolve editor constructor only if view configuration is present
        String editorClassName = metaDataConfig.getAttributeStringValue("editorClassName", null);
        // Editors are resolved only when GlobalSystem reports view configuration and the
        // editorClassName attribute exists; otherwise editorConstructor_ is null and createEditor
        // returns null.
        if (GlobalSystem.isViewConfigurationPresent() && null != editorClassName) {
            try {
                editorConstructor_ = classLoader_.loadClass(editorClassName).getConstructor(EditorParameterTypes_);
            } catch (ClassNotFoundException e) {
                getLogFacility().error().write(e);
                throw new IllegalArgumentException(editorClassName+" is not a valid editor implementation class name.");
            } catch (SecurityException e) {
                getLogFacility().error().write(e);
                throw new IllegalArgumentException("Editor implementation " + editorClassName + " does not have a public default constructor.");
            } catch (NoSuchMethodException e) {
                getLogFacility().error().write(e);
                throw new IllegalArgumentException("Editor implementation " + editorClassName + " does not have a public default constructor.");
            }
        } else { 
            editorConstructor_ = null;
        }
    }

    public String getType() { return type_; }

    public IFieldListValueContainer createValueContainer() {
        try {
            // Each call builds a fresh container, and initialize runs after construction so the
            // container can already use this metadata. Reflection failures are logged and end in a
            // null return, so callers must check for null.
            IFieldListValueContainer vc = (IFieldListValueContainer) this.valueContainerConstructor_.newInstance(this);
            vc.initialize();
            return vc;
        } catch (InvocationTargetException e) {
            getLogFacility().error().write(e);
        } catch (IllegalArgumentException e) {
            getLogFacility().error().write(e);
        } catch (IllegalAccessException e) {
            getLogFacility().error().write(e);
        } catch (InstantiationException e) {
            getLogFacility().error().write(e);
        }
        return null;
    }
    
    public IFieldListValueContainer createValueContainer(XMLData rootElem) {
        try {
            IFieldListValueContainer vc = (IFieldListValueContainer) this.valueContainerConstructor_.newInstance(this);
            // Same as the no-argument form, except that the new container initializes itself from
            // rootElem.
            vc.initialize(rootElem);
            return vc;
        } catch (InvocationTargetException e) {
            getLogFacility().error().write(e);
        } catch (IllegalArgumentException e) {
            getLogFacility().error().write(e);
        } catch (IllegalAccessException e) {
            getLogFacility().error().write(e);
        } catch (InstantiationException e) {
            getLogFacility().error().write(e);
        }
        return null;
    }

    public Object createEditor() {
        try {
            // Returns a new editor on each call, or null when no editor constructor was resolved
            // or construction failed.
            return null == editorConstructor_ ? null : editorConstructor_.newInstance();
        } catch (InvocationTargetException e) {
            getLogFacility().error().write(e);
            return null;
        } catch (IllegalArgumentException e) {
            getLogFacility().error().write(e);
            return null;
        } catch (IllegalAccessException e) {
            getLogFacility().error().write(e);
            return null;
        } catch (InstantiationException e) {
            getLogFacility().error().write(e);
            return null;
        }
    }

    public XMLData getEditorConfigData() {
        return editorConfigData_;
    }

    public String getValueContainerXMLRootElementName() {
        return valueContainerXMLRootElementName_;
    }

    public IFieldListValidator getValidator() { return validator_; }

    /**
     * Looks the id up in the field definitions and returns null when the entry found is not an
     * IFieldListFieldMetaData.
     */
    public IFieldListFieldMetaData getFieldMetaData(Object id) { return getFieldMetaData(fieldsMetadata_.getFieldMetaDataById(id)); }
    
    public IFieldListFieldMetaData[] getAllFieldMetaDatas() {
    	IFieldMetaData[] metaDatas = fieldsMetadata_.getAllFieldMetaDatas();
    	IFieldListFieldMetaData[] listMetaDatas = new IFieldListFieldMetaData[metaDatas.length];
    	// The result keeps the order and length of the definitions, with null in each slot whose
    	// entry is not an IFieldListFieldMetaData.
    	for (int i=0;i<metaDatas.length;i++) { listMetaDatas[i]  = getFieldMetaData(metaDatas[i]); }
    	return listMetaDatas;
    }
    
    public IFieldsMetaData getFieldsMetaData() { return fieldsMetadata_; }

    public ExtendedClassLoader getClassLoader() { return classLoader_; }
    public void setClassLoader(ExtendedClassLoader classLoader) { this.classLoader_ = classLoader; }
    
    public ILogFacility getLogFacility() {
        return GlobalSystem.getLogFacility();
    }
    
    protected IFieldListFieldMetaData getFieldMetaData(IFieldMetaData metaData) {
      // instanceof is false for null, so a null input also yields null.
      return metaData instanceof IFieldListFieldMetaData ? ((IFieldListFieldMetaData)metaData) : null;
    }
}
