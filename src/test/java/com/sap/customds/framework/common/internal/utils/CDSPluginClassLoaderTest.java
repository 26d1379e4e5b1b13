/*
 * Tests the plugin class loader. Classes and resources in its own jars win over the parent's
 * copies, while anything found only in the parent or platform still comes from there. Concurrent
 * loads of one class give a single definition.
 */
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
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CDSPluginClassLoaderTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void ownJarsComeBeforeTheParent() throws Exception {
		// The jar holds a copy of SampleExtensionImpl, which the parent can also load, plus a
		// services file with a recognisable first line.
		File jar = PluginJars.jar(temp.newFile("a.jar"), "# from the jar", null, SampleExtensionImpl.class);
		CDSPluginClassLoader loader = new CDSPluginClassLoader(new URL[] { jar.toURI().toURL() },
				getClass().getClassLoader());
		String services = CDSUtility.SERVICES_PATH + SampleExtension.class.getName();

		Class<?> loaded = loader.loadClass(SampleExtensionImpl.class.getName());
		assertSame(loader, loaded.getClassLoader());
		// The loader defines its own class instead of asking the parent first, so the result
		// differs from the test's class of the same name.
		assertNotSame(SampleExtensionImpl.class, loaded);
		assertSame(String.class, loader.loadClass("java.lang.String"));
		assertTrue(loader.getResource(services).toString().startsWith("jar:"));
		assertEquals("# from the jar",
				new BufferedReader(new InputStreamReader(loader.getResourceAsStream(services), "UTF-8")).readLine());
		// A resource that is absent from the jar is still found through the parent.
		assertTrue(loader.getResource("org/junit/Test.class") != null);
	}

	@Test
	public void threadsLoadingTheSameClassGetOneDefinition() throws Exception {
		File jar = PluginJars.jar(temp.newFile("a.jar"), null, null, SampleExtensionImpl.class);
		ExecutorService pool = Executors.newFixedThreadPool(8);
		try {
			for (int round = 0; round < 20; round++) {
				// Each round builds a fresh loader, so every round races on a class not yet
				// defined.
				final CDSPluginClassLoader loader = new CDSPluginClassLoader(new URL[] { jar.toURI().toURL() });
				final CountDownLatch start = new CountDownLatch(1);
				List<Future<Class<?>>> loads = new ArrayList<Future<Class<?>>>();
				for (int i = 0; i < 8; i++) {
					loads.add(pool.submit(new Callable<Class<?>>() {
						@Override
						public Class<?> call() throws Exception {
							// All eight tasks wait on the latch so their loadClass calls start
							// together.
							start.await();
							return loader.loadClass(SampleExtensionImpl.class.getName());
						}
					}));
				}
				start.countDown();
				for (Future<Class<?>> load : loads) {
					// Every thread must get a class defined by this loader. A failed concurrent
					// definition would surface as an exception from get.
					assertSame(loader, load.get().getClassLoader());
				}
			}
		} finally {
			pool.shutdown();
		}
	}
}
