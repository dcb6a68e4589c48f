/*
 * Decides which provider handles a record name, using an ordered list of rules read from XML. Each
 * Prefix or Regexp child element maps names to a provider name. initialize compiles the rules into
 * one composite matcher that returns the provider of the first rule that matches. It also warns
 * about listed providers that no rule uses and rule providers that are not listed.
 * isNameForProvider then compares that result with a given provider's name.
 */
package com.zalrizo.recorddata;

import com.zalrizo.util.EmptyArrays;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.xml.XMLData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * <p>Implementation of IRDProviderAssigner which assigns provider according to configuration
 * of rules, where each rule specifies provider name and symbol prefix or regexp which is
 * checked against.</p> 
 */
public class RDPatternBasedProviderAssigner implements IRDProviderAssigner {

    static final String ELEM_PREFIX  =             "Prefix";
    static final String ELEM_REGEXP  =             "Regexp";
    static final String ATTR_VALUE   =             "value";
    static final String ATTR_PROVIDER =            "provider";
    static final String ATTR_DEBUG =               "debug";

    private boolean debug;
    private INameMatcher nameMatcher;

    public RDPatternBasedProviderAssigner() {
        super();
    }

    /**
     * Reads configuration.
     */
    public void initialize(String recordFacilityName, XMLData xmlAssignerConfig, RDProvider[] providers) {
        // The debug flag makes every isNameForProvider call log its decision.
        debug = xmlAssignerConfig.getAttributeBooleanValue(ATTR_DEBUG, false);
        ArrayList matchers = new ArrayList();

        // LinkedHashSet keeps the order of the names, so the warning lists follow configuration
        // order.
        Set providerNames = new LinkedHashSet();
        for (RDProvider provider: providers) {
            providerNames.add(provider.getName());
        }
        Set nonDeadProviderNames = new LinkedHashSet();
        // Rules are added in document order, and that order decides priority, because the
        // composite matcher stops at the first match.
        for (XMLData subxml: xmlAssignerConfig.getChildElementsAsArrayList()) {
            String elemName = subxml.getName();
            if (ELEM_PREFIX.equals(elemName)) {
                String pattern = subxml.getAttributeStringValue(ATTR_VALUE);
                String name = subxml.getAttributeStringValue(ATTR_PROVIDER);
                matchers.add(new PrefixNameMatcher(name, pattern));
                nonDeadProviderNames.add(name);
            } else if (ELEM_REGEXP.equals(elemName)) {
                String pattern = subxml.getAttributeStringValue(ATTR_VALUE);
                String name = subxml.getAttributeStringValue(ATTR_PROVIDER);
                matchers.add(new RegexpNameMatcher(name, pattern));
                nonDeadProviderNames.add(name);
            } else {
                // Other child elements are skipped, so they add no rule and no provider name.
                GlobalSystem.getLogFacility().warning().write("Unknown element <" + elemName + ">, ignored\n" + subxml);
            }
        }
        matchers.trimToSize();
        this.nameMatcher = new CompositeNameMatcher(matchers);
        // Example: providers {A, B} and rules naming {A, C} log "Dead providers: [B]" and then
        // "Unknown providers: [C]".
        checkProviderNames("Dead", providerNames, nonDeadProviderNames);
        checkProviderNames("Unknown", nonDeadProviderNames, providerNames);
    }

    /**
     * Logs the elements of a that are missing from b, and logs nothing when there are none.
     * Neither set is modified.
     */
    void checkProviderNames(String prefix, Set<String> a, Set<String> b) {
        Set tmp = new LinkedHashSet(a);
        tmp.removeAll(b);
        if (!tmp.isEmpty()) {
            GlobalSystem.getLogFacility().warning().write(prefix + " providers: " + tmp);
        }
    }

    /**
     * Returns true if the name is mapped to the given provider.
     */
    public boolean isNameForProvider(String name, RDProvider provider) {
        String providerName = provider.getName();
        // Null when no rule matches the name, so equals then yields false and the name belongs to
        // no provider.
        String providerNameForRecord = nameMatcher.getProviderNameBySymbol(name);
        boolean responsible = providerName.equals(providerNameForRecord);
        if (debug) {
            GlobalSystem.getLogFacility().debug().write("name=<" + name + "> ==> <" + providerNameForRecord + ">, provider = <" + providerName + "> ==> " + responsible);
        }
        return responsible;
    }

    public void reloadConfig(String xmlPatternBasedProviderFactoryConfig) {
        // Nothing to do.
    }

    public boolean onRecordUnsubscribed(String temp) {
        // Nothing to do.
        return false;
    }

    public String[] getProvidersForRecordName(String canonicalName) {
        // Can tell nothing.
        return EmptyArrays.STRING_ARRAY;
    }

    static interface INameMatcher {
        public String getProviderNameBySymbol(String name);
    }

    /**
     * Base matcher that matches every name. Subclasses override matches() only, and
     * getProviderNameBySymbol turns a non-match into null.
     */
    static class DummyMatcher implements INameMatcher {

        private final String providerName;

        DummyMatcher(String providerName) {
            this.providerName = providerName;
        }

        public String getProviderNameBySymbol(String name) {
            return matches(name)? getProviderName() : null;
        }

        public String getProviderName() {
            return providerName;
        }

        public boolean matches(String name) {
            return true;
        }
    }

    static class PrefixNameMatcher extends DummyMatcher {

        private final String prefix;

        PrefixNameMatcher(String providerName, String prefix) {
            super(providerName);
            this.prefix = prefix;
        }

        public boolean matches(String name) {
            // Case-sensitive prefix test; an empty prefix matches every name.
            return name.startsWith(prefix);
        }
    }

    static class RegexpNameMatcher extends DummyMatcher {

        private final Pattern pattern;

        RegexpNameMatcher(String providerName, String pattern) {
            super(providerName);
            // The pattern is compiled during initialize, so an invalid expression fails there with
            // PatternSyntaxException.
            this.pattern = Pattern.compile(pattern);
        }

        public boolean matches(String name) {
            // matches() requires the whole name to fit the pattern. Example: "EUR.*" matches
            // "EURUSD" but "USD" does not match "EURUSD".
            return pattern.matcher(name).matches();
        }
    }

    static class CompositeNameMatcher implements INameMatcher {

        private final Collection<INameMatcher> matchers;

        CompositeNameMatcher(Collection<INameMatcher> matchers) {
            this.matchers = matchers;
        }

        /**
         * First non-null answer wins. Example: Prefix "EUR" to A before Regexp "EUR.*X" to B sends
         * "EURUSDX" to A.
         */
        public String getProviderNameBySymbol(String name) {
            for (INameMatcher nameMatcher: matchers) {
                String providerName = nameMatcher.getProviderNameBySymbol(name);
                if (providerName != null) {
                    return providerName;
                }
            }
            return null;
        }
    }
}
