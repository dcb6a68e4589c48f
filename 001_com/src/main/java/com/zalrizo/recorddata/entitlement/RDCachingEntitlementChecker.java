/*
 * Wraps a delegate bulk checker and remembers its answers in memory, so repeat checks skip the
 * delegate. Subscription limits are cached per user and service. Entitlement results are cached
 * per user, service and object type, then per cacheable object key, as CheckResult cells that
 * start unknown and are filled once the delegate answers. The cache is tied to the delegate's
 * imprint: refresh drops everything when forced or when the imprint moves. onEntitlementChanged,
 * registered on the delegate in the constructor, either prunes only the affected entries or clears
 * everything when the imprints don't line up, then forwards the event to this checker's own
 * listeners.
 */
package com.zalrizo.recorddata.entitlement;

import com.zalrizo.util.BadConfigFileException;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.complset.ComplementableSet;
import com.zalrizo.util.reflect.proxy.MulticastHelper;
import com.zalrizo.util.xml.XMLData;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Adds in-memory caching to an IRDEntitlementBulkChecker
 * 
 */
public class RDCachingEntitlementChecker extends RDDelegatingEntitlementChecker implements
        IRDEntitlementCheckerChangeListener {

    /**
     * Listeners registered on this checker; each delegate change event is passed on to them after
     * the cache has been adjusted.
     */
    private final MulticastHelper<IRDEntitlementCheckerChangeListener> listeners =
            MulticastHelper.newInstance(IRDEntitlementCheckerChangeListener.class);

    /**
     * When false, every call goes straight to the delegate and neither map is ever filled.
     */
    private final boolean cachingEnabled;
    /**
     * Keyed with a null type, since a limit depends only on the user and the service.
     */
    private final Map<Key, Integer> subscriptionLimits;
    /**
     * The outer key is user, service and type; the inner map goes from the type's cacheable key to
     * a CheckResult cell shared by every caller asking about that key.
     */
    private final Map<Key, Map</*cacheableKey*/Object, CheckResult>> entitlementsByKey;
    /**
     * Delegate imprint the cached contents belong to; refresh and onEntitlementChanged compare
     * against it to decide what to drop.
     */
    private long imprint;

    public RDCachingEntitlementChecker(XMLData data) throws BadConfigFileException {
        this(newTargetEntitlementChecker(data), isEnabled(data));
    }

    static boolean isEnabled(XMLData data) {
        // Caching defaults to on when the enabled attribute is absent.
        return data.getAttributeBooleanValue("enabled", true);
    }

    public RDCachingEntitlementChecker(IRDEntitlementBulkChecker checker, boolean cachingEnabled) {
        super(checker);
        this.cachingEnabled = cachingEnabled;
        this.subscriptionLimits = newSynchronizedMap();
        this.entitlementsByKey = newSynchronizedMap();
        // Records the delegate's current imprint before registering for change events, so
        // onEntitlementChanged has a baseline to compare with.
        imprint = checker.refresh(false);
        checker.addChangeListener(this);
    }

    static <K, V> Map<K, V> newSynchronizedMap() {
        // Single calls on the map are synchronized; compound get-then-put steps still lock the map
        // object itself, as entitlements() and the selection loops do.
        return Collections.synchronizedMap(new LinkedHashMap<K, V>());
    }

    @Override
    public int getSubscriptionNumberLimit(String userID, String serviceName) {
        if (cachingEnabled) {
            // The null type matches how limits are stored; on a miss the delegate is asked and its
            // answer is stored for the next call.
            Key key = new Key(userID, serviceName, null);
            Integer value = subscriptionLimits.get(key);
            if (value != null) {
                return value;
            }
            int limit = super.getSubscriptionNumberLimit(userID, serviceName);
            subscriptionLimits.put(key, limit);
            return limit;
        }
        else {
            return super.getSubscriptionNumberLimit(userID, serviceName);
        }
    }

    @Override
    public <T> boolean isEntitled(String userID, String serviceName, T o, RDEntitledObjectType<T> type) {
        // Passes this caching checker, not the delegate, to the shared helper.
        return RDEntitlementBulkCheckerUtil.isEntitled(this, userID, serviceName, o, type);
    }

    @Override
    public <T> BitSet checkEntitled(String userID, String serviceName, RDEntitledObjectType<T> type, Collection<? extends T> objects) {
        // Caching applies only when it is enabled and the object type declares itself cacheable;
        // otherwise the delegate answers the whole collection.
        if (cachingEnabled && type.isCacheable()) {
            Map<Object, CheckResult> entitlements = entitlements(userID, serviceName, type);
            int size = objects.size();
            BitSet entitledIndices = new BitSet(size);
            BitSet selectedNotCachedIndices = new BitSet(size);
            List<T> notCachedObjects = new ArrayList<>(size);
            List<CheckResult> collectedCheckResults = new ArrayList<>(size);

            // Splits the objects into cache hits, written straight into entitledIndices, and
            // misses, which are queued in order in notCachedObjects with their positions marked in
            // selectedNotCachedIndices.
            selectNotCachedItemsForCheckEntitled(entitlements, type, objects, selectedNotCachedIndices, entitledIndices,
                    collectedCheckResults, notCachedObjects);
            if (!notCachedObjects.isEmpty()) {
                // Only the misses are sent to the delegate. Its bit set is indexed by position
                // within notCachedObjects, and populateCache maps those positions back to the
                // original ones.
                populateCache(collectedCheckResults, super.checkEntitled(userID, serviceName, type, notCachedObjects),
                        selectedNotCachedIndices, entitledIndices, serviceName);
            }
            // With assertions enabled, every cell this call touched must now hold a known answer.
            assert areAllCheckResultsKnown(collectedCheckResults) :
                    serviceName + ".cache: there is still an unknown check result";
            return entitledIndices;
        }
        else {
            return super.checkEntitled(userID, serviceName, type, objects);
        }
    }

    /**
     * Returns false at the first cell still holding zero; an empty list counts as all known.
     */
    static boolean areAllCheckResultsKnown(List<CheckResult> checkResults) {
        for (CheckResult checkResult : checkResults) {
            if (!CheckResult.isKnown(checkResult.value())) {
                return false;
            }
        }
        return true;
    }

    <T> void selectNotCachedItemsForCheckEntitled(Map<Object, CheckResult> entitlements, 
            RDEntitledObjectType<T> type, Collection<? extends T> objects, BitSet selectedNotCachedIndices,
            BitSet entitledIndices, List<CheckResult> collectedCheckResults, Collection<? super T> notCachedObjects) {
        // index is the object's position in iteration order, which is also its bit position in the
        // returned sets.
        int index = 0;
        for (T object : objects) {
            Object key = type.getCacheableKey(object);
            CheckResult checkResult;
            // Locking the inner map makes the get and the put of a fresh unknown cell one step, so
            // concurrent callers for the same key share a single cell.
            synchronized (entitlements) {
                checkResult = entitlements.get(key);
                if (checkResult == null) {
                    checkResult = new CheckResult();
                    entitlements.put(key, checkResult);
                }
            }
            collectedCheckResults.add(checkResult);
            int checkResultValue = checkResult.value();
            // A known cell sets the entitled bit only when its value is positive. Unknown cells go
            // to the delegate, including cells just created here and cells created by another call
            // that has not yet been answered.
            if (CheckResult.isKnown(checkResultValue)) {
                if (CheckResult.isEntitled(checkResultValue)) {
                    entitledIndices.set(index);
                }
            }
            else {
                selectedNotCachedIndices.set(index);
                notCachedObjects.add(object);
            }
            ++index;
        }
    }

    <T> void populateCache(List<CheckResult> collectedCheckResults, BitSet checkerEntitledIndices,
            BitSet selectedNotCachedIndices, BitSet entitledIndices, String serviceName) {
        // Walks the set bits of selectedNotCachedIndices in ascending order, while
        // selectedNotCachedBitIndex counts them, pairing each original position with the
        // delegate's answer at that rank. Example: with misses at positions 0 and 2 and delegate
        // bits {1}, position 0 stays clear and position 2 is set.
        int selectedNotCachedIndex = selectedNotCachedIndices.nextSetBit(0);
        int selectedNotCachedBitIndex = 0;
        while (selectedNotCachedIndex >= 0) {
            // A miss position was never set from the cache, so it must still be clear here.
            assert !entitledIndices.get(selectedNotCachedIndex) :
                    entitledIndices + "@" + selectedNotCachedIndex;
            boolean checkerEntitled = checkerEntitledIndices.get(selectedNotCachedBitIndex);
            if (checkerEntitled) {
                entitledIndices.set(selectedNotCachedIndex);
            }
            CheckResult checkResult = collectedCheckResults.get(selectedNotCachedIndex);
            // Stores the answer in the shared cell; set logs an error if the cell already held the
            // opposite answer.
            checkResult.set(checkerEntitled, this, serviceName);
            selectedNotCachedIndex = selectedNotCachedIndices.nextSetBit(selectedNotCachedIndex + 1);
            ++selectedNotCachedBitIndex;
        }
    }

    @Override
    public <T> BitSet checkPrepared(String userID, String serviceName, RDEntitledObjectType<T> type, Collection<? extends T> objects) {
        // Reads the entitlement cache without creating or writing cells. Any object whose cell is
        // already known counts as prepared, and only the remaining objects go to the delegate's
        // checkPrepared.
        if (cachingEnabled && type.isCacheable()) {
            Map<Object, CheckResult> entitlements = entitlements(userID, serviceName, type);
            int size = objects.size();
            BitSet preparedIndices = new BitSet(size);
            List<T> notCachedObjects = new ArrayList<>(size);
            // Despite the parameter name, this call sets the bits of the known positions in
            // preparedIndices; the clear bits mark exactly the objects queued for the delegate.
            selectNotCachedItemsForCheckPrepared(entitlements, type, objects, preparedIndices, notCachedObjects);
            if (!notCachedObjects.isEmpty()) {
                // populatePrepared depends on the clear bits still matching the queued objects one
                // for one, so nothing else may set bits before it runs.
                populatePrepared(super.checkPrepared(userID, serviceName, type, notCachedObjects), preparedIndices, size);
            }
            return preparedIndices;
        }
        else {
            return super.checkPrepared(userID, serviceName, type, objects);
        }
    }
    
    <T> void selectNotCachedItemsForCheckPrepared(Map<Object, CheckResult> entitlements, RDEntitledObjectType<T> type,
            Collection<? extends T> objects, BitSet selectedNotCachedIndices, Collection<? super T> notCachedObjects) {
        int index = 0;
        for (T object : objects) {
            Object key = type.getCacheableKey(object);
            boolean checkResultKnown;
            synchronized (entitlements) {
                CheckResult checkResult = entitlements.get(key);
                // A missing cell is treated like an unknown one, and no cell is added to the map.
                checkResultKnown = checkResult != null && CheckResult.isKnown(checkResult.value());
            }
            if (checkResultKnown) {
                selectedNotCachedIndices.set(index);
            }
            else {
                notCachedObjects.add(object);
            }
            ++index;
        }
    }

    <T> void populatePrepared(BitSet checkerPreparedIndices, BitSet preparedIndices, int size) {
        // Walks the clear bits below size in ascending order, the same order the objects were
        // queued, and sets each one the delegate marked as prepared. Setting the current bit
        // doesn't disturb the walk, because the search resumes past it. Example: with size 3 and
        // bit 1 known, positions 0 and 2 take delegate bits 0 and 1.
        int selectedNotCachedIndex = preparedIndices.nextClearBit(0);
        int selectedNotCachedBitIndex = 0;
        while (selectedNotCachedIndex < size) {
            if (checkerPreparedIndices.get(selectedNotCachedBitIndex)) {
                preparedIndices.set(selectedNotCachedIndex);
            }
            selectedNotCachedIndex = preparedIndices.nextClearBit(selectedNotCachedIndex + 1);
            ++selectedNotCachedBitIndex;
        }
    }

    @Override
    public long refresh(boolean forced) {
        // The delegate is refreshed first so the cache is compared against the new imprint; a
        // forced refresh clears the cache even when the imprint is unchanged.
        long newImprint = super.refresh(forced);
        if (forced || newImprint != imprint) {
            imprint = newImprint;
            subscriptionLimits.clear();
            entitlementsByKey.clear();
        }
        return newImprint;
    }

    @Override
    public void cleanup() {
        // Unregisters from the delegate before delegating cleanup, so the delegate stops holding
        // this checker as a listener.
        getDelegate().removeChangeListener(this);
        super.cleanup();
    }

    Map<Object, CheckResult> entitlements(String userID, String serviceName, RDEntitledObjectType<?> type) {
        Key key = new Key(userID, serviceName, type);
        // Locking the whole map makes lookup and creation one step, so every caller for a key gets
        // the same inner map; onEntitlementChanged takes the same lock while pruning.
        synchronized (entitlementsByKey) {
            Map<Object, CheckResult> entitlements = entitlementsByKey.get(key);
            if (entitlements == null) {
                entitlements = newSynchronizedMap();
                entitlementsByKey.put(key, entitlements);
            }
            return entitlements;
        }
    }

    /**
     * Called when a cell flips between entitled and not entitled, meaning the delegate gave
     * different answers for the same key.
     */
    void alertCheckResultSuspectChange(String service, int oldValue, int newValue) {
        GlobalSystem.getLogFacility().error().write(service + ".cache",
            "nonrepeatable entitlement check result: " + oldValue + " -> " + newValue + "; cache is corrupted");
    }

    @Override
    public void addChangeListener(IRDEntitlementCheckerChangeListener checkerChangeListener) {
        // Null listeners are rejected when they are registered.
        listeners.addListener(Objects.requireNonNull(checkerChangeListener, "listener"));
    }

    @Override
    public void removeChangeListener(IRDEntitlementCheckerChangeListener checkerChangeListener) {
        listeners.removeListener(checkerChangeListener);
    }

    @Override
    public void onEntitlementChanged(long previousImprint, long newImprint,
            ComplementableSet<String> entitledUserIds, ComplementableSet<String> entitledInstruments) {
        final String LOG_SOURCE = "Caching Ent Checker";
        // Holding this lock stops entitlements() from handing out or creating inner maps while
        // entries are pruned.
        synchronized (entitlementsByKey) {
            String str = "onEntitlementChanged(" + previousImprint + "->" + newImprint + " users="
                    + entitledUserIds + " instrs=" + entitledInstruments;
            GlobalSystem.getLogFacility().debug().write(LOG_SOURCE, str + " ENTER imprint=" + imprint
                    + " entitlements=" + entitlementsByKey);
            // The event is ignored when its new imprint is already the cached one, for example
            // after refresh has caught up.
            if (newImprint != imprint) {
                // Limits are always dropped on a version change, because the event carries no
                // limit details.
                subscriptionLimits.clear();
                // When the event's starting version isn't the one the cache reflects, an
                // intermediate change was not seen, so pruning only what this event lists can't be
                // relied on.
                if (previousImprint != imprint) {
                    GlobalSystem.getLogFacility().warning().write(LOG_SOURCE,
                            str + " unexpected imprint - just clear everything");
                    entitlementsByKey.clear();
                }
                else if (!entitledUserIds.isEmpty() || !entitledInstruments.isEmpty()) {
                    for (Iterator<Map.Entry<Key, Map<Object, CheckResult>>> it = 
                            entitlementsByKey.entrySet().iterator(); it.hasNext();) {
                        Map.Entry<Key, Map<Object, CheckResult>> e = it.next();
                        Key key = e.getKey();
                        // Entries for affected users are removed whole. For other users only
                        // INSTRUMENT maps are trimmed: a negative instrument set keeps just its
                        // backing set through retainAll, and otherwise the listed instruments are
                        // removed.
                        if (!entitledUserIds.contains(key.getUserId())) {
                            if (key.getType() == RDEntitledObjectType.INSTRUMENT) {
                                Map<Object, CheckResult> entitlements = e.getValue();
                                if (entitledInstruments.isNegative()) {
                                    entitlements.keySet().retainAll(entitledInstruments.getBackingSet());
                                }
                                else {
                                    entitlements.keySet().removeAll(entitledInstruments.getBackingSet());
                                }
                            }
                        }
                        else {
                            it.remove();
                        }
                    }
                }
                
                // The imprint advances only after pruning, while the lock is still held.
                imprint = newImprint;
            }
            GlobalSystem.getLogFacility().debug().write(LOG_SOURCE, str + " LEAVE imprint=" + imprint
                    + " entitlements=" + entitlementsByKey);
        }
        // Forwarded outside the lock, including when the cache ignored the event because the
        // imprint had not changed.
        listeners.getMulticaster().onEntitlementChanged(previousImprint, newImprint, entitledUserIds, entitledInstruments);
    }

    /**
     * Immutable triple used as the key of both caches, with the hash computed once at
     * construction. Any part may be null, since limit keys carry a null type.
     */
    static class Key {

        private final int hash;
        private final String userId;
        private final String serviceName;
        private final RDEntitledObjectType<?> type;

        Key(String userId, String serviceName, RDEntitledObjectType<?> type) {
            this.hash = Objects.hash(userId, serviceName, type);
            this.userId = userId;
            this.serviceName = serviceName;
            this.type = type;
        }

        String getUserId() {
            return userId;
        }

        String getServiceName() {
            return serviceName;
        }

        RDEntitledObjectType<?> getType() {
            return type;
        }

        @Override
        public boolean equals(Object x) {
            if (x instanceof Key) {
                Key that = (Key) x;
                return Objects.equals(this.userId, that.userId) && Objects.equals(this.serviceName, that.serviceName)
                        && Objects.equals(this.type, that.type);
            }
            return false;
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public String toString() {
            return '(' + userId + ' ' + serviceName + ' ' + type + ')';
        }
    }

    /**
     * Cell shared through the inner map by every check of the same cacheable key; it moves from
     * unknown to known once set is called.
     */
    static class CheckResult {

        // 0 = unknown, positive = entitled, negative = not entitled
        private int value;

        CheckResult() {
        }

        int value() {
            return value;
        }

        void set(boolean entitled, RDCachingEntitlementChecker checker, String serviceName) {
            // Entitled is stored as 1 and not entitled as -1; overwriting a known value with the
            // opposite one is logged, and the new value is still kept.
            int tnew = entitled ? 1 : -1;
            int told = exchangeValue(tnew);
            if (isKnown(told) && told != tnew) {
                checker.alertCheckResultSuspectChange(serviceName, told, tnew);
            }
        }

        private int exchangeValue(int tnew) {
            int told = value;
            value = tnew;
            return told;
        }

        static boolean isKnown(int t) {
            return t != 0;
        }

        static boolean isEntitled(int t) {
            return t > 0;
        }

        @Override
        public String toString() {
            int t = value();
            // Renders the cell as + for entitled, - for not entitled and ? for unknown, which
            // keeps the cache's debug log short.
            return isKnown(t) ? (isEntitled(t) ? "+" : "-") : "?";
        }
    }
}
