/*
 * Writes jars during tests in the layout that the locator and provider scan. Plugin jars go in the
 * shared folder's plugin subfolder. Each carries a services file naming SampleExtensionImpl and a
 * manifest MODULE-PATH pointing at a helper jar in lib beside it. plugin builds both jars through
 * jar, helper first.
 */
package com.sap.customds.framework.common.internal.extension;

import com.sap.customds.framework.common.internal.utils.CDSUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/**
 * Makes plugin jars at run time, laid out as a host program keeps them.
 */
public final class PluginJars {

	/**
	 * Writes <shared>/PersonalDPPlugins/<name>.jar with SampleExtensionImpl and its services file,
	 * whose MODULE-PATH names lib/helper.jar, the jar that holds SampleHelper.
	 */
	public static File plugin(File shared, String name) throws Exception {
		File folder = new File(shared, CDSUtility.CDPPluginFolder);
		// The helper jar is rewritten on each call, so several plugins in one folder share a
		// single lib/helper.jar.
		jar(new File(folder, "lib/helper.jar"), null, null, SampleHelper.class);
		return jar(new File(folder, name + ".jar"), SampleExtensionImpl.class.getName(), "lib/helper.jar",
				SampleExtensionImpl.class);
	}

	public static File jar(File file, String services, String modulePath, Class<?>... classes) throws Exception {
		// Creates missing folders such as lib under the plugin folder.
		file.getParentFile().mkdirs();
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		if (modulePath != null) {
			manifest.getMainAttributes().putValue(CDSUtility.MANIFEST_MODULE_PATH, modulePath);
		}
		JarOutputStream out = new JarOutputStream(new FileOutputStream(file), manifest);
		try {
			if (services != null) {
				// The services entry is named after SampleExtension, so only lookups for that
				// interface read the listed classes.
				out.putNextEntry(new JarEntry(CDSUtility.SERVICES_PATH + SampleExtension.class.getName()));
				out.write(services.getBytes("UTF-8"));
			}
			for (Class<?> clazz : classes) {
				String entry = clazz.getName().replace('.', '/') + ".class";
				out.putNextEntry(new JarEntry(entry));
				// Copies each class file, as found on the test class path, under its package path
				// inside the jar.
				out.write(Files.readAllBytes(Paths.get(clazz.getResource("/" + entry).toURI())));
			}
		} finally {
			out.close();
		}
		return file;
	}
}
