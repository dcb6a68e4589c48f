package com.zalrizo.eltrader.engine;

import com.zalrizo.eltrader.message.filter.IELTMessageFilter;
import com.zalrizo.util.ArrayUtilityFunctions;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.map.OrderedMap;

/**
 * The class implements logic of keeping message {@link IELTMessageFilter filters}.
 * It also keeps appropriated topic identifier for this filter.
 *
 * For every couple <connection, filter> {@link ELTFilteredSubscription} is
 * created once and then used for all following requests.
 *
 * <pre>
 * Design is described by the following picture:
 *
 * _____connectionName1--------->...
 * |                 |
 * |                 filter1---->filteredTopic
 * |                 |
 * |                 filter2---->filteredTopic2
 * |
 * _____connectionName2---->...
 * |
 * ...
 * </pre>
 *
 * @see ELTFilteredSubscription
 */
public class ELTFilteredSubscriptionManager
{
	/** Indicates the verbose mode of this class */
	private static final boolean verbose = Boolean
			.getBoolean(ELTFilteredSubscriptionManager.class.getName()
					+ ".VERBOSE");

	/**
	 * Key - connection name, Value - map of the connection's subscriptions.
	 *
	 * Map of maps; filters are keys in the second map.
	 */
	private OrderedMap subscriptionsByConnection = new OrderedMap();


	/**
	 * Returns the instance of {@link ELTFilteredSubscription} that keeps
	 * connection name, topic, and filter.<br> The method makes sure only one
	 * filtered subscription can exist for the given {@link IELTMessageFilter filter}
	 * for the given connection.
	 *
	 * @return non-null instance of filtered subscription for the given connection and
	 * 		message filter.
	 *
	 * @param connectionName connection name.
	 * @param filter null means that caller wants to get all messages on the connection
	 *                      (not filtered).
	 */
	synchronized ELTFilteredSubscription getSubscription(final ELTConnectionName connectionName, final IELTMessageFilter filter)
	{
		// Verbose mode is read once from a system property named after this class with suffix
		// ".VERBOSE".
		if (verbose)
		{
			log("getSubscription()");
			log("getSubscription('"
					+ (connectionName != null ? connectionName.toString()
							: "null")
					+ "', '"
					+ (filter != null ? filter.toString() : "null") + "'");
		}

		// gets map of all subscriptions for the connection.
		OrderedMap subscriptionsByFilter = (OrderedMap) subscriptionsByConnection
				.get(connectionName);

		// The per-connection map is created lazily on first request; a null connection name is
		// used as an ordinary key.
		if (subscriptionsByFilter == null)
		{
			subscriptionsByFilter = new OrderedMap();
			subscriptionsByConnection.put(connectionName, subscriptionsByFilter);
		}
		// else do nothing

		ELTFilteredSubscription filteredSubscription = (ELTFilteredSubscription) subscriptionsByFilter
				.get(filter);

		// A null filter is a valid key meaning unfiltered, so it gets its own single subscription
		// too.
		if (filteredSubscription == null)
		{
			// The topic is the connection name plus the count of existing subscriptions, e.g. the
			// third filter on "C1" gets "C1_2". Topics stay unique only because entries are never
			// removed here.
			filteredSubscription = new ELTFilteredSubscription(connectionName,
					filter, connectionName + "_" + subscriptionsByFilter.size());

			if (verbose)
			{
				log("New filtered subscription: " + filteredSubscription);
			}

			// Stored after creation so later calls with an equal filter return this same instance.
			subscriptionsByFilter.put(filter ,filteredSubscription);
		}
		// else do nothing

		if (verbose)
		{
			log("Returning filtered subscription: " + filteredSubscription);
		}

		return filteredSubscription;
	}

	/**
	 * Returns all filteredSubscriptions created for the given connection.
	 *
	 * @return ELTFilteredSubscription[] never null.
	 * @param connectionName
	 */
	synchronized ELTFilteredSubscription[] getAllSubscription(
			final ELTConnectionName connectionName)
	{
		// Both branches assign an array, so the result is never null; an unknown connection yields
		// an empty array.
		ELTFilteredSubscription[] result = null;

		final OrderedMap subscriptions = (OrderedMap) subscriptionsByConnection
				.get(connectionName);

		if (subscriptions != null)
		{
			result = new ELTFilteredSubscription[subscriptions.size()];
			// The array is sized exactly, so toArray fills it in the map's order instead of
			// allocating another.
			subscriptions.values().toArray(result);
		}
		else
		{
			result = new ELTFilteredSubscription[0];
		}

		if (verbose)
		{
			log("Returning all subscriptions for connection: '"
					+ connectionName + "': " + ArrayUtilityFunctions.asList(result));
		}

		return result;
	}

	// //////////////////////////////////////////////////////////////////////
	// LOGGING //
	// //////////////////////////////////////////////////////////////////////

	// logging prefix string
	private static final String prefix = "\n"
			+ ELTFilteredSubscriptionManager.class.getName() + ": ";

	// logs a message
	private static final void log(final String message)
	{
		// Forced logging is used because it only runs when verbose mode is on.
		GlobalSystem.logForcedly(prefix + message);
	}
}
