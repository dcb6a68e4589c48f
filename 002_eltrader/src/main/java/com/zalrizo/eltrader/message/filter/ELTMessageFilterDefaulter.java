/*
 * Applies defaulting rules built from the filter configuration to each message's fields, and
 * rejects a message only when defaulting throws. parseConfig turns the XML into a rules container
 * and builds the Defaulter. accept then binds a lazily created helper to the message's field
 * group, runs the defaulter and unbinds the helper in a finally block. That one helper is shared
 * by every accept call on the instance, so accept locks on it while the field group is bound.
 */
package com.zalrizo.eltrader.message.filter;

import com.zalrizo.eltrader.engine.util.ELTFieldGroupDefaulterHelper;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.util.BadConfigInfoException;
import com.zalrizo.util.defaulting.Defaulter;
import com.zalrizo.util.defaulting.DefaulterException;
import com.zalrizo.util.defaulting.rules.IDefaulterRulesContainer;
import com.zalrizo.util.defaulting.xml.XMLDefaulterRulesContainerConverter;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.XMLException;

/**
 * This filter interprets the configuration data as a IDefaultRulesContainer
 * and applies it to the message fields.
 * <p>
 * The filter accepts the message unless defaulting fails; in that case
 * the error text is appended to field 16584 and the message is rejected.
 */
public class ELTMessageFilterDefaulter
extends ELTMessageFilterBase {

    private Defaulter defaulter;
    private ELTFieldGroupDefaulterHelper defaulterHelper;

    public ELTMessageFilterDefaulter() { super(); }

    public boolean accept(ELTMessage m) {
        boolean result = true;

        // Before parseConfig has succeeded there is no defaulter, and every message passes
        // unchanged.
        if (null != defaulter) {
            ELTFieldGroupDefaulterHelper helper = getDefaulterHelper();
            synchronized(helper){
                helper.setFieldGroup(m.getFields());
                try{
                    defaulter.applyDefaulting(helper, true);
                } catch(DefaulterException e) {
                    // An existing error text is kept and the new one is appended after "; ". For
                    // example, "A" plus error "B" gives "A; B", and an unset field gives just "B".
                    String text = m.getStringFieldValue(16584);
                    String newText = (null == text ? "" : text + "; ") + e.getMessage();
                    m.setFieldValue(16584, newText);
                    result = false;
                } finally{
                    // Done in finally so the shared helper never keeps a message's fields after
                    // accept returns, even when defaulting fails.
                    helper.setFieldGroup(null);
                }
            }
        }
        return result;
    } //accept()

    protected void parseConfig(XMLData config)
    throws XMLException, BadConfigInfoException {
        //assemble defaulter
        try {
            IDefaulterRulesContainer rulesContainer =
                XMLDefaulterRulesContainerConverter.getSharedInstance()
                .convertFromXMLData(config);
            defaulter = new Defaulter(rulesContainer);
        } catch(DefaulterException e) {
            // Rule conversion failures are rethrown as BadConfigInfoException so configure reports
            // them as bad configuration.
            throw new BadConfigInfoException(e);
        }
    } //parseConfig()

    protected ELTFieldGroupDefaulterHelper getDefaulterHelper() {
        if (null == defaulterHelper) {
            defaulterHelper =
                new ELTFieldGroupDefaulterHelper();
        }
        return defaulterHelper;
    }

} //class
