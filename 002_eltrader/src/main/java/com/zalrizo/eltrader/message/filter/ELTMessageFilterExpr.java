package com.zalrizo.eltrader.message.filter;

import com.zalrizo.eltrader.ELT;
import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.ELTConnectionName;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.eltrader.message.ELTMessageFactory;
import com.zalrizo.eltrader.message.value.ELTValue;
import com.zalrizo.eltrader.util.ELTUtilityFunctions;
import com.zalrizo.eltrader.util.boolexpr.ELTMessageBoolExpr;
import com.zalrizo.util.BadConfigInfoException;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.expr.ExprException;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.XMLException;

/**
 * This filter accepts an ELTMessage only if the expression,
 * configured for the filter, is satisfied for the message.
 * <p>
 * In case when the expression is 'false' filter performs particular action,
 * depending on given configuration (see parseConfig()).
 * <p>
 * Configuration format is defined by an xml-document:
 * <pre>
 * <MessageFilter
 *   condition="<an boolean_expression to test the message for>" failedAction="doNothing | postInternalReject">
 * /<MessageFilter>
 *
 * where:
 *   - 'condition' is a boolean expression evaluated against the message.
 *
 *   - 'failedAction' is one of supported actions, which can be any of:
 *    - 'doNothing' (the dflt) is for doing nothing about the failed condition.
 *
 *    - 'postInternalReject' Once the message fails the condition check, this class generates
 *       an ExecutionReport with canceled status (for a new order) or an OrderCancelReject
 *       (for a cancel or cancel/replace request) and posts it internally on the
 *       connection of the original message.
 * </pre>
 */

public class ELTMessageFilterExpr
extends ELTMessageFilterBase {

    static final long serialVersionUID = -790891052317412824L;

    public static class Action {
        /**
         * Actions are compared by identity (==), so only the shared constants below are valid
         * values.
         */
        String name_;
        private Action(String name) {
            name_ = name;
        }

        public String getName() { return name_; }

        @Override
        public String toString() { return getName(); }
    }

    public static final Action DO_NOTHING = new Action("doNothing");
    public static final Action POST_INTERNAL_REJECT = new Action("postInternalReject");

    public static final Action DFLT_ACTION = DO_NOTHING;

    /**
     * decodeAction searches only this array; a new Action must be added here to be configurable.
     */
    public static final Action[] ALL_ACTIONS = {
        DO_NOTHING,
        POST_INTERNAL_REJECT,
    };

    private transient ELTMessageBoolExpr expression;
    private transient String condition;
    private transient String rejectText;
    private transient Action failedAction = DFLT_ACTION;

    public ELTMessageFilterExpr() { super(); }


    /**
     * Analyze the configuration data.
     * XMLException is thrown if the 'condition' attribute is missing.
     */
    public void parseConfig(XMLData config)
    throws XMLException, BadConfigInfoException {
        {
            String attrName = "condition";
            String conditionVal =
                config.getAttributeStringValue(attrName, null);

            if (null == conditionVal)
                throw XMLException.createAttributeNotFoundInElement(attrName, config.getName());

            try {
                expression =
                    new ELTMessageBoolExpr(conditionVal);

                // condition and rejectText are set only after the expression compiles, so a bad
                // condition leaves them unchanged.
                condition = conditionVal;
                rejectText =
                    "Didn't pass filter: '" + condition + "'.";
            } catch(ExprException e) {
                throw new BadConfigInfoException(e);
            }
        }

        {
            final String attrName = "failedAction";
            final String attrVal =
                config.getAttributeStringValue(attrName, DFLT_ACTION.getName());

            // An unrecognized name falls back to DFLT_ACTION with a warning instead of failing
            // configuration.
            failedAction = decodeAction(attrVal);
            if (null == failedAction) {
                ELTSystem.getLogFacility().warning().
                    write("Unknown FAILED action '" + attrVal + "' specified in message filter configuration.");
                failedAction = DFLT_ACTION;
            }
        }
    } //parseConfig

    protected ELTMessageBoolExpr getExpression() { return expression; }

    protected Action getFailedAction() { return failedAction; }

    /**
     * @return true if message is accepted, false if it is not or an Exception is thrown in ELTMessageBoolExpr.evaluate
     */
    public synchronized boolean accept(ELTMessage msg) {
        boolean result = false;
        try {
            // An evaluation error is logged and counts as not accepted, which still triggers the
            // failed action.
            result = getExpression().evaluate(msg);
        } catch(ExprException e) {
            ELTSystem.getLogFacility().warning().write(e);
        }
        acceptExit(result, msg);
        return result;
    } //accept

    /**
     * @see Object#toString()
     */
    @Override
    public String toString() {
        return
            (new StringBuffer(200))
            .append(getClass().getName())
            .append(" expr_: '").append(expression.toSQLString()).append('\'')
            .append("; failedAction_: '").append(failedAction).append("'.")
            .toString();
    }

    /**
     * Called from accept() at the end with its result and refmsg.
     * <p>
     * Note refmsg could be null!
     */
    protected void acceptExit(boolean accepted, ELTMessage msg) {
        // Accepted messages always map to DO_NOTHING regardless of the configured action.
        Action action = (accepted ? DO_NOTHING : getFailedAction());
        if ((POST_INTERNAL_REJECT == action) && (null != msg)) {
            try {
                ELTMessage m = createRejectMessage(msg);
                if (null != m)
                    ELTSystem.getEngineProxy().postInternalMessage(
                        GlobalSystem.getUserTicket(),
                        new ELTConnectionName(msg.connectionName()),
                        m
                    );
            } catch(Throwable t) {
                // Any failure building or posting the reject is only logged; accept still returns
                // its result.
                ELTSystem.getLogFacility().warning().write(t);
            }
        } //if
    } //acceptExit()

    /**
     * @return a Cancel or Reject message for supplied msg or null.
     */
    protected ELTMessage createRejectMessage(ELTMessage msg) {
        ELTMessage m = null;

        final String msgType = msg.msgType();

        // Only new orders, cancel requests and cancel/replace requests get a reject; other types
        // return null and nothing is posted.
        if (msgType.equals(ELT.msgOrderSingle)) {
            m = createOrderCancelOrReplaceReport(msg);
        }
        else
        if (msgType.equals(ELT.msgOrderCancelRequest) ||
            msgType.equals(ELT.msgOrderCancelReplaceRequest)) {
            m = createOrderCancelReject(msg);
        }

        return m;
    } //createRejectMsg()

    /**
     * Create an execution report with canceled status based on an original ELT4 message.
     *
     * @param msg is used as an input reference message for the report.
     *  Must not be NULL.
     */
    protected ELTMessage createOrderCancelOrReplaceReport(ELTMessage msg) {
        // Create new ELT4 ExecutionReport message
        ELTMessage rpt = ELTMessageFactory.createMessage(ELT.msgExecutionReport, msg.protocolVersion());

        // Extract existing ClOrdID from the incoming message
        String clOrdID = msg.getFieldValue(11).stringValue();

        // Extract orig ClOrdID from the incoming message
        String origClOrdID = msg.getFieldValue(41).stringValue();

        // Copying client extras tag value
        ELTValue clientExtra = msg.getFieldValueIfSet(16501);

        if ((clientExtra != null) && (!clientExtra.isNull()))
            rpt.setFieldValue(16501, clientExtra);

        // With no usable 41, 41 is set to 11; for FIX.4.0 wire messages with 41 set, 11 takes 41's
        // value instead.
        if ((origClOrdID == null) || (origClOrdID.length() == 0))
            origClOrdID = clOrdID;
        else
            if (msg.getFields().getWireProtocolVersion().equals("FIX.4.0"))
                clOrdID = origClOrdID;

        rpt.setFieldValue(11, clOrdID);
        rpt.setFieldValue(41, origClOrdID);

        // 37 and 17 each get a separate unique id.
        rpt.setFieldValue(37,  ELTUtilityFunctions.getUniqueExecutionId());
        rpt.setFieldValue(17,  ELTUtilityFunctions.getUniqueExecutionId());


        rpt.setFieldValue(20, ELT.EXECTRANSTYPE_NEW);

        // Report the order as canceled
        rpt.setFieldValue(39, ELT.ORDSTATUS_CANCELED);

        // Copies order fields first; 32 and 31 are then set to zero.
        fillFieldsFromGroup(rpt, msg);

        //Set zero because no execution is made
        rpt.setFieldValue(32, 0);
        rpt.setFieldValue(31, 0);

        // Field 150 is set only for wire protocols other than FIX.4.0.
        if (!msg.getFields().getWireProtocolVersion().equals("FIX.4.0")) {
            rpt.setFieldValue(150, ELT.ORDSTATUS_CANCELED);
        }

        rpt.setFieldValue(58, rejectText);

        return rpt;
    } //createOrderCancelOrReplaceReport()

    /**
     * Create order cancel reject based on an original ELT4 message.
     *
     * @param msg is used as an input reference message for cancel reject.
     *  Must not be NULL.
     */
    protected ELTMessage createOrderCancelReject(ELTMessage msg) {
        // Create new ELT4 OrderCancelReject message
        ELTMessage rpt = ELTMessageFactory.createMessage(ELT.msgOrderCancelReject, msg.protocolVersion());

        rpt.setFieldValue(11,
            msg.getFieldValue(11).stringValue());

        // Field 41 is copied as a value even if unset, unlike the null checks in
        // fillFieldsFromGroup.
        rpt.setFieldValue(41,
            msg.getFieldValue(41));

        rpt.setFieldValue(39, ELT.ORDSTATUS_REJECTED);

        rpt.setFieldValue(37, ELTUtilityFunctions.getUniqueExecutionId());

        fillFieldsFromGroup(rpt, msg);

        rpt.setFieldValue(17, ELTUtilityFunctions.getUniqueExecutionId());

        rpt.setFieldValue(58, rejectText);

        return rpt;
    } //createOrderCancelReject}()


    protected static void fillFieldsFromGroup(ELTMessage rpt, ELTMessage msg) {
        // Fields 115 and 116 are copied into 128 and 129, and only for wire protocols other than
        // FIX.4.0.
        if (!msg.getFields().getWireProtocolVersion().equals("FIX.4.0")) {
            //Start copying from msg
            ELTValue v = msg.getFieldValueIfSet(115);
            if ((v != null) && (!v.isNull()))
                rpt.setFieldValue(128, v);

            v = msg.getFieldValueIfSet(116);
            if ((v != null) && (!v.isNull()))
                rpt.setFieldValue(129, v);
        }

        //Start copying from msg
        rpt.setFieldValue(55,   msg.getFieldValue(55));
        rpt.setFieldValue(54,     msg.getFieldValue(54));

        ELTValue v = msg.getFieldValueIfSet(38);
        if ((v != null) && (!v.isNull()))
            rpt.setFieldValue(38, v);

        v = msg.getFieldValueIfSet(40);
        if ((v != null) && (!v.isNull()))
            rpt.setFieldValue(40, v);

        v = msg.getFieldValueIfSet(59);
        if ((v != null) && (!v.isNull()))
            rpt.setFieldValue(59, v);

        v = msg.getFieldValueIfSet(63);
        if ((v != null) && (!v.isNull()))
            rpt.setFieldValue(63, v);

        v = msg.getFieldValueIfSet(126);
        if ((v != null) && (!v.isNull()))
            rpt.setFieldValue(126, v);

        v = msg.getFieldValueIfSet(44);
        if ((v != null) && (!v.isNull()))
            rpt.setFieldValue(44, v);

        v = msg.getFieldValueIfSet(99);
        if ((v != null) && (!v.isNull()))
            rpt.setFieldValue(99, v);

        v = msg.getFieldValueIfSet(211);
        if ((v != null) && (!v.isNull()))
            rpt.setFieldValue(211, v);

        // 15 and 1 use getFieldValue rather than getFieldValueIfSet, unlike the optional fields
        // above.
        v = msg.getFieldValue(15);
        if ((v != null) && (!v.isNull()))
            rpt.setFieldValue(15, v);

        v = msg.getFieldValue(1);
        if ((v != null) && (!v.isNull()))
            rpt.setFieldValue(1, v);

        if ((msg.getFields().getProtocolVersion() != null) &&
            (msg.getFields().getProtocolVersion().length() != 0)) {
            rpt.setFieldValue(8, msg.getFields().getProtocolVersion());
        }

        // 14 and 6 are zero because the report covers no fill.
        rpt.setFieldValue(14, 0);

        rpt.setFieldValue(6, 0.0d);

        if (!msg.getFields().getWireProtocolVersion().equals("FIX.4.0")) {
            // 151 is copied from 38 unchecked, so an unset 38 is copied as is.
            rpt.setFieldValue(151, msg.getFieldValue(38));
        }
    } //fillFieldsFromGroup

    /**
     * Returns null for a null or unknown name; matching is case-sensitive.
     */
    public static final Action decodeAction(String actionName) {
        Action result = null;
        if (null != actionName) {
            for (int i = 0, iLimit = ALL_ACTIONS.length; i < iLimit; i++) {
                if (ALL_ACTIONS[i].getName().equals(actionName)) {
                    result = ALL_ACTIONS[i];
                    break;
                }
            } //for
        }
        return result;
    } //decodeAction()

} //class
