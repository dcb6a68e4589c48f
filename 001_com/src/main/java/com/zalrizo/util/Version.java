package com.zalrizo.util;

import java.io.Serializable;

/**
 * Object representing a version in the following format: specificationVersion.implementationVersion
 */
public final class Version
	implements Serializable, Comparable
{
	/**
	 * Constructs a version object from a Class
	 * 
	 * Uses the package meta-data; missing values fall back to the system
	 * properties "specVersion" and "implVersion", then to "0".
	 * 
	 * @param originatingClass the class for which we want to fetch the version
	 */
	public Version(Class originatingClass)
	{
		// Package metadata can be missing; any failure here falls through to the system
		// properties.
		try
		{
			Package objPkg = originatingClass.getPackage();
			_specificationVersion = objPkg.getSpecificationVersion();
			_implementationVersion = objPkg.getImplementationVersion();
		}
		catch (Exception e)
		{
		}

		// Each part falls back on its own, so one part may come from the package and the other
		// from a property.
		if (_specificationVersion == null)
		{
			_specificationVersion = System.getProperties().getProperty("specVersion");
		}
		if (_implementationVersion == null)
		{
			_implementationVersion = System.getProperties().getProperty("implVersion");
		}

		if (_specificationVersion == null)
		{
			_specificationVersion = "0";
		}
		if (_implementationVersion == null)
		{
			_implementationVersion = "0";
		}
	}

	/**
	 * constructor
	 * 
	 * @param specificationVersion the specification version
	 * @param implementationVersion the implementation version
	 */
	public Version(String specificationVersion, String implementationVersion)
	{
		setSpecificationVersion(specificationVersion);
		setImplementationVersion(implementationVersion);
	}

	/**
	 * constructor
	 * 
	 * @param version the version
	 */
	public Version(final String version)
	{
		String specificationVersion = "0";
		String implementationVersion = "0";

		// Splits at the last dot: "1.2.3" gives specification "1.2" and implementation "3"; with
		// no dot both parts stay "0".
		int separator = version.lastIndexOf(".");

		if (separator != -1)
		{
			specificationVersion = version.substring(0, separator);
			implementationVersion = version.substring(separator + 1);
		}

		setSpecificationVersion(specificationVersion);
		setImplementationVersion(implementationVersion);
	}

	public String toString()
	{
		return _specificationVersion + '.' + _implementationVersion;
	}
	
	public String getSpecificationVersion()
	{
		return _specificationVersion;
	}
	
	public String getImplementationVersion()
	{
		return _implementationVersion;
	}
	
	public void setSpecificationVersion(String specificationVersion)
	{
		_specificationVersion = specificationVersion;
	}
	
	public void setImplementationVersion(String implementationVersion)
	{
		_implementationVersion = implementationVersion;
	}
	
	public int compareTo(Version o)
	{
		// String comparison, not numeric: "10" sorts before "9".
		int result = _specificationVersion.compareTo(o._specificationVersion);
		if(result == 0)
		{
			result = _implementationVersion.compareTo(o._implementationVersion);
		}
		return result;
	}
	
	public int compareTo(Object o)
	{
		int result = 0;
		if(o instanceof Version)
		{
			result = this.compareTo((Version)o);
		}
		else if (o instanceof String)		
		{
			// Strings are parsed with the single-string constructor, so "1.2" compares equal to
			// Version("1","2").
			result = this.compareTo(new Version((String)o));
		}
		else
		{
			// Anything else, including null, fails with ClassCastException.
			throw new ClassCastException();
		}
		return result;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((_implementationVersion == null) ? 0 : _implementationVersion.hashCode());
		result = prime * result + ((_specificationVersion == null) ? 0 : _specificationVersion.hashCode());
		return result;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (!(obj instanceof Version))
			return false;
		Version other = (Version) obj;
		return UtilityFunctions.eq(_implementationVersion, other._implementationVersion)
			&& UtilityFunctions.eq(_specificationVersion, other._specificationVersion);
	}
	
	/**
	 * holds the specification version 
	 */
	private String _specificationVersion;
	
	/**
	 * holds the implementation version 
	 */
	private String _implementationVersion;

	static final long serialVersionUID = 5490682318874867792L;

}
