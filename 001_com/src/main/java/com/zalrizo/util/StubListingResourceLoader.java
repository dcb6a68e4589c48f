/*
 * Test double for ResourceLoader. It asserts that listResourceNames is asked for the location
 * given at construction. It then returns each configured name prefixed by protocol, location and
 * "/"; for example, protocol "jar:", location "res" and name "a.txt" give "jar:res/a.txt". The
 * protocol defaults to "".
 */
package com.zalrizo.util;

import org.junit.Assert;

public class StubListingResourceLoader extends ResourceLoader {

	private String location;
	private String[] resourceNames;
	private String protocol = "";
	
	public StubListingResourceLoader(String location, String ... resourceNames) {
		this.location = location;
		this.resourceNames = resourceNames;
	}
	
	StubListingResourceLoader withProtocol(String protocol) {
		this.protocol = protocol;
		return this;
	}

	@Override
	public String[] listResourceNames(String location) {
		Assert.assertEquals(this.location, location);
		
		String[] resourceNamesWithPackage  = new String[resourceNames.length];
		int cnt = resourceNames.length;
		for (int i=0; i<cnt; i++) {
			resourceNamesWithPackage[i] = protocol + this.location + "/" + resourceNames[i];
		}
		return resourceNamesWithPackage;
	}
}
