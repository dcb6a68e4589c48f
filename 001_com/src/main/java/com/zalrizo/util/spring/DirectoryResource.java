/*
 * Adapts a location string to Spring's Resource contract by delegating to ResourceLoader. Reading
 * loads the whole resource into memory and serves it as a byte stream, existence is asked of the
 * loader, and relative resources resolve a path against this location.
 */
package com.zalrizo.util.spring;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.ResourceLoader;
import com.zalrizo.util.ResourceLoaderException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.springframework.core.io.AbstractResource;
import org.springframework.core.io.Resource;
import org.springframework.util.StringUtils;

/**
 * Provides spring integration for a resource specified as a directory.
 *
 */
public class DirectoryResource extends AbstractResource {

	private String location;

	public DirectoryResource(String location) {
		this.location = location;
	}
	
	@Override
	public String getDescription() {
		return location;
	}

	@Override
	public InputStream getInputStream() throws IOException {
		try {
			return new ByteArrayInputStream(ResourceLoader.load(location));
		} catch (ResourceLoaderException e) {
			// Loader failures are rethrown as IOException, the checked type the Resource contract
			// declares.
			throw new IOException(e);
		}
	}
	
	@Override
	public boolean exists() {
		try {
			return ResourceLoader.doesResourceExist(location);
		} catch (ResourceLoaderException e) {
			// A failed lookup is logged and reported as not existing instead of being thrown.
			GlobalSystem.getLogFacility().error().write(e);
			return false;
		}
	}
	
	@Override
	public Resource createRelative(String relativePath) throws IOException {
		// applyRelativePath replaces the last segment, so "conf/a.xml" with "b.xml" gives
		// "conf/b.xml".
		String path = StringUtils.applyRelativePath(this.location, relativePath);
		return new DirectoryResource(path);
	}
	
}
