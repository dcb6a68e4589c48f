/*
 * Tracks active login sessions in license metrics. The constructor registers every metric with the
 * MetricsCenter and puts those that also implement ILoginTracker in trackers, keyed by metric
 * name. add(name, info) sends a login to one named tracker, while remove(info) takes it out of
 * every tracker. Each tracker sorts sessions into a LoginGrouper by a key: the host, a
 * host-and-user entry, the user name or the user's groups. The integer metrics report the number
 * of groups as their used value, and in admin mode append a listing of the groups. add and remove
 * are synchronized on the counter, so grouper changes from different callers run one at a time.
 */
package com.zalrizo.security.authenticator;

import com.zalrizo.appadmin.ComponentOperatorData;
import com.zalrizo.security.SecuritySystem;
import com.zalrizo.security.assistant.SecurityAssistantException;
import com.zalrizo.util.CannotConnectException;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.map.OrderedMap;
import com.zalrizo.util.metrics.IntegerMetric;
import com.zalrizo.util.metrics.LicenseMetric;
import com.zalrizo.util.metrics.Metric;
import com.zalrizo.util.metrics.MetricsCenter;
import com.zalrizo.util.metrics.MutableMetric;
import com.zalrizo.util.value.Value;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Track different attributes of active sessions for the authenticator.
 * Used to enforce license limits.
 */
final class LoginCounter
{
    /**
     * Keyed by metric name, such as "backend_mask"; add with a name not registered here throws
     * NullPointerException from the get.
     */
    private final Map<String, ILoginTracker> trackers = new HashMap<String, ILoginTracker>();

    LoginCounter()
    {
        final MetricsCenter metricsCenter = GlobalSystem.getMetricsCenter();
        addTracker(new ProcessMetric(350, "backend_mask"));
        addTracker(new ProcessMetric(792, "frontend_mask"));
        addTracker(new ProcessMetric(590, "ELTView_ratio"));
        addTracker(new ProcessMetric(456, "ELTHiFreqView_ratio"));
        addTracker(new ProcessMetric(744, "ELTClientApp_ratio"));
        addTracker(new ProcessMetric(112, "ELTHiFreqApp_ratio"));
        // These two are only registered, not tracked, so login events never reach them.
        metricsCenter.register(new HostNamesMetric());
        metricsCenter.register(new LicenseMetric<>(120, "ELTView_aliases"));
        addTracker(new StringMetric(920, "ELTView_scale"));
        addTracker(new SupportHostsMetric());
        addTracker(new UserGroupsMetric());
    }

    private void addTracker(LicenseMetric<?> metric)
    {
        GlobalSystem.getMetricsCenter().register(metric);
        // The cast requires the metric to implement ILoginTracker; it runs after the metric is
        // already registered.
        trackers.put(metric.getName(), (ILoginTracker) metric);
    }

    synchronized void add(String name, Authenticator.LoginInfo info)
    {
        trackers.get(name).add(info);
    }

    synchronized void remove(Authenticator.LoginInfo info)
    {
        // The counter does not record which tracker received a session, so every tracker is asked
        // to remove it; trackers that never held it are left unchanged.
        for (ILoginTracker tracker : trackers.values())
        {
            tracker.remove(info);
        }
    }

    private interface ILoginTracker
    {
        void add(Authenticator.LoginInfo info);

        void remove(Authenticator.LoginInfo info);
    }

    private static class ProcessMetric extends IntegerMetric implements ILoginTracker
    {
        private final LoginGrouper grouper = new LoginGrouper();

        public ProcessMetric(int metricId, String commandName)
        {
            super(metricId, commandName);
        }

        public String getValue(boolean adminMode)
        {
            // In admin mode the plain value is followed by a tab and one line per group listing
            // its sessions.
            return super.getValue(adminMode) + (adminMode? '\t' + grouper.toString() : "");
        }

        protected int getUsedValue()
        {
            // Counts distinct keys, not sessions: three backend logins from hosta and one from
            // hostb give 2.
            return grouper.size();
        }

        public void add(Authenticator.LoginInfo info)
        {
            try
            {
                ComponentOperatorData data = GlobalSystem.getAppAdmin().getComponentOperatorData(info.getProcessHandle());
                String host = Authenticator.normalizeName(info.getHostId());
                // FOR EACH BACKEND COMPONENT, count how many logins from that host.
                // FOR EACH FRONTEND COMPONENT, count how many different GUI per user (maybe from the same host).
                String key = data.isBackendComponent() ? host : Authenticator.createFrontendEntry(host, info.getUserName());
                grouper.add(key, info);
            }
            catch (Exception e)
            {
                // Any failure, including the component lookup, is logged and the session is left
                // out of this metric only.
                GlobalSystem.getLogFacility().error().write(e);
            }
        }

        public void remove(Authenticator.LoginInfo info)
        {
            // Passing true drops groups that become empty, so the used value falls when the last
            // session of a key ends.
            grouper.remove(info, true);
        }
    }

    /**
     * A metric representing the set of host names of all known components.
     */
    private static class HostNamesMetric extends Metric
    {
        HostNamesMetric()
        {
            super(254);
        }

        public Object getValue(boolean adminMode)
        {
            // Computed afresh on every call from the current component list; if the connection
            // fails, the set is returned empty.
            Set<String> hostNames = new HashSet<String>();
            try
            {
                ComponentOperatorData[] datas = GlobalSystem.getAppAdmin().getComponentOperatorDataList();
                for (ComponentOperatorData data : datas)
                {
                    hostNames.add(data.getHostName());
                }
            }
            catch (CannotConnectException e)
            {
                GlobalSystem.getLogFacility().error().write(e);
            }
            return hostNames;
        }
    }

    /**
     * A metric representing a group of login sessions.
     */
    private static class StringMetric extends MutableMetric<Value> implements ILoginTracker
    {
        /**
         * Its groups come from the configured value, and the subclass adds to them directly.
         */
        protected final LoginGrouper grouper_ = new LoginGrouper();

        StringMetric(int metricId, String commandName)
        {
            super(metricId, commandName);
            // getKeys is virtual, so for UserGroupsMetric its own parser already runs here; a null
            // value gives no groups.
            grouper_.regroup(getKeys());
        }

        public Object getValue(boolean adminMode)
        {
            return getValueText() + (adminMode? '\t' + grouper_.toString() : "");
        }

        /**
         * Change the value of this metric.
         * Reestablish groups according to a comma separated list in a parameter.
         *
         * @param value new comma separated list of group keys
         */
        public void setValue(String value)
        {
            // A value "a,b" is stored as "(a|b)"; regroup keeps the sessions of keys that remain
            // and drops keys no longer listed.
            setRawValue(Value.valueOf("(" + value.replace(',', '|') + ")"));
            grouper_.regroup(getKeys());
        }

        public void add(Authenticator.LoginInfo info)
        {
            // Keyed by user name; a user not in the configured list still gets a new group of its
            // own on first login.
            grouper_.add(info.getUserName(), info);
        }

        public void remove(Authenticator.LoginInfo info)
        {
            // Passing false keeps empty groups, so configured keys stay present with zero
            // sessions.
            grouper_.remove(info, false);
        }

        /**
         * @return Its raw value in form comma separated list.
         */
        private String getValueText()
        {
            Value rawValue = getRawValue();
            // Strips every parenthesis and turns each '|' into ','; for example "(a|b)" becomes
            // "a,b".
            return rawValue == null? null : rawValue.stringValue().replace("(", "").replace('|', ',').replace(")", "");
        }

        /**
         * @return representation of raw sequence as array of strings
         */
        protected String[] getKeys()
        {
            String valueText = getValueText();
            // returns null when no value is set
            return valueText == null? null : valueText.split(",");
        }
    }

    /** SupportHostsMetric returns the number of different hosts. */
    private static class SupportHostsMetric extends IntegerMetric implements ILoginTracker
    {
        private final LoginGrouper grouper = new LoginGrouper();

        public SupportHostsMetric()
        {
            super(344, "max_report_size");
        }

        protected int getUsedValue()
        {
            // The number of distinct normalized hosts that currently have at least one session.
            return grouper.size();
        }

        public String getValue(boolean adminMode)
        {
            return super.getValue(adminMode) + (adminMode? '\t' + grouper.toString() : "");
        }

        public void add(Authenticator.LoginInfo info)
        {
            // Host ids that normalize to the same name share one group.
            String host = Authenticator.normalizeName(info.getHostId());
            grouper.add(host, info);
        }

        public void remove(Authenticator.LoginInfo info)
        {
            grouper.remove(info, true);
        }
    }

    /** UserGroupsMetric returns a metric according to which group user is a member. */
    private static class UserGroupsMetric extends StringMetric
    {
        UserGroupsMetric()
        {
            super(342, "frequency_mode");
        }

        public void add(Authenticator.LoginInfo info)
        {
            try
            {
                // Only groups named in the configured value receive the session; a user in two
                // listed groups is added to both, and a lookup failure is logged and leaves the
                // session uncounted.
                for (String group : SecuritySystem.getInstance().getAdminAssistant().getGroupsOfUser(null, info.getUserName()))
                {
                    grouper_.addIfKeyPresent(group, info);
                }
            }
            catch (SecurityAssistantException e)
            {
                GlobalSystem.getLogFacility().error().write(e);
            }
        }

        /**
         * Parse a value text as a series of <code>group name</code> "=<code>internal index</code>"
         * ("," <code>group name</code> "="<code>internal index</code>")*.
         *
         * @return group names from the string text representation
         */
        protected String[] getKeys()
        {
            String valueText = super.getValueText();
            // For "admins=1,ops=2" the split gives {"admins", "ops"}; the trailing empty string is
            // dropped by String.split.
            return valueText == null? null : valueText.split("=\\d+,{0,1}");
        }
    }

    /**
     * Create and maintain groups of sessions keyed by a grouping key.
     */
    private static class LoginGrouper
    {
        // group name -> list of sessions
        private Map<String, List<Authenticator.LoginInfo>> groups = newGroupMap();

        LoginGrouper()
        {
        }

        /** @return number of groups */
        int size()
        {
            return groups.size();
        }

        void add(String key, Authenticator.LoginInfo info)
        {
            // Creates the group on the first session for a key.
            getOrCreateGroup(key).add(info);
        }

        /** Add a session to the group of the key, only if such a group exists. */
        void addIfKeyPresent(String key, Authenticator.LoginInfo info)
        {
            if (groups.containsKey(key))
            {
                groups.get(key).add(info);
            }
        }

        /**
         * List.remove drops the first equal entry in each group; removal goes through the iterator
         * so the map can shrink while it is being walked.
         */
        void remove(Authenticator.LoginInfo info, boolean omitEmpty)
        {
            Iterator<Map.Entry<String, List<Authenticator.LoginInfo>>> iterator = groups.entrySet().iterator();
            while (iterator.hasNext())
            {
                List<Authenticator.LoginInfo> list = iterator.next().getValue();
                list.remove(info);
                if (list.isEmpty() && omitEmpty)
                {
                    iterator.remove();
                }
            }
        }

        void regroup(String[] groupNames)
        {
            // The local map shadows the field, while getOrCreateGroup still reads the old field,
            // so existing session lists carry over for keys that remain; blank keys are skipped
            // and the sessions of dropped keys are lost.
            Map<String, List<Authenticator.LoginInfo>> groups = newGroupMap();
            if (groupNames != null)
            {
                for (String key : groupNames)
                {
                    if (key.trim().length() > 0)
                    {
                        groups.put(key, getOrCreateGroup(key));
                    }
                }
            }
            // The swap comes last, so the field never holds a half-built map.
            this.groups = groups;
        }

        /**
         * @param key grouping key
         */
        private List<Authenticator.LoginInfo> getOrCreateGroup(String key)
        {
            List<Authenticator.LoginInfo> list = groups.get(key);
            if (list == null)
            {
                list = new ArrayList<Authenticator.LoginInfo>();
                groups.put(key, list);
            }
            return list;
        }

        private Map<String, List<Authenticator.LoginInfo>> newGroupMap()
        {
            return new OrderedMap<String, List<Authenticator.LoginInfo>>();
        }

        public String toString()
        {
            StringBuilder builder = new StringBuilder();
            for (Map.Entry<String, List<Authenticator.LoginInfo>> entry : groups.entrySet())
            {
                // Each group is written as, for example, "\n\t\t2 hosta=[bob=h1; ann=h2]": the
                // count, the key and then user=handle pairs.
                builder.append("\n\t\t").append(entry.getValue().size()).append(' ').append(entry.getKey()).append("=[");
                boolean first = true;
                for (Authenticator.LoginInfo info : entry.getValue())
                {
                    if (!first)
                    {
                        builder.append("; ");
                    }
                    builder.append(info.getUserName() + "=" + info.getProcessHandle());
                    first = false;
                }
                builder.append(']');
            }
            return builder.toString();
        }
    }
}
