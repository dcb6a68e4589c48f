/*
 * Builds a qualified domain name for the engine from two configuration properties and exposes it
 * through toString, while keeping the domain and subdomain parts separately.
 */
package com.zalrizo.eltrader;

import com.zalrizo.util.Configurator;

/**
 * Contains information about the domain and subdomain of the engine
 */

public final class ELTSystemContext
{
  //-------------------------------------------------------------------------
  //                      Constants
  //-------------------------------------------------------------------------
  public static final String DELIMITER = "::";

  public static final String CFG_DOMAIN = "ELTDOMAIN";
  public static final String CFG_SUBDOMAIN = "ELTSUBDOMAIN";

  public static final String DFLT_DOMAIN = "EL-TRADER";

  private String domain;
  private String subdomain;
  private String qualifiedDomain;


  public ELTSystemContext(Configurator config)
  {
    // Example: with the domain unset and the subdomain "S", the qualified domain is
    // "EL-TRADER::S"; an empty subdomain leaves it equal to the domain alone.
    domain = config.getPropertyStringValue(CFG_DOMAIN, DFLT_DOMAIN);
    qualifiedDomain = domain;
    subdomain = config.getPropertyStringValue(CFG_SUBDOMAIN, "");
    if (0 != subdomain.length())
      qualifiedDomain += DELIMITER + subdomain;
  }

  @Override
  public final String toString()
  {
    return qualifiedDomain;
  }


  public final String getDomain()
  {
    return domain;
  }

	public final String getSubdomain()
	{
		return subdomain;
	}
}
