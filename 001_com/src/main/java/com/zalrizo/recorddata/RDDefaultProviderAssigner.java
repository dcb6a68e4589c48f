/*
 * Assigns each record name to exactly one provider and balances the load between providers. When
 * every provider is an RDChainingProvider reporting a positive max name count, a name goes to the
 * provider with the lowest fill ratio and is refused if that provider would go over capacity.
 * Otherwise a name goes to the provider with the lowest load. Assignments, loads and refused names
 * are shared state; initialize must run first, and the methods that touch this state are
 * synchronized.
 */
package com.zalrizo.recorddata;

import com.zalrizo.recorddata.event.RDFeedErrorEvent;
import com.zalrizo.util.EmptyArrays;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.xml.XMLData;

import java.util.HashMap;
import java.util.HashSet;

public class RDDefaultProviderAssigner implements IRDProviderAssigner {
	protected RDProvider [] providers_;	
	/**
	 * Per-provider capacity, indexed like providers_; null means no limit applies.
	 */
	private double [] maxNameCounts;
	/**
	 * Sum of getLoadForRecord over the names assigned to each provider.
	 */
	private double [] loads;
	private HashMap<String, RDProvider> providerByName;
	/**
	 * Names refused for lack of capacity; these are not put in providerByName.
	 */
	private HashSet<String> pendingNames;
    private IRDRecordFacilityForProvider recordFacility;

	public RDDefaultProviderAssigner() {
	}

	@Override
	public synchronized void initialize(String recordFacilityName_, XMLData configXML_, RDProvider [] providers) {
		providers_ = providers;
		maxNameCounts = new double[providers_.length];
		loads = new double[providers_.length];
		providerByName = new HashMap<String, RDProvider>();
		pendingNames = new HashSet<String>();
		// With no providers, recordFacility stays null and failures are only logged.
		if (providers_.length > 0) {
	        recordFacility = providers_[0].getRecordFacility();
		}
		for (int i = 0; i < providers_.length; ++i) {
			// A provider that is not an RDChainingProvider counts as -1, which turns the limit off
			// for all.
			int maxNameCount = providers_[i] instanceof RDChainingProvider
					? ((RDChainingProvider)providers_[i]).getMaxNameCount()
					: -1;
			if (maxNameCount > 0) {
				maxNameCounts[i] = maxNameCount;
			} else {
				// Cancel capacity limiting if at least one of providers
				// doesn't report max number of subscribed names.
				maxNameCounts = null;
				break;
			}
		}
	}

	@Override
	public synchronized boolean isNameForProvider(String recordName, RDProvider provider) {
		RDProvider oldProvider = providerByName.get(recordName);
		if (oldProvider == null) {
			double load = getLoadForRecord(recordName);
			// A negative index means even the best provider is full; resolveIndex recovers which
			// one it was.
			int index = getProviderIndex(recordName, load);
			if (index < 0) {
				index = resolveIndex(index);
				// add returns false for a name that is already pending, so the error is reported
				// only on the first refusal.
				if (pendingNames.add(recordName)) {
			        if (recordFacility != null) {
				        recordFacility.fireRDEvent(new RDFeedErrorEvent(recordFacility.getName(),
				                                   providers_[index].getProviderStatus(),
				                                   "Failed to assign record '" + recordName + "' to providers: too many subscribed names already.", null));
			        } else {
						GlobalSystem.getLogFacility().error().write(
							"Failed to subscribe provider '" + providers_[index].getName()
							+ "' to record '" + recordName + "': too many subscribed names already ("
							+ (long)loads[index] + "/" + (long)maxNameCounts[index] + ")");
			        }
		        }
				return false;
			} else {
				// Only the provider chosen here gets true; later calls for this name take the else
				// branch and just compare providers.
				loads[index] += load;
				providerByName.put(recordName, providers_[index]);
				pendingNames.remove(recordName);
				return providers_[index] == provider;
			}
		} else {
			// Pending names can be assigned to the first provider only.
			return oldProvider == provider
					|| providers_[0] == provider && pendingNames.contains(recordName);
		}
	}

	@Override
	public synchronized boolean onRecordUnsubscribed(String recordName) {
		RDProvider provider = providerByName.remove(recordName);
		if (provider != null) {
			int index;
			// Finds the provider's position by identity; index reaches providers_.length only if
			// the provider is not in the array.
			for (index = 0; index < providers_.length && provider != providers_[index]; ++index);
			if (index < loads.length) {
				loads[index] -= getLoadForRecord(recordName);
				// Keeps the load from going below zero, logging an error if it would.
				if (loads[index] < 0) {
					GlobalSystem.getLogFacility().error().write(
						"RDDefaultProviderAssigner: Unexpectedly low total records count for provider '"
						+ provider.getName() + ", record '" + recordName + "'.");
					loads[index] = 0;
				}
			} else {
				GlobalSystem.getLogFacility().error().write(
					"RDDefaultProviderAssigner: Mismatching array lengths for record '" + recordName
					+ "', provider '" + provider.getName() + "': expected " + index + ", actual " + loads.length);
			}
			return true;
		} else if (!pendingNames.remove(recordName)) {
			GlobalSystem.getLogFacility().debug().write(
					"RDDefaultProviderAssigner: Unsubscribing from unexpected record '"
					+ recordName + "'.");
			return false;
		} else {
			return true;
		}		
	}

	@Override
	public String[] getProvidersForRecordName(String recordName) {
		// Always an empty array.
		return EmptyArrays.STRING_ARRAY;
	}

	/**
	 * Each name weighs 1 unless a subclass overrides this.
	 */
	protected double getLoadForRecord(String fullRecordName) {
		// By default distribute names evenly by their number.
		return 1;
	}

	/**
	 * Example: with maxNameCounts [10, 20], loads [5, 8] and load 1, the scores are 0.6 and 0.45,
	 * so index 1 is chosen; 9 does not exceed 20, so 1 is returned. With loads [10, 20], index 1
	 * is still chosen, 21 exceeds 20, and -2 is returned.
	 */
	protected int getProviderIndex(String recordName, double load) {
		int index = 0;
		if (maxNameCounts != null) {
			double minScore = Double.MAX_VALUE;
			for (int i = 0; i < maxNameCounts.length; ++i) {
				double score = (loads[i] + load) / maxNameCounts[i];
				if (score < minScore) {
					minScore = score;
					index = i;
				}
			}
			// Over capacity: encode the index as negative (see resolveIndex).
			if (loads[index] + load > maxNameCounts[index]) {
				index *= -1;
				--index;
			}
		} else {
			// Strict less-than means ties go to the lowest index.
			double minLoad = Double.MAX_VALUE;
			for (int i = 0; i < loads.length; ++i) {
				if (loads[i] < minLoad) {
					minLoad = loads[i];
					index = i;
				}
			}
		}
		return index;
	}

	@Override
	public void reloadConfig(String name) {
		// Do nothing
	}

	/**
	 * Reverses the encoding in getProviderIndex: -1 becomes 0 and -2 becomes 1. Encoding as -index
	 * - 1 keeps index 0 distinct from a refusal.
	 */
	protected int resolveIndex(int index) {
		return index < 0 ? -index - 1 : index;
	}	
}
