/*
 * Covers the static helpers in CDSUtility: resolving paths against the shared classes folder,
 * building a plugin's class path from its manifest, listing jars, parsing services files, and
 * small thread, locale and stack trace helpers.
 */
package com.sap.customds.framework.common.internal.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collections;
import java.util.Locale;
import java.util.jar.Manifest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CDSUtilityTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void resolvesPathsAgainstTheSharedFolder() throws Exception {
		CDSRuntimeInfo info = new CDSRuntimeInfo();
		info.setSharedClassesDir("/opt/shared");
		String shared = "/opt/shared" + File.separator;
		URL jar = new URL("file:/p/a.jar");
		Manifest manifest = new Manifest();
		// The semicolon list mixes three kinds of entry. The $(SHARED_CLASSES_DIR) entry resolves
		// to the shared folder, the plain relative one resolves under the plugin folder, and the
		// empty entry is skipped.
		manifest.getMainAttributes().putValue(CDSUtility.MANIFEST_MODULE_PATH, "$(SHARED_CLASSES_DIR)x.jar;;lib/y.jar");

		// A missing trailing separator is added, and one already present is kept.
		assertEquals(shared, CDSUtility.resolveFolderPath("/opt/shared"));
		assertEquals("/opt/shared/", CDSUtility.resolveFolderPath("/opt/shared/"));
		assertEquals(shared + "lib/a.jar", CDSUtility.resolvePath("$(SHARED_CLASSES_DIR)lib/a.jar", info));
		// The placeholder is replaced only at the start of a path.
		assertEquals("lib/$(SHARED_CLASSES_DIR)a.jar", CDSUtility.resolvePath("lib/$(SHARED_CLASSES_DIR)a.jar", info));
		// Doubled forward slashes and doubled backslashes each collapse to one.
		assertEquals("a/b\\c", CDSUtility.removeExtraSlash("a//b\\\\c"));
		assertArrayEquals(new URL[] { jar, new File(shared + "x.jar").toURI().toURL(),
				new File(shared + "PersonalDPPlugins/lib/y.jar").toURI().toURL() },
				CDSUtility.getExtnImplClassPath(jar, manifest, info));
		File plugin = temp.newFile("p.JAR");
		temp.newFile("notes.txt");
		// The .JAR suffix matches regardless of case, and non-jar files are left out.
		assertEquals(Collections.singletonList(plugin), CDSUtility.getListofJars(temp.getRoot().getPath()));
	}

	@Test
	public void readsServicesFilesAndRefusesBadOnes() throws Exception {
		// Comments after # and blank lines are ignored and spaces are trimmed. The repeated a.B
		// appears once, in first-seen order.
		assertArrayEquals(new String[] { "a.B", "c.D" },
				CDSUtility.getExtnImplClassName(services("# list\n a.B # first\n\nc.D\na.B\n")));
		// A tab inside a line, or a name starting with a digit, makes the whole file invalid and
		// yields null.
		assertNull(CDSUtility.getExtnImplClassName(services("a.B\tc.D\n")));
		assertNull(CDSUtility.getExtnImplClassName(services("1a.B\n")));
	}

	@Test
	public void threadAndTextHelpers() {
		ClassLoader before = CDSUtility.getCurrentThreadContextClassLoader(getClass());
		ClassLoader other = new URLClassLoader(new URL[0]);
		CDSUtility.setCurrentThreadContextClassLoader(other, getClass());
		try {
			assertSame(other, CDSUtility.getCurrentThreadContextClassLoader(getClass()));
		} finally {
			// Restores the thread's loader directly, so later tests are unaffected even if the
			// assertion fails.
			Thread.currentThread().setContextClassLoader(before);
		}
		// A tag with a hyphen becomes a language and a country.
		assertEquals(Locale.US, CDSUtility.getLocale("en-US"));
		assertEquals(new Locale("de"), CDSUtility.getLocale("de"));
		assertTrue(CDSUtility.getStackTraceAsString(new Exception("boom")).contains("boom"));
	}

	private URL services(String text) throws Exception {
		File file = temp.newFile();
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
		return file.toURI().toURL();
	}
}
