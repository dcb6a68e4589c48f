package com.zalrizo.security.permissions;

import com.zalrizo.util.BadResourceException;
import com.zalrizo.util.xml.XMLException;

/**
 * PermissionFactoryLoader - loads or saves PermissionFactory.
 *
 */
public interface IPermissionFactoryLoader
{
  /**
   * Loads PermissionFactory.
   * @return new instance of PermissionFactory.
   * @exception BadResourceException if some exception occurred.
   */
  IPermissionFactory load() throws BadResourceException, XMLException;

  /**
   * Saves PermissionFactory.
   * @param permissionFactory structure to save in this resource.
   * @exception BadResourceException if some exception occurred.
   */
  void save(IPermissionFactory permissionFactory) throws BadResourceException;
}
