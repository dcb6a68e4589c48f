/*
 * Declares template registration, registration checks, lookup by numeric id and access to the
 * template-transfer template for a FAST context.
 */
package com.zalrizo.protocol.fast.context;

import com.zalrizo.protocol.fast.FastMessageTemplate;
import com.zalrizo.protocol.fast.TemplateTransferTemplate;

public interface IFastContext {
	boolean isRegistered(FastMessageTemplate template);
	 
	void register(FastMessageTemplate template);
	
	FastMessageTemplate get(int templateId);
	 
	TemplateTransferTemplate getTemplateTransferTemplate();

}
