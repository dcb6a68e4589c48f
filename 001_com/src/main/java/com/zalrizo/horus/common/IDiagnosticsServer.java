package com.zalrizo.horus.common;

/**
 * What a Horus diagnostics server takes from its clients. Each call returns 1 when the server took
 * it.
 */
public interface IDiagnosticsServer
{
	int processEvent(HorusEvent event);

	int processEvent(Object[] names, Object[] values);

	int sendHeartbeat(String host, String deploymentId, int heartbeatSequence);
}
