package com.zalrizo.security.permissions;

/**
 * Description of permission class.
 *
 */
public interface IPermissionInfo
{
  /**
   * Returns the alias of permission.
   * @return permission's alias
   */
  String getAlias();

  /**
   * Returns fully qualified permission's class name.
   * @return the permission's implementation
   */
  String getPermissionClassName();

  /**
   * Returns the information required to create permissions.
   * @return the parameter container
   */
  IRequiredParameterContainer getRequiredParameterContainer();
}
