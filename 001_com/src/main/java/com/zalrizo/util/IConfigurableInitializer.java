package com.zalrizo.util;

/**
 * Marker interface for handlers that must be configured during system initialization via XML config data.
 */
public interface IConfigurableInitializer extends IInitializable {}
