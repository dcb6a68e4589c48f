package com.zalrizo.security.provider;

/**
 * Describes how a permission provider is named, whether it is wrapped in a caching proxy, and
 * which other provider it reads from.
 */
public interface IPermissionProviderConfigProvider
{
    /**
     * Returns the permission provider name
     *
     * @return The permission provider name
     */
    public String getPermissionProviderName();

    /**
     * Returns whether the provider is an internal permission provider
     *
     * @return Whether the provider is an internal permission provider
     */
    public boolean isInternal();

    /**
     * Returns whether the provider should only serve as a proxy for other providers
     *
     * @return Whether the provider should only serve as a proxy for other
     *         providers
     */
    public boolean isProxy();
    
    /**
     * Returns whether the provider should keep permissions in cache
     *
     * @return Whether the provider should keep permissions in cache
     */
    public boolean isCacheable();

    /**
     * Returns the other permission provider name the current provider should
     * use as a source
     *
     * @return The other permission provider name the current provider should
     *         use as a source
     */
    public String getSourceProviderName();
}
