package com.zalrizo.util;

import static org.junit.Assert.assertSame;

import com.zalrizo.util.data.SQLConnectionFactory;

import org.junit.Test;

/**
 * A class loaded as external a second time is the copy loaded the first time.
 */
public class ExternalClassLoaderTest {

    @Test
    public void loadsTheSameClassTwice() throws Exception {
        String name = SQLConnectionFactory.class.getName();
        assertSame(ExternalClassLoader.getInstance().loadClassAsExternal(name),
                ExternalClassLoader.getInstance().loadClassAsExternal(name));
    }
}
