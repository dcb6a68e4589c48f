package com.zalrizo.util;

import com.zalrizo.security.util.SecurityUtilities;
import com.zalrizo.util.xml.XMLData;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

/**
 * An object pooling factory which can either create a new instance of an object on each call or
 * reuse an already existing object from the pool. It stores the pool configuration (pooling policies
 * for each object type) into an xml file between the invocations.
 */
public abstract class ObjectPoolingFactory {

  /** Stops the pre-caching thread and stores the configuration on system uninitialization. */
  private IUninitializer uninitializer = new IUninitializer() {
    public void uninitialize() {
      // Interrupt before storing so precaching stops adding objects while the config is written.
      if (precacheThread != null)
        precacheThread.interrupt();
        
      storeConfig();
    }
  };
  
  /**
   * Policy indicating that every newly created object for this type should be reused on all
   * following createObject methods. This is especially useful for factory caching so creation
   * costs for every object type are spent only once.
   */
  public static final int POLICY_REUSE_ALWAYS = 0;

  /**
   * Policy indicating that every newly created object should be used only once.
   */
  public static final int POLICY_REUSE_NEVER = 1;
  
  /**
   * Policy indicating that the invocation frequency should be measured and the possible reuse of a
   * given object determined accordingly. The formula used to evaluate the possible reuse (prediction
   * index) for a given handle on a given moment in time is:
   * 
   * <pre>
   * reuse = (useCount - executionCount + executionWeight * executionCount) / (summaryExecutionTime + currentExecutionTime + 1)
   * </pre>
   * 
   * Where: <li> useCount - number of createObject method calls for given handle, including the
   * previous JVM runs</li> <li> executionCount - number of createObject method calls for given handle
   * in the current JVM run</li> <li> summaryExecutionTime - summary execution time of all the previous
   * JVM runs (saved in the configuration file)</li> <li> currentExecutionTime - execution time of the
   * current JVM run </li> <li> executionWeight - weight of executionCount, <code>2</code> by
   * default</li> The object is pooled when the reuse reaches the reuse limit.
   */
  public static final int POLICY_REUSE_STATISTICALLY = 2;

  /**
   * These names are written to and read from the config file, so changing them orphans stored
   * policies.
   */
  protected static final String POLICY_REUSE_ALWAYS_DESC = "always";
  protected static final String POLICY_REUSE_NEVER_DESC = "never";
  protected static final String POLICY_REUSE_STATISTICALLY_DESC = "statistically";

  /**
   * Execution times are measured in milliseconds in JVM, but we want to save them in configuration in
   * seconds.
   */
  protected static final int TIME_PRECISION = 1000;

  protected static final double DFLT_REUSE_LIMIT = 0.01;

  protected static final double DFLT_EXECUTION_WEIGHT = 2.0;

  protected static final String POOLING_FACTORY_NODE_NAME = "PoolingFactory";

  protected static final String REUSING_OBJECT_NODE_NAME = "ReusingObject";

  protected static final String REUSE_LIMIT_ATTR = "reuseLimit";

  protected static final String EXECUTION_TIME_ATTR = "summaryExecutionTime";

  protected static final String EXECUTION_WEIGHT_ATTR = "executionWeight";

  protected static final String HANDLE_ATTR = "handle";

  protected static final String POLICY_ATTR = "policy";

  protected static final String CLASS_NAME_ATTR = "className";
  
  protected static final String USECOUNT_ATTR = "usingCount";
  
  protected String resourceName_;

  protected ObjectPoolingFactory(String resourceName, boolean precache) {
    if (resourceName == null || resourceName.length() <= 0)
      throw new IllegalStateException("Invalid resource name: " + resourceName);
    // Registered first, so the configuration is saved at uninitialization even if loading finds no
    // file.
    GlobalSystem.registerUninitializer(uninitializer);
    resourceName_ = resourceName;
    // Stored in seconds, to match summaryExecutionTime read from config. It must be set before
    // parseConfig and any scoring.
    startExecutionTime_ = System.currentTimeMillis() / TIME_PRECISION;
    XMLData poolingData = loadConfigData();
    if (poolingData != null) {
      parseConfig(poolingData);
      if (precache)
        startPrecaching();
    }
  }
  

  /**
   * Creates/reuses object for the pool.
   * 
   * @param className
   *            class name of object which creation is requested
   * @param handle
   *            the handle for this object
   * @return new or reused object for given handle
   * @throws Exception 
   */
  public Object createObject(String className, String handle) throws Exception {
    return createObject(className, handle, null);
  }

  /**
   * Creates/reuses object for the pool.
   * 
   * @param className
   *            class name of object which creation is requested
   * @param handle
   *            the handle for this object
   * @param initArgument
   *            argument wrapper to pass to the object for reuse
   * @return new or reused object for given handle
   * @throws Exception 
   */
  public Object createObject(String className, String handle, Object initArgument) throws Exception {
    return createObjectImpl(className, handle, initArgument, false);
  }

  /**
   * Creates/reuses object for the pool.
   * 
   * @param type
   *            class of object which creation is requested
   * @param handle
   *            the handle for this object
   * @return new or reused object for given handle
   * @throws Exception 
   */
  public Object createObject(Class type, String handle) throws Exception {
    return createObject(type, handle, null);
  }

  /**
   * Creates/reuses object for the pool.
   * 
   * @param type
   *            class of object which creation is requested
   * @param handle
   *            the handle for this object
   * @param initArgument
   *            argument wrapper to pass to the object for reuse
   * @return new or reused object for given handle
   * @throws Exception 
   */
  public Object createObject(Class type, String handle, Object initArgument) throws Exception {
    return createObjectImpl(type, handle, initArgument, false);
  }

  /**
   * Removes the pooled object instance for given type.
   * 
   * @param handle
   *            the handle to use
   */
  public void removeFromPool(String handle) {
    Object pooledObject = null;
    synchronized (objectPool_) {
      PooledObjectInfo poi = (PooledObjectInfo) objectPool_.get(handle);
      if (poi != null) {
        synchronized (poi) {
          poi.pooledObject_ = null;
        }
      }
    }
  }

  /**
   * Returns whether the object for given handle is currently in the pool.
   * 
   * @param handle
   *            the handle to use
   * 
   * @return <code>true</code> or <code>false</code> depending whether the object for given
   *         handle is currently in the pool
   */
  public boolean isInPool(String handle) {
    boolean isInPool = false;
    synchronized (objectPool_) {
      PooledObjectInfo poi = (PooledObjectInfo) objectPool_.get(handle);
      if (poi != null) {
        synchronized (poi) {
          isInPool = (poi.pooledObject_ != null);
        }
      }
    }
    return isInPool;
  }

  /**
   * @return Returns the reuseLimit_.
   */
  public double getReuseLimit() {
    return reuseLimit_;
  }

  /**
   * @param reuseLimit
   *            The reuseLimit_ to set.
   */
  public void setReuseLimit(double reuseLimit) {
    reuseLimit_ = reuseLimit;
  }

  /**
   * @return Returns the executionWeight_.
   */
  public double getExecutionWeight() {
    return executionWeight_;
  }

  /**
   * @param executionWeight
   *            The executionWeight_ to set.
   */
  public void setExecutionWeight(double executionWeight) {
    executionWeight_ = executionWeight;
  }

  /**
   * Returns the policy for given handle.
   * 
   * @param handle
   *            the handle to use
   * @return the policy for given handle
   */
  public int getObjectPolicy(String handle) {
    int policy = POLICY_REUSE_STATISTICALLY;
    synchronized (objectPool_) {
      PooledObjectInfo poi = (PooledObjectInfo) objectPool_.get(handle);
      if (poi != null) {
        synchronized (poi) {
          // Unset (-1) is reported as statistical, which is how scoring treats it.
          policy = (poi.policy_ == -1) ? POLICY_REUSE_STATISTICALLY : poi.policy_;
        }
      }
    }
    return policy;
  }

  /**
   * Sets the policy for given handle.
   * 
   * @param handle
   *            the handle to use
   * @param policy
   *            new policy to set
   */
  public void setObjectPolicy(String handle, int policy) {
    if (policy != POLICY_REUSE_ALWAYS && policy != POLICY_REUSE_NEVER
        && policy != POLICY_REUSE_STATISTICALLY)
      throw new IllegalArgumentException("Invalid policy: " + policy);
    synchronized (objectPool_) {
      PooledObjectInfo poi = (PooledObjectInfo) objectPool_.get(handle);
      if (poi == null) {
        poi = new PooledObjectInfo(handle);
        objectPool_.put(handle, poi);
      }
      synchronized (poi) {
        poi.policy_ = policy;
        // Switching to never also drops any object already pooled.
        if (policy == POLICY_REUSE_NEVER) {
          poi.pooledObject_ = null;
        }
      }
    }
  }

  public void startPrecaching() {
    startPrecaching(0);
  }

  public void startPrecaching(final int delay) {
    synchronized (objectPool_) {
      // No thread is started when nothing was loaded or registered, because there would be nothing
      // to precache.
      if (objectPool_.size() > 0) {
        precacheThread = new Thread() {
          public void run() {
            if (delay > 0) {
              try {
                sleep(delay);
              }
              catch (InterruptedException e) {
                // do nothing
              }
            }
            Object pooledObject = null;
            PooledObjectInfo[] pooledObjectInfos = null;
            synchronized (objectPool_) {
              pooledObjectInfos = (PooledObjectInfo[]) objectPool_.values().toArray(new PooledObjectInfo[objectPool_.size()]);
            }
            // The snapshot is sorted outside the map lock so createObject callers are not blocked
            // while the thread runs.
            Arrays.sort(pooledObjectInfos);
            for (int i = 0; i < pooledObjectInfos.length; ++i) {
              boolean precacheEntry;
              synchronized (pooledObjectInfos[i]) {
                // Each entry is checked under its own lock, so a slot filled by a concurrent
                // createObject is skipped. Interruption stops further creation but lets the loop
                // finish.
                precacheEntry = !isInterrupted() && pooledObjectInfos[i].pooledObject_ == null
                    && pooledObjectInfos[i].className_ != null
                    && (pooledObjectInfos[i].policy_ == POLICY_REUSE_ALWAYS
                      || ((pooledObjectInfos[i].policy_ == -1 || pooledObjectInfos[i].policy_ == POLICY_REUSE_STATISTICALLY) && computeReuseScore(
                          pooledObjectInfos[i].useCount_, pooledObjectInfos[i].executionCount_) >= reuseLimit_));
              }
              if (precacheEntry) {
                    GlobalSystem.getLogFacility().debug().write(
                        "Pre-creating object for handle '" + pooledObjectInfos[i].handle_ + "'.");
                    try {
                      // Instantiation is by stored class name, so only entries whose class name
                      // was loaded from config are precached.
                      pooledObject = createObjectImpl(pooledObjectInfos[i].className_,
                          pooledObjectInfos[i].handle_, null, true);
                    }
                    catch (Exception e) {
                      GlobalSystem.getLogFacility().error().write(
                          "Unable to precache object for handle " + pooledObjectInfos[i].handle_);
                      GlobalSystem.getLogFacility().error().write(e);
                    }
              }
            }
            precacheThread = null;
            GlobalSystem.getLogFacility().debug().write(
                "Object pooling factory pre-caching thread finished.");
          }
        };
        precacheThread.setName("Pooling factory pre-caching");
        precacheThread.setDaemon(true);
        precacheThread.start();
        GlobalSystem.getLogFacility().debug().write(
            "Object pooling factory pre-caching thread started.");
      }
    }
  }

  protected void storeConfig() {
    XMLData doc = new XMLData(new XMLData().createNewElement(POOLING_FACTORY_NODE_NAME));
    // Defaults are omitted, so on reload the default constants apply when these attributes are
    // absent.
    if (reuseLimit_ != DFLT_REUSE_LIMIT)
      doc.setAttributeValue(REUSE_LIMIT_ATTR, reuseLimit_);
    if (executionWeight_ != DFLT_EXECUTION_WEIGHT)
      doc.setAttributeValue(EXECUTION_WEIGHT_ATTR, executionWeight_);
    // Total run time carried forward as stored seconds plus this run's elapsed seconds.
    doc.setAttributeValue(EXECUTION_TIME_ATTR, summaryExecutionTime_
        + (System.currentTimeMillis() / TIME_PRECISION - startExecutionTime_));
    synchronized (objectPool_) {
      for (Iterator it = objectPool_.values().iterator(); it.hasNext();) {
        PooledObjectInfo poi = (PooledObjectInfo) it.next();
        synchronized (poi) {
          XMLData reusingObjectNode = new XMLData(doc.createNewElement(REUSING_OBJECT_NODE_NAME));
          reusingObjectNode.setAttributeValue(HANDLE_ATTR, poi.handle_);
          reusingObjectNode.setAttributeValue(USECOUNT_ATTR, poi.useCount_);
          String policyName = null;
          switch (poi.policy_) {
            case POLICY_REUSE_ALWAYS:
              policyName = POLICY_REUSE_ALWAYS_DESC;
            break;
            case POLICY_REUSE_NEVER:
              policyName = POLICY_REUSE_NEVER_DESC;
            break;
            case POLICY_REUSE_STATISTICALLY:
              policyName = POLICY_REUSE_STATISTICALLY_DESC;
            break;
          }
          if (policyName != null)
            reusingObjectNode.setAttributeValue(POLICY_ATTR, policyName);
          // A class name is written only for entries that would be pooled now, which makes the
          // next run precache exactly those.
          if (poi.pooledObject_ != null || poi.className_ != null)
            if (poi.policy_ == POLICY_REUSE_ALWAYS
                || ((poi.policy_ == -1 || poi.policy_ == POLICY_REUSE_STATISTICALLY) && computeReuseScore(
                    poi.useCount_, poi.executionCount_) >= reuseLimit_))
              reusingObjectNode.setAttributeValue(CLASS_NAME_ATTR,
                  poi.pooledObject_ != null ? poi.pooledObject_.getClass().getName()
                      : poi.className_);
          doc.addData(reusingObjectNode);
        }
      }
    }
    try {
      ResourceLoader.save(SecurityUtilities.getResourceNameForUserAndProcess("", resourceName_),
          UtilityFunctions.stringToBytes(doc.stringValue(true)));
    }
    catch (ResourceLoaderException e) {
      GlobalSystem.getLogFacility().error().write(e);
    }
  }

  protected void parseConfig(XMLData parent) {
    synchronized (objectPool_) {
      XMLData data = parent.getDocumentPart(POOLING_FACTORY_NODE_NAME);
      if (data != null) {
        reuseLimit_ = data.getAttributeDoubleValue(REUSE_LIMIT_ATTR, DFLT_REUSE_LIMIT);
        executionWeight_ = data.getAttributeDoubleValue(EXECUTION_WEIGHT_ATTR, DFLT_EXECUTION_WEIGHT);
        summaryExecutionTime_ = data.getAttributeIntValue(EXECUTION_TIME_ATTR, 0);
        for (ISizedIterator nodesIter = data.getDocumentPartsByTagName(REUSING_OBJECT_NODE_NAME); nodesIter.hasNext();) {
          data = (XMLData) nodesIter.next();
          String handle = data.getAttributeStringValue(HANDLE_ATTR, null);
          if (handle != null) {
            PooledObjectInfo poi = (PooledObjectInfo) objectPool_.get(handle);
            if (poi == null) {
              poi = new PooledObjectInfo(handle);
              objectPool_.put(handle, poi);
            }
            synchronized (poi) {
              // Counts are added rather than assigned, so uses recorded in this run before parsing
              // are kept.
              poi.useCount_ += data.getAttributeIntValue(USECOUNT_ATTR, 0);
              // A live pooled object's class wins over the one from the file.
              if (poi.pooledObject_ == null)
                poi.className_ = data.getAttributeStringValue(CLASS_NAME_ATTR, null);
              // A policy set in code before parsing takes precedence over the stored one. Unknown
              // policy names leave it unset.
              if (poi.policy_ == -1) {
                String policyName = data.getAttributeStringValue(POLICY_ATTR, null);
                if (policyName != null)
                  if (policyName.equals(POLICY_REUSE_ALWAYS_DESC))
                    poi.policy_ = POLICY_REUSE_ALWAYS;
                  else if (policyName.equals(POLICY_REUSE_NEVER_DESC))
                    poi.policy_ = POLICY_REUSE_NEVER;
                  else if (policyName.equals(POLICY_REUSE_STATISTICALLY_DESC))
                    poi.policy_ = POLICY_REUSE_STATISTICALLY;
              }
            }
          }
        }
      }
    }
  }

  protected Object newInstance(Class type) throws Exception {
    return type.newInstance();
  }

  protected Object createObjectImpl(String className, String handle, Object initArgument,
      boolean isPrecacheCall) throws Exception {
    return createObjectImpl(Class.forName(className), handle, initArgument, isPrecacheCall);
  }

  protected Object createObjectImpl(Class type, String handle, Object initArgument,
      boolean isPrecacheCall) throws Exception {
    Object pooledObject = null;
    Object useLock = null;
    PooledObjectInfo poi;
    // The pool map lock is held only for lookup or insertion. Creation runs under the per-handle
    // lock, so slow constructors for one handle do not block other handles.
    synchronized (objectPool_) {
      poi = (PooledObjectInfo) objectPool_.get(handle);
      if (poi == null) {
        poi = new PooledObjectInfo(handle);
        objectPool_.put(handle, poi);
      }
    }
    synchronized (poi) {
      // Precache calls leave the counters alone, so warming the pool does not raise the statistics
      // that decide pooling.
      if (!isPrecacheCall) {
        ++poi.executionCount_;
        ++poi.useCount_;
      }
      pooledObject = poi.pooledObject_;
      if (pooledObject == null) {
        pooledObject = newInstance(type);
        // The object is kept only if the policy is always, or the policy is unset (-1) or
        // statistical and the score reaches the limit. Otherwise the fresh instance is returned
        // but not pooled, so the next call creates another.
        if (poi.policy_ == POLICY_REUSE_ALWAYS
            || ((poi.policy_ == -1 || poi.policy_ == POLICY_REUSE_STATISTICALLY) && computeReuseScore(
                poi.useCount_, poi.executionCount_) >= reuseLimit_))
          poi.pooledObject_ = pooledObject;
      }
      // Pooled and new objects are reinitialised alike, so IReusable implementations get
      // initArgument on every call, including their first.
      if (pooledObject instanceof IReusable)
        ((IReusable) pooledObject).reinit(initArgument);
    }
    return pooledObject;
  }

  protected XMLData loadConfigData() {
    XMLData data = null;
    String resourceName = SecurityUtilities.findResourceForProcessInUserProfile("", resourceName_);
    if (resourceName != null) {
      try {
        data = XMLData.valueOf(UtilityFunctions.bytesToString(ResourceLoader.load(resourceName)));
      }
      catch (ResourceLoaderException e) {
      }
    }
    return data;
  }

  /**
   * Reuse score per the formula on POLICY_REUSE_STATISTICALLY, in uses per second. Example: 40
   * uses from earlier runs plus 10 in this run, weight 2, 100 stored seconds and 99 elapsed give
   * (50 - 10 + 20) / 200 = 0.3, above the default limit 0.01. The +1 keeps the divisor nonzero on
   * a first run.
   */
  private double computeReuseScore(int invocationCount, int executionCount) {
    return (invocationCount - executionCount + executionCount * executionWeight_)
        / (summaryExecutionTime_ + (System.currentTimeMillis() / TIME_PRECISION - startExecutionTime_) + 1);
  }

  protected long summaryExecutionTime_ = 0;

  protected long startExecutionTime_ = 0;

  protected double reuseLimit_ = DFLT_REUSE_LIMIT;

  protected double executionWeight_ = DFLT_EXECUTION_WEIGHT;

  /**
   * Guarded by its own monitor. Each entry is further guarded by locking the PooledObjectInfo
   * itself, always taken after the map lock.
   */
  protected HashMap objectPool_ = new HashMap(11, 1f);

  private Thread precacheThread = null;

  protected static class PooledObjectInfo implements Comparable {

    public String handle_;

    public Object pooledObject_;

    public String className_;

    public int policy_;

    public int useCount_;

    public int executionCount_;

    public PooledObjectInfo(String handle) {
      handle_ = handle;
      // -1 means no policy chosen yet. It is treated like statistical reuse throughout.
      policy_ = -1;
      useCount_ = 0;
      executionCount_ = 0;
    }

    /**
     * Orders pre-caching: always first, never last. Unset and statistical count as the same policy
     * and are ordered by higher useCount first. Equal policies with equal counts compare as 0.
     */
    public int compareTo(Object other) {
      int value = 0;
      if (policy_ == ((PooledObjectInfo) other).policy_
          || (policy_ == -1 && ((PooledObjectInfo) other).policy_ == POLICY_REUSE_STATISTICALLY)
          || (policy_ == POLICY_REUSE_STATISTICALLY && ((PooledObjectInfo) other).policy_ == -1))
        if (useCount_ > ((PooledObjectInfo) other).useCount_)
          value = -1;
        else {
          if (useCount_ < ((PooledObjectInfo) other).useCount_)
            value = 1;
        }
      else if (policy_ == POLICY_REUSE_ALWAYS)
        value = -1;
      else if (policy_ == POLICY_REUSE_NEVER)
        value = 1;
      else if (((PooledObjectInfo) other).policy_ == POLICY_REUSE_ALWAYS)
        value = 1;
      else
        value = -1;
      return value;
    }
  }
}
