/*
 * Extends the component operator settings with a process info posting interval and a handshake
 * flag, all read from the ProcessOperator element. The parent constructor gets that element, so
 * the parent settings come from a ComponentOperator element nested inside it.
 */
package com.zalrizo.appadmin.configprovider;

import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.XMLDataPathElement;

public class ProcessOperatorConfigProvider extends ComponentOperatorConfigProvider
{
    public static final String CFG_HANDSHAKE_WITH_APPADMIN = "handshakeWithAppAdmin";
    public static final String CFG_PROCESS_OPERATOR = "ProcessOperator";

    private int processInfoPostingInterval = -1;
    private boolean handshakeWithAppAdmin;

    public ProcessOperatorConfigProvider()
    {
        super();
    }

    public ProcessOperatorConfigProvider(XMLData xmldata)
    {
        // xmldata must not be null; when ProcessOperator is absent the parent receives null and
        // keeps its defaults, apart from the flags it takes from GlobalSystem.
        super(xmldata.getDocumentPart(new XMLDataPathElement(CFG_PROCESS_OPERATOR)));

        XMLData d =
            xmldata.getDocumentPart(new XMLDataPathElement(CFG_PROCESS_OPERATOR));

        // Without the element, processInfoPostingInterval stays -1 and handshakeWithAppAdmin stays
        // false.
        if(d != null)
        {
            processInfoPostingInterval =
                d.getAttributeIntValue("processInfoPostingInterval",
                                       -1);

            handshakeWithAppAdmin =
                d.getAttributeBooleanValue(CFG_HANDSHAKE_WITH_APPADMIN, false);
        }
    }

    public int getProcessInfoInterval()
    {
        return processInfoPostingInterval;
    }

    /**
     * Does the extending ComponentOperator connect to an AppAdmin to perform a handshake
     * on startup?
     *
     * @return true The ProcessOperator connects to an AppAdmin to perform a handshake on
     *              startup.
     */
    public boolean isPerformingHandshakingWithAppAdmin()
    {
        return handshakeWithAppAdmin;
    }

    /**
     * The handshake flag is not included in this text.
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer();

        sb.append("[ ")
          .append("super: ").append(super.toString())
          .append(" processInfoInterval_: ").append(this.processInfoPostingInterval)
          .append(" ")
          .append("]");

        return sb.toString();
    }
}
