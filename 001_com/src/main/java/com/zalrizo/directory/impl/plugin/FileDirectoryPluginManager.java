/*
 * Works out which plugin folders are active and builds a path tree that records, for each resource
 * path, which plugins add, replace or patch that file. reload walks the plugin folder with
 * scanPlugins and merges in the external plugins. It then settles dependencies, requirements,
 * conflicts and bridge plugins through enablePlugin, and fills the tree with
 * applyPluginToResourceTree, all under the write lock. getResource, isDirectory and listFiles read
 * the tree under the read lock. checkAllPlugins and checkPlugins report problems to an error
 * handler without changing the tree; applyAll and apply run each plugin's own apply and then call
 * reload.
 */
package com.zalrizo.directory.impl.plugin;

import com.zalrizo.collections.map.UniqueLinkedHashMap;
import com.zalrizo.directory.DirectorySystem;
import com.zalrizo.directory.IDirectory;
import com.zalrizo.directory.IDirectoryResource;
import com.zalrizo.directory.impl.FileDirectory;
import com.zalrizo.directory.impl.plugin.Plugin.State;
import com.zalrizo.util.ArrayUtilityFunctions;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IErrorHandler;
import com.zalrizo.util.ResourceLoaderException;
import com.zalrizo.util.RunningProfile;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.file.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.Nonnull;
import javax.naming.CompoundName;
import javax.naming.InvalidNameException;

public class FileDirectoryPluginManager {
    /**
     * Read once when the class loads. In applyPlugin it decides whether a required plugin that is
     * Disabled or ImplicitlyEnabled is applied at once or only switched to Enabled.
     */
    private static final boolean productionOrUatMode = RunningProfile.isInProductionOrUATMode();

    /**
     * System property naming the output folder for generateCurrentDirectoryIfRequired; when it is
     * unset, that method writes nothing.
     */
    private static final String currentDirectory = System.getProperty("Plugins.CurrentDirectory");
    /**
     * Boolean.getBoolean is true only when the property's text equals "true", ignoring case. When
     * true, the full mirror writeTreeToFolderNamed is used instead of writeTreeToFolder.
     */
    private static final boolean currentDirectoryFull = Boolean
        .getBoolean("Plugins.CurrentDirectory.Full");

    /**
     * Plugin names are built as paths relative to this folder, so every folder that scanPlugins
     * visits must lie beneath it.
     */
    private File pluginFolder;

    /**
     * Keyed by plugin name in insertion order; after each scan the entries are copied with putAll
     * into the map of scanned plugins.
     */
    private Map<String, Plugin> externalPlugins = new LinkedHashMap<String, Plugin>();

    /**
     * Matches only the exact entry name plugin.xml; a folder holding one such entry is treated as
     * a plugin.
     */
    private static final FilenameFilter pluginXmlFilter = (file, name) -> name.equals("plugin.xml");

    /**
     * Filled by enablePlugin during reload. Its order is the order in which plugins were enabled,
     * which is also the order in which they are applied to the resource tree.
     */
    private Map<String, Plugin> enabledPlugins;
    /**
     * Rebuilt on each reload; its nodes carry the FileDirectoryPluginResource that records which
     * plugins touch each path.
     */
    private PathNode<FileDirectoryPluginResource> resourceTree;

    /**
     * reload takes the write lock while it rebuilds enabledPlugins and resourceTree; getResource,
     * isDirectory and listFiles take the read lock while they look up resourceTree.
     */
    private ReadWriteLock resourceLock;

    /**
     * Only stores the folder. Nothing is scanned until reload runs, so lookups made before then
     * see an empty tree.
     */
    public FileDirectoryPluginManager(File pluginFolder) {
        this.enabledPlugins = new UniqueLinkedHashMap<String, Plugin>();
        this.resourceTree = new PathNode<FileDirectoryPluginResource>();
        this.resourceLock = new ReentrantReadWriteLock();

        this.pluginFolder = pluginFolder;
    }

    /**
     * If the Plugin constructor throws, nothing is stored. Adding a name that is already present
     * replaces the earlier entry.
     */
    public void addExternalPlugin(String pluginName, File pluginRoot) throws ResourceLoaderException {
        Plugin plugin = new Plugin(pluginRoot, pluginName);

        externalPlugins.put(pluginName, plugin);
    }

    /**
     * Changes only the stored state. It takes effect at the next reload, because
     * refreshExternalPlugins copies the state into the rebuilt Plugin.
     */
    public void disableExternalPlugin(String pluginName) {
        Plugin plugin = externalPlugins.get(pluginName);

        plugin.setState(State.Disabled);
    }

    public void removeExternalPlugin(String pluginName) {
        externalPlugins.remove(pluginName);
    }

    /**
     * Re-reads each external plugin from its root so that changes on disk are picked up, while
     * keeping the state set earlier, such as Disabled. If re-reading fails, the error is logged
     * and the old entry stays.
     */
    private void refreshExternalPlugins() {
        for (Map.Entry<String, Plugin> entry : externalPlugins.entrySet()) {
            try {
                Plugin oldPlugin = entry.getValue();

                State oldState = oldPlugin.getState();

                Plugin newPlugin = new Plugin(oldPlugin.getRoot(), oldPlugin.getName());
                newPlugin.setState(oldState);

                // Replacing the value through the entry is allowed during iteration, where put or
                // remove on the map would not be.
                entry.setValue(newPlugin);
            } catch (ResourceLoaderException e) {
                GlobalSystem.getLogFacility().error().write(e);
            }
        }
    }

    /**
     * Holds the write lock for the whole rebuild, so readers never see a half-built tree. If a
     * RuntimeException aborts the rebuild, the lock is still released, but enabledPlugins and the
     * tree are left partly filled.
     */
    public void reload() {
        Lock writeLock = resourceLock.writeLock();
        try {
            writeLock.lock();

            GlobalSystem.getLogFacility().debug().write("Loading plugins from folder \"" + pluginFolder.getPath() + "\"");

            // Both are cleared first, because enablePlugin skips any name that is already in
            // enabledPlugins.
            enabledPlugins.clear();
            resourceTree.removeAll();

            Map<String, Plugin> plugins = new UniqueLinkedHashMap<String, Plugin>();
            // pluginFeatures gathers the names and provided features of enabled and applied
            // plugins. requiredPluginFeatures gathers required names that have no matching plugin;
            // these are checked at the end.
            Set<String> pluginFeatures = new HashSet<String>();
            Set<String> requiredPluginFeatures = new HashSet<String>();

            // scanPlugins fills this with the conflict lists of the plugins whose state is Enabled
            // at scan time.
            Set<String> conflictPlugins = new HashSet<String>();

            // The applied-feature set passed here is thrown away; the loop below adds applied
            // plugins to pluginFeatures instead.
            scanPlugins(pluginFolder, plugins, conflictPlugins, new HashSet<String>());

            refreshExternalPlugins();
            // External plugins are merged after the scan, so their conflict lists never reach
            // conflictPlugins.
            plugins.putAll(externalPlugins);

            //activate standard plugins
            for (Plugin plugin : plugins.values()) {
                boolean isConflictPlugin = conflictPlugins.contains(plugin.getName());

                // A Conflicted plugin that no plugin now lists as a conflict goes back to Enabled,
                // so removing the plugin that conflicts with it restores it at the next reload.
                if (!isConflictPlugin && plugin.getState() == State.Conflicted) {
                    plugin.setState(State.Enabled);
                }

                if (plugin.getState() == State.Enabled) {

                    //we cannot conflict if we are conflicted plugin
                    if (isConflictPlugin) {
                        // For example, if Enabled plugin A lists B as a conflict, an Enabled B is
                        // switched to Conflicted here and skipped, while A is enabled normally.
                        plugin.setState(State.Conflicted);
                        continue;
                    }

                    // The last argument only chooses which debug message is logged.
                    enablePlugin(plugins, plugin, pluginFeatures, requiredPluginFeatures, conflictPlugins,
                        false);
                } else if (plugin.getState() == State.Applied) {
                    //an applied plugin will not cause any further conflict as we cannot apply the conflict plugin
                    pluginFeatures.add(plugin.getName());
                    // An applied plugin adds its features, so plugins that need them are
                    // satisfied, but it is neither put in enabledPlugins nor added to the tree.
                    pluginFeatures.addAll(plugin.getProvideFeatures());
                }
            }

            //remove not used implicit plugins
            for (Plugin plugin : plugins.values()) {
                // A plugin still marked ImplicitlyEnabled that no plugin pulled in during this
                // pass is set back to Disabled.
                if (plugin.getState() == State.ImplicitlyEnabled
                    && !enabledPlugins.containsKey(plugin.getName())) {
                    plugin.setState(State.Disabled);
                }
            }

            //scan to see if we can enable dependency plugin. If we can then do that
            boolean continueLoop = false;
            // A Disabled bridge plugin is enabled once everything it depends on or requires is in
            // pluginFeatures, and enablePlugin moves it to ImplicitlyEnabled so it is not picked
            // again. For example, bridge C needs A and B: if both are enabled, C is enabled in the
            // first pass. The loop repeats after any pass that enabled something, because one
            // bridge can supply features another needs.
            do {
                continueLoop = false;

                for (Plugin plugin : plugins.values()) {
                    if (plugin.isBridge() && plugin.getState() == State.Disabled) {
                        Set<String> requiredPlugins = new HashSet<String>();
                        requiredPlugins.addAll(plugin.getDependsPlugins());
                        requiredPlugins.addAll(plugin.getRequirePlugins());

                        if (pluginFeatures.containsAll(requiredPlugins)) {
                            continueLoop = true;
                            enablePlugin(plugins, plugin, pluginFeatures, requiredPluginFeatures,
                                conflictPlugins, true);
                        }
                    }
                }
            } while (continueLoop);

            // Fails when a required name was never supplied as a plugin or a feature; removeAll
            // leaves only the missing names for the message.
            if (!pluginFeatures.containsAll(requiredPluginFeatures)) {
                requiredPluginFeatures.removeAll(pluginFeatures);
                throw new RuntimeException("Features (or plugins) " + requiredPluginFeatures
                    + " are required but not enabled (found)");
            }

            //now add the enabled plugins to the resource tree
            for (Plugin plugin : enabledPlugins.values()) {
                // Dependencies are entered in enabledPlugins before the plugins that need them, so
                // they reach the tree first.
                applyPluginToResourceTree(plugin, resourceTree);
            }
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Recursive walk. A folder holding plugin.xml becomes a plugin and its subfolders are not
     * searched; any other folder is searched in turn. Hidden entries and plain files are skipped.
     */
    protected void scanPlugins(File baseFolder, Map<String, Plugin> pluginCollector,
                               Set<String> conflictPlugins, Set<String> appliedFeatures) {
        for (File possiblePluginFolder : baseFolder.listFiles()) {
            if (possiblePluginFolder.isHidden() || !possiblePluginFolder.isDirectory()) continue;

            if (possiblePluginFolder.list(pluginXmlFilter).length == 1) {
                try {
                    // The name is taken relative to this.pluginFolder, not baseFolder. For
                    // example, /p/a/b under plugin folder /p gives "a/b", with backslashes changed
                    // to "/".
                    String pluginName = possiblePluginFolder.getAbsolutePath()
                        .substring(this.pluginFolder.getAbsolutePath().length() + 1)
                        .replace("\\", "/");

                    Plugin plugin = new Plugin(possiblePluginFolder, pluginName);

                    pluginCollector.put(plugin.getName(), plugin);

                    // Only Enabled plugins contribute conflict lists; Applied plugins add their
                    // name and provided features to appliedFeatures.
                    if (plugin.getState() == State.Enabled) {
                        conflictPlugins.addAll(plugin.getConflictPlugins());
                    } else if (plugin.getState() == State.Applied) {
                        appliedFeatures.add(plugin.getName());
                        appliedFeatures.addAll(plugin.getProvideFeatures());
                    }
                } catch (ResourceLoaderException e) {
                    // A plugin that fails to load is logged and left out, and the walk goes on
                    // with the next folder.
                    GlobalSystem.getLogFacility().error().write(e);
                }
            } else {
                scanPlugins(possiblePluginFolder, pluginCollector, conflictPlugins, appliedFeatures);
            }
        }
    }

    /**
     * Depth-first: plugins this one depends on are enabled before it, and plugins it requires
     * after it. A name already enabled, or a plugin in state Applied, is not enabled again. Every
     * failure throws a RuntimeException that aborts reload.
     */
    private void enablePlugin(Map<String, Plugin> plugins, Plugin plugin,
                              Set<String> enabledPluginFeatures, Set<String> requiredPluginFeatures,
                              Set<String> conflictPlugins, boolean dependencyPlugin) {
        // This check comes before the already-enabled test, so even a plugin reached a second time
        // through a dependency fails if it is a conflict target.
        if (conflictPlugins.contains(plugin.getName())) {
            throw new RuntimeException("Plugin " + plugin.getName()
                + " conflicts with some other plugin");
        }

        if (!enabledPlugins.containsKey(plugin.getName()) && plugin.getState() != State.Applied) {
            // Every depended-on name must be a known plugin, or reload fails. Required names, by
            // contrast, may be met by some plugin's feature.
            for (String dependency : plugin.getDependsPlugins()) {
                Plugin dependencyPlugin1 = plugins.get(dependency);

                if (dependencyPlugin1 == null) {
                    throw new RuntimeException("Plugin " + dependency
                        + " listed as dependent plugin for "
                        + plugin.getName() + " is not found");
                }

                enablePlugin(plugins, dependencyPlugin1, enabledPluginFeatures, requiredPluginFeatures,
                    conflictPlugins, true);
            }

            // Stops two plugins from providing the same feature. For example, if X and Y both
            // provide "db", whichever is enabled second throws.
            if (enabledPluginFeatures.contains(plugin.getName())) {
                throw new RuntimeException("Feature " + plugin.getName() + " is already enabled");
            }

            if (!Collections.disjoint(enabledPluginFeatures, plugin.getProvideFeatures())) {
                Set<String> duplicateFeatures = new HashSet<String>(plugin.getProvideFeatures());
                duplicateFeatures.retainAll(enabledPluginFeatures);
                throw new RuntimeException("Features " + duplicateFeatures + " are already enabled");
            }

            // The plugin is recorded before its required plugins are visited, so a require cycle A
            // to B to A ends: A is already in enabledPlugins when B reaches it.
            enabledPluginFeatures.add(plugin.getName());
            enabledPluginFeatures.addAll(plugin.getProvideFeatures());
            enabledPlugins.put(plugin.getName(), plugin);

            if (dependencyPlugin) {
                GlobalSystem.getLogFacility().debug().write("\tLoaded dependency plugin " + plugin.getName());
            } else {
                GlobalSystem.getLogFacility().debug().write("\tLoaded plugin " + plugin.getName());
            }

            // A required name with no plugin behind it is recorded, and some enabled or applied
            // plugin must provide it before reload ends.
            for (String requiredPlugin : plugin.getRequirePlugins()) {
                Plugin plugin1 = plugins.get(requiredPlugin);

                if (plugin1 != null) {
                    enablePlugin(plugins, plugin1, enabledPluginFeatures, requiredPluginFeatures,
                        conflictPlugins, true);
                } else {
                    requiredPluginFeatures.add(requiredPlugin);
                }
            }

            // Marks plugins pulled in only by others, so reload's cleanup loop can tell them apart
            // from plugins enabled on their own.
            if (plugin.getState() == State.Disabled) {
                plugin.setState(State.ImplicitlyEnabled);
            }
        } else if (!dependencyPlugin) {
            // Only top-level calls log a repeat; repeats reached through dependencies stay silent.
            GlobalSystem.getLogFacility().debug().write("\tPlugin " + plugin.getName() + " is already loaded");
        }
    }

    /**
     * For each file the plugin adds, replaces or patches, addPath gives the tree node for its
     * path, and a node with no resource gets a new one before the plugin and file are registered
     * on it. If a name is invalid, the error is logged and the rest of this plugin is skipped;
     * entries already added stay.
     */
    static void applyPluginToResourceTree(Plugin plugin, PathNode<FileDirectoryPluginResource> pluginResourceTree) {

        try {
            for (PathNode<File> newFile : plugin.getNewFiles()) {
                PathNode<FileDirectoryPluginResource> targetNode = pluginResourceTree
                    .addPath(newFile.getCompoundName());

                File file = newFile.getData();

                FileDirectoryPluginResource resource = targetNode.getData();
                if (resource == null) {
                    targetNode.setData(resource = new FileDirectoryPluginResource());
                }

                resource.setNewFilePlugin(plugin, file);
            }

            for (PathNode<File> replaceFile : plugin.getReplaceFiles()) {
                PathNode<FileDirectoryPluginResource> targetNode = pluginResourceTree
                    .addPath(replaceFile.getCompoundName());

                File file = replaceFile.getData();

                FileDirectoryPluginResource resource = targetNode.getData();
                if (resource == null) {
                    targetNode.setData(resource = new FileDirectoryPluginResource());
                }

                resource.setReplaceFilePlugin(plugin, file);
            }

            // Patches are handled after new and replacing files for the same plugin.
            for (PathNode<File> patchedFile : plugin.getPatchedFiles()) {
                PathNode<FileDirectoryPluginResource> targetNode = pluginResourceTree
                    .addPath(patchedFile.getCompoundName());

                File file = patchedFile.getData();

                FileDirectoryPluginResource resource = targetNode.getData();
                if (resource == null) {
                    targetNode.setData(resource = new FileDirectoryPluginResource());
                }

                resource.addPatchFilePlugin(plugin, file);
            }

            GlobalSystem.getLogFacility().debug().write(0, "Applied plugin " + plugin.getName() +
                " from " + plugin.getRoot());
        } catch (InvalidNameException e) {
            GlobalSystem.getLogFacility().error().write(
                "Could not apply plugin " + plugin.getName() +
                    " from " + plugin.getRoot(), 0, e
            );
        }
    }

    /**
     * Checks every scanned and external plugin, reporting through the handler instead of throwing,
     * without locks and without touching enabledPlugins or the tree. Every plugin name and
     * provided feature counts as checked. At the end, one error lists the required, depended-on or
     * conflict names that were never checked; for example, if A requires "cache" and nothing is
     * named or provides "cache", the error lists [cache].
     */
    public void checkAllPlugins(IErrorHandler<Exception> handler) {
        GlobalSystem.getLogFacility().debug().write("Loading plugins from folder \"" + pluginFolder.getPath() + "\"");

        Map<String, Plugin> plugins = new UniqueLinkedHashMap<String, Plugin>();
        Set<String> checkedPlugins = new HashSet<String>();
        Set<String> requiredPlugins = new HashSet<String>();

        Set<String> appliedFeatures = new HashSet<>();

        // The conflict set is discarded. appliedFeatures is kept so that checkPlugin can skip
        // plugins that duplicate an applied feature.
        scanPlugins(pluginFolder, plugins, new HashSet<String>(), appliedFeatures);
        plugins.putAll(externalPlugins);

        for (Plugin plugin : plugins.values()) {
            checkPlugin(handler, checkedPlugins, requiredPlugins, appliedFeatures, plugin, plugins);
        }

        requiredPlugins.removeAll(checkedPlugins);
        if (!requiredPlugins.isEmpty()) {
            handler.onError(new Exception("Not all plugins from depended list of " + requiredPlugins + " exist"));
        }
    }

    /**
     * Checks only the named plugins and reports unknown names. Unlike checkAllPlugins, it does not
     * report required names that are never found.
     */
    public void checkPlugins(IErrorHandler<Exception> handler, String... checkedPluginNames) {
        GlobalSystem.getLogFacility().debug().write("Loading plugins from folder \"" + pluginFolder.getPath() + "\"");

        Map<String, Plugin> plugins = new HashMap<String, Plugin>();
        Set<String> checkedPlugins = new HashSet<String>();
        Set<String> requiredPlugins = new HashSet<String>();

        Set<String> appliedFeatures = new HashSet<>();

        scanPlugins(pluginFolder, plugins, new HashSet<String>(), appliedFeatures);
        plugins.putAll(externalPlugins);

        for (String checkedPluginName : checkedPluginNames) {
            Plugin plugin = plugins.get(checkedPluginName);
            if (plugin != null) {
                checkPlugin(handler, checkedPlugins, requiredPlugins, appliedFeatures, plugin, plugins);
            } else {
                handler.onError(new Exception("Plugin " + checkedPluginName + " is not found"));
            }
        }
    }

    /**
     * The name and features are marked as checked before the skips below, so applied or skipped
     * plugins still satisfy others' requirements. Conflict names are added to requiredPlugins too,
     * so a conflict naming no known plugin or feature is reported by checkAllPlugins.
     */
    private static void checkPlugin(IErrorHandler<Exception> handler, Set<String> checkedPlugins,
                                    Set<String> requiredPlugins, Set<String> appliedFeatures,
                                    Plugin plugin, Map<String, Plugin> plugins) {
        checkedPlugins.add(plugin.getName());
        checkedPlugins.addAll(plugin.getProvideFeatures());

        if (plugin.getState() == State.Applied) {
            GlobalSystem.getLogFacility().debug().write("\tSkipping applied plugin " + plugin.getName());
            return;
        }

        // For example, if applied plugin A provides "db", a plugin B that also provides "db" is
        // not checked.
        for (String providedFeature : plugin.getProvideFeatures()) {
            if (appliedFeatures.contains(providedFeature)) {
                GlobalSystem.getLogFacility().debug().write("\tSkipping plugin " + plugin.getName() +
                    " because it provides feature " + providedFeature +
                    " that is provided by other applied plugin");
                return;
            }
        }

        requiredPlugins.addAll(plugin.getRequirePlugins());
        requiredPlugins.addAll(plugin.getDependsPlugins());
        Set<String> conflictPlugins = plugin.getConflictPlugins();
        requiredPlugins.addAll(conflictPlugins);

        GlobalSystem.getLogFacility().debug().write("\tChecking plugin " + plugin.getName());
        plugin.check(plugins, handler);

        // Having a conflict list without being exclusive is reported as an error.
        if (!conflictPlugins.isEmpty() && !plugin.isExclusive()) {
            handler.onError(new Exception("Plugin " + plugin.getName() +
                " has list of conflicted plugins but is not exclusive"));
        }
    }

    /**
     * Applies, pass after pass, every Enabled plugin that is not a conflict target, and every
     * non-applied bridge whose dependencies and requirements are all in appliedFeatures. Passes
     * repeat after any pass that applied something, so a bridge can qualify once the plugins it
     * needs were applied earlier. Only scanned plugins take part. Any exception, including one
     * from reload, goes to the handler.
     */
    public void applyAll(Writer writer, IErrorHandler<Exception> handler) {
        try {
            Map<String, Plugin> plugins = new HashMap<String, Plugin>();
            Set<String> conflictPlugins = new HashSet<String>();
            Set<String> appliedFeatures = new HashSet<>();
            scanPlugins(pluginFolder, plugins, conflictPlugins, appliedFeatures);


            boolean continueLoop;
            do {
                continueLoop = false;

                for (Plugin plugin : plugins.values()) {
                    if (conflictPlugins.contains(plugin.getName())) {
                        continue;
                    }

                    if (plugin.getState() == State.Enabled) {
                        continueLoop = true;
                        applyPlugin(writer, handler, plugin, plugins, appliedFeatures);
                    } else if (plugin.isBridge() && plugin.getState() != State.Applied) {

                        Set<String> requiredPlugins = new HashSet<String>();
                        requiredPlugins.addAll(plugin.getDependsPlugins());
                        requiredPlugins.addAll(plugin.getRequirePlugins());

                        if (appliedFeatures.containsAll(requiredPlugins)) {
                            continueLoop = true;
                            applyPlugin(writer, handler, plugin, plugins, appliedFeatures);
                        }
                    }
                }
            } while (continueLoop);

            reload();
        } catch (Exception e) {
            handler.onError(e);
        }
    }

    /**
     * Applies one scanned plugin by name; external plugins are not looked up. An unknown name
     * writes the sorted list of available names and returns without reloading.
     */
    public void apply(Writer writer, IErrorHandler<Exception> handler, String pluginName) {
        try {
            Map<String, Plugin> plugins = new HashMap<String, Plugin>();
            scanPlugins(pluginFolder, plugins, new HashSet<String>(), new HashSet<String>());

            Plugin plugin = plugins.get(pluginName);
            if (plugin == null) {
                UtilityFunctions.writeln(writer, "Plugin \"" + pluginName +
                    "\" is not found. Available plugins are: " +
                    ArrayUtilityFunctions.sortedCopy(plugins.keySet())
                );
                return;
            }

            if (plugin.getState() == State.Applied) {
                UtilityFunctions.writeln(writer, "Plugin \"" + plugin.getName() + "\" is already applied");
                return;
            }

            // A fresh feature set is passed, because only applyAll uses the collected features.
            applyPlugin(writer, handler, plugin, plugins, new HashSet<String>());

            reload();
        } catch (Exception e) {
            handler.onError(e);
        }
    }

    /**
     * Applies every depended-on plugin that is not yet Applied, then this plugin, and appends its
     * name to ApplyOrder.txt unless Plugin.DRY_RUN is set. Required plugins that are Disabled or
     * ImplicitlyEnabled are then either applied at once (production or UAT) or set to Enabled,
     * which lets a later applyAll pass pick them up.
     */
    private void applyPlugin(Writer writer, IErrorHandler<Exception> handler, Plugin plugin,
                             Map<String, Plugin> plugins, Set<String> appliedFeatures) {
        for (String dependency : plugin.getDependsPlugins()) {
            Plugin dependentPlugin = plugins.get(dependency);

            if (dependentPlugin.getState() != State.Applied) {
                applyPlugin(writer, handler, dependentPlugin, plugins, appliedFeatures);
            }
        }

        UtilityFunctions.writeln(writer, "Applying plugin \"" + plugin.getName() + "\"");
        plugin.apply(writer, handler);

        if (!Plugin.DRY_RUN) {
            // The true argument opens the file in append mode, so the log gains one name per line,
            // in apply order.
            try (FileWriter applyLogWriter = new FileWriter(new File(this.pluginFolder, "ApplyOrder.txt"), true)) {
                UtilityFunctions.writeln(applyLogWriter, plugin.getName());
            } catch (IOException e) {
                GlobalSystem.getLogFacility().error().write(e);
            }
        }

        appliedFeatures.add(plugin.getName());
        appliedFeatures.addAll(plugin.getProvideFeatures());

        for (String requiredPlugin : plugin.getRequirePlugins()) {
            Plugin requiredPlugin1 = plugins.get(requiredPlugin);
            if (requiredPlugin1 != null) {
                if (requiredPlugin1.getState() == State.Disabled
                    || requiredPlugin1.getState() == State.ImplicitlyEnabled) {
                    if (productionOrUatMode) {
                        applyPlugin(writer, handler, requiredPlugin1, plugins, appliedFeatures);
                    } else {
                        UtilityFunctions.writeln(writer, "Enabling plugin \"" + requiredPlugin + "\"");
                        requiredPlugin1.setState(State.Enabled);
                    }
                }
            }
        }
    }

    /**
     * Returns null when no node matches the name. The read lock lets many lookups run together
     * while holding them off during a reload.
     */
    public FileDirectoryPluginResource getResource(CompoundName name) {
        Lock readLock = resourceLock.readLock();
        try {
            readLock.lock();

            PathNode<FileDirectoryPluginResource> node = resourceTree.getLeaf(name);

            return node != null ? node.getData() : null;
        } finally {
            readLock.unlock();
        }
    }

    /**
     * A path counts as a directory only when its node exists and is not a leaf.
     */
    public boolean isDirectory(CompoundName name) {
        Lock readLock = resourceLock.readLock();
        try {
            readLock.lock();

            PathNode<FileDirectoryPluginResource> node = resourceTree.getNode(name);

            return node != null && !node.isLeaf();
        } finally {
            readLock.unlock();
        }
    }

    /**
     * With files true, the result lists leaf children; with false, child folders. A missing or
     * leaf folder gives an empty array, and a child whose name cannot be built is logged and left
     * out.
     */
    public CompoundName[] listFiles(CompoundName folder, boolean files) {
        Lock readLock = resourceLock.readLock();
        try {
            readLock.lock();

            PathNode<FileDirectoryPluginResource> folderNode = resourceTree.getNode(folder);

            if (folderNode == null || folderNode.isLeaf()) {
                return new CompoundName[0];
            }

            List<CompoundName> result = new ArrayList<CompoundName>();

            for (int i = 0; i < folderNode.getChildCount(); i++) {
                PathNode<FileDirectoryPluginResource> childNode = folderNode.getChildAt(i);
                try {
                    if (files == childNode.isLeaf()) {
                        result.add(childNode.getCompoundName());
                    }
                } catch (InvalidNameException e) {
                    GlobalSystem.getLogFacility().error().write(e);
                }
            }

            return result.toArray(new CompoundName[result.size()]);
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Does nothing unless the output property is set. The folder is created when it is missing,
     * and any failure is logged rather than thrown.
     */
    public void generateCurrentDirectoryIfRequired(IDirectory directory) {
        if (currentDirectory != null) {
            try {
                GlobalSystem.getLogFacility().debug().write("Generating current directory to " + currentDirectory);

                File curultDir = new File(currentDirectory);
                curultDir.mkdirs();

                if (currentDirectoryFull) {
                    // The empty name with separator "/" stands for the root path.
                    writeTreeToFolderNamed(directory, curultDir, resourceTree, DirectorySystem.convertStringToCompoundName("", "/"));
                } else {
                    writeTreeToFolder(directory, curultDir, resourceTree);
                }

                GlobalSystem.getLogFacility().debug().write("\tdone");
            } catch (Exception e) {
                GlobalSystem.getLogFacility().error().write(e);
            }
        }
    }

    /**
     * Brings a folder into line with one tree node. Existing entries that match a child node are
     * rewritten, recursing into directories; other existing entries are deleted; child nodes with
     * no entry on disk are then created. Only paths in the tree are written.
     */
    private static void writeTreeToFolder(IDirectory directory, File folder, PathNode<FileDirectoryPluginResource> node)
        throws Exception {
        //first write existing
        Map<String, PathNode> nodeMap = new HashMap<String, PathNode>();

        for (int i = 0; i < node.getChildCount(); i++) {
            PathNode<FileDirectoryPluginResource> childNode = node.getChildAt(i);
            nodeMap.put(childNode.getName(), childNode);
        }

        for (File sourceFile : folder.listFiles()) {
            // Removing matches leaves in nodeMap only the nodes with no file on disk, which the
            // second loop then creates.
            PathNode<FileDirectoryPluginResource> resourceNode = nodeMap.remove(sourceFile.getName());
            if (resourceNode != null) {
                if (sourceFile.isDirectory()) {
                    writeTreeToFolder(directory, sourceFile, resourceNode);
                } else {
                    IDirectoryResource resource = directory.retrieveResource(resourceNode.getCompoundName());
                    byte[] data = resource.getDirectoryValue();

                    // A patched file's data goes through Plugin.format together with the target
                    // file before it is written.
                    if (resourceNode.getData().isPatchedFile()) {
                        data = Plugin.format(sourceFile, data);
                    }

                    try (FileOutputStream targetStream = new FileOutputStream(sourceFile)) {
                        targetStream.write(data);
                    }
                }
            } else {
                if (sourceFile.isDirectory()) {
                    FileUtils.deleteDirectory(sourceFile);
                } else {
                    sourceFile.delete();
                }
            }
        }

        //then add new
        for (PathNode<FileDirectoryPluginResource> resourceNode : nodeMap.values()) {
            File targetFile = new File(folder, resourceNode.getName());

            if (!resourceNode.isLeaf()) {
                targetFile.mkdir();
                writeTreeToFolder(directory, targetFile, resourceNode);
            } else {
                IDirectoryResource resource = directory.retrieveResource(resourceNode.getCompoundName());
                // Only this new-file branch skips a leaf that the directory cannot find.
                if (resource == null) {
                    continue;
                }

                byte[] data = resource.getDirectoryValue();

                if (resourceNode.getData().isPatchedFile()) {
                    data = Plugin.format(targetFile, data);
                }

                try (FileOutputStream targetStream = new FileOutputStream(targetFile)) {
                    targetStream.write(data);
                }
            }
        }
    }

    /**
     * Mirrors the whole directory under folderPath, not only the plugin paths. A folder with no
     * tree node is copied whole by syncDirectory; otherwise the method recurses. Files named in
     * the tree are rebuilt through the directory; others are copied from the directory's root
     * folder. Entries the directory does not list are deleted.
     */
    private void writeTreeToFolderNamed(IDirectory directory, File folder, @Nonnull PathNode<FileDirectoryPluginResource> node, CompoundName folderPath)
        throws Exception {
        //first write existing
        Map<String, File> nodeMap = new HashMap<String, File>();

        // listFiles returns null when the folder does not exist, which is treated as an empty
        // folder.
        File[] listFiles = folder.listFiles();

        if (listFiles != null) {
            for (File currentFile : listFiles) {
                nodeMap.put(currentFile.getName(), currentFile);
            }
        }

        CompoundName[] folderNamesAsCompoundName = directory.listFolderNames(folderPath, true);
        for (CompoundName currentFolderCompoundName : folderNamesAsCompoundName) {

            String currentFolderName = currentFolderCompoundName.get(currentFolderCompoundName.size() - 1);

            // Skipped before the nodeMap removal, so an output entry with the plugin folder's name
            // stays in nodeMap and is deleted by the final loop.
            if (currentFolderName.equals(pluginFolder.getName())) {
                continue;
            }

            File currentFolderFile = nodeMap.remove(currentFolderName);
            if (currentFolderFile == null) {
                currentFolderFile = new File(folder, currentFolderName);
                currentFolderFile.mkdir();
            }

            PathNode<FileDirectoryPluginResource> resourceNodeOfFolder = node.getChild(currentFolderName);

            if (resourceNodeOfFolder == null) {
                //copy all resources in the folder
                FileUtils.syncDirectory(((FileDirectory) directory).getFile(currentFolderCompoundName), currentFolderFile);
            } else {
                writeTreeToFolderNamed(directory, currentFolderFile, resourceNodeOfFolder, currentFolderCompoundName);
            }
        }

        CompoundName[] resourceNamesAsCompoundName = directory.listResourceNames(folderPath, true);
        for (CompoundName currentResourceName : resourceNamesAsCompoundName) {
            String currentResourceNameAsString = currentResourceName.get(currentResourceName.size() - 1);
            File currentResourceNameAsFile = nodeMap.remove(currentResourceNameAsString);
            if (currentResourceNameAsFile == null) {
                currentResourceNameAsFile = new File(folder, currentResourceNameAsString);
            }

            PathNode<FileDirectoryPluginResource> resourceNodeOfFolder = node.getChild(currentResourceNameAsString);
            FileDirectoryPluginResource pluginResource = null;

            if (resourceNodeOfFolder != null) {
                pluginResource = resourceNodeOfFolder.getData();
            }

            // Files touched by a plugin go through the directory; anything else is copied
            // straight from the directory's root folder on disk.
            if (pluginResource != null) {
                IDirectoryResource resource = directory.retrieveResource(currentResourceName);
                byte[] data = resource.getDirectoryValue();

                // Only patched files that are not also new go through Plugin.format.
                if (pluginResource.isPatchedFile() && !pluginResource.isNewFile()) {
                    data = Plugin.format(currentResourceNameAsFile, data);
                }

                try (FileOutputStream targetStream = new FileOutputStream(currentResourceNameAsFile)) {
                    targetStream.write(data);
                }
            } else {
                // The name parts are passed to getPath as separate path components after the root
                // folder's path.
                String[] currentResourfcePath = new String[currentResourceName.size()];
                for (int i = 0; i < currentResourfcePath.length; i++) {
                    currentResourfcePath[i] = currentResourceName.get(i);
                }

                Files.copy(FileSystems.getDefault().getPath(((FileDirectory) directory)
                        .getRootFolder().getPath(), currentResourfcePath),
                    currentResourceNameAsFile.toPath(), StandardCopyOption.REPLACE_EXISTING
                );
            }
        }

        // Whatever is left here was not listed by the directory in this folder.
        for (File sourceFile : nodeMap.values()) {

            if (sourceFile.isDirectory()) {
                FileUtils.deleteDirectory(sourceFile);
            } else {
                sourceFile.delete();
            }
        }
    }
}
