package com.zalrizo.util.audit;

import com.zalrizo.util.IExternalizable;
import com.zalrizo.util.xml.XMLData;

/**
 * Describes an object that can be used to drive the configuration of an IAuditComponent.
 * <p>
 * In order to specify how an IAuditComponent is to be configured, classes implementing this interface are used to drive
 * how audit components are initialized. Whenever the interface is to be used, it is highly recommended that each method
 * should have a certain degree of thread safety as well as from strictly a usage point of view, that it would be
 * christened as immutable so that if at all possible so that it can be safely shared amongst owning classes and other
 * objects that need to use it.
 */
public interface IAuditComponentConfigSpec extends IExternalizable, Cloneable {
    /**
     * Identifies the name of the overall container for an AuditComponentConfigSpec configuration spec.
     */
    public final static String CFG_AUDIT_COMPONENT = "AuditComponent";

    /**
     * Class name identifier used by IAuditComponentConfigSpecs to determine what implementation to utilize.
     */
    public final static String CFG_IMPLEMENTATION = "impl";

    /** @see java.lang.Cloneable */
    public Object clone();

    /**
     * Initializes this IAuditComponentConfigSpec from the provided XMLData.
     *
     * @param configData
     *         the xml configuration data that is used to initialize this IAuditComponentConfigSpec.
     */
    public void initialize(XMLData configData);

    /**
     * Factory method for creating IAuditComponents based on the values contained within this
     * IAuditComponentConfigSpec.
     *
     * @return an IAuditComponent used for sending data to a report.
     */
    public IAuditComponent createAuditComponent();

    /**
     * Returns an XMLData object representing this IAuditComponentConfigSpec.
     *
     * @return an XMLData object representing this IAuditComponentConfigSpec.
     */
    public XMLData toXMLData();

    /**
     * Returns an XMLData object representing this IAuditComponentConfigSpec and adds it to the specified parent
     * XMLData.
     *
     * @param parentXMLData
     *         the parent XMLData to add this IAuditComponentConfigSpec's configuration data to.
     * @return an XMLData object representing this IAuditComponentConfigSpec.
     */
    public XMLData toXMLData(XMLData parentXMLData);
}
