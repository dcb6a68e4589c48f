/*
 * Holds one static initialized flag for the trigger subsystem and registers the trigger element
 * creators and spec-to-string converters with RPTSystem. All initialize overloads funnel into the
 * IRPTTriggerSystemConfigProvider version. That version enforces the call order: one plain
 * initialization first, then only additional initializations until uninitialize clears the flag.
 * install does not depend on the flag and registers eight element creators followed by eight
 * converters.
 */
package com.zalrizo.report.system.trigger;

import com.zalrizo.report.system.IRPTElementSystemConfigProvider;
import com.zalrizo.report.system.RPTSystem;
import com.zalrizo.report.trigger.RPTTriggerGroupElement;
import com.zalrizo.report.trigger.delta.table.RPTDeltaTableTriggerElement;
import com.zalrizo.report.trigger.delta.table.xml.RPTDeltaTableTriggerSpecToStringConverter;
import com.zalrizo.report.trigger.delta.tree.RPTDeltaTreeTriggerElement;
import com.zalrizo.report.trigger.delta.tree.xml.RPTDeltaTreeTriggerSpecToStringConverter;
import com.zalrizo.report.trigger.falsetotrue.table.RPTFalseToTrueTableTriggerElement;
import com.zalrizo.report.trigger.falsetotrue.table.xml.RPTFalseToTrueTableTriggerSpecToStringConverter;
import com.zalrizo.report.trigger.falsetotrue.tree.RPTFalseToTrueTreeTriggerElement;
import com.zalrizo.report.trigger.falsetotrue.tree.xml.RPTFalseToTrueTreeTriggerSpecToStringConverter;
import com.zalrizo.report.trigger.stateless.table.RPTStatelessTableTriggerElement;
import com.zalrizo.report.trigger.stateless.table.xml.RPTStatelessTableTriggerSpecToStringConverter;
import com.zalrizo.report.trigger.stateless.tree.RPTStatelessTreeTriggerElement;
import com.zalrizo.report.trigger.stateless.tree.xml.RPTStatelessTreeTriggerSpecToStringConverter;
import com.zalrizo.report.trigger.timer.RPTTimerTriggerElement;
import com.zalrizo.report.trigger.timer.xml.RPTTimerTriggerSpecToStringConverter;
import com.zalrizo.report.trigger.xml.RPTTriggerGroupElementSpecToStringConverter;

public class RPTTriggerSystem {

    /**
     * Static, so every caller of this class shares this one state, and it stays set until
     * uninitialize.
     */
    private static boolean initialized = false;

    /**
     * Private, so the class is used only through its static methods.
     */
    private RPTTriggerSystem() {

    }

    /**
     * Acts as a plain first initialization with no provider, because the null goes to the
     * trigger-provider overload.
     */
    public static void intitialize() {
        initialize((IRPTTriggerSystemConfigProvider) null);
    }

    /**
     * A null provider, or one that does not implement IRPTTriggerSystemConfigProvider, is treated
     * as no provider. It therefore counts as a plain initialization even if it reports itself as
     * additional.
     */
    public static void initialize(IRPTElementSystemConfigProvider triggerConfig) {
        initialize(triggerConfig instanceof IRPTTriggerSystemConfigProvider ? (IRPTTriggerSystemConfigProvider) triggerConfig : (IRPTTriggerSystemConfigProvider) null);
    }

    public static void initialize(IRPTTriggerSystemConfigProvider triggerConfig) {
        // Traced cases: not initialized with null or a non-additional provider succeeds, and not
        // initialized with an additional provider throws. Initialized with null or a
        // non-additional provider throws, and initialized with an additional provider succeeds and
        // leaves the flag true.
        if (isInitialized() && (triggerConfig == null || !triggerConfig.isAdditionalInitialization()))
            throw new IllegalStateException("Already initialized");
        if (!isInitialized() && triggerConfig != null && triggerConfig.isAdditionalInitialization())
            throw new IllegalStateException("Should be initialized before additional initialization");
        initialized = true;
    }

    /**
     * Clears only the flag so that a later plain initialize is accepted again. Nothing registered
     * by install is touched.
     */
    public static void uninitialize() {
        initialized = false;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Registration neither checks nor changes the initialized flag, so callers choose when to
     * install relative to initialize. Element creators are registered before the spec converters.
     */
    public static void install() {
        RPTSystem.registerElementFactory(RPTFalseToTrueTableTriggerElement.getDefaultElementCreator());
        RPTSystem.registerElementFactory(RPTFalseToTrueTreeTriggerElement.getDefaultElementCreator());
        RPTSystem.registerElementFactory(RPTTimerTriggerElement.getDefaultElementCreator());
        RPTSystem.registerElementFactory(RPTStatelessTableTriggerElement.getDefaultElementCreator());
        RPTSystem.registerElementFactory(RPTStatelessTreeTriggerElement.getDefaultElementCreator());
        RPTSystem.registerElementFactory(RPTTriggerGroupElement.getDefaultElementCreator());
        RPTSystem.registerElementFactory(RPTDeltaTableTriggerElement.getDefaultElementCreator());
        RPTSystem.registerElementFactory(RPTDeltaTreeTriggerElement.getDefaultElementCreator());
        // trigger spec to string converters
        RPTSystem.registerElementSpecConverter(new RPTFalseToTrueTableTriggerSpecToStringConverter());
        RPTSystem.registerElementSpecConverter(new RPTFalseToTrueTreeTriggerSpecToStringConverter());
        RPTSystem.registerElementSpecConverter(new RPTTimerTriggerSpecToStringConverter());
        RPTSystem.registerElementSpecConverter(new RPTStatelessTableTriggerSpecToStringConverter());
        RPTSystem.registerElementSpecConverter(new RPTStatelessTreeTriggerSpecToStringConverter());
        RPTSystem.registerElementSpecConverter(new RPTTriggerGroupElementSpecToStringConverter());
        RPTSystem.registerElementSpecConverter(new RPTDeltaTableTriggerSpecToStringConverter());
        RPTSystem.registerElementSpecConverter(new RPTDeltaTreeTriggerSpecToStringConverter());
    }
}
