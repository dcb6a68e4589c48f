package com.zalrizo.util.diagnostics;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UtilityFunctions;
import com.sun.management.HotSpotDiagnosticMXBean;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Monitoring bean for memory usage.
 * Wrapper for {@link Runtime} class that also accounts for extra memory reported by the JVM.
 */
public class MemoryInformation
{
  /** Names of the PermGen memory pool, comma separated in the system property */
  private static final String[] PERM_GEN_POOL_NAMES = System.getProperty("MemoryInformation.PermGenMemoryPoolName", "Metaspace").split(",");
  /**
   * Shared instance built at class load; setting the system property noMXBeanSupport to true skips
   * the HotSpot MXBean lookup, leaving extra memory at 0.
   */
  private static final MemoryInformation RUNTIME_INSTANCE = new MemoryInformation(Runtime.getRuntime(), Boolean.getBoolean("noMXBeanSupport"));
  private final Runtime runtime;
  private final long extraMemoryBytes;
  private final MemoryPoolMXBean permGenPool;

  public MemoryInformation(Runtime runtime, boolean noMXBeanSupport)
  {
    // Chains through to the long constructor; every constructor ends up looking up the PermGen
    // pool.
    this(runtime, getHotSpotDiagnosticMXBean(noMXBeanSupport));
  }

  public MemoryInformation(Runtime runtime, HotSpotDiagnosticMXBean hotSpotDiagnosticMXBean)
  {
    this(runtime, getExtraMemory(hotSpotDiagnosticMXBean));
  }

  public MemoryInformation(Runtime runtime, long extraMemoryBytes)
  {
    this.runtime = runtime;
    this.extraMemoryBytes = extraMemoryBytes;
    this.permGenPool = findMemoryPool(PERM_GEN_POOL_NAMES);
  }

  /**
   * Returns null when disabled or when the proxy cannot be created; the failure is logged as a
   * warning.
   */
  static HotSpotDiagnosticMXBean getHotSpotDiagnosticMXBean(boolean noMXBeanSupport)
  {
    HotSpotDiagnosticMXBean hotSpotDiagnosticMXBean = null;
    if (!noMXBeanSupport)
    {
      try
      {
        hotSpotDiagnosticMXBean = ManagementFactory.newPlatformMXBeanProxy(ManagementFactory.getPlatformMBeanServer(),
                                                                           "com.sun.management:type=HotSpotDiagnostic",
                                                                           HotSpotDiagnosticMXBean.class);
      }
      catch (Throwable t)
      {
        GlobalSystem.getLogFacility().warning().write(t);
      }
    }
    return hotSpotDiagnosticMXBean;
  }

  /**
   * A null bean, a missing VM option or an unparsable value all end in 0.
   */
  static long getExtraMemory(HotSpotDiagnosticMXBean hotSpotDiagnosticMXBean)
  {
    long extraMemory = 0;
    try
    {
      // Example: JavaMemMax 3221225472 and MaxHeapSize 2147483648 give 1073741824 extra bytes.
      long maxMemory = Long.parseLong(hotSpotDiagnosticMXBean.getVMOption("JavaMemMax").getValue());
      long maximumHeapSize = Long.parseLong(hotSpotDiagnosticMXBean.getVMOption("MaxHeapSize").getValue());
      // Extra memory is the difference between these two options
      extraMemory = maxMemory - maximumHeapSize;
    }
    catch (Throwable ignore)
    { // Cannot get extra memory value - return 0 by default
    }
    return extraMemory;
  }

  /**
   * Returns the first pool whose name is in names; the property may list several names separated
   * by commas.
   */
  private static MemoryPoolMXBean findMemoryPool(String... names)
  {
    for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans())
    {
      if (UtilityFunctions.indexOfInArray(pool.getName(), names) >= 0)
      {
        return pool;
      }
    }
    // Lists every available pool name in the error so the system property can be corrected.
    List<String> allPoolNames = new ArrayList<String>();
    for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans())
    {
      allPoolNames.add(pool.getName());
    }
    GlobalSystem.getLogFacility().error().write("Memory pool with names '" + Arrays.toString(names) + "' is not found, possible names are " + allPoolNames);
    // Null makes the PermGen accessors below return 0.
    return null;
  }

  /**
   * @return default memory information implementation, based on {@link Runtime#getRuntime()}
   */
  public static MemoryInformation getRuntime()
  {
    return MemoryInformation.RUNTIME_INSTANCE;
  }

  /**
   * Returns <b>estimated</b> max memory for this JVM in bytes.
   */
  public long maxMemory()
  {
    // Can exceed Runtime.maxMemory() when extra memory is positive.
    return maxRawMemory() + extraMemory();
  }

  /**
   * Returns raw maximum memory in bytes, as reported by {@link Runtime#maxMemory()}.
   */
  public long maxRawMemory()
  {
    return runtime.maxMemory();
  }

  public long freeMemory()
  {
    return runtime.freeMemory();
  }

  public long totalMemory()
  {
    return runtime.totalMemory();
  }

  public long usedMemory()
  {
    return totalMemory() - freeMemory();
  }

  public long availMemory()
  {
    // Uses the estimated maximum, so it includes extra memory that Runtime does not report.
    return maxMemory() - usedMemory();
  }

  /**
   * Returns extra memory in bytes, if that is supported by specific
   * JVM implementation.
   */
  public long extraMemory()
  {
    return this.extraMemoryBytes;
  }

  /**
   * Returns the maximum amount of memory of the PermGen pool in bytes,
   * or 0 if the pool is not found.
   */
  public long permGenMaxMemory()
  {
    // getMax() can be -1 when the pool has no defined maximum.
    return permGenPool != null ? permGenPool.getUsage().getMax() : 0l;
  }

  /**
   * Returns the amount of used PermGen memory in bytes, or 0 if the pool is not found.
   */
  public long permGenUsedMemory()
  {
    return permGenPool != null ? permGenPool.getUsage().getUsed() : 0l;
  }
}
