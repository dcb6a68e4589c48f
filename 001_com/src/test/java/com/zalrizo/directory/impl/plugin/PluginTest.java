package com.zalrizo.directory.impl.plugin;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A plugin read from its folder: the {{name}} references in its lists are replaced by its
 * properties.
 */
public class PluginTest {

    @Rule
    public TemporaryFolder root = new TemporaryFolder();

    /**
     * The timeout ends the run should replacement keep expanding a value that names itself. The
     * expected result shows a single pass: f{{v}} becomes fx{{v}}.
     */
    @Test(timeout = 20000)
    public void aPropertyWhoseValueNamesItselfIsReplacedOnce() throws Exception {
        Files.write(new File(root.getRoot(), "plugin.xml").toPath(),
            "<Plugin enabled=\"true\"><Property name=\"v\" value=\"x{{v}}\"/><Provides>f{{v}}</Provides></Plugin>".getBytes("ISO-8859-1"));

        assertEquals(Collections.singleton("fx{{v}}"), new Plugin(root.getRoot(), "P").getProvideFeatures());
    }
}
