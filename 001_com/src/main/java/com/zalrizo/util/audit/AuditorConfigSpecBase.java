package com.zalrizo.util.audit;

import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.xml.XMLData;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

/**
 * An abstract base class for implementing an IAuditorConfigSpec.
 * <p>
 * This class performs some basic initialization and toString handling on behalf of it's subclasses.
 */

public abstract class AuditorConfigSpecBase implements IAuditorConfigSpec {
    /**
     * Default constructor for building an Auditor that has no required parameters.
     */
    public AuditorConfigSpecBase() {
        intitializeDefaults();
    }

    /**
     * Constructs an instance of this AuditorConfigSpecBase from an XMLData object.
     *
     * @param configSection
     *         the XMLData configuration section.
     */
    public AuditorConfigSpecBase(XMLData configSection) {
        intitializeDefaults();
        initialize(configSection);
    }

    /**
     * Clones an AuditorConfigSpecBase.
     *
     * @param source
     *         the instance to clone.
     */
    protected AuditorConfigSpecBase(AuditorConfigSpecBase source) {
        // The manager list is copied so the clone can change its own list; a null list stays
        // null.
        String[] managerList = source.getReportManagerList();
        setReportManagerList(null == managerList ? null : managerList.clone());
        setReportSpecResource(source.getReportSpecResource());
        setLoggingFacilityName(source.getLoggingFacilityName());
    }

    /**
     * Missing manager list or spec resource attributes are read straight through, while the
     * logging facility name keeps its current value as the default.
     */
    public void initialize(XMLData xmlData) {
        if (null != xmlData) {
            setReportManagerList(xmlData.getAttributeArrayValue(CFG_REPORT_MANAGER_LIST));
            setReportSpecResource(xmlData.getAttributeStringValue(CFG_REPORT_SPEC_RESOURCE));
            setLoggingFacilityName(xmlData.getAttributeStringValue(CFG_LOGGING_FACILITY_NAME, getLoggingFacilityName()));
        }
    }

    /**
     * Backup default values defined here.
     */
    protected void intitializeDefaults() {
    }

    /**
     * Gets the classpath relative resource identifier of a report specification to use with created Auditors,
     *
     * @return the report specification resource identifier,
     */
    public String getReportSpecResource() {
        return rptSpecResource_;
    }

    /**
     * Allows setting the resource identifier of a report specification for use with created Auditors.
     *
     * @param reportSpecResource
     *         the report specification resource identifier.
     */
    public void setReportSpecResource(String reportSpecResource) {
        rptSpecResource_ = reportSpecResource;
    }

    /**
     * Returns the list of global IRPTReporManagers that will be a part of Auditors created from this IAuditorConfigSpec
     * and controlled via the Report System.
     *
     * @return the names of global IRPTReportManagers to bind IRPTReports created from this IAuditorConfigSpec to.
     */
    public String[] getReportManagerList() {
        return reportManagerList_;
    }

    /**
     * Allows setting the list of global IRPTReporManagers that will be a part of Auditors created from this
     * IAuditorConfigSpec and controlled via the Report System.
     *
     * @param reportManagerList
     *         the names of global IRPTReportManagers to bind IRPTReports created from this IAuditorConfigSpec to.
     */
    public void setReportManagerList(String[] reportManagerList) {
        reportManagerList_ = reportManagerList;
    }

    /**
     * Returns the name of the registered logging facility to use for this Auditor.
     *
     * @return the name of the registered logging facility.
     */
    public String getLoggingFacilityName() {
        return loggingFacilityName_;
    }

    /**
     * Allow setting the name of the Registered logging facility for this Auditor.
     *
     * @param loggingFacilityName
     *         the name of the registered logging facility.
     */
    public void setLoggingFacilityName(String loggingFacilityName) {
        loggingFacilityName_ = loggingFacilityName;
    }

    /**
     * Cloning an AuditorConfigSpecBase must be handled by sub-classes.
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
        return toXMLData(XMLData.valueOf("<?xml version=\"1.0\"?>\n<" + CFG_AUDITOR + "/>"));
    }

    /**
     * Returns an XMLData object representing this IAuditorConfigSpec.
     *
     * @param parentXMLData
     *         the parent XMLData to add this IAuditorConfigSpec's configuration data to.
     * @return an XMLData object representing this IAuditorConfigSpec.
     */
    public XMLData toXMLData(XMLData parentXMLData) {
        parentXMLData.setAttributeValue(CFG_IMPLEMENTATION, getClass().getName());
        // Manager list and spec resource are written even when null, but the facility name only
        // when set.
        parentXMLData.setAttributeValue(CFG_REPORT_MANAGER_LIST, getReportManagerList());
        parentXMLData.setAttributeValue(CFG_REPORT_SPEC_RESOURCE, getReportSpecResource());
        if (null != getLoggingFacilityName()) parentXMLData.setAttributeValue(CFG_LOGGING_FACILITY_NAME,
                getLoggingFacilityName());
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
        // The write order must match readExternal: manager list, spec resource, then facility
        // name.
        UtilityFunctions.writeStringArray(out, getReportManagerList());
        UtilityFunctions.writeString(out, getReportSpecResource());
        UtilityFunctions.writeString(out, getLoggingFacilityName());
    }

    /**
     * Reads in this object's data.
     * <p>
     * This create it's own string buffer for storing strings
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
    public void readExternal(ObjectInput in,
                             StringBuilder buff) throws IOException, ClassNotFoundException {
        setReportManagerList(UtilityFunctions.readStringArray(in, buff));
        setReportSpecResource(UtilityFunctions.readString(in, buff));
        setLoggingFacilityName(UtilityFunctions.readString(in, buff));
    }

    // ******** Private Variables *****************************************************//

    /**
     * List of global IRPTReportManagers to bind IRPTReports to that are created and managed by the AuditorBase sub
     * type.
     */
    protected String[] reportManagerList_;

    /**
     * Classpath relative resource identifier of report specification to use for creating IRPTReports with.
     */
    protected String rptSpecResource_;

    /**
     * Registered name of a logging facility to use.
     */
    protected String loggingFacilityName_;

    // ******* Serialization *********************************************************//

    /**
     * Reads in this object's data.
     * <p>
     * This create it's own string buffer for storing strings, and invokes the readExternal with the string buffer.
     *
     * @param in
     *         source of object data
     * @throws IOException
     *         on I/O related error
     * @throws ClassNotFoundException
     *         on resolving object class error
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Java serialization reuses the externalizable layout, so one format serves both paths.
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
