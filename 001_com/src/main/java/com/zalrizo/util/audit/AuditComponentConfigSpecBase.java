package com.zalrizo.util.audit;

import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.xml.XMLData;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

/**
 * An abstract base class for implementing an IAuditComponentConfigSpec. <p> This class performs some basic
 * initialization and toString handling on behalf of it's subclasses.
 */
public abstract class AuditComponentConfigSpecBase implements IAuditComponentConfigSpec {

    /**
     * Default constructor for building an Auditor that has no required parameters.
     */
    public AuditComponentConfigSpecBase() {
        initializeDefaults();
    }

    /**
     * Constructs an instance of this AuditComponentConfigSpecBase from an XMLData object.
     *
     * @param configSection
     *         the XMLData configuration section.
     */
    public AuditComponentConfigSpecBase(XMLData configSection) {
        initializeDefaults();
        initialize(configSection);
    }

    /**
     * Clones an AuditComponentConfigSpecBase.
     *
     * @param source
     *         the instance to clone.
     */
    protected AuditComponentConfigSpecBase(AuditComponentConfigSpecBase source) {
        // The copy gets its own clone of the auditor spec, so the two never share one mutable
        // spec; a null spec stays null.
        if (null != source.getAuditorConfigSpec()) {
            setAuditorConfigSpec((IAuditorConfigSpec) source.getAuditorConfigSpec().clone());
        }
    }

    /**
     * Only a nested Auditor section replaces the spec; a null config or a missing section leaves
     * the current value.
     */
    public void initialize(XMLData configSection) {
        if (null != configSection) {
            XMLData section = configSection.getDocumentPart(IAuditorConfigSpec.CFG_AUDITOR, false);
            if (null != section) {
                // The impl attribute names the class, which must have a constructor taking a
                // single XMLData.
                String implName = section.getAttributeStringValue(IAuditorConfigSpec.CFG_IMPLEMENTATION);
                auditorConfigSpec_ = (IAuditorConfigSpec) UtilityFunctions.instantiateObject(implName,
                        new Class[]{XMLData.class}, new Object[]{section});
            }
        }
    }

    /**
     * Backup default values defined here.
     */
    protected void initializeDefaults() {

    }

    /**
     * Returns the attached auditor configuration spec.
     *
     * @return the attached auditor configuration spec.
     */
    public IAuditorConfigSpec getAuditorConfigSpec() {
        return auditorConfigSpec_;
    }

    /**
     * Allows setting the auditor configuration intance child.
     *
     * @param auditorConfigSpec
     *         the auditor configuration instance child.
     */
    public void setAuditorConfigSpec(IAuditorConfigSpec auditorConfigSpec) {
        auditorConfigSpec_ = auditorConfigSpec;
    }

    /**
     * Cloning an AuditorConfigSpecBase must be handled by sub classes.
     *
     * @return a clone of this AuditorConfigSpecBase.
     */
    public abstract Object clone();

    /**
     * Returns a string representation of this IAuditorConfigSpec.
     *
     * @return a string representation of this IAuditorConfigSpec.
     */
    public String toString() {
        return toXMLData().toString();
    }

    /**
     * Returns an XMLData object representing this IAuditorConfigSpec.
     *
     * @return an XMLData object representing this IAuditorConfigSpec.
     */
    public XMLData toXMLData() {
        return toXMLData(XMLData.valueOf("<?xml version=\"1.0\"?>\n<" + IAuditComponentConfigSpec.CFG_AUDIT_COMPONENT + "/>"));
    }

    /**
     * Returns an XMLData object representing this IAuditorConfigSpec.
     *
     * @param parentXMLData
     *         the parent XMLData to add this IAuditorConfigSpec's configuration data to.
     * @return an XMLData object representing this IAuditorConfigSpec.
     */
    public XMLData toXMLData(XMLData parentXMLData) {
        // The impl attribute records the concrete class so that initialize on another instance can
        // rebuild it by name.
        parentXMLData.setAttributeValue(IAuditComponentConfigSpec.CFG_IMPLEMENTATION, getClass().getName());
        if (null != auditorConfigSpec_) {
            parentXMLData.addData(auditorConfigSpec_.toXMLData());
        }
        return parentXMLData;
    }

    /**
     * Writes this object's data.
     *
     * @param out
     *         destination of object data
     * @throws IOException
     *         on I/O related error
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        // A leading flag records whether a spec follows; readExternal must read the same flag,
        // class name, then spec data in this order.
        if (null != auditorConfigSpec_) {
            out.writeBoolean(true);
            UtilityFunctions.writeString(out, auditorConfigSpec_.getClass().getName());
            auditorConfigSpec_.writeExternal(out);
        } else {
            out.writeBoolean(false);
        }
    }

    /**
     * Reads in this object's data.
     * <p/>
     * This create its own string buffer for storing strings
     *
     * @param in
     *         source of object data
     * @throws IOException
     *         on I/O related error
     * @throws ClassNotFoundException
     *         on resolving object class error
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        readExternal(in, new StringBuilder());
    }

    /**
     * Reads in this object's data.
     *
     * @param in
     *         source of object data
     * @param buff
     *         a string buffer for storing strings
     * @throws IOException
     *         on I/O related error
     * @throws ClassNotFoundException
     *         on resolving object class error
     */
    public void readExternal(ObjectInput in, StringBuilder buff) throws IOException, ClassNotFoundException {
        // With no flag set, the current spec is kept rather than cleared to null.
        if (in.readBoolean()) {
            String className = UtilityFunctions.readString(in, buff);
            // The class is instantiated by name and must be a concrete IAuditorConfigSpec that can
            // be built through instantiateObject.
            auditorConfigSpec_ = (IAuditorConfigSpec) UtilityFunctions.instantiateObject(className);
            auditorConfigSpec_.readExternal(in, buff);
        }
    }

    // ******** Private Variables *****************************************************//
    /**
     * Configuration interface object for sub-interface implementation.
     */
    protected IAuditorConfigSpec auditorConfigSpec_;

    // ******* Serialization *********************************************************//

    /**
     * Reads in this object's data.
     * <p/>
     * This creates its own string buffer for storing strings, and invokes the readExternal with the string buffer.
     *
     * @param in
     *         source of object data
     * @throws IOException
     *         on I/O related error
     * @throws ClassNotFoundException
     *         on resolving object class error
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Java serialization is routed through the externalizable format, so both paths share one
        // byte layout.
        readExternal(in, new StringBuilder());
    }

    /**
     * Writes this object's data.
     *
     * @param out
     *         destination of object data
     * @throws IOException
     *         on I/O related error
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        writeExternal(out);
    }
}
