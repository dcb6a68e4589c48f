package com.zalrizo.recorddata.entitlement.db;

import com.zalrizo.recorddata.entitlement.IRDEntitlementLoader;

import java.util.Collection;
import java.util.Date;

/**
 * This is an interface of API for entitlement change routines backed by a database.
 * 
 * <p>All methods, that work with history, use 'from' / 'to' parameters to specify the period of time. It is assumed, that 'from' bound is inclusive, while 'to' is not
 * 
 */
public interface IRDEntitlementDBHelper extends IRDEntitlementLoader {
    /**
     * Load the next imprint from the database
     * 
     * @return maximal stored history id plus one
     */
    long loadImprint();

    /**
     * A pair of user and entitlement entity.
     * 
     * Two entries are equal when both the user and the entitlement entity are equal.
     */
    static class EntitlementEntry {
        /**
         * Both parts take part in equals, hashCode and toString without null checks, so neither
         * may be null when the entry is compared or hashed.
         */
        private final String userId;
        private final String entitlementEntity;

        /**
         * The constructor does not check its arguments. A null here only fails later, in equals or
         * hashCode.
         */
        public EntitlementEntry(String userId, String entitlementEntity) {
            this.userId = userId;
            this.entitlementEntity = entitlementEntity;
        }

        public String getUserId() {
            return userId;
        }

        public String getEntitlementEntity() {
            return entitlementEntity;
        }

        @Override
        public boolean equals(Object o) {
            // Subclasses pass this check too. So an ActionHistoryEntry equals a plain
            // EntitlementEntry with the same user and entity, whatever its date or action.
            if (o instanceof EntitlementEntry) {
                EntitlementEntry other = (EntitlementEntry)o;
                // The entity is compared first, so the receiver's entitlementEntity must be
                // non-null. Otherwise this throws instead of returning false.
                return entitlementEntity.equals(other.entitlementEntity) && userId.equals(other.userId);
            }
            return false;
        }

        @Override
        public int hashCode() {
            // XOR is symmetric, so swapping the two values gives the same hash. For example,
            // ("a","b") and ("b","a") collide, though they are not equal.
            return userId.hashCode() ^ entitlementEntity.hashCode();
        }

        @Override
        public String toString() {
            // There is no escaping, so a ':' inside either value makes the string ambiguous. Use
            // it for logging only, not as a key.
            return userId + ":" + entitlementEntity;
        }
    }

    /**
     * This class is used for entries returned by
     * {@link IRDEntitlementDBHelper#loadActionHistory(long, long, Collection)}
     * 
     * Note, that equals/hashCode are inherited from {@link EntitlementEntry}
     * and only compare the user and the entitlement entity.
     */
    static class ActionHistoryEntry extends EntitlementEntry {
        private final long date;
        private final boolean add;

        /**
         * This constructor is package-private, so only code in this package builds history
         * entries.
         */
        ActionHistoryEntry(String userId, String entitlementEntity, long date, boolean add) {
            super(userId, entitlementEntity);
            this.date = date; 
            this.add = add; 
        }

        public long getDate() {
            return date;
        }

        public boolean isAdd() {
            return add;
        }

        @Override
        public String toString() {
            // The date is rendered through java.util.Date in the default time zone. This is
            // readable, but not stable across hosts.
            return super.toString() + ":" + new Date(getDate()) + ":" + (isAdd() ? "+" : "-");
        }
    }

    /**
     * This class is a logical batch of changes to be applied to the entitlements
     * 
     */
    public interface IEntitlementChangeBatch {
        /**
         * Add or remove a link between user and entitlement
         * 
         * <p> The fact, that link exist or not can be checked using
         * {@link IRDEntitlementDBHelper#loadEntities(String, String, Collection)}
         * 
         * @param userId
         *            a user to apply to
         * @param entitlementEntity
         *            a entitlement entity to apply
         * @param enable
         *            true to add the link, false to remove it
         * @return this
         */
        IEntitlementChangeBatch change(String userId, String entitlementEntity, boolean enable);

        /**
         * Get current list of entities, that reflects both DB data and pending transaction data
         * 
         * @param userId
         *            a userId to get entities from
         * @param entitiesForUser
         *            a non-null collection to return to
         * @return the collection, with the entitlement entities of this user added
         */
        <T extends Collection<String>> T getEntities(String userId, T entitiesForUser);

        /**
         * Get current list of users, that reflects both DB data and pending transaction data
         * 
         * @param entitlementEntity
         *            a entitlement entity to get users from
         * @param usersForEntitlementEntity
         *            a non-null collection to return to
         * @return the collection, with the users of this entitlement entity added
         */
        <T extends Collection<String>> T getUsers(String entitlementEntity, T usersForEntitlementEntity);

        /**
         * Commit changes into DB
         * 
         * @param imprintToUse
         *            an imprint to use for history entries
         * @return true on success, false otherwise
         */
        boolean commit(long imprintToUse);
    }

    /**
     * Create new instance of entitlement change batch
     * 
     * @return new instance of {@link IEntitlementChangeBatch}
     */
    IEntitlementChangeBatch newEntitlementChangeBatch();

    /**
     * Load all users that are assign to the entity
     * 
     * @param targetEntity
     *            an entity to search for
     * @param targetCollection
     *            a collection to accumulate users to, must not be null
     * @return targetCollection cast to T
     */
    <T extends Collection<String>> T loadUsers(String targetEntity, T targetCollection);

    /**
     * Load all users that have any entitlements
     * 
     * @param targetCollection
     *            a collection to accumulate users to, must not be null
     * @return targetCollection cast to T
     */
    <T extends Collection<String>> T loadAllUsers(T targetCollection);

    /**
     * Load all entitlement entities
     * 
     * @param targetCollection
     *            a collection to accumulate entities to, must not be null
     * @return targetCollection cast to T
     */
    <T extends Collection<String>> T loadAllEntities(T targetCollection);

    /**
     * Load all entitlement history records
     * 
     * @param fromDate
     *            a start moment of returned records
     * @param toDate
     *            the end (exclusion) moment of returned records
     * @param targetCollection
     *            a collection to accumulate records to, must not be null
     * @return targetCollection cast to T
     */
    <T extends Collection<ActionHistoryEntry>> T loadActionHistory(long fromDate, long toDate, T targetCollection);

    /**
     * Load all entitlements that was used during specified period of time
     * 
     * @param fromDate
     *            a start moment of returned records
     * @param toDate
     *            the end (exclusion) moment of returned records
     * @param targetCollection
     *            a collection to accumulate entitlements to, must not be null
     * @return targetCollection cast to T
     */
    <T extends Collection<EntitlementEntry>> T loadUsedEntitlements(long fromDate, long toDate, T targetCollection);

    /**
     * Load all entitlements that are active currently
     * 
     * @param targetCollection
     *            a collection to accumulate entitlements to, must not be null
     * @return targetCollection cast to T
     */
    <T extends Collection<EntitlementEntry>> T loadCurrentEntitlements(T targetCollection);

    /**
     * Make single records in history table instead of series of "current-flag"
     * 
     * After the method call {@link #loadActionHistory(long, long, Collection)} with
     * fromDate = Long.MIN_VALUE and toDate = beforeDate.
     * 
     * @param beforeDate
     *            a date to truncate to, no history modifications after (but at) this date
     * @return true if there was no exceptions during the process
     */
    boolean truncateHistory(long beforeDate);

    /**
     * Revert all changes from some imprint on, removing them from the history
     * 
     * @param fromImprint
     *            an entry (inclusive) to delete from
     * @return true if all went fine, false otherwise
     */
    boolean revertChanges(long fromImprint);
}
