package com.zalrizo.report;

import com.zalrizo.report.util.IRPTMetaInfoContainer;
import com.zalrizo.util.EmptyArrays;
import com.zalrizo.util.map.OrderedMap;

import java.util.ArrayList;

/**
 * Base class for all report specs which has ability set meta-info attributes. By default only string values of
 * attributes are persistable, see isPersistableMetaValue. Derived classes can override this behaviour if needed.
 */
public abstract class RPTAbstractReportSpec extends RPTAbstractElementSpec implements IRPTReportSpec {

    private final static long serialVersionUID = 1L;

    /**
     * Constructor - creates an instance with undefined report name.
     */
    public RPTAbstractReportSpec() {
    }

    /**
     * Constructor - creates an instance with the given report name.
     *
     * @param reportName - the name of the report which should be bound to this spec.
     */
    public RPTAbstractReportSpec(String reportName) {
        this.reportName = reportName;
    }

    public String getReportName() {
        return reportName;
    }

    public void setReportName(String reportName) {
        this.reportName = reportName;
    }

    //
    // RPTAbstractElementSpec property setting callbacks and information providers
    //
    protected void addOutgoingEventClasses(ArrayList eventClasses, IRPTStateQuery query) {
        super.addOutgoingEventClasses(eventClasses, query);
        eventClasses.add(RPTReportStatusEvent.class);
    }

    /**
     * Returns the value of meta attribute with the given key.
     *
     * @param metaValueKey - the key of the meta attribute to be returned.
     *
     * @return the value of meta attribute with the given key. The method can return values of any type.
     */
    public Object getMetaValue(String metaValueKey) {
        return (metaInfoMap_ != null) ? metaInfoMap_.get(metaValueKey) : null;
    }

    /**
     * Returns keys of meta attributes.
     *
     * @return An array of meta attribute keys. The method can return array with zero length but not null.
     */
    public String[] getMetaValueKeys() {
        // Returns a new array in insertion order. It is never null, even before any meta value is
        // set.
        return (metaInfoMap_ != null) ? metaInfoMap_.keySet().toArray(EmptyArrays.STRING_ARRAY) : EmptyArrays.STRING_ARRAY;
    }

    /**
     * Checks whether the meta attribute with the given key is persistable. The default behavior of the method is the following:
     * only String value is persistable, others are not. If required, derived classes can override this logic for other types.
     * Note that some predefined keys of meta attributes are also non-persistable, such as "originalResource" and "doNotAutoRemove".
     *
     * @param metaValueKey the key of the meta attribute to be checked.
     *
     * @return true if the meta attribute is persistable
     * and false if not.
     */
    public boolean isPersistableMetaValue(String metaValueKey) {
        Object value = getMetaValue(metaValueKey);
        // Only String values are persisted. The three named keys are never persisted, whatever
        // their type.
        return (value instanceof String) && !"originalResource".equals(metaValueKey)
            && !"doNotAutoRemove".equals(metaValueKey)
            && !"systemReport".equals(metaValueKey);
    }

    /**
     * Sets the value for the meta attribute with the given key.
     *
     * @param metaValueKey the key of the meta attribute.
     * @param value the value.
     */
    public void setMetaValue(String metaValueKey, Object value) {
        // The map is created lazily on the first set, so specs with no meta info carry no map.
        if (metaInfoMap_ == null) {
            metaInfoMap_ = new OrderedMap<String, Object>();
        }
        metaInfoMap_.put(metaValueKey, value);
    }

    /**
     * Sets meta information from the specified IRPTMetaInfoContainer instance to this one.
     *
     * @param metaValueContainer the meta value container being got meta information from.
     */
    public void setMetaInfo(IRPTMetaInfoContainer metaValueContainer) {
        // Replaces rather than merges: existing entries are cleared first. A null container simply
        // leaves the map empty.
        if (metaInfoMap_ != null) {
            metaInfoMap_.clear();
        }
        if (metaValueContainer != null) {
            String[] metaValueKeys = metaValueContainer.getMetaValueKeys();
            for (int i = 0; i < metaValueKeys.length; i++) {
                setMetaValue(metaValueKeys[i], metaValueContainer.getMetaValue(metaValueKeys[i]));
            }
        }
    }

    /**
     * Gets the flag which indicates if report will clear its state on disconnect from source report.
     *
     * @return the flag which indicates if report will clear its state on disconnect from source report.
     */
    public boolean isClearStateOnDisconnect() {
        return clearStateOnDisconnect;
    }

    /**
     * Sets the flag which indicates if report will clear its state on disconnect from source report.
     * By default, it is true.
     *
     * @param clearStateOnDisconnect the flag which indicates if report will clear its state on disconnect from source report.
     */
    public void setClearStateOnDisconnect(boolean clearStateOnDisconnect) {
        this.clearStateOnDisconnect = clearStateOnDisconnect;
    }

    private String reportName;
    /**
     * Defaults to true, so a report clears its state on disconnect unless this is turned off.
     */
    private boolean clearStateOnDisconnect = true;

    protected OrderedMap<String, Object> metaInfoMap_;
}
