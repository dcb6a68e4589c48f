package com.zalrizo.componentrunner;

/**
 * Component without a loop of its own; it is used by other components.
 */
public interface ICRPassiveComponent extends ICRComponent {
}
