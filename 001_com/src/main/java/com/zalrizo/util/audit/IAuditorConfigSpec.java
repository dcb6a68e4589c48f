package com.zalrizo.util.audit;

import com.zalrizo.report.RPTAccessException;
import com.zalrizo.report.RPTElementStructureException;
import com.zalrizo.util.IExternalizable;
import com.zalrizo.util.xml.XMLData;

/**
 * Describes an object that can be used to drive the configuration of an IAuditor.
 * <p>
 * This interface contains common configuration data amongst all objects that may implement IAuditor. Sub-types of this
 * interface should provide the ability to initialize required common material via the AuditorConfigSpecBase.
 */
public interface IAuditorConfigSpec extends IExternalizable {
    /** Identifies the name of the XMLSection for the AuditorConfigSpec object. */
    public final static String CFG_AUDITOR = "Auditor";

    /** Identifies the name of the report specification resource attribute. */
    public final static String CFG_REPORT_SPEC_RESOURCE = "reportSpecResource";

    /** Identifies the name of the report manager list attribute. */
    public final static String CFG_REPORT_MANAGER_LIST = "reportManagerList";

    /** Identifies the name of the logging facility name attribute. */
    public final static String CFG_LOGGING_FACILITY_NAME = "loggingFacilityName";

    /** Class name identifier used by IAuditorConfigSpecs to determine what implementation to utilize. */
    public final static String CFG_IMPLEMENTATION = "impl";

    /**
     * Initializes this IAuditorConfigSpec from the provided XMLData.
     *
     * @param configData
     *         the xml configuration data that is used to initialize this IAuditorConfigSpec.
     */
    public void initialize(XMLData configData);

    /**
     * Factory method for creating IAuditors based on the values contained within this IAuditorConfigSpec.
     *
     * @return an IAuditor used for sending data to a report.
     * @throws RPTElementStructureException
     *         thrown if there is a problem creating the report components.
     * @throws RPTAccessException
     *         thrown if there is a problem creating rpt elements.
     */
    public IAuditor createAuditor() throws RPTElementStructureException, RPTAccessException;

    /**
     * @see java.lang.Cloneable
     * @return the clone of this object.
     */
    public Object clone();

    /**
     * Returns the list of global IRPTReporManagers that will be a part of Auditors created from this IAuditorConfigSpec
     * and controlled via the Report System.
     *
     * @return the names of global IRPTReportManagers to register IRPTReports created from this IAuditorConfigSpec with.
     */
    public String[] getReportManagerList();

    /**
     * Allows setting the list of global IRPTReporManagers that will be used by Auditors created from this
     * IAuditorConfigSpec and Managed by the RPT system.
     *
     * @param reportManagerList
     *         the names of global IRPTReportManagers to register IRPTReports created by this IAuditorConfigSpec.
     */
    public void setReportManagerList(String[] reportManagerList);

    /**
     * Returns the classpath relative resource identifier of a report specification to use with created Auditors,
     *
     * @return the report specification resource identifier,
     */
    public String getReportSpecResource();

    /**
     * Allows setting the resource identifier of a report specification to use with created Auditors.
     *
     * @param reportSpecResource
     *         the report specification resource identifier.
     */
    public void setReportSpecResource(String reportSpecResource);

    /**
     * Returns the name of the registered logging facility to use for this Auditor.
     *
     * @return the name of the registered logging facility.
     */
    public String getLoggingFacilityName();

    /**
     * Allow setting the name of the Registered logging facility for this Auditor.
     *
     * @param loggingFacilityName
     *         the name of the registered logging facility.
     */
    public void setLoggingFacilityName(String loggingFacilityName);

    /**
     * Returns an XMLData object representing this IAuditorConfigSpec.
     *
     * @return an XMLData object representing this IAuditorConfigSpec.
     */
    public XMLData toXMLData();

    /**
     * Returns an XMLData object representing this IAuditorConfigSpec.
     *
     * @param parentXMLData
     *         the parent XMLData to add this IAuditorConfigSpec's configuration data to.
     * @return an XMLData object representing this IAuditorConfigSpec.
     */
    public XMLData toXMLData(XMLData parentXMLData);
}
