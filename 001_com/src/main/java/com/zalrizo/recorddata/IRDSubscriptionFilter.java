package com.zalrizo.recorddata;

import java.util.Collection;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Selects which of the given names to subscribe; the overload also takes a collection to update,
 * which may be null.
 */
public interface IRDSubscriptionFilter {

  @Nonnull
  Collection<String> getNamesForSubscription(@Nonnull String[] pNames);

  @Nonnull
  Collection<String> getNamesForSubscription(@Nonnull String[] pNames, @Nullable Collection<String> pToUpdate);
}
