package com.zalrizo.protocol.fast.service.serializer;

/**
 * 实现类将在Session全部注销后调用此接口
 */
public interface IFastSessionHandleAwareChecker {
	/**
	 * 在所有sessionHandle都被注销后在最后一个服务解码处调用此接口，提供开发者
	 * 检测资源是否正确被归还
	 */
	void checksAllSessionsAreRemoved() throws RuntimeException;
}
