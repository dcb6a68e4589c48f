/*
 * Passes every requested subscription name through unchanged. Both overloads return a fixed-size
 * list view backed by the given array, and any previous subscriptions are ignored.
 */
package com.zalrizo.recorddata.util;

import com.zalrizo.recorddata.IRDSubscriptionFilter;

import java.util.Arrays;
import java.util.Collection;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class RDDefaultSubscriptionFilter implements IRDSubscriptionFilter
{
    @Override
    public @Nonnull Collection<String> getNamesForSubscription(@Nonnull String[] newSubscriptions)
    {
        return getNamesForSubscription( newSubscriptions, null);
    }
    
    @Override
    public @Nonnull Collection<String> getNamesForSubscription(@Nonnull String[] newSubscriptions, @Nullable Collection<String> oldSubscriptions)
    {
        return Arrays.asList(newSubscriptions);
    }
}
