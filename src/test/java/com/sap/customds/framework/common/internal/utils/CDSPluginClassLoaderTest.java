package com.sap.customds.framework.common.internal.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sap.customds.framework.common.internal.extension.PluginJars;
import com.sap.customds.framework.common.internal.extension.SampleExtension;
import com.sap.customds.framework.common.internal.extension.SampleExtensionImpl;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CDSPluginClassLoaderTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void ownJarsComeBeforeTheParent() throws Exception {
		File jar = PluginJars.jar(temp.newFile("a.jar"), "# from the jar", null, SampleExtensionImpl.class);
		CDSPluginClassLoader loader = new CDSPluginClassLoader(new URL[] { jar.toURI().toURL() },
				getClass().getClassLoader());
		String services = CDSUtility.SERVICES_PATH + SampleExtension.class.getName();

		Class<?> loaded = loader.loadClass(SampleExtensionImpl.class.getName());
		assertSame(loader, loaded.getClassLoader());
		assertNotSame(SampleExtensionImpl.class, loaded);
		assertSame(String.class, loader.loadClass("java.lang.String"));
		assertTrue(loader.getResource(services).toString().startsWith("jar:"));
		assertEquals("# from the jar",
				new BufferedReader(new InputStreamReader(loader.getResourceAsStream(services), "UTF-8")).readLine());
		assertTrue(loader.getResource("org/junit/Test.class") != null);
	}
}
