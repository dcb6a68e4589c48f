package com.zalrizo.security.permissions;

/**
 * Registry of permission infos, addressable both by alias and by implementing class name.
 */
public interface IPermissionInfoRegistry
{
  /**
   * Registers permission info.
   * @param permissionInfo the permission info.
   */
  void registerPermissionInfo(IPermissionInfo permissionInfo);

  /**
   * Unregisters permission info.
   * @param alias the alias of permission to unregister
   */
  void unregisterPermissionInfo(String alias);

  /**
   * Gets permission info by alias.
   * @param alias the permission's alias.
   * @return permission info.
   */
  IPermissionInfo getPermissionInfo(String alias);

  /**
   * returns permission info by class name.
   * @param className the class name of permission.
   * @return the permission info.
   */
  IPermissionInfo getPermissionInfoByClassName(String className);

  /**
   * Returns all registered alises.
   * @return the array of aliases.
   */
  String[] getAllAliases();

  /**
   * Returns all registered class names.
   * @return the array of class names.
   */
  String[] getAllClassNames();
}
