/*
 * Checks how ComponentDependencyManager carries readiness along dependency chains. Each test
 * registers components with their dependency lists, marks some ready or not ready, then asserts
 * the readiness of a component and of the system. It also checks the direct dependents of a
 * component and the component count after a removal.
 */
package com.zalrizo.appadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * Component states kept by the app admin: a component counts as ready only when it and every
 * component it depends on, directly or not, are ready.
 */
public class ComponentDependencyManagerTest {

    @Test
    public void componentIsReadyOnlyWhenItsWholeDependencyChainIs() {
        ComponentDependencyManager manager = new ComponentDependencyManager();
        // Gateway::G1 depends on EventBrokerManagerComponent, which is never added itself, and
        // Engine::E1 depends on Gateway::G1, so the chain has three links.
        manager.addComponent("Gateway::G1", Arrays.asList("EventBrokerManagerComponent"));
        manager.addComponent("Engine::E1", Arrays.asList("Gateway::G1"));

        manager.setComponentIsReady("Engine::E1");
        manager.setComponentIsReady("Gateway::G1");
        // Engine::E1 and its direct dependency are ready, but the component at the end of the
        // chain is not, so the engine and the whole system are both expected to report not ready.
        assertFalse(manager.isComponentReady("Engine::E1"));
        assertFalse(manager.isSystemReady());

        manager.setComponentIsReady("EventBrokerManagerComponent");
        assertTrue(manager.isComponentReady("Engine::E1"));
        assertTrue(manager.isComponentReady("System"));

        // A type names every component of that type.
        manager.setComponentIsNotReady("Gateway");
        assertFalse(manager.isComponentReady("Engine::E1"));
        // Only direct dependents are listed: Engine::E1 depends on Gateway::G1, and nothing else
        // does.
        assertEquals(Arrays.asList("Engine::E1"), manager.getDependentComponents("Gateway::G1"));
    }

    @Test
    public void removedComponentNoLongerHoldsBackItsDependents() {
        ComponentDependencyManager manager = new ComponentDependencyManager();
        manager.addComponent("Engine::E1", Arrays.asList("Gateway::G1", "Gateway::G2"));
        manager.setComponentIsReady("Engine::E1");
        manager.setComponentIsReady("Gateway::G1");
        assertFalse(manager.isComponentReady("Engine::E1"));

        manager.removeComponent("Gateway::G2");
        assertTrue(manager.isComponentReady("Engine::E1"));
        // The count of 2 is Engine::E1 plus Gateway::G1, so a name that appears only in a
        // dependency list is expected to count as a component, and the removed Gateway::G2 no
        // longer does.
        assertEquals(2, manager.getComponentsCount());
    }
}
