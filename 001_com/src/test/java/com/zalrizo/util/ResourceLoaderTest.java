package com.zalrizo.util;

import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * Asking for the stream of a resource that is not there is reported as not found.
 */
public class ResourceLoaderTest {

    @Test
    public void aMissingResourceHasNoStream() throws Exception {
        ResourceLoader.ILoader[] loaders = { new ResourceLoader.ClasspathLoader(), new ResourceLoader.FromCodeLoader() };
        for (ResourceLoader.ILoader loader : loaders) {
            try {
                loader.getInputStream("no/such/resource.txt");
                fail(loader + " gave a stream");
            } catch (ResourceLoaderException e) {
                // expected
            }
        }
    }
}
