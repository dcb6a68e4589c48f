package com.zalrizo.eltrader.engine.mq;

public enum ELTMqMessageFormat {
	/**
	 * Each MQ format value is padded with spaces to eight characters.
	 */
	none("        "),
	string("MQSTR   ");
	
    public static final ELTMqMessageFormat DEFAULT = string;
    private final String mqFormat;
    
    public final String getMqFormat() {
		return mqFormat;
	}
    
    /**
     * Returns the message format of the connection if set, else that of the gate, else {@link #DEFAULT}.
     * @param gateConfig gate configuration
     * @param config connection configuration
     * @return message format which is used by connection
     */
    public static final ELTMqMessageFormat getEffectiveMessageFormat(IELTMqGateConfig gateConfig, IELTMqConnectionConfig config) {
        // Connection settings take priority over gate settings, and DEFAULT is used only when both
        // are null.
        if (config.getMessageFormat() != null) {
            return config.getMessageFormat();
        }
        if (gateConfig.getMessageFormat() != null) {
            return gateConfig.getMessageFormat();
        }
        return DEFAULT;
    }


    /**
     * null maps to null. Any other unknown name throws IllegalArgumentException from valueOf.
     */
    public static ELTMqMessageFormat fromString(String strValue) {
        if (strValue == null) {
            return null;
        }
        return valueOf(strValue);
    }
    
    /**
     * This constructor is not used by either constant, so getMqFormat never returns null for them.
     */
    private ELTMqMessageFormat() {
    	this.mqFormat = null;
    }
	
	private ELTMqMessageFormat(String mqFormat) {
		this.mqFormat = mqFormat;
	}
}
