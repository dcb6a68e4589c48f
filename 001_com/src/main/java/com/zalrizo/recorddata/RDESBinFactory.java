package com.zalrizo.recorddata;

import com.zalrizo.util.multibin.DefaultBin;
import com.zalrizo.util.multibin.IBin;
import com.zalrizo.util.multibin.IBinFactory;
import com.zalrizo.util.multibin.IMultiBinManager;
import com.zalrizo.util.xml.XMLData;

/**
 * This is a factory for the bins that are {@link DefaultBin} s except the bin for record events - when configured,
 * that one is a {@link RDCoalescingRecordEventThresholdBin}.
 */
public class RDESBinFactory implements IBinFactory {

    /**
     * The configuration data item describing a {@link RDCoalescingRecordEventThresholdBin}.
     */
    private XMLData thresholdBinConfig;
    
    /**
     * Constructor without any configuration. All bins are simply {@link DefaultBin}.
     */
    public RDESBinFactory() {
    	// A null configuration means every bin is a DefaultBin.
    	this(null);
    }

    /**
     * Constructor
     * @param cfg configuration, may be {@code null}; the threshold bin part is copied locally.
     */
    public RDESBinFactory(XMLData cfg) {
    	if (null != cfg) {
    		// The lookup is called with false; when it returns null, no threshold bin is created.
    		XMLData binCfg = cfg.getDocumentPart("RDCoalescingRecordEventThresholdBin", false);
    		if (null != binCfg) {
    			// Defaults are written into this clone below, so the caller's configuration stays
    			// unchanged.
    			thresholdBinConfig = binCfg.clone();
    		}
    	}
    	
    	if (null != thresholdBinConfig) {
    		if (! thresholdBinConfig.isAttributeSet("startCoalescingThreshold")) {
    			// Fall back to a default threshold of 100
    			thresholdBinConfig.setAttributeValue("startCoalescingThreshold", 100);
    		}
    		
    		// By default the threshold bin is configured to clone events.
    		if (! thresholdBinConfig.isAttributeSet("isCloningEvents")) {
    			thresholdBinConfig.setAttributeValue("isCloningEvents", true);
    		}
    	}
    }
    
    @Override
    public void setMultiBinManager(IMultiBinManager multiBinManager) {
    	// no-op
    }

    @Override
    public IBin createBin(Object binKey) {
    	// The threshold bin is used only for the record-data key, and only when it was configured.
    	if (null != thresholdBinConfig && RDESBinAssigner.RD_BIN_KEY.equals(binKey)) {
    		return new RDCoalescingRecordEventThresholdBin<Object>(this.thresholdBinConfig);
    	}
    	return new DefaultBin<Object>();
    }

    @Override
    public void close() {
    	// no-op
    }

}
