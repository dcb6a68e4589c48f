/*
 * Decides, one record name at a time, which configured provider should take each record, keeping
 * the number of records held by each provider close to its configured proportion. initialize can
 * first build a preliminary assigner from the configuration, and then configure reads the Provider
 * entries and works out each provider's share of the total proportion. isNameForProvider passes
 * the asking provider's name to assignRecord. That method answers yes only for the provider that
 * already holds the name, or for the one it picks now. onRecordUnsubscribed removes a name so that
 * provider's count drops again; main runs a sample configuration.
 */
package com.zalrizo.recorddata;

import com.zalrizo.util.EmptyArrays;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.xml.XMLData;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RDRecordCountBalancingProviderAssigner implements IRDProviderAssigner {

    public static final String CFG_PROVIDER_ASSIGNER = "ProviderAssigner";

    public static final String CFG_PROVIDER = "Provider";

    public static final String CFG_PRELIMINARY_ASSIGNER = "PreliminaryAssigner";

    public static final String ATTR_PRELIMINARY_CLASS = "providerAssignerImplementationClass";

    public static final String ATTR_DEBUG = "debug";

    public static final String ATTR_NAME = "name";

    public static final String ATTR_PROPORTION = "proportion";

    /**
     * Read from the ProviderAssigner part of the configuration; when false, logAssignment writes
     * nothing.
     */
    private boolean debugEnabled;

    /**
     * Keyed by provider name. The HashSet inside each entry is read and changed only in the
     * synchronized methods assignRecord and onRecordUnsubscribed.
     */
    private ConcurrentHashMap<String, ProviderInfo> providerInfos = new ConcurrentHashMap<String, ProviderInfo>();

    /**
     * Stays null unless the configuration has a PreliminaryAssigner part; when set, it is asked
     * about names that are not assigned yet, before count balancing.
     */
    private IRDProviderAssigner preliminaryAssigner;

    public RDRecordCountBalancingProviderAssigner() {
        GlobalSystem.getLogFacility().debug().write("RDRecordCountBalancingProviderAssigner: instantiated");
    }

    public void initialize(String recordFacilityName, XMLData config, RDProvider[] providers) {
        // A null or empty provider array returns before configure, so providerInfos stays empty
        // and assignRecord then returns false for every call.
        if (providers == null || providers.length < 1) {
            return;
        }
        if (config == null) {
            throw new IllegalArgumentException("RDRecordCountBalancingProviderAssigner: configuration is absent");
        }
        XMLData preliminaryAssignerConfig = config.getDocumentPart(CFG_PRELIMINARY_ASSIGNER, false);
        if (preliminaryAssignerConfig != null) {
            String implClassName = preliminaryAssignerConfig.getAttributeStringValue(ATTR_PRELIMINARY_CLASS, null);
            if (implClassName == null) {
                throw new IllegalArgumentException("RDRecordCountBalancingProviderAssigner: implementation class name for preliminary assigner is absent");
            }
            try {
                // The preliminary assigner gets its own configuration part and the same providers,
                // and it is initialized before configure runs; a failure to create it is rethrown
                // as IllegalArgumentException.
                preliminaryAssigner = RDRecordFacility.createProviderAssigner(implClassName);
            } catch (Exception e) {
                throw new IllegalArgumentException("RDRecordCountBalancingProviderAssigner: failed to instantiate " + implClassName, e);
            }
            preliminaryAssigner.initialize(recordFacilityName, preliminaryAssignerConfig, providers);
        }
        configure(config, providers);
    }

    private void configure(XMLData config, RDProvider[] providers) {
        // The ProviderAssigner part is required even when a preliminary assigner is configured.
        XMLData balancerConfig = config.getDocumentPart(CFG_PROVIDER_ASSIGNER, false);
        if (balancerConfig == null) {
            throw new IllegalArgumentException("RDRecordCountBalancingProviderAssigner: ProviderAssigner configuration is absent");
        }
        debugEnabled = balancerConfig.getAttributeBooleanValue(ATTR_DEBUG, false);
        GlobalSystem.getLogFacility().debug().write("RDRecordCountBalancingProviderAssigner: debug=" + debugEnabled);
        Iterator<XMLData> providerConfigs = balancerConfig.getDocumentPartsByTagName(CFG_PROVIDER, false);
        double proportionsSum = 0;
        while (providerConfigs.hasNext()) {
            XMLData providerData = providerConfigs.next();
            String providerName = providerData.getAttributeStringValue(ATTR_NAME);
            double proportion = providerData.getAttributeDoubleValue(ATTR_PROPORTION);
            if (proportion <= 0) {
                throw new IllegalArgumentException("RDRecordCountBalancingProviderAssigner: proportion should be double and more than zero.");
            }
            GlobalSystem.getLogFacility().debug().write("RDRecordCountBalancingProviderAssigner:   provider=" + providerName + ", proportion=" + proportion);
            RDProvider provider = null;
            // A null provider array is accepted only on the main() path; there provider_ stays
            // null (records are matched by name_), and a preliminary assigner would then be asked
            // about a null provider.
            if (providers != null) {
                // Each configured name must match, exactly, the name of one of the given
                // providers; otherwise initialization fails.
                provider = findProvider(providers, providerName);
                if (provider == null) {
                    throw new IllegalArgumentException("RDRecordCountBalancingProviderAssigner: route to non-existing provider " + providerName);
                }
            }
            providerInfos.put(providerName, new ProviderInfo(providerName, provider, proportion));
            proportionsSum += proportion;
        }
        // The ratio can only be computed after the loop, once the full sum is known; for example,
        // proportions 2500, 1000 and 2000 sum to 5500 and give ratios of about 0.4545, 0.1818 and
        // 0.3636.
        for (Map.Entry<String, ProviderInfo> e : providerInfos.entrySet()) {
            e.getValue().proportionRatio_ = e.getValue().proportion_ / proportionsSum;
        }
    }

    /**
     * Linear search by exact name; returns the first match, or null.
     */
    private RDProvider findProvider(RDProvider[] providers, String providerName) {
        for (RDProvider p : providers) {
            if (p.getName().equals(providerName)) {
                return p;
            }
        }
        return null;
    }

    public boolean isNameForProvider(String recordName, RDProvider recordProvider) {
        // Only the provider's name is used, so a provider that is not listed in the configuration
        // always gets false.
        return assignRecord(recordName, recordProvider.getName());
    }

    public synchronized boolean onRecordUnsubscribed(String recordName) {
        // A name is held by at most one provider, so the search stops at the first set that
        // removes it; the result is true only if the name was assigned.
        for (ProviderInfo pi : providerInfos.values()) {
            if (pi.assignedInstruments_.remove(recordName)) {
                return true;
            }
        }
        return false;
    }

    public String[] getProvidersForRecordName(String recordName) {
        // Always returns an empty array; the mapping lives only inside assignRecord.
        return EmptyArrays.STRING_ARRAY;
    }

    public void reloadConfig(String config) {
    }

    /**
     * Assigns a record to a provider.
     * Returns true if the record must be assigned to the provider.
     * @param recordName
     * @param providerName requested provider
     * @return true if record must be assigned to the provider with this providerName, false otherwise
     */
    private synchronized boolean assignRecord(String recordName, String providerName) {
        // If any provider already holds the name, the answer is fixed: true only for that
        // provider. Otherwise this loop ends with the total number of assigned names.
        double assignedInstruments = 0;
        for (Map.Entry<String, ProviderInfo> e : providerInfos.entrySet()) {
            ProviderInfo pi = e.getValue();
            if (pi.assignedInstruments_.contains(recordName)) {
                if (e.getKey().equals(providerName)) {
                    logAssignment(recordName, pi);
                    return true;
                }
                return false;
            }
            assignedInstruments += pi.assignedInstruments_.size();
        }
        ProviderInfo forInstrument = null;
        // A provider accepted by the preliminary assigner wins over balancing; the first one
        // found, in map iteration order, is used.
        if (preliminaryAssigner != null) {
            // Find out if preliminaryAsigner assigns to one of our providers
            for (Map.Entry<String, ProviderInfo> e : providerInfos.entrySet()) {
                ProviderInfo pi = e.getValue();
                if (preliminaryAssigner.isNameForProvider(recordName, pi.provider_)) {
                    forInstrument = pi;
                    break;
                }
            }
        }
        if (forInstrument == null) {
            double minExcess = Double.MAX_VALUE;
            // Find provider which currently has lowest proportion excess.
            for (Map.Entry<String, ProviderInfo> e : providerInfos.entrySet()) {
                ProviderInfo pi = e.getValue();
                // Excess is the share this provider would have after taking the record, minus its
                // target ratio. With the sample ratios and no assignments, the excesses are 0.545,
                // 0.818 and 0.636, so eSignal1 is picked. For the next record, with 1 assigned to
                // eSignal1, they are 0.545, 0.318 and 0.136, so eSignal3 is picked.
                double excess = (pi.assignedInstruments_.size() + 1) / (assignedInstruments + 1) - pi.proportionRatio_;
                // The null check makes the first provider the starting choice; the strict
                // comparison keeps the earlier provider on a tie.
                if (forInstrument == null || minExcess > excess) {
                    forInstrument = pi;
                    minExcess = excess;
                }
            }
        }
        // The choice is stored only when the asking provider is the chosen one. Other callers get
        // false and nothing changes, so the pick is worked out again on the next call for the same
        // name.
        if (forInstrument != null && forInstrument.name_.equals(providerName)) {
            forInstrument.assignedInstruments_.add(recordName);
            logAssignment(recordName, forInstrument);
            return true;
        }
        return false;
    }

    private void logAssignment(String recordName, ProviderInfo pi) {
        if (debugEnabled) {
            StringBuilder sb = new StringBuilder(500);
            sb.append("RDRecordCountBalancingProviderAssigner: ")
                    .append(recordName)
                    .append(" is for ").append(pi.name_)
                    .append(" (").append(pi.assignedInstruments_.size()).append(" instruments currently)");
            GlobalSystem.getLogFacility().debug().write(sb);
        }
    }

    /**
     * State for one provider: its target ratio and the names assigned to it so far.
     */
    private static class ProviderInfo {

        public ProviderInfo(String name, RDProvider provider, double proportion) {
            name_ = name;
            provider_ = provider;
            proportion_ = proportion;
        }

        public String name_;

        public RDProvider provider_;

        public double proportion_;

        public HashSet<String> assignedInstruments_ = new HashSet<String>();

        /**
         * Zero until configure has read every Provider entry and divided by the sum.
         */
        public double proportionRatio_;
    }

    /**
     * Calls configure directly with a null provider array, so no provider lookup is done. Each
     * record name is then offered to four provider names in turn.
     */
    public static void main(String args[]) {
        RDRecordCountBalancingProviderAssigner pa = new RDRecordCountBalancingProviderAssigner();
        String config = "<?xml version=\"1.0\"?>" +
                "<ProviderAssigner debug=\"true\">" +
                "<Provider name=\"eSignal1\" proportion=\"2500\"/>" +
                "<Provider name=\"eSignal2\" proportion=\"1000\"/>" +
                "<Provider name=\"eSignal3\" proportion=\"2000\"/>" +
                "</ProviderAssigner>";
        pa.configure(XMLData.valueOf(config), null);
        String[] records = new String[]{
                "IBM1",
                "IBM3",
                "IBM2",
                "IBM4",
                "IBM5",
                "IBM6",
                "IBM7",
                "IBM8",
                "IBM9",
                "IBM1",
                "IBM5",
                "IBM11",
                "IBM12",
                "IBM13",
                "IBM14",
                "IBM15",
                "IBM16",
                "IBM17",
                "IBM18",
                "IBM19",
                "IBM20",
                "IBM21",
                "IBM22",
                "IBM23",
                "IBM24",
                "IBM25",
                "IBM26",
                "IBM27",
                "IBM28",
                "IBM29",
                "IBM30",
                "IBM31",
        };
        for (String r : records) {
            // This name matches no configured provider, so the check before storing fails and
            // nothing is stored for this call.
            pa.assignRecord(r, "Unexisting"); // Do not let it be assigned
            pa.assignRecord(r, "eSignal1");
            pa.assignRecord(r, "eSignal2");
            pa.assignRecord(r, "eSignal3");
        }
    }

}
