/*
 * Keeps two lazily created singletons of a Registry subclass. The transient one never touches
 * storage; the persistent one reads and writes its serialized contents as a directory resource
 * through SimpleDirectoryAccess. Loading tries the named resource, then its ".tmp" copy, and falls
 * back to the pair's second name only when an exception is raised. Saving over an existing
 * resource first stores the new bytes under the ".tmp" name. setDelay installs a repeating timer
 * whose ticks post autoSave onto the Swing event thread.
 */
package com.zalrizo.util;

import com.zalrizo.directory.DefaultDirectoryResource;
import com.zalrizo.directory.DirectorySystem;
import com.zalrizo.directory.SimpleDirectoryAccess;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.swing.SwingUtilities;

/**
 * Map to hold arbitrary application values
 *
 */
public class GlobalRegistry extends Registry
{
  private static final long serialVersionUID = 1L;

  public static final String INPUT_HISTORY = "Input history";
  public static final String PATH_HISTORY = "Path history";
  public static final String SIZE_HISTORY = "Size history";
  public static final String OPTION_HISTORY = "Option history";
  public static final String USER_PREFERENCES = "User preferences";
  public static final String DEFAULT_GLOBAL_REGISTRY_RESOURCE = "GlobalRegistry.ser";
  public static final String DEFAULT_GLOBAL_PREFERENCES_RESOURCE_NAME = "Preferences";
  public static final String DEFAULT_GLOBAL_PREFERENCES_RESOURCE = "Preferences.xml";
  public static final String GLOBAL_PREFERENCES_SUBPATH = "";
  public static final int DELAY_NOT_SAVE = 0;


  /**
   * Loading runs only when the registry is persistent and the directory system is already
   * initialized. Otherwise the instance starts empty and resourceName_ stays null, so save() and
   * load() do nothing until load(Pair) is called.
   */
  private GlobalRegistry(boolean isPersistent, Pair<String,String> persistenceResources) {
    super();
    persistent = isPersistent;
    if(persistent && (DirectorySystem.isInitialized())) {
      load(persistenceResources);
    }
  }

  public static GlobalRegistry getTransientInstance() {
    if(null == transientInstance_)
      transientInstance_ = new GlobalRegistry(false,null);
    return transientInstance_;
  }

  /**
   * The first call constructs the instance, which loads only if the directory system is ready.
   * Each later call reloads into the same instance, so the pair must be non-null because load
   * reads its first element.
   */
  public static GlobalRegistry getPersistentInstance(Pair<String,String> persistenceResources) {
    if(null == persistentInstance_) {
      persistentInstance_ = new GlobalRegistry(true,persistenceResources);
    } else {
      persistentInstance_.load(persistenceResources);
    }
    return persistentInstance_;
  }

  /**
   * Unlike the overload taking resources, this one never reloads an existing instance. The first
   * call uses DEFAULT_GLOBAL_REGISTRY_RESOURCE with no fallback resource.
   */
  public static GlobalRegistry getPersistentInstance() {
    if(null == persistentInstance_) {
      persistentInstance_ = getPersistentInstance(
          new Pair<String, String>(DEFAULT_GLOBAL_REGISTRY_RESOURCE, null));
    }
    return persistentInstance_;
  }

  public static GlobalRegistry getInstance(Pair<String,String> persistenceResources) {
    return getPersistentInstance(persistenceResources);
  }

  public static GlobalRegistry getInstance() {
    return getPersistentInstance();
  }

  /**
   * When absent, the persistent singleton is created with the default resources and the method
   * recurses once. The recursion ends because the instance is then non-null.
   */
  public static Registry getPersistentSubRegistry(Object key) {
    if(persistentInstance_ != null)
      return persistentInstance_.getSubRegistry(key);
    else {
      GlobalRegistry.getPersistentInstance();
      return getPersistentSubRegistry(key);
    }
  }

  /**
   * Same pattern as the persistent variant: create the transient singleton if needed, then recurse
   * once.
   */
  public static Registry getTransientSubRegistry(Object key) {
    if(transientInstance_ != null)
      return transientInstance_.getSubRegistry(key);
    else {
      GlobalRegistry.getTransientInstance();
      return getTransientSubRegistry(key);
    }
  }

  /**
   * Saves to the last loaded resource name. A null or blank name means no load has named a
   * resource, so the call does nothing.
   */
  public void save() throws BadRegistryFileException {
    if (persistent && resourceName_ != null && !resourceName_.trim().isEmpty() )
      save(resourceName_);
  }

  @Override
  public synchronized void save(String resource) throws BadRegistryFileException {
    // Nothing is written when hasPersistentElements() is false, so an existing resource is left as
    // it is.
    if (persistent && hasPersistentElements()) {
      String tempRegistryName = resource + ".tmp";
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      try (ObjectOutputStream oos = new ObjectOutputStream(baos)) {
        this.writeObject(oos);
        DefaultDirectoryResource tempResource = new DefaultDirectoryResource(baos.toByteArray());
        // When an old copy exists, the new bytes are stored under the ".tmp" name before the old
        // resource is removed. A failure after that removal still leaves a complete copy, which
        // load(Pair) tries next.
        if(SimpleDirectoryAccess.containsResource(resource)) {
          if (SimpleDirectoryAccess.containsResource(tempRegistryName)) {
            SimpleDirectoryAccess.removeResource(tempRegistryName);
          }
          SimpleDirectoryAccess.storeResource(tempRegistryName, tempResource);
          SimpleDirectoryAccess.removeResource(resource);
        }
        SimpleDirectoryAccess.storeResource(resource, tempResource);
        // The temporary copy is removed only after the main resource is stored. Any Exception in
        // this block is logged, not rethrown.
        SimpleDirectoryAccess.removeResource(tempRegistryName);
      } catch(Exception e) {
        GlobalSystem.getLogFacility().error().write("Couldn't write to directory GlobalRegistry file " + resource, e);
      }
    }
  }

  /**
   * Reloads from the remembered name with no fallback resource, so it does nothing until some
   * load(Pair) has run.
   */
  public void load() {
    if(persistent && resourceName_ != null && !resourceName_.trim().isEmpty()) {
        load(new Pair<String, String>(resourceName_, null));
    }
  }

  /**
   * The first name is remembered even if loading fails, so later save() calls write to it. When
   * neither the main nor the ".tmp" resource exists, no exception is raised, nothing is loaded and
   * the second resource is not tried.
   */
  public synchronized void load(Pair<String,String> persistenceResources) {
    if(persistent) {
      resourceName_ = persistenceResources.getFirst();
      String tempRegistryName = persistenceResources.getFirst() + ".tmp";
      try {
        // try 'first' resource
        if(!loadResource(resourceName_)) {
          // try 'tmpFirst' resource
          loadResource(tempRegistryName);
        }
      } catch (Exception e) {
        // load error -> try 'default' resource
        logLoadError(e,persistenceResources.getFirst());
        String resource = persistenceResources.getSecond();
        if(resource != null ) {
          GlobalSystem.getLogFacility().warning().write("Loading default GlobalRegistry from " + resource);
          try {
            loadResource(resource);
          } catch (Exception e1) {
            logLoadError(e1, resource);
          }
        }
      }
    }
  }

  /**
   * When an EOFException carries no message, a readable text is used instead. With extra checking
   * on, only the message is logged; otherwise the whole exception goes to the log.
   */
  private void logLoadError(Exception e, String resource) {
    String errMsg = e.getMessage();
    if(errMsg == null && e instanceof EOFException)
      errMsg = "Unexpected <EOF>";

    GlobalSystem.getLogFacility().error().write((Object) ("Couldn't read GlobalRegistry resource from " + resource),
        RunningProfile.isExtraCheckingOn()? (Object) errMsg : (Object) e);
  }

  /**
   * Returns false only when the resource is absent. A present but unreadable resource raises an
   * exception, which load(Pair) treats as the signal to try the fallback.
   */
  private boolean loadResource(String resource) throws Exception {
    if(SimpleDirectoryAccess.containsResource(resource)) {
      ByteArrayInputStream in = new ByteArrayInputStream(
          SimpleDirectoryAccess.retrieveResource(resource).getDirectoryValue());
      ObjectInputStream ois = new ObjectInputStream(in);
      this.readObject(ois);
      return true;
    }
    return false;
  }

  private TimerTask saveTimer = null;

  /**
   * Runs on the Swing event thread from the save timer. It prefers the name given to setDelay(int,
   * String) and otherwise uses the last loaded name; errors are only logged.
   */
  private void autoSave() {
		if (persistent) {
			try {
				if (delayedSaveName != null) {
					save(delayedSaveName);
				}
				else {
					save();
				}
			} catch (Exception e) {
				GlobalSystem.getLogFacility().error().write(e);
			}
		}
	}

  /**
   * The name stays in effect for later autosaves even if setDelay(int) is later called alone.
   * Passing null returns autosave to the loaded name.
   */
  public void setDelay(int seconds, String fileName) {
  	delayedSaveName = fileName;
  	setDelay(seconds);
  }

  /**
   * Does nothing on a transient registry or while the system is uninitializing. A non-zero delay
   * replaces any running timer with a new one, while DELAY_NOT_SAVE (0) only cancels it. For
   * example, seconds=30 gives 30000 ms for both the first delay and the period.
   */
  public void setDelay(int seconds)	{
		if (persistent && !GlobalSystem.isUninitializing()) {
			if (DELAY_NOT_SAVE != seconds)
			{
				if (saveTimer != null) {
					saveTimer.cancel();
					saveTimer = null;
				}
				// periodic save is performed on the Swing event thread
				saveTimer = new TimerTask(false) {
					@Override
					protected void onTimerEvent() {
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							autoSave();
						}
					});
					}
				};
				long msecs = seconds * 1000;
				GlobalSystem.getTimer().schedule(saveTimer, msecs, msecs);
			}
			else
			{
				if (saveTimer != null) {
					saveTimer.cancel();
					saveTimer = null;
				}
			}
		}
  }

  // Static Stuff

  private static GlobalRegistry transientInstance_;
  private static GlobalRegistry persistentInstance_;

  // Non-static layer
  private boolean persistent;
  /**
   * Set by every load(Pair), even one that fails. It is the target of save() and the source of
   * load().
   */
  private String resourceName_ = null;

  /**
   * Used only by autoSave; when set, it takes precedence over resourceName_.
   */
  private String delayedSaveName = null;
}
