/*
 * Holds the settings a FAST table element reads when it connects and subscribes. These cover where
 * the client configuration comes from, and which report and optional tree level to read. They also
 * carry the filter, session and user ids, a metadata identifier, fields left out of the
 * subscription, and the texts shown while reconnecting. The spec converter fills these values from
 * XML attributes, and the element reads them on its connection thread. Only getFieldsToSubscribe
 * derives a value; every other member stores or returns a field as given.
 */
package com.zalrizo.report.fast;

import com.zalrizo.report.table.RPTPassThroughStatelessTableElementSpec;
import com.zalrizo.util.IParametersContainer;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.xml.XMLData;

public class RPTFastTableElementSpec extends RPTPassThroughStatelessTableElementSpec {
    public static final String DEFAULT_RECONNECTION_MESSAGE = "Server connection lost. Reconnecting...";
    private static final long serialVersionUID = -5575785604961216523L;

    /**
     * When non-null, the element looks this id up in the client config registry and does not use
     * fastClientConfig at all.
     */
    private String fastClientConfigId;
    /**
     * Used as the client configuration only when fastClientConfigId is null.
     */
    private XMLData fastClientConfig;
    private String reportManagerName;
    private String reportName;
    private String filter;
    private String sessionId;
    private String userId;
    /**
     * Null selects a table subscription; any other value selects a tree subscription at this
     * level.
     */
    private String levelId;
    private String metaDataIdentifier;
    /**
     * Names removed from the field identifiers before subscribing; null means every field
     * identifier is subscribed.
     */
    private String[] fieldsExcludeFromSubscription;
    /**
     * Fired both when reconnecting starts and when the client disconnects.
     */
    private String reconnectionStartedMessage = DEFAULT_RECONNECTION_MESSAGE;
    /**
     * Null by default, so a paused reconnection carries no text unless a message is set.
     */
    private String reconnectionPausedMessage = null;

    /**
     * Creates an instance of this class.
     *
     * @param fieldIdentifiers the element fields
     * @param source           the source of the table elements created
     * @param parameters       the parameters
     */
    public RPTFastTableElementSpec(Object[] fieldIdentifiers, Object source, IParametersContainer parameters) {
        super(fieldIdentifiers, source, parameters);
    }

    public void setFastClientConfigId(String fastClientConfigId) {
        this.fastClientConfigId = fastClientConfigId;
    }

    public void setFastClientConfig(XMLData fastClientConfig) {
        this.fastClientConfig = fastClientConfig;
    }

    public void setReportManagerName(String reportManagerName) {
        this.reportManagerName = reportManagerName;
    }

    public void setReportName(String reportName) {
        this.reportName = reportName;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getFastClientConfigId() {
        return fastClientConfigId;
    }

    public XMLData getFastClientConfig() {
        return fastClientConfig;
    }

    public String getReportManagerName() {
        return reportManagerName;
    }

    public String getReportName() {
        return reportName;
    }

    public String getFilter() {
        return filter;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getUserId() {
        return userId;
    }

    public void setLevelId(String levelId) {
        this.levelId = levelId;
    }

    public String getLevelId() {
        return levelId;
    }

    public void setMetaDataIdentifier(String metaDataIdentifier) {
        this.metaDataIdentifier = metaDataIdentifier;
    }

    public String getMetaDataIdentifier() {
        return metaDataIdentifier;
    }

    public void setFieldsExcludeFromSubscription(String[] fieldsExcludeFromSubscription) {
        this.fieldsExcludeFromSubscription = fieldsExcludeFromSubscription;
    }

    public String[] getFieldsExcludeFromSubscription() {
        return fieldsExcludeFromSubscription;
    }

    /**
     * Builds a new array on each call from the string form of the field identifiers, then removes
     * the excluded names. A null exclusion array returns the full list.
     */
    public String[] getFieldsToSubscribe() {
        String[] fields = UtilityFunctions.toStringArray(getFieldIdentifiers());
        if (fieldsExcludeFromSubscription != null) {
            fields = UtilityFunctions.excludeFromArray(fields, fieldsExcludeFromSubscription);
        }
        return fields;
    }

    public void setReconnectionStartedMessage(String reconnectionStartedMessage) {
        this.reconnectionStartedMessage = reconnectionStartedMessage;
    }

    public String getReconnectionStartedMessage() {
        return reconnectionStartedMessage;
    }

    public void setReconnectionPausedMessage(String reconnectionPausedMessage) {
        this.reconnectionPausedMessage = reconnectionPausedMessage;
    }

    public String getReconnectionPausedMessage() {
        return reconnectionPausedMessage;
    }
}
