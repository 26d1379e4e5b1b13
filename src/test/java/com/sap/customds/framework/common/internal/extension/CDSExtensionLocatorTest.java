/*
 * Exercises the extension locator in both of its modes and its instantiation helper. Without a
 * separate class loader it finds implementations through the services file on the caller's class
 * path. With one, it scans a folder of plugin jars and attaches each jar's MODULE-PATH entries to
 * that plugin's class path. Instantiation runs under the given context class loader and answers
 * null instead of throwing.
 */
package com.sap.customds.framework.common.internal.extension;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sap.customds.framework.common.internal.utils.CDSPluginClassLoader;
import com.sap.customds.framework.common.internal.utils.CDSRuntimeInfo;

import java.io.File;
import java.net.URL;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CDSExtensionLocatorTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private final CDSExtensionLocator<SampleExtension> locator = new CDSExtensionLocator<SampleExtension>();

	@Test
	public void serviceLoaderFindsExtensionsOnClassPath() {
		// With the separate-loader flag false and no lookup folder, discovery uses the caller's
		// class loader. It therefore finds the one SampleExtensionImpl listed on the test class
		// path.
		Set<CDSExtensionBootstrapInfo<SampleExtension>> found = locator.getCDSExtensions(
				SampleExtension.class, getClass(), new CDSRuntimeInfo(), false, null);

		assertEquals(1, found.size());
		CDSExtensionBootstrapInfo<SampleExtension> info = found.iterator().next();
		assertEquals(SampleExtensionImpl.class.getName(), info.getExtensionClassName());
		assertTrue(info.getExtension() instanceof SampleExtensionImpl);
		assertSame(getClass().getClassLoader(), info.getExtensionClassLoader());
	}

	@Test
	public void lookupDirReadsEachClassNameOnceWithItsModulePath() throws Exception {
		File shared = temp.getRoot();
		File jar = PluginJars.plugin(shared, "a");
		// a.jar and b.jar list the same implementation class, yet only one entry comes back.
		// Entries count as equal by class name.
		PluginJars.plugin(shared, "b");
		CDSRuntimeInfo info = new CDSRuntimeInfo();
		info.setSharedClassesDir(shared.getPath());

		Set<CDSExtensionBootstrapInfo<SampleExtension>> found = locator.getCDSExtensions(
				SampleExtension.class, getClass(), info, true, jar.getParent());

		assertEquals(1, found.size());
		URL[] classPath = found.iterator().next().getExtensionClassPath();
		// The first URL is whichever plugin jar was read. The second is lib/helper.jar from its
		// MODULE-PATH, resolved against the plugin folder.
		assertEquals(2, classPath.length);
		assertTrue(classPath[0].getPath().endsWith(".jar"));
		assertEquals(new File(jar.getParentFile(), "lib/helper.jar").toURI().toURL(), classPath[1]);
		// An empty lookup folder yields an empty set.
		assertTrue(locator.getCDSExtensions(SampleExtension.class, getClass(), info, true, "").isEmpty());
	}

	@Test
	public void lookupDirDropsJarWithBadServicesFile() throws Exception {
		File folder = temp.newFolder();
		// The second services line is not a valid class name, so the whole jar is dropped, even
		// though its first line is valid.
		PluginJars.jar(new File(folder, "bad.jar"), "a.Good\nnot a name\n", null);

		assertTrue(locator.getCDSExtensions(SampleExtension.class, getClass(), new CDSRuntimeInfo(), true,
				folder.getPath()).isEmpty());
	}

	@Test
	public void instantiateSwitchesAndRestoresContextClassLoader() {
		ClassLoader before = Thread.currentThread().getContextClassLoader();
		ClassLoader loader = new CDSPluginClassLoader(new URL[0], getClass().getClassLoader());

		SampleExtension extension = locator.instantiateExtension(SampleExtension.class,
				SampleExtensionImpl.class.getName(), loader, getClass(), true);

		// The instance stored the context loader current in its field initializer, which shows the
		// switch happened. Afterwards the thread's earlier loader is back.
		assertSame(loader, extension.contextLoader());
		assertSame(before, Thread.currentThread().getContextClassLoader());
		// A null name, an absent class, and a class that does not implement SampleExtension each
		// give null.
		assertArrayEquals(new Object[] { null, null, null }, new Object[] {
				locator.instantiateExtension(SampleExtension.class, null, loader, getClass(), true),
				locator.instantiateExtension(SampleExtension.class, "no.such.Extension", loader, getClass(), true),
				locator.instantiateExtension(SampleExtension.class, String.class.getName(), loader, getClass(), true) });
	}
}
