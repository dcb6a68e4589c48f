package com.zalrizo.eltrader.engine;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.jms.methodinvoke.JMSObjectReference;
import com.zalrizo.util.xml.XMLData;

import java.io.IOException;
import java.util.Objects;

final class ELTEngineProxyConfig
	{

	ELTEngineProxyConfig()
		{
		this((XMLData)null);
		}
		
	ELTEngineProxyConfig(XMLData config)
		{
		initialize(config);
		}

	/**
	 * Creates a new instance of this class copying the data of <proxy>.
	 * 
	 * @param proxy
	 */
	ELTEngineProxyConfig(ELTEngineProxyConfig proxy)
		{
		initialize(proxy);
		}
	
	/**
	 * Initialize this instance with the data contained in
	 * the passed XML element. If the passed data is null,
	 * then this method does nothing.
	 */
	final void initialize(XMLData config)
		{
		if (null != config)
			{
			String remRefStr;
               
			remRefStr = config.getAttributeStringValue("reference", null);
			if (null != remRefStr)
				this.remoteReference = JMSObjectReference.valueOf(remRefStr);

			this.proxyHostAddress = config.getAttributeStringValueSubst("serverAddress", this.proxyHostAddress);
			this.processHandle = config.getAttributeStringValue("processHandle", this.processHandle);
			this.processStartTime = config.getAttributeLongValue("processStartTime", this.processStartTime);
			this.processNumericId = config.getAttributeIntValue("processId", this.processNumericId);
			// "proxyName" takes precedence over "name", and the existing value is kept when both
			// are missing.
			this.proxyName = config.getAttributeStringValue("proxyName", config.getAttributeStringValue("name", this.proxyName));
			}
			
		// Also runs when config is null; that call does nothing.
		initializeClusterInfo(config);
		}
		
	/**
	 * Initializes the elements that are maintained as configured 
	 * attributes of the proxy elements.
	 * 
	 * @param proxy
	 */
	final void initialize(ELTEngineProxyConfig proxy)
		{
		if (null != proxy)
			{
			if (null != proxy.getRemoteReference())
				this.remoteReference = proxy.getRemoteReference();
			
			if (null != proxy.getProxyHostAddress())
				this.proxyHostAddress = proxy.getProxyHostAddress();
				
			if (null != proxy.getProcessHandle())
				this.processHandle = proxy.getProcessHandle();
			
			// Copied without a null check, so a source that has no id overwrites this instance's
			// id.
			this.processNumericId = proxy.getProcessNumericId();
			this.processStartTime = proxy.getProcessStartTime();
			this.proxyName = proxy.getProxyName();
			}
			
		initializeClusterInfo(proxy);
		}
		
	final JMSObjectReference getRemoteReference()
		{
		return this.remoteReference;
		}
		
	final String getProxyHostAddress()
		{
		return this.proxyHostAddress;
		}
		
	final String getProcessHandle()
		{
		return this.processHandle;
		}
		
	final int getProcessNumericId()
		{
		return this.processNumericId;
		}

	final long getProcessStartTime()
		{
		return this.processStartTime;
		}
		
	final String getProxyName()
		{
		return this.proxyName;
		}
		
	final void initializeClusterInfo(XMLData config)
		{
		if (null != config)
			{
			this.clusterName = config.getAttributeStringValue("clusterName", this.clusterName);
			this.clusterMemberRank = config.getAttributeIntValue("rank", this.clusterMemberRank);
			this.reasonableWaitPerProxyActivateAttempt = config.getAttributeLongValue(
					"reasonableWaitPerProxyActivateAttempt", this.reasonableWaitPerProxyActivateAttempt);
			this.reasonableProxyDeactivateTime = config.getAttributeLongValue(
					"reasonableProxyDeactivateTime", this.reasonableProxyDeactivateTime);
			this.reasonableProxyActivateTime = config.getAttributeLongValue(
					"reasonableProxyActivateTime", this.reasonableProxyActivateTime);
			}
		}
		
	final void initializeClusterInfo(ELTEngineProxyConfig proxy)
		{
		if (null != proxy)
			{
			if (null != proxy.getClusterName())
				this.clusterName = proxy.getClusterName();
				
			// A value of -1 or less means the setting is unset and is not copied.
			if (-1 < proxy.getClusterMemeberRank())
				this.clusterMemberRank = proxy.getClusterMemeberRank();
			
			if (-1l < proxy.reasonableWaitPerProxyActivateAttempt)
				this.reasonableWaitPerProxyActivateAttempt = proxy.reasonableWaitPerProxyActivateAttempt;

			if (-1l < proxy.reasonableProxyDeactivateTime)
				this.reasonableProxyDeactivateTime = proxy.reasonableProxyDeactivateTime;

			if (-1l < proxy.reasonableProxyActivateTime)
				this.reasonableProxyActivateTime = proxy.reasonableProxyActivateTime;
			}
		}
		
	/**
	 * Specifies the amount of time in milliseconds that the process should wait for
	 * a proxy in a cluster to activate. This is specified such that general purpose
	 * code can be used to get to useful activation info for a cluster.
	 */							
	final long getReasonableWaitPerProxyActivateAttempt()
		{
		return this.reasonableWaitPerProxyActivateAttempt;
		}
		
	/**
	 * Specified to give GUI and CLI clients a reasonable amount of time to wait after a 
	 * graceful stop request before beginning to look to see if that proxy has in fact
	 * already stopped before issuing a kill request.
	 */							
	final long getReasonableProxyDeactivateTime()
		{
		return this.reasonableProxyDeactivateTime;
		}

	/**
	 * Specified to give System specific clients a reasonable amount of time to start
	 * polling at a fairly high rate while awaiting a new process to start before
	 * issuing a warning assuming that there is a potential error.
	 */							
	final long getReasonableProxyActivateTime()
		{
		return this.reasonableProxyActivateTime;
		}
		
	final String getClusterName()
		{
		return this.clusterName;
		}
		
	final int getClusterMemeberRank()
		{
		return this.clusterMemberRank;
		}
		
	/**
	 * 
	 * Returns an XMLData as specified by:
	 * XMLData.valueOf("<?xml version=\"1.0\"?>\n<EngineProxyProcessInfo/>");
	 * The returned data has attributes only, which are as follows:
	 * 		reference
	 * 		serverAddress
	 * 		processHandle
	 * 		processStartTime
	 * 		proxyName
	 * 		processId
	 * 		clusterName
	 * 		rank
	 * 		reasonableWaitPerProxyActivateAttempt
	 * 		reasonableProxyDeactivateTime
	 * 		reasonableProxyActivateTime
	 * 
	 */
	final XMLData toXMLData()
		{
		return toXMLData(XMLData.valueOf("<?xml version=\"1.0\"?>\n<EngineProxyProcessInfo/>"));
		}
		

	/***
	 * Writes the attributes of this proxy into <info>.
	 * 
	 * @param info
	 * 	the data to receive the attributes.
	 * @return XMLData
	 */
	final XMLData toXMLData(XMLData info)
		{
		try{
			// The reference attribute is left out if there is no remote reference; only an
			// IOException is caught.
			if (null != this.remoteReference)
				info.setAttributeValue("reference", this.remoteReference.stringValue());

			} catch(IOException ioe)
					{
					ELTSystem.getLogFacility().error().write(ioe);
					}

		info.setAttributeValue("serverAddress", this.proxyHostAddress);
		info.setAttributeValue("processHandle", this.processHandle);
		info.setAttributeValue("processStartTime", this.processStartTime);
		info.setAttributeValue("proxyName", this.proxyName);
		info.setAttributeValue("processId", this.processNumericId);

		if (null != this.clusterName) info.setAttributeValue("clusterName", this.clusterName);		
		// A rank of -1 means unset, so the attribute is left out.
		if (-1 < this.clusterMemberRank) info.setAttributeValue("rank", this.clusterMemberRank);
		if (-1l < this.reasonableWaitPerProxyActivateAttempt) info.setAttributeValue("reasonableWaitPerProxyActivateAttempt", this.reasonableWaitPerProxyActivateAttempt);
		if (-1l < this.reasonableProxyDeactivateTime) info.setAttributeValue("reasonableProxyDeactivateTime", this.reasonableProxyDeactivateTime);
		if (-1l < this.reasonableProxyActivateTime) info.setAttributeValue("reasonableProxyActivateTime", this.reasonableProxyActivateTime);		
		
		return info;
		}
		
	public boolean equals(Object obj)
		{
		if (obj instanceof ELTEngineProxyConfig)
			{
			ELTEngineProxyConfig proxy = (ELTEngineProxyConfig)obj;
			// Two configs are equal when their names are equal, including when both names are
			// null. hashCode is overridden to match.
			return Objects.equals(this.getProxyName(), proxy.getProxyName());
			}
		return false;
		}

	public int hashCode()
		{
		return Objects.hashCode(this.proxyName);
		}
		
	/************************************************************
	 * The amount of time in milliseconds to allow each proxy
	 * while attempting to activate a cluster.
	 */
	private long	reasonableWaitPerProxyActivateAttempt = 2000l;
	private long	reasonableProxyDeactivateTime = 5000l;
	private long	reasonableProxyActivateTime = 150000l;

	private JMSObjectReference	remoteReference;
	private String 				proxyHostAddress;
	private String 				processHandle;
	private long 					processStartTime;
	private int						processNumericId;
	private String					clusterName;
	private String					proxyName;
	/**
	 * -1 means no rank is configured; rank 0 is the special slot the cluster manager activates
	 * right away.
	 */
	private int						clusterMemberRank = -1;
	
	}
