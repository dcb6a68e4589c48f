package com.zalrizo.eltrader.engine;

import com.zalrizo.eltrader.message.filter.IELTMessageFilter;

import java.io.Serializable;

/**
 * Class is created to keep associated filter and topic together.
 * Also keeps appropriate connection name.
 *
 * Instance of this class can be created via {@link ELTFilteredSubscriptionManager}.
 *
 * @see ELTFilteredSubscriptionManager
 */
public final class ELTFilteredSubscription implements Serializable
{
	/**
	 * Fixed so stored or transmitted instances stay readable while the class shape is unchanged.
	 */
	private static final long serialVersionUID = -7613649562537028456L;

	/**
	 * All fields are final and set once, so an instance never changes after the manager hands it
	 * out.
	 */
	private final ELTConnectionName connectionName;
	private final IELTMessageFilter filter;
	private final String topic;


	/**
	 * Constructs new instance of filtered topic.
	 *
	 * The constructor is package-private so that only {@link ELTFilteredSubscriptionManager} creates instances of this class.
	 *
	 * @param connectionName ELTConnectionName
	 * @param filter message filter
	 * @param topic topic identifier corresponding to this filter.
	 */
	ELTFilteredSubscription(final ELTConnectionName connectionName, final IELTMessageFilter filter, final String topic)
	{
		this.connectionName = connectionName;
		this.filter = filter;
		this.topic = topic;
	}

	public ELTConnectionName getConnectionName()
	{
		return connectionName;
	}

	public IELTMessageFilter getFilter()
	{
		return filter;
	}

	/**
	 * Returns corresponding topic identifier.
	 */
	public String getTopic()
	{
		return topic;
	}

	/**
	 * @see Object#toString()
	 */
	@Override
	public String toString()
	{
		// Initial capacity 200 avoids regrowth for typical names; values are appended as is, so
		// nulls print as "null".
		return new StringBuffer(200).
				append(getClass().getName()).
				append(" connectionName_='").append(connectionName).
				append("'; filter_: '").append(filter).
				append("'; topic_: '").append(topic + "'.").
				toString();
	}
}
