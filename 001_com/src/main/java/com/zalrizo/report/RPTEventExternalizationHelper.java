package com.zalrizo.report;

/**
 * Class used by {@link RPTEvent} to store extra information required to correctly
 * repair the event and all internal parts after deserialization. 
 */
public abstract class RPTEventExternalizationHelper {
	protected IRPTEventContext limitedEventContext_;

	public RPTEventExternalizationHelper(IRPTEventContext limitedEventContext)
	{
		limitedEventContext_ = limitedEventContext; 
	}
	
	public IRPTEventContext getLimitedEventContext()
	{
		return limitedEventContext_;
	}
}
