/*
 * Keeps track of which plugins supply one resource and builds the resource's final bytes from
 * them. One plugin may add it as a new file, one may replace it, and any number may patch it. The
 * setters check for conflicting combinations but only log them, so the last call still wins.
 * getResource and processResource read or take base bytes and run them through applyPatches, where
 * a replace wins outright and otherwise each patch is applied in the order it was added.
 * processResource also caches its last result under a caller-supplied positive key.
 */
package com.zalrizo.directory.impl.plugin;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IErrorHandler;
import com.zalrizo.util.RunningProfile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FileDirectoryPluginResource {
    /**
     * Plugin that adds this resource as a new file; getNewFilePlugin prefers it over a smart
     * replace plugin.
     */
    private Plugin newFilePlugin;
    private File newFile;
    private Plugin replacePlugin;
    private File replaceFile;
	//patchPlugins should correspond to patchFiles e.g.
	//patchPlugins.get(i) should contain patchFiles.get(i)
    private List<Plugin> patchPlugins = new ArrayList();
    private List<File> patchFiles = new ArrayList();
    
    public void setNewFilePlugin(Plugin newFilePlugin, File newFile) {
        // Conflicts are only logged, with a fresh Exception to capture the stack, and the fields
        // below are overwritten anyway.
        if (this.newFilePlugin != null) GlobalSystem.getLogFacility().error().write("Resource already contains new file resource " + this.newFile + " for plugin " + this.newFilePlugin.getName(), new Exception());
        if (replacePlugin != null) GlobalSystem.getLogFacility().error().write("Resource already replaces resource " + replaceFile + " from plugin " + replacePlugin.getName(), new Exception());
        // An existing patch is accepted only if its plugin lists the new file plugin among its
        // dependencies; any other patch is logged as a conflict.
        if (!patchPlugins.isEmpty()) {
        	for (int n = 0; n < patchPlugins.size(); n++) {
        		if (!patchPlugins.get(n).getDependsPlugins().contains(newFilePlugin.getName()))
        			GlobalSystem.getLogFacility().error().write("Resource " + patchFiles.get(n) + "is already patched by plugins " + patchPlugins, new Exception());
        	}
        }
        this.newFilePlugin=newFilePlugin;
        this.newFile=newFile;
    }

    public void setReplaceFilePlugin(Plugin plugin, File file) {
        // A replace on top of a new file is accepted silently only when the replacing plugin
        // depends on the plugin that added the file.
        if (newFilePlugin!=null && !plugin.getDependsPlugins().contains(newFilePlugin.getName())) GlobalSystem.getLogFacility().error().write("Resource already contains new file resource " + newFile + " for plugin " + newFilePlugin.getName(), new Exception());
        if (replacePlugin != null) GlobalSystem.getLogFacility().error().write("Resource already replaces resource " + replaceFile + " from plugin " + replacePlugin.getName(), new Exception());
        if (!patchPlugins.isEmpty()) GlobalSystem.getLogFacility().error().write("Resource " + file + " is already patched by plugins " + patchPlugins, new Exception());
        this.replacePlugin = plugin;
        this.replaceFile = file;
    }

    public boolean isNewFile() {
        return getNewFilePlugin() != null;
    }
    
    public boolean isPatchedFile() {
        return !patchPlugins.isEmpty();
    }

    /**
     * getNewFilePlugin returns null when there is neither a new file plugin nor a smart replace
     * plugin. If a replace plugin is set, applyPatches discards these base bytes and returns the
     * replacement instead.
     */
    public byte[] getResource(IErrorHandler<Exception> entry) throws IOException {
        byte[] data = getNewFilePlugin().readFile(getNewFileSource());
        return applyPatches(data, entry);
    }

    protected Plugin getNewFilePlugin() {
        // Precedence: the new file plugin if set, otherwise the replace plugin only when
        // isSmartReplace is true, otherwise null.
        return newFilePlugin!=null?newFilePlugin:(replacePlugin!=null&&replacePlugin.isSmartReplace())?replacePlugin:null;
    }

    private File getNewFileSource() {
        // Uses the same precedence as getNewFilePlugin, so the file returned always belongs to the
        // plugin returned there.
        return newFilePlugin!=null?newFile:(replacePlugin!=null&&replacePlugin.isSmartReplace())?replaceFile:null;
    }
    
    public byte[] getNewResourceFormatted(IErrorHandler<Exception> entry) throws Exception{
        File newFileSource = getNewFileSource();
		// Unlike getResource, each patch here is followed by Plugin.format on its result.
		return processResourceFormatted(entry, getNewFilePlugin().readFile(newFileSource));
    }    

    public void addPatchFilePlugin(Plugin plugin, File file) {
    	// Patches apply in insertion order. A patch from a plugin that an earlier patcher depends
    	// on is logged, but only when extra checking is on.
    	if (RunningProfile.isExtraCheckingOn()) {
            for (Plugin existingPlugin : patchPlugins) {
                if (existingPlugin.getDependsPlugins().contains(plugin.getName()))
                    GlobalSystem.getLogFacility().error().write("Resource " + file + " is already patched with plugin " + existingPlugin.getName() + " which is dependent from " + plugin.getName(), new Exception());
            }
        }
    	if (newFilePlugin!=null && !plugin.getDependsPlugins().contains(newFilePlugin.getName())) GlobalSystem.getLogFacility().error().write("Resource already contains new file resource " + newFile + " for plugin " + newFilePlugin.getName(), new Exception());
        if (replacePlugin != null) GlobalSystem.getLogFacility().error().write("Resource already replaces resource " + replaceFile + " from plugin " + replacePlugin.getName(), new Exception());
        // Both lists grow together, so index n pairs a plugin with its patch file.
        patchPlugins.add(plugin);
        patchFiles.add(file);
    }
    
    /**
     * -10 marks an empty cache, since only positive keys are ever stored.
     */
    private long cacheKey = -10;
    private byte[] cachedResource;
        
    public byte[] processResource(IErrorHandler<Exception> entry, byte[] data, long key){
        // On a hit the data argument is ignored; for example, a second call with key 5 returns the
        // stored array without patching again. A key of 0 or less is never stored and clears the
        // cache.
        if (cacheKey==key) return cachedResource;
		byte[] patchedData = applyPatches(data, entry);
		if (key>0){
		    cacheKey = key;
			cachedResource = patchedData;
        } else {
            cacheKey = -10;
            cachedResource = null;
        }
        return patchedData;
    }
    
  
    private byte[] applyPatches(byte[] data, IErrorHandler<Exception> entry) {
        //apply replaces
        try {
        	// A replace short-circuits: the replacement bytes are returned and no patch is
        	// applied.
        	if (replacePlugin != null) {
        		data = replacePlugin.readFile(replaceFile);
        		return data;
        	}
        } catch (IOException exc) {
        	GlobalSystem.getLogFacility().error().write("Error while replacing " + replaceFile + " by plugin " + replacePlugin.getName(), exc);
        	return data;
        }
        //apply patches
        for (int n = 0; n < patchPlugins.size(); n++) {
        	// Each patch receives the previous patch's output, so the result depends on the order
        	// of the lists.
        	data = patchPlugins.get(n).extendFile(patchFiles.get(n), data, entry);
        }
        return data;
    }

    public byte[] processResourceFormatted(IErrorHandler<Exception> entry, byte[] data) throws Exception {
		// Here an IOException from reading the replacement propagates to the caller instead of
		// being logged.
		if (replacePlugin != null) {
    		data = replacePlugin.readFile(replaceFile);
    		return data;
    	}
	    for (int n = 0; n < patchPlugins.size(); n++) {
	    	Plugin plugin = patchPlugins.get(n);
	    	File file = patchFiles.get(n);
	        data = plugin.extendFile(file, data, entry);
            data = Plugin.format(file, data);
	    }

		return data;
	}

    public boolean isCached(long key) {
        return cacheKey==key;
    }

	public byte[] prepareResourceBeforeSaving(byte[] data) {
        try {
            // Only the first patch file is passed on, and with no patches the data is returned as
            // is. Any exception is logged and the input is returned unchanged.
            return patchPlugins.isEmpty()?data:Plugin.prepareResourceBeforeSaving(patchFiles.get(0), data);
        } catch (Exception exc) {
            GlobalSystem.getLogFacility().error().write(exc);
            return data;
        }
	}
}
