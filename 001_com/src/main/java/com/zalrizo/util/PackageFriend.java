package com.zalrizo.util;

import com.zalrizo.util.diagnostics.DiagnosticsCenter;

/**
 * A friend class for {@link GlobalSystem} class. Used for overtaking <code>friendly</code>
 * privileges on methods from {@link GlobalSystem} class.
 */
public class PackageFriend {

  /**
   * Sets Configurator instance to be used by Global system class to store global system information.
   * @param configAdapter the adapter to assign to Global system
   */
  public static final void GlobalSystem_setConfigProperties(Configurator configAdapter) {
    // Public bridge so classes outside the package can reach a package-private GlobalSystem
    // setter.
    GlobalSystem.setConfigProperties(configAdapter);
  }

  public static final void GlobalSystem_setDiagnosticsCenter(DiagnosticsCenter dc) {
    GlobalSystem.setDiagnosticsCenter(dc);
  }
}
