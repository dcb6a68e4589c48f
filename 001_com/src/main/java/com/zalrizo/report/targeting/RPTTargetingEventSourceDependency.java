package com.zalrizo.report.targeting;

import com.zalrizo.util.UtilityFunctions;

import java.util.Arrays;

/**
 * Dependency of targeted field on targeting event source subscription.
 *
 * <p>Dependency means that record targeted field depends for its value from
 * specific fields of the specific {@link IRPTTargetingEventSource targeting
 * event source}.
 */
public class RPTTargetingEventSourceDependency
{
    // ---------------
    // Fields
    // ---------------

    /** Name of the {@link IRPTTargetingEventSource targeting event	source}.*/
    private String eventSourceName;

    /**
     * Fields of the {@link IRPTTargetingEventSource targeting event source},
     * that should be used in the subscription.
     */
    private Object[] subscriptionFieldIdentifiers;

    /** Additional parameters for subscription. May be null. */
    private Object[] subscriptionParameters;


    // ---------------
    // Constructors
    // ---------------

    public RPTTargetingEventSourceDependency(String eventSourceName, Object[] subscriptionFieldIdentifiers)
    {
        // Leaves subscription parameters null; equals and hashCode treat null and a non-null empty
        // array as different.
        this(eventSourceName, subscriptionFieldIdentifiers, null);
    }

    /**
     * Creates RPTTargetingEventSourceDependency.
     *
     * @param subscriptionParameters additional parameters for subscription, may be {@code null}.
     */
    public RPTTargetingEventSourceDependency(String eventSourceName, Object[] subscriptionFieldIdentifiers,
                                             Object[] subscriptionParameters)
    {
        // Only the name is checked; equals and hashCode dereference it without a null test, so
        // this check keeps them from throwing.
        if (eventSourceName == null) {
            throw new IllegalArgumentException("Targeting event source name cannot be null");
        }

        this.eventSourceName                 = eventSourceName;
        // Arrays are stored as given, not copied, so later changes by the caller show through and
        // alter equality and hash.
        this.subscriptionFieldIdentifiers    = subscriptionFieldIdentifiers;
        this.subscriptionParameters          = subscriptionParameters;
    }

    // ---------------
    // Accessors
    // ---------------

    /** Returns name of the {@link IRPTTargetingEventSource targeting event source}.*/
    public final String getEventSourceName()
    {
        return eventSourceName;
    }

    /**
     * Returns fields of the {@link IRPTTargetingEventSource targeting event source},
     * that should be used in the subscription.
     */
    public final Object[] getSubscriptionFieldIdentifiers()
    {
        return subscriptionFieldIdentifiers;
    }

    /**
     * Returns additional parameters for subscription. May be {@code null}.
     */
    public final Object[] getSubscriptionParameters()
    {
        return subscriptionParameters;
    }

    /**
     * Sets additional parameter for subscription.
     */
    public final void setSubscriptionParameters(Object[] subscriptionParameters)
    {
        this.subscriptionParameters = subscriptionParameters;
    }

    // ----------
    // Overrides
    // ----------

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) return true;
        if (!(obj instanceof RPTTargetingEventSourceDependency)) return false;

        RPTTargetingEventSourceDependency that = (RPTTargetingEventSourceDependency) obj;

        // Name, field identifiers and parameters all take part, in order; element order inside
        // each array matters to Arrays.equals.
        if (!eventSourceName.equals(that.eventSourceName)) {
            return false;
        }
        if (!Arrays.equals(subscriptionFieldIdentifiers, that.subscriptionFieldIdentifiers)) {
            return false;
        }
        return Arrays.equals(subscriptionParameters, that.subscriptionParameters);
    }

    @Override
    public int hashCode()
    {
        // Kept consistent with equals: a null array adds 0, the same as equals treating two nulls
        // as equal.
        int result = eventSourceName.hashCode();
        result = 31 * result + (subscriptionFieldIdentifiers != null ? Arrays.hashCode(subscriptionFieldIdentifiers) : 0);

        result = 31 * result + (subscriptionParameters != null ? Arrays.hashCode(subscriptionParameters) : 0);

        return result;
    }

    // ---------------
    // Utilities
    // ---------------

    public static RPTTargetingEventSourceDependency fromString(String stringData)
    {
        // Tokens are split on commas, with quoted sections kept whole, so a quoted parameter may
        // itself contain commas. Layout: name, then quoted parameters, then field identifiers.
        String[] tokens = UtilityFunctions.getTokens(stringData, ",", true);
        if (tokens.length == 0) {
            throw new IllegalArgumentException("Empty dependency, problem string is:\"" + stringData + '\"');
        }

        // Parameters are only the run of quoted tokens right after the name; the first unquoted
        // token ends the run. For "src,'a','b',f1,f2" the count is 2.
        int parametersCount = 0;
        for (int i = 1; i < tokens.length; i++) {
            if (isQuotedParameter(tokens[i])) {
                parametersCount++;
            } else {
                break;
            }
        }

        // With no quoted tokens this is an empty array, not null, so a parsed dependency never has
        // null parameters.
        Object[] subscriptionParameters = new Object[parametersCount];
        // Extract parameters without quotes.
        for (int i = 0; i < parametersCount; i++) {
            // Strips the enclosing single quotes: "'a'" becomes "a".
            subscriptionParameters[i] = tokens[i + 1].substring(1, tokens[i + 1].length() - 1);
        }

        // Extract subscriptionFieldIdentifiers.
        Object[] subscriptionFieldIdentifiers = new Object[tokens.length - 1 - parametersCount];
        for (int i = 0; i < subscriptionFieldIdentifiers.length; i++) {
            subscriptionFieldIdentifiers[i] = tokens[i + 1 + parametersCount];
        }

        return new RPTTargetingEventSourceDependency(tokens[0], subscriptionFieldIdentifiers,
                subscriptionParameters);
    }

    /**
     * Prints RPTTargetingEventSourceDependency as string that can be appropriately
     * parsed in {@link #fromString(java.lang.String)} method.
     */
    public String asString()
    {
        StringBuilder sb = new StringBuilder();
        // The comma after the name is always written, so the token list starts with the name even
        // when nothing follows.
        sb.append(getEventSourceName()).append(',');

        Object[] subscriptionParameters = getSubscriptionParameters();
        if (subscriptionParameters != null && subscriptionParameters.length > 0) {
            // Put parameters in quotes, because UtilityFunctions.getTokens(...)
            // used in parser take care about quotes and commas inside quoted
            // section.
            sb.append('\'').append(UtilityFunctions.objectArrayToString(subscriptionParameters, "','")).append('\'');
        }

        Object[] whereFieldIds = getSubscriptionFieldIdentifiers();
        // A comma is needed before the first field identifier only if parameters were written; the
        // name's comma already separates otherwise.
        boolean needsSeparator = subscriptionParameters != null && subscriptionParameters.length > 0;
        // Throws NullPointerException if the field identifiers are null.
        for (Object whereFieldId : whereFieldIds) {
            if (needsSeparator) {
                sb.append(',');
            }
            sb.append(whereFieldId);
            needsSeparator = true;
        }

        return sb.toString();
    }

    private static boolean isQuotedParameter(String token)
    {
        boolean result = false;
        // Needs at least two characters so that a lone "'" is not taken as both the opening and
        // closing quote.
        if (token.length() >= 2) {
            if (token.startsWith("'") && token.endsWith("'")) {
                result = true;
            }
        }

        return result;
    }
}
