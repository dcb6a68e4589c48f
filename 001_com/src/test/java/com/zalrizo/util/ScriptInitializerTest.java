/*
 * Builds script initializers from Initializer XML elements through
 * UtilityFunctions.instantiateObject. The Groovy one takes its script from the element text, and
 * the BeanShell one reads a file named by scriptResource in a temporary folder. Each run is
 * detected by the system property its script sets. The properties are global to the JVM, so they
 * are cleared in finally.
 */
package com.zalrizo.util;

import static org.junit.Assert.assertEquals;

import com.zalrizo.util.xml.XMLData;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The script initializers, made from their Initializer element as GlobalSystem makes them, run
 * the script in the element or the one its scriptResource names.
 */
public class ScriptInitializerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void scriptsOfInitializerElementsAreRun() throws Exception {
		try {
			// The Groovy range sum over 1..10 is 55, stored as the string property value.
			UtilityFunctions.instantiateObject(XMLData.valueOf("<Initializer implementationClass=\"com.zalrizo.util.RunGroovyScriptInitalizer\">"
					+ "System.setProperty('scriptInitializerTest.groovy', String.valueOf((1..10).sum()))</Initializer>"));
			assertEquals("55", System.getProperty("scriptInitializerTest.groovy"));

			File script = new File(folder.getRoot(), "init.bsh");
			// The BeanShell script computes 6 * 7 = 42, and the file path is placed in the
			// scriptResource attribute.
			Files.write(script.toPath(), "int n = 6 * 7; System.setProperty(\"scriptInitializerTest.bsh\", \"\" + n);".getBytes(StandardCharsets.UTF_8));
			UtilityFunctions.instantiateObject(XMLData.valueOf("<Initializer implementationClass=\"com.zalrizo.util.RunBeanShellScriptInitalizer\" scriptResource=\""
					+ script.getPath() + "\"/>"));
			assertEquals("42", System.getProperty("scriptInitializerTest.bsh"));
		} finally {
			System.clearProperty("scriptInitializerTest.groovy");
			System.clearProperty("scriptInitializerTest.bsh");
		}
	}
}
