/*
 * Column names for the app-admin reports; each report passes its own selection to
 * RPTRecordContext, and records fill columns by position in that array, not by order here.
 */
package com.zalrizo.appadmin.report;

public interface FieldIdentifiers {
	public static final String FIELD_ID_COMPONENT_OPERATOR_NAME = "Component Operator Name";
	public static final String FIELD_ID_DEPENDENT_COMPONENT_OPERATOR_TYPE = "Dependent Component Operator Type";
	public static final String FIELD_ID_DEPENDING_COMPONENT_OPERATOR_TYPE = "Depending Component Operator Type";
	public static final String FIELD_ID_COMPONENT_OPERATOR_HANDLE = "Component Operator Handle";
	public static final String FIELD_ID_COMPONENT_OPERATOR_TYPE = "Component Operator Type";
	public static final String FIELD_ID_USER_NAME = "User Name";
	/**
	 * Filled with the authenticator's logon user.
	 */
	public static final String FIELD_ID_TMS_USER = "TMS User";
	public static final String FIELD_ID_HOST_NAME = "Host Name";
	public static final String FIELD_ID_EVENT_BROKER_NAME = "EventBroker Name";
}
