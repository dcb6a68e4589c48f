/*
 * Config provider for the recovery server. Besides the base directory and prefix, it reads two
 * timeouts in seconds from attributes of the RecoveryServer section: one for connecting the
 * outward adapters and one for each recovery. A missing attribute, or a missing section, gives 60
 * seconds for each.
 */
package com.zalrizo.recovery;

import com.zalrizo.util.xml.XMLData;

public class RecoveryServerXMLConfigProvider extends BaseXMLConfigProvider
{
    private static final String recoveryServerKey = "RecoveryServer";
    private static final String outwardAdapterSetupTimeoutKey = "outwardAdapterSetupTimeout";
    private static final String systemRecoveryTimeoutKey = "systemRecoveryTimeout";
    
    private static final int defaultOutwardAdapterSetupTimeout = 60; // 60 seconds
    private static final int defaultSystemRecoveryTimeout = 60; // 60 seconds
    
    /**
     * Both values are passed as seconds to awaitTermination by RecoveryServer, one during
     * construction and the other in each recover call.
     */
    private final int outwardAdapterSetupTimeout;
    private final int systemRecoveryTimeout;
    
    RecoveryServerXMLConfigProvider( XMLData data)
    {
        super(data);
        // The section is looked up again because the base constructor keeps only the derived
        // strings.
        final XMLData recoveryServerData = getConfigDataFromParent(data);

        if (null != recoveryServerData)
        {
            this.systemRecoveryTimeout = recoveryServerData.getAttributeIntValue( systemRecoveryTimeoutKey, defaultSystemRecoveryTimeout);
            this.outwardAdapterSetupTimeout = recoveryServerData.getAttributeIntValue( outwardAdapterSetupTimeoutKey, defaultOutwardAdapterSetupTimeout);
        }
        else
        {
            this.systemRecoveryTimeout = defaultSystemRecoveryTimeout;
            this.outwardAdapterSetupTimeout = defaultOutwardAdapterSetupTimeout;
        }
    }

    public final int getOutwardAdapterSetupTimeout()
    {
        return outwardAdapterSetupTimeout;
    }

    public final int getSystemRecoveryTimeout()
    {
        return systemRecoveryTimeout;
    }
    
    @Override
    protected final XMLData getConfigDataFromParent( XMLData data)
    {
        // This is also called from the base constructor; it uses only a static key, so it works
        // before this class's fields are set.
        return data.getDocumentPart(recoveryServerKey);
    }
}
