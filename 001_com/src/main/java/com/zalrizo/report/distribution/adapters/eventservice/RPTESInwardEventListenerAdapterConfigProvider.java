package com.zalrizo.report.distribution.adapters.eventservice;

import com.zalrizo.report.distribution.config.IRPTReportProxyConfigProvider;
import com.zalrizo.util.configprovider.InwardAdapterConfigProvider;

/**
 * The configuration provider for RPTESInwardEventListenerAdapter.
 * 
 */
public class RPTESInwardEventListenerAdapterConfigProvider extends InwardAdapterConfigProvider {

    /**
     * The proxy config's JMS session mode decides whether the inward adapter gets its own session
     * (AUTO_ACKNOWLEDGE) or uses the shared one.
     */
    private IRPTReportProxyConfigProvider reportProxyConfig;

    /**
     * Required constructor is given.
     * 
     * @param reportProxyConfig
     *            to determine the report proxy configuration.
     */
    public RPTESInwardEventListenerAdapterConfigProvider(IRPTReportProxyConfigProvider reportProxyConfig) {
        this.reportProxyConfig = reportProxyConfig;
    }

    /**
     * The {@link IRPTReportProxyConfigProvider} of this adapter.
     * 
     * @return {@link IRPTReportProxyConfigProvider}
     */
    public IRPTReportProxyConfigProvider getReportProxyConfig() {
        return reportProxyConfig;
    }
}
