package com.zalrizo.security.permissions;

import com.zalrizo.util.BadResourceException;
import com.zalrizo.util.xml.XMLException;

/**
 * IPermissionInfosLoader - loads or saves the registry of permission infos.
 *
 */
public interface IPermissionInfosLoader
{
  /**
   * Loads PermissionInfoRegistry.
   * @return new instance of IPermissionInfoRegistry.
   * @exception BadResourceException if some erors reading resource.
   * @exception XMLException if XMLErrors while reading resource.
   */
  IPermissionInfoRegistry load() throws BadResourceException, XMLException;

  /**
   * Saves PermissionInfoRegistry to the Resource.
   * @param permissionsInfos the PermissionInfoRegistry to save.
   * @exception BadResourceException if some errors writing resource.
   */
  void save(IPermissionInfoRegistry permissionsInfos) throws BadResourceException;
}
