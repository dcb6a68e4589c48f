/*
 * Loads one plugin from a directory and applies it to the shared directory. The constructor reads
 * plugin.xml for the state, the flags, the {{key}} properties and the list sections, and it must
 * run readConfig before scanDirectory. The scan then walks the tree and puts each file into one of
 * three path trees: new, replace or patched. check() tries the plan against the current directory
 * and the plugins this one depends on, reporting problems through an error handler without storing
 * anything. apply() stores the files and marks the plugin Applied in plugin.xml. File contents,
 * names and list entries go through a byte-level search-and-replace, and patching picks a patcher
 * by file extension. The static DRY_RUN flag skips both the plugin.xml save and the resource
 * stores.
 */
package com.zalrizo.directory.impl.plugin;

import com.zalrizo.directory.DefaultDirectoryResource;
import com.zalrizo.directory.DirectoryException;
import com.zalrizo.directory.DirectorySystem;
import com.zalrizo.directory.impl.FileDirectory;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IErrorHandler;
import com.zalrizo.util.ResourceLoaderException;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.xml.XMLBadDataException;
import com.zalrizo.util.xml.XMLData;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.CompoundName;

/**
 * Describes one loaded plugin: its settings and the files it adds, replaces or patches.
 */
class Plugin {

    /**
     * Each constant maps to the exact string kept in plugin.xml's "enabled" attribute; setState
     * writes the label and valueOfXml reads it back.
     */
    public enum State {
        Enabled("true"),
        Applied("applied"),
        ImplicitlyEnabled("implicit"),
        Disabled("false"),
        Conflicted("conflicted");

        private final String label;

        State(String label) {
            this.label = label;
        }

        /**
         * Linear, case-sensitive match, so "True" throws; in the constructor that exception is
         * wrapped into a ResourceLoaderException.
         */
        static State valueOfXml(String label) throws IllegalArgumentException {
            for (State state : State.values()) {
                if ( state.label.equals(label) ) {
                    return state;
                }
            }
            throw new IllegalArgumentException("State " + label + " is not supported");
        }
    }

    /**
     * Static and mutable, so it affects every Plugin at once; while true, all checking, reading
     * and patching still run but nothing is written.
     */
    public static boolean DRY_RUN = false;

    /**
     * Keyed by the extension without its dot and filled once in the static block; any other
     * extension falls back to defaultPatcher.
     */
    private static final Map<String, IFilePatcher> patchers = new HashMap<>();
    private static final IFilePatcher defaultPatcher;
    static {
        patchers.put("cfg", new ConfiguratorFilePatcher());
        patchers.put("dtd", new DTDFilePatcher());
        defaultPatcher = new XMLFilePatcher();
    }


    static final String PLUGIN_XML = "plugin.xml";

    private File root;

    private State state;

    /**
     * When the attribute is absent, this defaults to true for plugins whose name starts with
     * "Test/".
     */
    private boolean exclusive;

    private boolean bridge;

    private boolean smartReplace;

    private String pluginName;

    private Set<String> requirePlugins = new HashSet<>();

    private Set<String> dependsPlugins = new HashSet<>();

    private Set<String> conflictPlugins = new HashSet<>();

    private Set<String> provideFeatures = new HashSet<>();

    /** Each {{key}} is replaced with its value in file contents, file names and list entries. */
    private Map<String, String> properties = new HashMap<>();

    private Set<String> newFilePatterns = new HashSet<>();

    private Set<String> replaceFilePatterns = new HashSet<>();

    private Set<String> ignoreFilePatterns = new HashSet<>();

    /**
     * Paths are built after property expansion, and each leaf's data is the source File inside the
     * plugin directory.
     */
    private PathNode<File> newFiles = new PathNode<>();

    private PathNode<File> replaceFiles = new PathNode<>();

    private PathNode<File> patchedFiles = new PathNode<>();

    /**
     * Filled by the matches* methods during the scan so the constructor can report patterns that
     * never matched a file.
     */
    private Set<String> matchedNewPatterns = new HashSet<>();

    private Set<String> matchedReplacePatterns = new HashSet<>();

    private Set<String> matchedIgnorePatterns = new HashSet<>();

    /**
     * Parses "plugin.xml" and enumerates all plugin files.
     */
    public Plugin(File root, String pluginName) throws ResourceLoaderException {
        this.root = root;
        this.pluginName = pluginName;
        try {
            XMLData pluginXml = loadPluginXml();

            readConfig(pluginXml);

            // The root node carries the plugin root, so childNode can build each child File from
            // its parent's data.
            PathNode rootNode = new PathNode();
            rootNode.setData(root);
            scanDirectory(root, rootNode);

            // Each matched set is a subset of its pattern set, so unequal sizes mean some pattern
            // went unused. removeAll leaves only those patterns in the pattern set, which changes
            // it in place. They are logged, but loading continues.
            if ( newFilePatterns.size() != matchedNewPatterns.size() ) {
                newFilePatterns.removeAll(matchedNewPatterns);
                GlobalSystem.getLogFacility().error().write(new Exception("Unused NewFiles pattern(s): " + newFilePatterns));
            }
            if ( replaceFilePatterns.size() != matchedReplacePatterns.size() ) {
                replaceFilePatterns.removeAll(matchedReplacePatterns);
                GlobalSystem.getLogFacility().error().write(new Exception("Unused ReplaceFiles pattern(s): " + replaceFilePatterns));
            }
            if ( ignoreFilePatterns.size() != matchedIgnorePatterns.size() ) {
                ignoreFilePatterns.removeAll(matchedIgnorePatterns);
                GlobalSystem.getLogFacility().error().write(new Exception("Unused IgnoreFiles pattern(s): " + ignoreFilePatterns));
            }

        } catch (ResourceLoaderException exc) {
            // ResourceLoaderException passes through unchanged; any other failure, such as an
            // unknown "enabled" label, is wrapped with the plugin name.
            throw exc;

        } catch (Exception exc) {
            throw new ResourceLoaderException(new Exception("Error while loading plugin "+pluginName, exc));
        }
    }

    public File getRoot() {
        return root;
    }

    public String getName() {
        return pluginName;
    }

    /**
     * These getters return the live sets themselves, so a caller's changes alter the plugin's own
     * dependency data.
     */
    public Set<String> getRequirePlugins() {
        return requirePlugins;
    }

    public Set<String> getDependsPlugins() {
        return dependsPlugins;
    }

    public Set<String> getProvideFeatures() {
        return provideFeatures;
    }

    public Set<String> getConflictPlugins() {
        return conflictPlugins;
    }

    /**
     * Reads plugin settings from the parsed "plugin.xml".
     */
    private void readConfig(XMLData xmlData) {
        // A missing "enabled" attribute reads as "false", which is Disabled.
        state = State.valueOfXml( xmlData.getAttributeStringValue("enabled", "false") );
        exclusive = xmlData.getAttributeBooleanValue("exclusive", pluginName.startsWith("Test/"));
        bridge = xmlData.getAttributeBooleanValue("bridge", false);
        smartReplace = xmlData.getAttributeBooleanValue("smartReplace", false);

        // Maps child tag names to the sets they fill, so one loop below handles all list sections;
        // tags not in this map are skipped.
        Map<String, Set<String>> xmlArrays = new HashMap<>();
        xmlArrays.put("NewFiles", newFilePatterns);
        xmlArrays.put("ReplaceFiles", replaceFilePatterns);
        xmlArrays.put("IgnoreFiles", ignoreFilePatterns);
        xmlArrays.put("Requires", requirePlugins);
        xmlArrays.put("Depends", dependsPlugins);
        xmlArrays.put("Conflicts", conflictPlugins);
        xmlArrays.put("Provides", provideFeatures);

        // Property elements are read first, so later Properties lists and all list sections can
        // use their keys; a repeated name keeps the last value.
        for (XMLData propertyXml : xmlData.getChildrenByTagName("Property")) {
            properties.put(
                    propertyXml.getAttributeStringValue("name"),
                    propertyXml.getAttributeStringValue("value")
            );
        }

        // Each attribute of a Properties element becomes a property, and then its text is read as
        // key=value entries. Splitting with limit 2 keeps any further '=' in the value, so "a=b=c"
        // gives key "a" and value "b=c".
        for (XMLData childNode : xmlData.getChildrenByTagName("Properties")) {
            childNode.getAttributeList().forEach(entry -> {
                entry.accept((k, v) -> {
                    properties.put(k, v);
                });
            });

            // parseList expands entries using the properties gathered so far, including this
            // element's own attributes just added.
            for (String pl : parseList(childNode)) {
                String[] keyValue = pl.split("=", 2);
                properties.put(keyValue[0], keyValue[1]);
            }
        }

        // Second pass over all children; Property and Properties were handled above, so all
        // properties exist before the list sections expand their entries.
        for (XMLData childNode : xmlData.getChildElementsAsArrayList()) {
            switch ( childNode.getName() ) {
                case "Property" :
                case "Properties" :
                    continue;
                default :
                    if ( xmlArrays.containsKey(childNode.getName()) ) {
                        xmlArrays.get(childNode.getName()).addAll(parseList(childNode));
                    }
            }
        }

        // Only a warning: the Conflicts entries are still kept.
        if ( !exclusive && !conflictPlugins.isEmpty() ) {
            GlobalSystem.getLogFacility().warning().write("Plugin " + pluginName + ": only exclusive plugins can have Conflicts session");
        }
    }

    /**
     * Splits on commas and newlines, trims, expands {{key}} and drops empty items. With x=c, "a,
     * b\n\n{{x}}" gives [a, b, c]. A node with no text gives an empty list.
     */
    private Collection<String> parseList(XMLData dataNode) {
        String textValueOfNode = dataNode.getTextValueOfNode();
        if (textValueOfNode == null) {
            return Collections.emptyList();
        }
        String[] items = textValueOfNode.split("[,\\n]");
        List<String> list = new ArrayList<String>(items.length);
        for (String may : items) {
            String value = expandProperties(may.trim());
            if(!value.isEmpty()) {
                list.add(value);
            }
        }
        return list;
    }

    /**
     * Gathers all files, and excludes hidden files.
     * @param directory
     *      File to iterate
     * @param parent
     *      PathNode, holded directory
     */
    private void scanDirectory(File directory, PathNode<File> parent) throws ResourceLoaderException {
        // The order of each file is ignore, then new, then replace, and anything left is patched.
        // Only the root-level plugin.xml is skipped; one in a subdirectory is treated like any
        // other file.
        for (File file : directory.listFiles()) {
            if ( file.isHidden() ) {
                continue;
            }

            String name = file.getName();
            if ( directory == root && name.equals(PLUGIN_XML) ) {
                continue;
            }

            PathNode<File> child = childNode(parent, name);

            if ( file.isDirectory() ) {
                scanDirectory(file, child);

            } else {
                String path = child.getStringPath();
                if (matchesIgnoreFile(path)) {
                    // ignore
                } else if (matchesNewFile(path)) {
                    // addPath copies the node's path into the target tree, and the leaf then
                    // receives the same source File.
                    PathNode<File> newFile = newFiles.addPath(child);
                    newFile.setData(child.getData());
                } else if (matchesReplaceFile(path)) {
                    PathNode<File> replaceFile = replaceFiles.addPath(child);
                    replaceFile.setData(child.getData());
                } else {
                    PathNode<File> patchedFile = patchedFiles.addPath(child);
                    patchedFile.setData(child.getData());
                }
            }
        }
    }

    /**
     * Creates PathNode with appended new nodes but with file which already retrieved from parent node.
     * @param parent
     *      Parent node to append file to.
     * @param name
     *      File name.
     * @return PathNode for this file.
     */
    private PathNode<File> childNode(PathNode<File> parent, String name) {
        // applyProperties returns the very same array when nothing was replaced, so the reference
        // comparison below detects a substitution.
        byte[] bytes = name.getBytes();
        byte[] applied = applyProperties(bytes);
        PathNode<File> child;
        if ( bytes != applied ) {
            // there were replacements so re-split

            String[] parts = new String(applied).split("/");
            // An expanded name may contain "/", which makes nested nodes: "{{p}}.txt" with p="a/b"
            // becomes node "a" holding "b.txt".
            child = parent;
            for (String part : parts) {
                child = child.addChild(part);
            }
        } else {
            child = parent.addChild(name);
        }
        // Data is set only on a node that has none yet, and the File uses the raw name, so the
        // source on disk is found even when the tree path was expanded.
        if ( child.getData() == null ) {
            child.setData( new File(parent.getData(), name) );
        }
        return child;
    }

    /**
     * The first matching pattern wins and is the only one marked; other patterns that match the
     * same path can still be reported as unused.
     */
    private boolean matchesNewFile(String path) {
        for (String filePattern : newFilePatterns) {
            if ( UtilityFunctions.isStringLike(path, filePattern) ) {
                matchedNewPatterns.add(filePattern);
                return true;
            }
        }
        return false;
    }

    private boolean matchesReplaceFile(String path) {
        for (String filePattern : replaceFilePatterns) {
            if ( UtilityFunctions.isStringLike(path, filePattern) ) {
                matchedReplacePatterns.add(filePattern);
                return true;
            }
        }
        return false;
    }

    private boolean matchesIgnoreFile(String path) {
        for (String filePattern : ignoreFilePatterns) {
            if ( UtilityFunctions.isStringLike(path, filePattern) ) {
                matchedIgnorePatterns.add(filePattern);
                return true;
            }
        }
        return false;
    }

    public State getState() {
        return state;
    }

    /**
     * A call with the current state returns without touching the file.
     */
    public void setState(State state) {
        // update internal configuration
        if( state == this.state ) {
            return;
        }
        // The in-memory state changes before the save, and it stays changed even if the save
        // fails, because that failure is only logged.
        this.state = state;
        // update xml file
        try {
            // plugin.xml is reloaded from disk so that only the "enabled" attribute differs in
            // what is saved.
            XMLData pluginXml = loadPluginXml();
            pluginXml.setAttributeValue("enabled", state.label);
            if ( !DRY_RUN ) {
                pluginXml.saveToFile(root.getPath() + "/" + PLUGIN_XML);
            }
        } catch (Exception exc) {
            GlobalSystem.getLogFacility().error().write(exc);
        }
    }

    public boolean isExclusive() {
        return exclusive;
    }

    boolean isBridge() {
        return bridge;
    }

    public boolean isSmartReplace() {
        return smartReplace;
    }

    public PathNode<File> getNewFiles() {
        return newFiles;
    }

    public PathNode<File> getReplaceFiles() {
        return replaceFiles;
    }

    public PathNode<File> getPatchedFiles() {
        return patchedFiles;
    }

    /**
     * @return patched copy of object, or object itself if patching failed
     */
    public byte[] extendFile(File file, byte[] object, IErrorHandler<Exception> errorHandler) {
        // Reads this plugin's file with properties applied and patches the given target content
        // with it. On any failure the error is reported and the unpatched object is returned, so
        // callers always get bytes back.
        try {
            byte[] patchedFileBytes = readFile(file);
            return patcherFor(file).patch(object, patchedFileBytes, errorHandler);
        } catch (Exception exc) {
            errorHandler.onError( new Exception("Error while extending "+file+" by plugin "+pluginName, exc) );
            return object;
        }
    }

    private static IFilePatcher patcherFor(File file) {
        String name = file.getName();
        // With no dot, lastIndexOf gives -1, so the whole name becomes the key; "a.cfg" gives
        // "cfg" and "Makefile" gives "Makefile", which falls to the default.
        String ext = name.substring(name.lastIndexOf('.') + 1);
        if ( patchers.containsKey(ext) ) {
            return patchers.get(ext);
        } else {
            return defaultPatcher;
        }
    }

    byte[] readFile(CompoundName filePath) throws IOException {
        // Resolved against the plugin root, unlike readResource, which uses the directory root.
        return readFile(new File(root, filePath.toString()));
    }

    byte[] readFile(File file) throws IOException {
        byte[] bytes = FileDirectory.readDataFromResource(file);
        return applyProperties(bytes);
    }

    private String expandProperties(String text) {
        byte[] bytes = text.getBytes();
        byte[] applied = applyProperties(bytes);
        // Returns the original String when no key matched, avoiding a new decode.
        return ( bytes != applied ? new String(applied) : text );
    }

    /** replaces all occurrences of {{key}} into value */
    private byte[] applyProperties(byte[] bytes) {
        if ( !properties.isEmpty() ) {
            // Keys are replaced in HashMap order, so a value that holds another {{key}} is
            // expanded only if that key comes later.
            for (String k : properties.keySet()) {
                byte[] key = ("{{"+k+"}}").getBytes();
                byte[] value = properties.get(k).getBytes();
                bytes = replaceBytes(bytes, key, value);
            }
        }
        return bytes;
    }

    static byte[] format(File file, byte[] newContent) throws Exception {
        // Both static helpers pick the patcher by the destination file's extension: format runs
        // before storing in apply, and revert is the patcher's counterpart for saving.
        return patcherFor(file).format(newContent);
    }

    static byte[] prepareResourceBeforeSaving(File destFile, byte[] bytes) throws Exception {
        return patcherFor(destFile).revert(bytes);
    }

    /**
     * Stores nothing; it reports what apply would hit. The plugins map must hold every name in
     * dependsPlugins, or the lookup fails and the outer catch ends the whole check.
     */
    public void check(Map<String, Plugin> plugins, IErrorHandler<Exception> errorHandler) {
        try {
            for (PathNode<File> pathNode : newFiles) {

                try {
                    // A successful read means the target already exists, which is an error for a
                    // new file; FileNotFoundException is the expected outcome.
                    readResource( pathNode.getCompoundName() );
                    errorHandler.onError( new Exception("File " + pathNode + " should not exist") );

                } catch (FileNotFoundException same) {
                    // a new file must not exist yet, so this is the expected case
                } catch (IOException exc) {
                    errorHandler.onError(exc);
                }

                // A dependency that adds the same path as a new file is also an error.
                for (String dependency : dependsPlugins) {
                    Plugin dependentPlugin = plugins.get(dependency);
                    if ( dependentPlugin.getNewFiles().contains(pathNode.getCompoundName()) ) {
                        errorHandler.onError(new Exception("File " + pathNode + " should not exist"));
                    }
                }
            }

            // With smartReplace, replaced files need not exist yet; otherwise each must be found
            // in the directory or in a dependency's new files.
            if ( !smartReplace ) {
                for (PathNode<File> pathNode : replaceFiles) {
                    try {
                        readWithFallback(plugins, pathNode.getCompoundName());
                    } catch (Exception exc) {
                        errorHandler.onError(exc);
                    }
                }
            }

            for (PathNode<File> pathNode : patchedFiles) {
                try {
                    // A fresh set per file lets each file run the full dependency chain. The
                    // patched result is thrown away, and only the errors tagged with the file name
                    // matter.
                    Set<String> extended = new HashSet<>();
                    CompoundName fileName = pathNode.getCompoundName();
                    byte[] origFile = readWithFallback(plugins, fileName);
                    patchRecursively(plugins, new ErrorHandlerForFile(errorHandler, fileName),
                            fileName, origFile, extended);
                } catch (IOException exc) {
                    errorHandler.onError(exc);
                }
            }

        } catch (Exception exc) {
            errorHandler.onError(exc);

        }
    }

    /**
     * Stores new, replaced and patched files into the directory and marks the plugin as applied.
     *
     * @see #check
     */
    public void apply(Writer logWriter, IErrorHandler<Exception> errorHandler) {
        // New and replaced files are stored the same way, as plugin content with properties
        // applied. A failure on one file is reported and the loop goes on.
        for (PathNode<File> pathNode : newFiles) {
            UtilityFunctions.writeln(logWriter, "Adding " + pathNode);
            try {
                File file = pathNode.getData();
                byte[] object = readFile(file);
                storeResource2( pathNode.getCompoundName(), object );

            } catch (Exception exc) {
                errorHandler.onError(exc);

            }
        }

        for (PathNode<File> pathNode : replaceFiles) {
            UtilityFunctions.writeln(logWriter, "Replacing " + pathNode);
            try {
                File file = pathNode.getData();
                byte[] object = readFile(file);
                storeResource2( pathNode.getCompoundName(), object );

            } catch (Exception exc) {
                errorHandler.onError(exc);

            }
        }

        for (PathNode<File> pathNode : patchedFiles) {
            UtilityFunctions.writeln(logWriter, "Patching " + pathNode);
            try {
                File file = pathNode.getData();
                CompoundName filePath = pathNode.getCompoundName();
                // Unlike check, this reads only the current directory content, with no fallback to
                // dependencies' new files.
                byte[] object = readResource(filePath);
                object = extendFile(file, object, errorHandler);
                object = format(file, object);
                storeResource2( filePath, object );
            } catch (Exception exc) {
                errorHandler.onError(exc);
            }
        }

        // Set even when errors were reported above, so a partly applied plugin is still marked
        // Applied.
        setState(State.Applied);
    }

    private XMLData loadPluginXml() throws ResourceLoaderException, XMLBadDataException {
        return XMLData.valueOfUrlWithException(
                root.getPath() + "/" + PLUGIN_XML
        );
    }

    /**
     * Resolved against the directory system root, the target that plugins change.
     */
    private static byte[] readResource(CompoundName filePath) throws IOException {
        return FileDirectory.readDataFromResource(
                new File(DirectorySystem.getRootPath(), filePath.toString())
        );
    }

    /**
     * Reads object for plugin file
     * @param plugins
     *      All named plugins.
     * @param fileName
     *      File to retrieve
     * @return object
     * @throws IOException
     *      If there is no such file (where it is expected)
     */
    private byte[] readWithFallback(Map<String, Plugin> plugins, CompoundName fileName)
            throws ResourceLoaderException, IOException {
        byte[] origFile = null;
        try {
            origFile = readResource(fileName);

        } catch (IOException exc) {
            // Checks each dependency's new files. If several add the path, the last one in set
            // iteration order wins, and when none does, the original IOException is thrown again.
            for ( String dependency : dependsPlugins ) {
                Plugin dependentPlugin = plugins.get(dependency);
                PathNode<File> newFile = dependentPlugin.getNewFiles().getLeaf(fileName);
                if ( newFile != null ) {
                    origFile = dependentPlugin.readFile( newFile.getData() );
                }
            }
            if ( origFile == null ) {
                throw exc;
            }
        }
        return origFile;
    }

    private byte[] patchRecursively(Map<String, Plugin> plugins, IErrorHandler<Exception> errorHandler, CompoundName fileName,
                                    byte[] origFile, Set<String> patchedByPlugins)
            throws ResourceLoaderException {
        // at first patch file by dependencies
        for (String dependency : dependsPlugins) {
            if (patchedByPlugins.contains(dependency)) {
                continue;
            }
            Plugin dependentPlugin = plugins.get(dependency);
            // An Applied dependency's changes are already in the directory content, so applying
            // them again would duplicate them.
            if (dependentPlugin.getState() == State.Applied) {
                continue;
            }
            origFile = dependentPlugin.patchRecursively(plugins, errorHandler, fileName, origFile, patchedByPlugins);
        }
        PathNode<File> patchedFile = patchedFiles.getLeaf(fileName);
        if ( patchedFile != null ) {
            origFile = extendFile(patchedFile.getData(), origFile, errorHandler);
        }
        // Recording the name even when this plugin patched nothing makes shared dependencies run
        // once. If A depends on B and C, and both depend on D, D runs through B and C then skips
        // it.
        patchedByPlugins.add(pluginName);
        return origFile;
    }

    private static void storeResource2(CompoundName filePath, byte[] arr) throws IOException, DirectoryException {
        // The dry-run check lives here, so every store in apply skips the write while logging and
        // reading still happen.
        if ( DRY_RUN ) {
            return;
        }
        DirectorySystem.getDirectory().storeResource(filePath,
                new DefaultDirectoryResource(arr));
    }

    /**
     * Replaces every occurrence, rebuilding the array once per hit; the search resumes just past
     * the inserted value, so a value that itself contains the key is not scanned again. With
     * where "a{{x}}b", what "{{x}}" and by "12", the first hit is at 1 and the result is "a12b",
     * length 7 - 5 + 2 = 4.
     */
    private static byte[] replaceBytes(byte[] where, byte[] what, byte[] by) {
        // Starting at -1 makes the first search begin at index 0.
        int i = -1;
        while ( (i = indexOfBytes(where, what, i + 1)) >= 0 ) {
            ByteBuffer replaced = ByteBuffer.allocate(where.length - what.length + by.length);
            replaced.put(where, 0, i);
            replaced.put( by );
            replaced.put(where, i + what.length, where.length - i - what.length);
            where = replaced.array();
            // Together with the +1 in the next search, this resumes right after the inserted
            // value: in the example, i becomes 2 and the next search starts at 3, the "b".
            i += by.length - 1;
        }
        return where;
    }

    /** Knuth-Morris-Pratt search of what in where, starting at from. */
    private static int indexOfBytes(byte[] where, byte[] what, int from) {
        // The failure table is rebuilt on each call, which is once per hit in replaceBytes.
        // nextSearchIndex counts how many bytes of what match so far, ending at where[i].
        int[] partial = computeFailure(what);
        int nextSearchIndex = 0;
        if ( where.length == 0 ) {
            return -1;
        }
        for (int i = from; i < where.length; ++i) {
            // On a mismatch, fall back to the longest prefix of what that is also a suffix of the
            // part matched so far, instead of restarting from the next byte of where.
            while (nextSearchIndex > 0 && what[nextSearchIndex] != where[i] ) {
                nextSearchIndex = partial[nextSearchIndex - 1];
            }
            if ( what[nextSearchIndex] == where[i] ) {
                nextSearchIndex++;
            }
            if (nextSearchIndex == what.length) {
                // i is the last byte of the match, so the start is i - length + 1.
                return i - what.length + 1;
            }
        }
        return -1;
    }

    /**
     * partials[i] is the length of the longest proper prefix of word[0..i] that is also its
     * suffix. For "{{x}}" this gives [0, 1, 0, 0, 0].
     */
    private static int[] computeFailure(byte[] word) {
        int[] partials = new int[word.length];

        for (int partialIndex = 0, i = 1; i < word.length; ++i) {
            while (partialIndex > 0 && word[partialIndex] != word[i]) {
                partialIndex = partials[partialIndex - 1];
            }
            if (word[partialIndex] == word[i]) {
                partialIndex++;
            }
            partials[i] = partialIndex;
        }

        return partials;
    }

    @Override
    public String toString() {
        return "Plugin" + "{" +
                "name_='" + pluginName + '\'' +
                '}';
    }

    /**
     * Wrapper to pass errors to parent IErrorHandler with file info.
     */
    private static class ErrorHandlerForFile implements IErrorHandler<Exception> {
        private final IErrorHandler<Exception> delegate;
        private final CompoundName fileName;

        public ErrorHandlerForFile(IErrorHandler<Exception> delegate, CompoundName fileName) {
            this.delegate = delegate;
            this.fileName = fileName;
        }

        @Override
        public void onError(Exception exc) {
            delegate.onError( new Exception("Error while patching file " + fileName, exc) );
        }
    }
}
