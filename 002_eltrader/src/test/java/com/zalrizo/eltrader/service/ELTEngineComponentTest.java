package com.zalrizo.eltrader.service;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

import com.zalrizo.util.GlobalSystem;

/**
 * The engine component's command line: -h prints the usage and starts nothing.
 */
public class ELTEngineComponentTest {

    @Test
    public void helpInitializesNothing() throws Exception {
        ELTEngineComponent.initialize(new String[] {"-h"});
        // This holds only if no earlier test in this JVM left GlobalSystem initialized.
        assertFalse(GlobalSystem.isInitialized());
    }
}
