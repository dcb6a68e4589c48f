package com.zalrizo.recorddata.entitlement;

import java.util.BitSet;
import java.util.Collection;

/**
 * Delegating entitlement checker with a global override switch.
 *
 * While the switch is enabled, every check answers with the configured "entitled" value
 * (a global white list when {@code true}, a black list when {@code false}).
 * If the switch is opaque, the delegate isn't consulted at all; otherwise the delegate
 * is still called, but its answer is replaced by the configured value.
 * While the switch is disabled, all checks are answered by the delegate.
 *
 * The listener is asked to refresh whenever the effective answers may have changed:
 * when the switch is turned on or off, or when the entitled value changes while enabled.
 * Changes of opacity alone don't cause a notification.
 */
class RDGodModeEntitlementChecker extends RDDelegatingEntitlementChecker {
    /**
     * Immutable snapshot of the switch; a change always installs a new instance, so a reader
     * holding one sees a consistent triple.
     */
    static class State {
        public State(boolean enabled, boolean entitled, boolean opaque) {
            enabled_ = enabled;
            entitled_ = entitled;
            opaque_ = opaque;
        }

        public boolean isEnabled() {
            return enabled_;
        }

        public boolean isEntitled() {
            return entitled_;
        }

        public boolean isOpaque() {
            return opaque_;
        }

        final boolean enabled_;
        final boolean entitled_;
        final boolean opaque_;
    }

    /**
     * Creates new instance.
     * @param delegate the entitlement source the checker will be delegating requests to (when needed)
     * @param listener the callback to be called on "god mode" states changes
     */
    public RDGodModeEntitlementChecker(IRDEntitlementBulkChecker delegate, IRDEntitlementCheckListener listener) {
        super(delegate);
        listener_ = listener;
    }

    @Override
    public <T> boolean isEntitled(String userID, String serviceName, T key, RDEntitledObjectType<T> type) {
        boolean result;
        State state = getState();
        if (state.isEnabled()) {
            // The delegate's answer is discarded; the call is kept only so the delegate still sees
            // the request when the switch is not opaque.
            if (!state.isOpaque()) super.isEntitled(userID, serviceName, key, type);
            result = state.isEntitled();
        }
        else {
            result = super.isEntitled(userID, serviceName, key, type);
        }
        return result;
    }

    @Override
    public <T> java.util.BitSet checkEntitled(String userID, String serviceName, RDEntitledObjectType<T> type, java.util.Collection<? extends T> keys) {
        BitSet result;
        State state = getState();
        if (state.isEnabled()) {
            // With opacity a fresh empty set is used instead of calling the delegate; either way
            // every bit up to keys.size() is overwritten next.
            result = !state.isOpaque() ? super.checkEntitled(userID, serviceName, type, keys) : new BitSet(keys.size());
            // Bits past keys.size() that the delegate may have set are left as they were.
            result.set(0, keys.size(), state.isEntitled());
        }
        else {
            result = super.checkEntitled(userID, serviceName, type, keys);
        }
        return result;
    }

    /**
     * Returns the current state and optionally changes it.
     *
     * @param enabled    whether or not the god mode switch (black/white list) is to be on
     * @param entitled   if enabled, defines whether the mode functions as black list (false) or white list (true)
     * @param opaque     if enabled, defines whether the delegate is skipped (true) or still called (false)
     *
     * @return the former state alone if nothing changed, otherwise a pair of former state and new state
     *
     * A {@code null} parameter keeps the corresponding part of the state unchanged.
     */
    State[] getOrChangeState(Boolean enabled, Boolean entitled, Boolean opaque) {
        State[] result;
        boolean stateChanged, notifyRequired;
        // The state is read and replaced as one step so that concurrent callers cannot lose each
        // other's partial changes.
        synchronized(this) {
            State oldState = currentState_;
            boolean newEnabled = (enabled != null ? enabled : oldState.isEnabled());
            boolean newEntitled = (entitled != null ? entitled : oldState.isEntitled());
            boolean newOpaque = (opaque != null ? opaque : oldState.isOpaque());
            stateChanged = (newEnabled != oldState.isEnabled() || newEntitled != oldState.isEntitled() ||
                            newOpaque != oldState.isOpaque());
            // Notify when enabled flips, or while staying enabled the entitled value flips. For
            // example, (off,true,false) to (off,false,false) changes state but notifies nobody,
            // since the delegate still answers.
            notifyRequired =
                !(newEnabled == oldState.isEnabled() &&
                  (!newEnabled || newEntitled == oldState.isEntitled()));
            if (stateChanged) {
                currentState_ = new State(newEnabled, newEntitled, newOpaque);
                result = new State[] { oldState, currentState_ };
            }
            else {
                result = new State[] { oldState };
            }
        }
        // The listener is called outside the lock so a listener that calls back into this checker
        // cannot deadlock on it.
        if (notifyRequired) listener_.onRefresh();
        return result;
    }

    synchronized State getState() {
        return currentState_;
    }

    private IRDEntitlementCheckListener listener_;
    /**
     * Starts disabled, so all checks go to the delegate until the switch is turned on.
     */
    private State currentState_ = new State(false, true, false);
}
