/*
 * Marker type that lets a generic element-system config provider be accepted as trigger
 * configuration.
 */
package com.zalrizo.report.system.trigger;

import com.zalrizo.report.system.IRPTElementSystemConfigProvider;

public interface IRPTTriggerSystemConfigProvider extends IRPTElementSystemConfigProvider {
}
