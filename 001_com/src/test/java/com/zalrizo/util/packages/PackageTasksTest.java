/*
 * Calls the install, upgrade and uninstall tasks' main methods in that order on the demo package,
 * reading the copied file after each. The file holds v1 after install and v2 after upgrade, and it
 * is gone after uninstall.
 */
package com.zalrizo.util.packages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Installs, upgrades and uninstalls the demo package of the test resources
 * (setup/packages/demo.package.xml), which copies a file into setup/packages/out.
 */
public class PackageTasksTest {

	/**
	 * Trimming keeps a trailing line break in the file out of the comparison.
	 */
	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
	}

	@Test
	public void installUpgradeUninstall() throws Exception {
		// The path is fixed before any task runs, so all three steps are checked against the same
		// file.
		File installed = new File(PackageTask.findFile("setup/packages"), "out/readme.txt");
		InstallTask.main(new String[] {"demo"});
		assertEquals("hello v1", read(installed));
		UpgradeTask.main(new String[] {"demo"});
		assertEquals("hello v2", read(installed));
		UninstallTask.main(new String[] {"demo"});
		assertFalse(installed.exists());
	}
}
