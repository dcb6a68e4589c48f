/*
 * Applies XML-configured defaulting rules to messages at fixed points in their life cycle:
 * sending, receiving, posting, retrieval from storage, before the database, and around socket
 * writes. configure reads two optional sections of the preprocessor properties and builds one
 * defaulter per named rule into either the configured map or the custom map. Each preprocessing
 * hook first runs the base class's version and then calls applyDefaulting with its own rule.
 * applyDefaulting runs the configured defaulter and then the custom one against the message
 * fields, through one shared helper. configure must run before the hooks, because only it fills
 * the maps and the two flags that the is...Implemented methods report.
 */
package com.zalrizo.eltrader.engine.util;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.IELTMessagePreprocessorContext;
import com.zalrizo.eltrader.message.ELTAdminMessage;
import com.zalrizo.eltrader.message.ELTAppMessage;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.util.FieldsMetaData;
import com.zalrizo.util.ISizedIterator;
import com.zalrizo.util.defaulting.Defaulter;
import com.zalrizo.util.defaulting.DefaulterException;
import com.zalrizo.util.defaulting.IDefaulter;
import com.zalrizo.util.defaulting.rules.IDefaulterRulesContainer;
import com.zalrizo.util.defaulting.xml.XMLDefaulterRulesContainerConverter;
import com.zalrizo.util.xml.XMLData;

import java.util.EnumMap;

@SuppressWarnings("unused")
public class ELTExprMessagePreprocessor extends ELTBaseMessagePreprocessor {

    private static final boolean debugEnabled = false;

    /**
     * String forms of the Rule constants, exposed as public Objects; the element names in the
     * rules XML must match these names exactly, because configure maps them back with
     * Rule.valueOf.
     */
    public static final Object PREPROCESS_SENT_APP_MESSAGE_RULE = Rule.PreprocessSentAppMessageRule.name();
    public static final Object PREPROCESS_RECEIVED_APP_MESSAGE_RULE = Rule.PreprocessReceivedAppMessageRule.name();
    public static final Object PREPROCESS_POSTED_APP_MESSAGE_RULE = Rule.PreprocessPostedAppMessageRule.name();
    public static final Object PREPROCESS_SENT_ADMIN_MESSAGE_RULE = Rule.PreprocessSentAdminMessageRule.name();
    public static final Object PREPROCESS_RECEIVED_ADMIN_MESSAGE_RULE = Rule.PreprocessReceivedAdminMessageRule
            .name();
    public static final Object PREPROCESS_BEFORE_SENDING_RULE = Rule.PreprocessBeforeSendingRule.name();
    public static final Object PREPROCESS_AFTER_RECEIVING_RULE = Rule.PreprocessAfterReceivingRule.name();
    public static final Object PREPROCESS_AFTER_RETRIEVAL_RULE = Rule.PreprocessAfterRetrievalRule.name();
    public static final Object PREPROCESS_RECEIVED_BEFORE_DB_RULE = Rule.PreprocessReceivedBeforeDBRule.name();
    public static final Object PREPROCESS_BEFORE_WRITING_TO_SOCKET_RULE = Rule.PreprocessBeforeWritingToSocketRule
            .name();
    public static final Object PREPROCESS_AFTER_WRITING_TO_SOCKET_RULE = Rule.PreprocessAfterWritingToSocketRule
            .name();
    /**
     * Lists every rule name in the same order as the Rule constants are declared.
     */
    public static final Object[] RULES_LIST = new Object[] { PREPROCESS_SENT_APP_MESSAGE_RULE,
            PREPROCESS_RECEIVED_APP_MESSAGE_RULE, PREPROCESS_POSTED_APP_MESSAGE_RULE,
            PREPROCESS_SENT_ADMIN_MESSAGE_RULE, PREPROCESS_RECEIVED_ADMIN_MESSAGE_RULE,
            PREPROCESS_BEFORE_SENDING_RULE, PREPROCESS_AFTER_RECEIVING_RULE, PREPROCESS_AFTER_RETRIEVAL_RULE,
            PREPROCESS_RECEIVED_BEFORE_DB_RULE, PREPROCESS_BEFORE_WRITING_TO_SOCKET_RULE,
            PREPROCESS_AFTER_WRITING_TO_SOCKET_RULE };

    /**
     * Each constant names one preprocessing hook and is also the XML element name that configures
     * that hook.
     */
    enum Rule {
        PreprocessSentAppMessageRule,
        PreprocessReceivedAppMessageRule,
        PreprocessPostedAppMessageRule,
        PreprocessSentAdminMessageRule,
        PreprocessReceivedAdminMessageRule,
        PreprocessBeforeSendingRule,
        PreprocessAfterReceivingRule,
        PreprocessAfterRetrievalRule,
        PreprocessReceivedBeforeDBRule,
        PreprocessBeforeWritingToSocketRule,
        PreprocessAfterWritingToSocketRule,
    }

    /**
     * Created lazily by getDefaulterHelper and shared by every call to applyDefaulting, which
     * locks on it.
     */
    private ELTFieldGroupDefaulterHelper defaulterHelper;
    /**
     * Defaulters from the MessagePreprocessorRules section, at most one per rule; a repeated
     * element for the same rule replaces the earlier defaulter.
     */
    private EnumMap<Rule, IDefaulter> configuredRules = new EnumMap<Rule, IDefaulter>(Rule.class);
    /**
     * Defaulters from the MessagePreprocessorCustomRules section; for the same rule they run after
     * the configured one, so they can overwrite its values.
     */
    private EnumMap<Rule, IDefaulter> customRules = new EnumMap<Rule, IDefaulter>(Rule.class);
    /**
     * Cached answers for the two is...Implemented methods, set only at the end of configure.
     */
    private boolean beforeSendingImplemented2;
    private boolean beforeWritingToSocketImplemented2;

    @Override
    public void configure(IELTMessagePreprocessorContext context) throws Exception {
        super.configure(context);

        XMLData preprocessorRules = context.getPreprocessorProperties().getDocumentPart(
                "MessagePreprocessorRules", false);
        if (preprocessorRules != null) {
            ISizedIterator iter = preprocessorRules.getChildElements();
            while (iter.hasNext()) {
                XMLData ruleData = (XMLData) iter.next();
                try {
                    // An element whose name is not a Rule constant makes valueOf throw
                    // IllegalArgumentException, which this catch does not handle, so configure
                    // fails; a DefaulterException from the conversion is only logged, and that
                    // rule is skipped.
                    Rule rule = Rule.valueOf(ruleData.getName());
                    IDefaulterRulesContainer ruleContainer = XMLDefaulterRulesContainerConverter
                            .getSharedInstance().convertFromXMLData(null, ruleData);
                    configuredRules.put(rule, new Defaulter(ruleContainer));
                } catch (DefaulterException e) {
                    ELTSystem.getLogFacility().error().write(e);
                } //catch
            } //while
        } //if
        else {
            ELTSystem.getLogFacility().warning().write(
                    getClass(),
                    "No preprocessor rules configured for connection '"
                            + context.getConnectionName() + "'");
            // Returning here also skips the custom rules section, so both Implemented flags keep
            // their default false and every hook finds no defaulter.
            return;
        } //else

        // configure custom rules
        XMLData customRulesData = context.getPreprocessorProperties().getDocumentPart(
                "MessagePreprocessorCustomRules", false);
        if (customRulesData != null) {
            ISizedIterator iter = customRulesData.getChildElements();
            while (iter.hasNext()) {
                XMLData ruleData = (XMLData) iter.next();
                try {
                    Rule rule = Rule.valueOf(ruleData.getName());
                    IDefaulterRulesContainer ruleContainer = XMLDefaulterRulesContainerConverter
                            .getSharedInstance().convertFromXMLData(null, ruleData);
                    customRules.put(rule, new Defaulter(ruleContainer));
                } catch (DefaulterException e) {
                    ELTSystem.getLogFacility().error().write(e);
                } //catch
            } //while
        } //if

        // True when either map holds a before-sending defaulter; for example, a rule that appears
        // only in the custom section still counts.
        beforeSendingImplemented2 = configuredRules
                .containsKey(Rule.PreprocessBeforeSendingRule)
                || customRules.containsKey(Rule.PreprocessBeforeSendingRule);
        beforeWritingToSocketImplemented2 = configuredRules
                .containsKey(Rule.PreprocessBeforeWritingToSocketRule)
                || customRules.containsKey(Rule.PreprocessBeforeWritingToSocketRule);
    } //configure

    /**
     * Builds the helper once, from the metadata of the first protocol version it is asked for, and
     * falls back to the default metadata when that version has none; later calls return the same
     * helper whatever version they pass.
     */
    protected ELTFieldGroupDefaulterHelper getDefaulterHelper(String protocolVersion) {
        if (defaulterHelper == null) {
            FieldsMetaData metaData = ELTSystem.protocol().getFieldsMetaData(protocolVersion);
            if (metaData == null) // fall back to the default metadata
                metaData = ELTSystem.protocol().getFieldsMetaData();

            defaulterHelper = new ELTFieldGroupDefaulterHelper(metaData);
        } //if

        return defaulterHelper;
    } //getDefaulterHelper

    /**
     * Returns true only when a defaulter actually changed the message fields, and false at once
     * when neither map holds a defaulter for the rule.
     */
    protected boolean applyDefaulting(Rule rule, ELTMessage message) {
        IDefaulter ruleDefaulter = configuredRules.get(rule);
        IDefaulter customRuleDefaulter = customRules.get(rule);
        if (ruleDefaulter == null && customRuleDefaulter == null)
            return false;

        ELTFieldGroupDefaulterHelper helper = getDefaulterHelper(message.protocolVersion());
        // Locking the shared helper stops the flag reset, group swap, defaulting and flag read of
        // one call from interleaving with another thread's call.
        synchronized (helper) {
            helper.prepareForApplyingDefaulter(); // clear flag
            // The defaulters read and write the message only through the helper, so the helper
            // must point at this message's fields before they run.
            helper.setFieldGroup(message.getFields());

            try {
                try {
                    // apply defaulter
                    if (ruleDefaulter != null)
                        ruleDefaulter.applyDefaulting(helper, false);

                    // Runs after the configured defaulter, so it sees any values the first one set
                    // and may overwrite them; if the first throws a DefaulterException, this one
                    // is skipped.
                    if (customRuleDefaulter != null)
                        customRuleDefaulter.applyDefaulting(helper, false);
                } catch (DefaulterException e) {
                    ELTSystem.getLogFacility().error().write(e);
                }
            } finally {
                // returning here also discards any other failure of the defaulters
                helper.setFieldGroup(null);
                // Detaching the group first means the shared helper no longer holds this message
                // after the call; the flag is read while the lock is still held.
                return helper.isFieldGroupModifiedByDefaulter();
            }
        } //synchronized
    } //applyDefaulting

    @Override
    public void preprocessAfterReceiving(ELTMessage message) {
        super.preprocessAfterReceiving(message);
        // The result of applyDefaulting is dropped here; only preprocessReceivedBeforeDB passes it
        // on to its caller.
        applyDefaulting(Rule.PreprocessAfterReceivingRule, message);
    } //preprocessAfterReceiving

    @Override
    public void preprocessAfterRetrieval(ELTMessage message) {
        super.preprocessAfterRetrieval(message);
        applyDefaulting(Rule.PreprocessAfterRetrievalRule, message);
    } //preprocessAfterRetrieval

    @Override
    public void preprocessBeforeSending(ELTMessage message) {
        super.preprocessBeforeSending(message);
        applyDefaulting(Rule.PreprocessBeforeSendingRule, message);
    } //preprocessBeforeSending

    @Override
    public boolean preprocessPostedAppMessage(ELTAppMessage appMessage) {
        super.preprocessPostedAppMessage(appMessage);
        applyDefaulting(Rule.PreprocessPostedAppMessageRule, appMessage);
        // Always true, whether or not a rule ran or changed anything.
        return true;
    } //preprocessPostedAppMessage

    @Override
    public boolean preprocessReceivedAdminMessage(ELTAdminMessage adminMessage) {
        super.preprocessReceivedAdminMessage(adminMessage);
        applyDefaulting(Rule.PreprocessReceivedAdminMessageRule, adminMessage);
        return true;
    } //preprocessReceivedAdminMessage

    @Override
    public boolean preprocessReceivedAppMessage(ELTAppMessage appMessage) {
        super.preprocessReceivedAppMessage(appMessage);
        applyDefaulting(Rule.PreprocessReceivedAppMessageRule, appMessage);
        return true;
    } //preprocessReceivedAppMessage

    @Override
    public boolean preprocessSentAdminMessage(ELTAdminMessage adminMessage) {
        super.preprocessSentAdminMessage(adminMessage);
        applyDefaulting(Rule.PreprocessSentAdminMessageRule, adminMessage);
        return true;
    } //preprocessSentAdminMessage

    @Override
    public boolean preprocessSentAppMessage(ELTAppMessage appMessage) {
        super.preprocessSentAppMessage(appMessage);
        applyDefaulting(Rule.PreprocessSentAppMessageRule, appMessage);
        return true;
    } //preprocessSentAppMessage

    @Override
    public boolean isPreprocessBeforeSendingImplemented() {
        // The base result is not used; the answer comes only from the rules loaded in configure.
        super.isPreprocessBeforeSendingImplemented();
        return beforeSendingImplemented2;
    } //isPreprocessBeforeSendingImplemented

    @Override
    public boolean preprocessReceivedBeforeDB(ELTMessage message) {
        super.preprocessReceivedBeforeDB(message);
        // True only when the defaulters modified the message; for example, false when no
        // PreprocessReceivedBeforeDBRule is configured in either section.
        return applyDefaulting(Rule.PreprocessReceivedBeforeDBRule, message);
    } //preprocessReceivedBeforeDB

    @Override
    public void preprocessBeforeWritingToSocket(ELTMessage msg) {
        super.preprocessBeforeWritingToSocket(msg);
        applyDefaulting(Rule.PreprocessBeforeWritingToSocketRule, msg);
    } //preprocessBeforeWritingToSocket

    @Override
    public void preprocessAfterWritingToSocket(ELTMessage message) {
        super.preprocessAfterWritingToSocket(message);
        applyDefaulting(Rule.PreprocessAfterWritingToSocketRule, message);
    } //preprocessAfterWritingToSocket

    @Override
    public boolean isPreprocessBeforeWritingToSocketImplemented() {
        super.isPreprocessBeforeWritingToSocketImplemented();
        // Reflects whether a before-writing-to-socket rule was loaded into either map during
        // configure.
        return beforeWritingToSocketImplemented2;
    } //isPreprocessBeforeWritingToSocketImplemented

} //ELTExprMessagePreprocessor
