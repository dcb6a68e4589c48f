/*
 * Keeps the comp ID lists and lookup maps used to address outgoing FIX messages. initialize fills
 * them from a Configurator, the setters adjust them later, and the getters resolve a sender comp
 * ID or an order destination to a target or deliver-to comp ID. initialize must run before any map
 * setter, map getter or clearTargetCompIDMaps, because the maps start out null.
 */
package com.zalrizo.eltrader;

import com.zalrizo.util.ArrayUtilityFunctions;
import com.zalrizo.util.Configurator;

import java.util.HashMap;
import java.util.List;

/**
 * Contains utility information used to send and receive FIX messages.
 * It is usually read directly from a configuration file in initialize.
 */
public final class ELTRoutingInfo
{
	// Lists of comp IDs read from configuration
	private List orderSenderList;
	private List orderDestinationList;
	private List executionSenderList;
	private List senderCompIDList;

	private List targetCompIdList;

	/**
	 * Raw maps from String keys to String comp IDs; each is either taken from the configuration or
	 * created empty, so after initialize none of them is null.
	 */
	private HashMap companyIDToTargetCompIDMap;
	private HashMap orderDestinationToTargetCompIDMap;
	private HashMap orderDestinationToDeliverToCompIDMap;


	public void initialize(Configurator config)
	{
		orderSenderList = ArrayUtilityFunctions.asList(config.getPropertyArrayValue("order_sender_list", true, null));
		orderDestinationList = ArrayUtilityFunctions.asList(config.getPropertyArrayValue("order_destination_list", true, null));
		executionSenderList = ArrayUtilityFunctions.asList(config.getPropertyArrayValue("execution_sender_list", true, null));
		senderCompIDList = ArrayUtilityFunctions.asList(config.getPropertyArrayValue("company_ID_list", true, null));

		targetCompIdList = ArrayUtilityFunctions.asList(config.getPropertyArrayValue("target_company_ID_list", true, null));

		// When a map property is absent, an empty map with initial capacity 1 and load factor 1.0
		// is used instead, so lookups return null and the getters' fallbacks apply rather than
		// failing on a null map.
		if (config.isPropertySet("company_ID_to_target_company_ID_map"))
		{
			companyIDToTargetCompIDMap = config.getPropertyConfiguratorValue("company_ID_to_target_company_ID_map");
		}
		else
			companyIDToTargetCompIDMap = new HashMap(1, (float) 1.0);

		if (config.isPropertySet("order_destination_to_target_company_ID_map"))
		{
			orderDestinationToTargetCompIDMap =
					config.getPropertyConfiguratorValue("order_destination_to_target_company_ID_map");
		}
		else
			orderDestinationToTargetCompIDMap = new HashMap(1, (float) 1.0);

		if (config.isPropertySet("company_ID_to_target_company_ID_map"))
		{
			companyIDToTargetCompIDMap = config.getPropertyConfiguratorValue("company_ID_to_target_company_ID_map");
		}
		else
			companyIDToTargetCompIDMap = new HashMap(1, (float) 1.0);

		if (config.isPropertySet("order_destination_to_deliver_to_comp_ID_map"))
		{
			orderDestinationToDeliverToCompIDMap =
					config.getPropertyConfiguratorValue("order_destination_to_deliver_to_comp_ID_map");
		}
		else
			orderDestinationToDeliverToCompIDMap = new HashMap(1, (float) 1.0);
	}


	public final void setOrderSenderList(List orderSenderList)
	{
		this.orderSenderList = orderSenderList;
	}

	public final void setOrderDestinationList(List orderDestinationList)
	{
		this.orderDestinationList = orderDestinationList;
	}

	public final void setExecutionSenderList(List executionSenderList)
	{
		this.executionSenderList = executionSenderList;
	}

	public final void setTargetCompIdList(List targetCompIdList)
	{
		this.targetCompIdList = targetCompIdList;
	}

	/**
	 * A null or empty key returns without change; a null target removes the mapping; an empty
	 * target throws IllegalArgumentException, so the map never holds an empty comp ID.
	 */
	public  void setTargetCompIDforSenderCompID(String senderCompID, String targetCompID)
	{
		if ((null == senderCompID)
				|| (0 == senderCompID.length()))
			return;
		if (null == targetCompID)
			companyIDToTargetCompIDMap.remove(senderCompID);
		else
		{
			if (0 == targetCompID.length())
				throw new IllegalArgumentException("targetCompID cannot have 0 length");
			companyIDToTargetCompIDMap.put(senderCompID, targetCompID);
		}
	}

	/**
	 * Same rules as setTargetCompIDforSenderCompID, applied to the order destination map; removing
	 * an entry makes the getter fall back to the destination itself.
	 */
	public  void setTargetCompIDforOrderDestination(String orderDestination, String targetCompID)
	{
		if ((null == orderDestination)
				|| (0 == orderDestination.length()))
			return;
		if (null == targetCompID)
			orderDestinationToTargetCompIDMap.remove(orderDestination);
		else
		{
			if (0 == targetCompID.length())
				throw new IllegalArgumentException("targetCompID cannot have 0 length");
			orderDestinationToTargetCompIDMap.put(orderDestination, targetCompID);
		}
	}

	/**
	 * Same null, empty and removal rules, applied to the deliver-to map.
	 */
	public  void setDeliverToCompIDforOrderDestination(String orderDestination, String deliverToCompID)
	{
		if ((null == orderDestination)
				|| (0 == orderDestination.length()))
			return;
		if (null == deliverToCompID)
			orderDestinationToDeliverToCompIDMap.remove(orderDestination);
		else
		{
			if (0 == deliverToCompID.length())
				throw new IllegalArgumentException("deliverToCompID cannot have 0 length");
			orderDestinationToDeliverToCompIDMap.put(orderDestination, deliverToCompID);
		}
	}

	/**
	 * Empties only the sender and order destination target maps; the deliver-to map keeps its
	 * entries.
	 */
	public final void clearTargetCompIDMaps()
	{
		companyIDToTargetCompIDMap.clear();
		orderDestinationToTargetCompIDMap.clear();
	}

	/**
	 * Getters return the stored list references themselves, so a caller's changes to a returned
	 * list show up in this object.
	 */
	public final List getOrderSenderList()
	{
		return orderSenderList;
	}

	public final List getOrderDestinationList()
	{
		return orderDestinationList;
	}

	public final List getExecutionSenderList()
	{
		return executionSenderList;
	}

	public final List getTargetCompIdList()
	{
		return targetCompIdList;
	}

	/**
	 * Returns null when the sender comp ID has no mapping; unlike the order destination lookups,
	 * this one has no fallback.
	 */
	public final String getTargetCompIDforSenderCompID(String senderCompID)
	{
		return (String) companyIDToTargetCompIDMap.get(senderCompID);
	}

	/**
	 * Example: with no entry for destination "D" this returns "D"; with "D" mapped to "T" it
	 * returns "T".
	 */
	public final String getTargetCompIDforOrderDestination(String orderDestination)
	{
		String targetCompID = (String) orderDestinationToTargetCompIDMap.get(orderDestination);
		if (null == targetCompID)
			targetCompID = orderDestination;
		return targetCompID;
	}

	/**
	 * Same fallback for the deliver-to map: an unmapped destination serves as its own deliver-to
	 * comp ID.
	 */
	public final String getDeliverToCompIDforOrderDestination(String orderDestination)
	{
		String deliverToCompID = (String) orderDestinationToDeliverToCompIDMap.get(orderDestination);
		if (null == deliverToCompID)
			deliverToCompID = orderDestination;
		return deliverToCompID;
	}

	public final List getSenderCompIDList()
	{
		return senderCompIDList;
	}

}
