package com.zalrizo.security.permissions;

/**
 * IPermissionFactory is responsible for creation of different Permissions.
 *
 */
public interface IPermissionFactory
{
  /**
   * Creates a permission. The permission's class is defined by
   * permissionAlias.
   * @param appName user application name.
   * @param permissionAlias the alias of permission, to create.
   * @param parameters permission's parameters container.
   * @return new instance of Permission.
   */
  BasePermission createPermission(String appName, String permissionAlias, IParameterContainer parameters);
}
