/*
 * Computes a per-node text value giving the local host name, IP address and port of an engine
 * configured in server mode, and serves it as a report tree field. The first request for a node
 * builds the value from the engine's properties and caches it in a map keyed by node; later
 * requests read the cache. The field declares no dependencies on other fields and supports only
 * string values.
 */
package com.zalrizo.eltrader.engine.report.fields;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.fields.IRPTStatefulField;
import com.zalrizo.report.tree.IRPTTreeField;
import com.zalrizo.report.tree.RPTNode;
import com.zalrizo.report.tree.RPTTreeElement;
import com.zalrizo.report.tree.RPTTreeElementSpec;
import com.zalrizo.report.tree.fields.IRPTTreeFieldMetaData;
import com.zalrizo.report.tree.fields.RPTTreeFieldBase;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.xml.XMLData;

import java.net.InetAddress;
import java.text.ParseException;
import java.util.HashMap;

public class LocalAddr extends RPTTreeFieldBase implements IRPTStatefulField {
    
    protected static final String   N_A = "N/A";

    /**
     * Cache of computed values per node; clone gives each copy its own map, so caching in one copy
     * does not fill the other.
     */
    protected HashMap<RPTNode, String>  values_ = new HashMap<RPTNode, String>();
    
    /**
     * Creates new instance of <code>LocalAddr</code>
     */
    public LocalAddr(IRPTTreeFieldMetaData meta_) {
        super(meta_);
    }
    
    public Object clone() {
        LocalAddr clone = (LocalAddr)super.clone();
        clone.values_ = (HashMap<RPTNode, String>)this.values_.clone();
        return clone;
    }

    public int getCalculationMode() {
        return 1;
    }

    /**
     * Returns the address value for the node specified
     *
     * @param node_ Node to get the value for
     * @return Address value
     */
    protected String getAddrValue(RPTNode node_) {
        // A null result is stored, but it reads back as null, so a node with no address is rebuilt
        // on every call.
        String addr = this.values_.get(node_);
        if (addr == null) {
            this.values_.put(node_, addr = this.createAddrStringValue(node_));
        }
        return addr;
    }

    /**
     * Does not have lower level dependencies
     */
    public Object[] getLowerLevelDependencies(RPTTreeElementSpec spec, Object id) {
        return IRPTTreeField.NO_FIELD_DEPENDENCIES;
    }

    /**
     * Does not have same level dependencies
     */
    public Object[] getSameLevelDependencies(RPTTreeElementSpec spec, Object id) {
        return IRPTTreeField.NO_FIELD_DEPENDENCIES;
    }

    public String getStringValue(RPTNode node_, RPTTreeElement element_, RPTEvent ev_) {
        return this.getAddrValue(node_);
    }

    public double getNumericValue(RPTNode node_, RPTTreeElement elem_, RPTEvent ev_) {
        // Only a string form exists for this field, so a numeric request always fails.
        throw new UnsupportedOperationException();
    }

    /**
     * Builds the local host address and port for an engine in server mode
     *
     * @param node_ Node to create the value for
     * @return Value created
     */
    protected String createAddrStringValue(RPTNode node_) {
        // The node's group value is taken as the engine name used to fetch its properties.
        String engineName = node_.getGroupValue().toString();
        XMLData props = ELTSystem.getEngineManager().getEngineProperties(UserTicket.getSystemTicket(), engineName);
        String mode = null;
        String port = null;
        String addr = null;
        
        if (props != null) {
            mode = props.getAttributeStringValue("connectionMode", "");
            if (mode.equals("server")) {
                
                try {
                    InetAddress local = InetAddress.getLocalHost();
                    addr = local.getHostName() + '/' + local.getHostAddress();
                }
                catch(Exception ex) {
                    ELTSystem.getLogFacility().error().write("Cannot obtain the local host address: " + ex);
                    // An empty address still lets the port be appended below.
                    addr = "";
                }
                // serverPort takes priority, port is the fallback, and the result is null if
                // neither is set.
                port = props.getAttributeStringValueSubst("serverPort", props.getAttributeStringValueSubst("port", null));
                if (port != null) {
                    try {
                        port = UtilityFunctions.substituteEnvironmentVariables(port);
                    }
                    catch(ParseException ex) {
                        // On a parse failure the port keeps its unsubstituted text and is still
                        // appended.
                        GlobalSystem.getLogFacility().error().write(ex);
                    }
                    
                    addr += (addr.equals("") ? "port:" : ":") + port;
                }
            }
        }
        
        // Missing properties, a mode other than server, or an empty result all yield null.
        return (addr == null || addr.length() <= 0) ? null : addr;
    }
    
}
