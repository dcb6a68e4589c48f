/*
 * Writes entitlement audit lines as tab-separated text to one logger. A refresh line starts with
 * REFRESH, followed by the given arguments. A check line starts with ACCEPTED or REJECTED, then
 * the type, object key, requester key, method and any extra arguments. When built from XML, the
 * logger is the info level of the log facility named by the attribute logFacilityName, or
 * EntitlementAuditTrail if that attribute is absent.
 */
package com.zalrizo.recorddata.entitlement;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.log.ILogger;
import com.zalrizo.util.xml.XMLData;

public class RDEntitlementAuditTrail {
	private final ILogger logger;

	public RDEntitlementAuditTrail(ILogger logger){
		this.logger = logger;
	}

	public RDEntitlementAuditTrail(XMLData data){
		this(getLogger(data));
	}

	static ILogger getLogger(XMLData data) {
		return GlobalSystem.getLogFacility(
			data.getAttributeStringValue("logFacilityName", "EntitlementAuditTrail")).info();
	}

	public void logRefresh(Object... args) {
		StringBuilder sb = new StringBuilder("REFRESH");
		for (Object arg : args) {
			sb.append('\t').append(arg);
		}
		logger.write(sb);
	}

	public <T> void logCheck(boolean result, RDEntitledObjectType<T> type, T objectKey, String requesterKey,
		String method, Object... args) {
		StringBuilder sb = new StringBuilder();
		sb.append(result ? "ACCEPTED" : "REJECTED").append('\t');
		sb.append(type).append('\t');
		sb.append(objectKey).append('\t');
		sb.append(requesterKey).append('\t');
		sb.append(method);
		for (Object arg : args) {
			sb.append('\t').append(arg);
		}
		logger.write(sb);
	}

}
