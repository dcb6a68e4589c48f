/*
 * Keeps a single, lazily created registry of indexed protocol versions. Each version is built on
 * its first request by passing the protocol's field and message metadata to
 * ELTIndexingConversionUtilities.createProtocolVersion. Name lookups use a ConcurrentHashMap, with
 * a second check under the registry's lock so that one registry builds a given version name only
 * once. Id lookups first try a lock-guarded id map, and otherwise turn the id into a name by its
 * position in the supported-versions list captured at construction. initialize can install a
 * prepared or subclassed registry, getInstance creates a default one when none is set, and two
 * debug command handlers can be registered to build every version or dump one.
 */
package com.zalrizo.eltrader.message.fieldgroup.indexed;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.ICmdHandler;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.map.IntToObjectHashMap;

import java.io.Writer;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry (singleton) to hold ELTIndexedProtocolVersion objects.
 */
public class ELTIndexedProtocolVersionRegistry {
    /**
     * volatile, so a registry set by initialize on one thread is visible to getInstance on other
     * threads.
     */
    private static volatile ELTIndexedProtocolVersionRegistry instance = null;
    /**
     * Boolean.getBoolean is true only when the system property named after this class plus
     * ".debug" equals "true", ignoring case; the flag gates registerDebugCmdHandlers.
     */
    private static final boolean debug = Boolean.getBoolean(ELTIndexedProtocolVersionRegistry.class.getName() + ".debug");

    /**
     * Read without locking on the fast path of getProtocolVersion(String), and written only inside
     * that method's synchronized block.
     */
    private final ConcurrentHashMap<String, ELTIndexedProtocolVersion> versionsByName = new ConcurrentHashMap<>();
    /**
     * Filled together with versionsByName under the same lock and keyed by the built version's ID;
     * reads in getProtocolVersion(int) take that lock as well.
     */
    private final IntToObjectHashMap<ELTIndexedProtocolVersion> versionsById = new IntToObjectHashMap<>();

    /**
     * Snapshot taken when the registry is constructed; the position of a name in this array is the
     * numeric id used by getProtocolId and getProtocolName.
     */
    private final String[] supportedVersions = ELTSystem.protocol().getSupportedVersions();

    /**
     * Protected, so instances come from initialize, getInstance or a subclass.
     */
    protected ELTIndexedProtocolVersionRegistry() {}

    public static synchronized void initialize() {
        initialize(new ELTIndexedProtocolVersionRegistry());
    }

    /**
     * Replacing the instance makes earlier registries, and the versions they built, unreachable
     * through getInstance; null is rejected so the slot is only ever emptied by uninitialize.
     */
    public static synchronized void initialize(final ELTIndexedProtocolVersionRegistry registry) {
        if (null == registry)
            throw new IllegalStateException(ELTIndexedProtocolVersionRegistry.class.getName() + " cannot be initialized with null.");
        instance = registry;
    }

    public static void uninitialize() {
        // After this, the next getInstance creates a fresh, empty registry, and every version is
        // rebuilt on demand.
        instance = null;
    }

    public static ELTIndexedProtocolVersionRegistry getInstance() {
        // Lazily creates the default registry through the synchronized initialize().
        if (null == instance) {
            initialize();
        }
        return instance;
    }

    public ELTIndexedProtocolVersion getProtocolVersion(final String versionName) {
        // Fast path: a version already built is returned without locking.
        ELTIndexedProtocolVersion aux = versionsByName.get(versionName);
        if (aux == null) {
            synchronized (this) {
                // The check is repeated under the lock, so two threads asking for the same new
                // name do not both build it.
                aux = versionsByName.get(versionName);
                if (aux == null) {
                    // Unsupported names fail here with IllegalArgumentException, before any
                    // metadata work starts or anything is stored.
                    if(!ELTSystem.protocol().isVersionSupported(versionName)) throw new IllegalArgumentException(versionName+ " is not supported.");
                    aux = createProtocolVersionFor(versionName);
                    // Both maps are filled before the lock is released, so later id and name
                    // lookups find the same object.
                    versionsByName.put(versionName, aux);
                    versionsById.put(aux.ID, aux);
                }
            }
        }
        return aux;
    }

    public ELTIndexedProtocolVersion getProtocolVersion(final int protocolId) {
        ELTIndexedProtocolVersion aux;
        synchronized (this) {
            // The id map is read under the registry lock, the same lock under which it is written.
            aux = versionsById.get(protocolId);
        }
        if (aux == null) {
            // getProtocolName throws for an id outside the supported range; for a valid id, the
            // name path builds and registers the version.
            aux = getProtocolVersion(getProtocolName(protocolId));
        }
        return aux;
    }

    public int getProtocolId(final String versionName) {
        // Linear scan that returns the first matching position; for example, the second name in a
        // list of three gives 1, and a name not in the list throws.
        for (int i = 0; i < supportedVersions.length; i++) {
            if (supportedVersions[i].equals(versionName)) {
                return i;
            }
        }
        throw new IllegalArgumentException("Unknown protocol name: '" + versionName + "'.");
    }

    public String getProtocolName(final int protocolId) {
        // Valid ids run from 0 to length-1; with three supported names, id 3 throws with the
        // message range "[0,2]".
        if (protocolId < 0                        ||
            protocolId >= supportedVersions.length) {
                throw new IllegalArgumentException("Wrong protocolId: "+protocolId+". Should be in range ["
                                                   +0+","+(supportedVersions.length-1)+"].");
        }
        return supportedVersions[protocolId];
    }

    /**
     * Both the full field set and the version's own fields are passed in; the full set is used
     * only if the superset field metadata has not yet been initialized.
     */
    private static final ELTIndexedProtocolVersion createProtocolVersionFor(final String versionName) {
        return ELTIndexingConversionUtilities.createProtocolVersion(versionName,
                                                                    ELTSystem.protocol().getWireProtocolVersion(versionName),
                                                                    ELTSystem.protocol().getFieldsMetaData() /*allFields*/,
                                                                    ELTSystem.protocol().getFieldsMetaData(versionName),
                                                                    ELTSystem.protocol().getMessagesMetaData(versionName));
    }

    public final void reloadMetadata() {
        throw new UnsupportedOperationException();
    }

    public final static void registerDebugCmdHandlers() {
        // Without the debug property this method does nothing, so neither command is available.
        if (debug) {
            GlobalSystem.getCmdInterpreter().registerCmdHandler(LoadAllFixMetadatas.COMMAND_NAME,
                                                                LoadAllFixMetadatas.getInstance());

            GlobalSystem.getCmdInterpreter().registerCmdHandler(DumpIndexedProtocolMetadata.COMMAND_NAME,
                                                                DumpIndexedProtocolMetadata.getInstance());
        }
    }

/* *************************************************************************************************************
 *  The following classes are cmd Handlers for debug infrastructure.
 * *************************************************************************************************************
 */

    /**
     * Loads all 'supported' protocol versions.
     */
    private final static class LoadAllFixMetadatas implements ICmdHandler {
        public static final String COMMAND_NAME = "loadAllFixMetadata";
        /**
         * Created lazily by getInstance and then reused for every registration.
         */
        private static LoadAllFixMetadatas instance = null;
        public LoadAllFixMetadatas() {}
        public static LoadAllFixMetadatas getInstance() {
            if (null == instance) instance = new LoadAllFixMetadatas();
            return instance;
        }
        /**
         * Ignores its arguments and asks the registry for every supported version, so each one is
         * built now and later lookups take the fast path; the list is reread from
         * ELTSystem.protocol() rather than taken from the registry's snapshot.
         */
        public int commandEntered(Writer output, String commandName, String[] args) {
            final String[] versions = ELTSystem.protocol().getSupportedVersions();
            for (int i = 0, l = versions.length; i < l; i++) {
                ELTIndexedProtocolVersionRegistry.getInstance().getProtocolVersion(versions[i]);
            }
            return 0;
        }
    }

    private final static class DumpIndexedProtocolMetadata implements ICmdHandler {
        public static final String COMMAND_NAME = "dumpIndexedProtocolMetadata";
        public static final String USAGE        = "Usage: " + COMMAND_NAME + " <protocolVersion>";
        private static DumpIndexedProtocolMetadata instance = null;
        public DumpIndexedProtocolMetadata() {}
        public static DumpIndexedProtocolMetadata getInstance() {
            if (null == instance) instance = new DumpIndexedProtocolMetadata();
            return instance;
        }
        /**
         * Expects exactly one argument, the version name; any other count prints USAGE, and the
         * command returns 0 in both cases.
         */
        public int commandEntered(Writer output, String commandName, String[] args) {
            if (args.length == 1) {
                final String protocolVersion = args[0];
                // An unsupported name throws IllegalArgumentException from getProtocolVersion.
                final ELTIndexedProtocolVersion version = ELTIndexedProtocolVersionRegistry.getInstance().getProtocolVersion(protocolVersion);
                if (null != version) {
                    ELTIndexedProtocolVersion.dumpContent(output, version);
                } else {
                    UtilityFunctions.writeln(output, "Unknown version: " + protocolVersion);
                }
            } else {
                UtilityFunctions.writeln(output, USAGE);
            }
            return 0;
        }
    }

}
