/*
 * Tests the provider that loads plugins, registers their descriptors by data source type and hands
 * out instances. Two providers share one runtime info aimed at a temporary shared folder: ui needs
 * full descriptors with a resource type, while dp takes base descriptors. Registration returns
 * false for incomplete input or a clashing type. getExtension builds instances through the
 * registered bootstrap entry in the plugin's own loader, caching them when asked.
 */
package com.sap.customds.framework.common.internal.extension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sap.customds.framework.common.CDSExtensionBaseDescriptor;
import com.sap.customds.framework.common.CDSExtensionDescriptor;
import com.sap.customds.framework.common.CDSExtensionResourceType;
import com.sap.customds.framework.common.internal.utils.CDSPluginClassLoader;
import com.sap.customds.framework.common.internal.utils.CDSRuntimeInfo;

import java.util.Set;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CDSExtensionsProviderTest {

	private static final Class<SampleExtension> EXTN = SampleExtension.class;

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private CDSRuntimeInfo info = new CDSRuntimeInfo();
	/**
	 * The entry point decides which descriptor kind each provider accepts and which details class
	 * it stores: CDSExtensionDetails for ui, CDSExtensionBaseDetails for dp.
	 */
	private CDSExtensionsProvider<SampleExtension> ui, dp;

	@Before
	public void setUp() throws Exception {
		info.setSharedClassesDir(temp.getRoot().getPath());
		ui = new CDSExtensionsProvider<SampleExtension>(EXTN, CDSExtensionEntryPointType.USERINTERFACE_ENTRY_POINT, getClass(), info);
		dp = new CDSExtensionsProvider<SampleExtension>(EXTN, CDSExtensionEntryPointType.DATAPROVIDERSOURCE_ENTRY_POINT, getClass(), info);
	}

	@Test
	public void initLoadsEachPluginJarInItsOwnClassLoader() throws Exception {
		PluginJars.plugin(temp.getRoot(), "a");

		// Passing true asks for a separate class loader per jar, so the extension comes from the
		// jar under the shared folder, not from the test class path.
		Set<CDSExtensionBootstrapInfo<SampleExtension>> loaded = dp.init(getClass(), EXTN, info, true);

		assertEquals(1, loaded.size());
		SampleExtension extension = loaded.iterator().next().getExtension();
		ClassLoader loader = extension.getClass().getClassLoader();
		assertTrue(loader instanceof CDSPluginClassLoader);
		// The plugin loader's parent is the caller's loader. SampleHelper is defined by the plugin
		// loader itself, although the parent could load it too, so lib/helper.jar is on that
		// loader's class path.
		assertSame(getClass().getClassLoader(), loader.getParent());
		assertSame(loader, extension.helper().getClass().getClassLoader());
	}

	@Test
	public void initWithoutSeparateClassLoaderUsesServiceLoader() throws Exception {
		// Without a separate loader no jar is needed: SampleExtensionImpl is found through the
		// test class path.
		Set<CDSExtensionBootstrapInfo<SampleExtension>> loaded = dp.init(getClass(), EXTN, info, false);

		assertTrue(loaded.iterator().next().getExtension() instanceof SampleExtensionImpl);
		try {
			dp.init(getClass(), EXTN, null, false);
			fail("null runtime info must throw");
		} catch (Exception expected) {
		}
	}

	@Test
	public void registersDetailsByEntryPoint() {
		// The stored details keep the resource type and the bootstrap entry's class name.
		assertTrue(ui.setExtensionDescriptor(getClass(), EXTN, bootstrap("a.Ui"),
				new Descriptor("n", "1", "csv", CDSExtensionResourceType.FILE)));
		assertTrue(dp.setExtensionDescriptor(getClass(), EXTN, bootstrap("a.Dp"), new BaseDescriptor("n", "1", "csv")));

		CDSExtensionDetails<?> details = (CDSExtensionDetails<?>) ui.getExtensionDescriptors().iterator().next();
		assertEquals(CDSExtensionResourceType.FILE, details.getDSResourceType());
		assertEquals("a.Ui", details.getExtensionClassName());
		assertEquals(CDSExtensionBaseDetails.class, dp.getExtensionDescriptors().iterator().next().getClass());
	}

	@Test
	public void refusesIncompleteDescriptors() {
		// Each refused case leaves nothing registered: a null descriptor; an empty name, version
		// or type; a null resource type; and, on ui, a base descriptor with no resource type at
		// all.
		assertFalse(ui.setExtensionDescriptor(getClass(), EXTN, bootstrap("a.B"), null));
		assertFalse(ui.setExtensionDescriptor(getClass(), EXTN, bootstrap("a.B"), new Descriptor("", "1", "csv", CDSExtensionResourceType.URL)));
		assertFalse(ui.setExtensionDescriptor(getClass(), EXTN, bootstrap("a.B"), new Descriptor("n", "", "csv", CDSExtensionResourceType.URL)));
		assertFalse(ui.setExtensionDescriptor(getClass(), EXTN, bootstrap("a.B"), new Descriptor("n", "1", "", CDSExtensionResourceType.URL)));
		assertFalse(ui.setExtensionDescriptor(getClass(), EXTN, bootstrap("a.B"), new Descriptor("n", "1", "csv", null)));
		assertFalse(ui.setExtensionDescriptor(getClass(), EXTN, bootstrap("a.B"), new BaseDescriptor("n", "1", "csv")));
		assertTrue(ui.getExtensionDescriptors().isEmpty());
	}

	@Test
	public void duplicateDataSourceTypeRemovesBothUntilReset() {
		assertTrue(dp.setExtensionDescriptor(getClass(), EXTN, bootstrap("a.B"), new BaseDescriptor("n", "1", "csv")));
		// The type differs only in case, so it clashes. The provider refuses the newcomer, removes
		// the first entry too, and keeps refusing that type afterwards, even for the original
		// descriptor.
		assertFalse(dp.setExtensionDescriptor(getClass(), EXTN, bootstrap("a.C"), new BaseDescriptor("m", "2", "CSV")));
		assertTrue(dp.getExtensionDescriptors().isEmpty());
		assertFalse(dp.setExtensionDescriptor(getClass(), EXTN, bootstrap("a.B"), new BaseDescriptor("n", "1", "csv")));

		// Clearing everything also lifts the block on the type, so the same registration succeeds
		// again.
		dp.removeExtensions(getClass(), null);

		assertTrue(dp.setExtensionDescriptor(getClass(), EXTN, bootstrap("a.B"), new BaseDescriptor("n", "1", "csv")));
	}

	@Test
	public void getExtensionMakesFromClassPathThenCaches() throws Exception {
		PluginJars.plugin(temp.getRoot(), "a");
		// The entry is located straight from the plugin folder so that it carries the plugin jar's
		// class path. Registering it is what lets getExtension build instances.
		CDSExtensionBootstrapInfo<SampleExtension> located = new CDSExtensionLocator<SampleExtension>().getCDSExtensions(
				EXTN, getClass(), info, true, temp.getRoot().getPath() + "/PersonalDPPlugins").iterator().next();
		dp.setExtensionDescriptor(getClass(), EXTN, located, new BaseDescriptor("n", "1", "csv"));
		// The key says CSV while the registered type is csv, and the lookup still matches.
		CDSExtensionBaseDetails<SampleExtension> key = new CDSExtensionBaseDetails<SampleExtension>("n", "1", "CSV");

		SampleExtension made = dp.getExtension(getClass(), EXTN, key, true);

		assertTrue(made.getClass().getClassLoader() instanceof CDSPluginClassLoader);
		// With caching on, the same instance returns. With caching off, a new instance comes back,
		// but of the same class, so the plugin's loader is reused.
		assertSame(made, dp.getExtension(getClass(), EXTN, key, true));
		SampleExtension fresh = dp.getExtension(getClass(), EXTN, key, false);
		assertNotSame(made, fresh);
		assertSame(made.getClass(), fresh.getClass());
		assertEquals(SampleExtensionImpl.class.getName(), dp.getExtensionBootstrapInfo(getClass(), key).getExtensionClassName());
		// A type that was never registered yields null.
		assertNull(dp.getExtension(getClass(), EXTN, new CDSExtensionBaseDetails<SampleExtension>("n", "1", "txt"), true));
	}

	@Test
	public void setExtensionPutsAndRemoveExtensionTakesOut() {
		CDSExtensionBaseDetails<SampleExtension> key = new CDSExtensionBaseDetails<SampleExtension>("n", "1", "csv");
		SampleExtension first = new SampleExtensionImpl(), second = new SampleExtensionImpl();

		dp.setExtension(getClass(), key, first, true);
		assertSame(first, dp.getExtension(getClass(), EXTN, new CDSExtensionBaseDetails<SampleExtension>("n", "1", "CSV"), true));
		// Called with false and a key differing only in case, setExtension still replaces the
		// first instance.
		dp.setExtension(getClass(), new CDSExtensionBaseDetails<SampleExtension>("n", "1", "CSV"), second, false);
		assertSame(second, dp.getExtension(getClass(), EXTN, key, true));

		// Name and version differ and the key has no reference id, yet removal hits the csv entry,
		// because matching rests on type and reference id.
		dp.removeExtension(getClass(), new CDSExtensionBaseDetails<SampleExtension>("x", "9", "Csv"));
		assertNull(dp.getExtension(getClass(), EXTN, key, true));

		dp.setExtension(getClass(), key, first, true);
		dp.removeExtensions(getClass(), null);
		assertTrue(dp.getExtensionDescriptors().isEmpty());
	}

	@Test
	public void entriesEqualByClassNameAndDetailsByTypeAndReferenceId() {
		// Bootstrap entries compare by exact class name, so a.B and a.b differ.
		assertEquals(bootstrap("a.B"), bootstrap("a.B"));
		assertEquals(bootstrap("a.B").hashCode(), bootstrap("a.B").hashCode());
		assertFalse(bootstrap("a.B").equals(bootstrap("a.b")));

		CDSExtensionBaseDetails<SampleExtension> details = new CDSExtensionBaseDetails<SampleExtension>("x", "1", "Csv", "Ref");
		CDSExtensionBaseDetails<SampleExtension> other = new CDSExtensionBaseDetails<SampleExtension>("y", "2", "cSV", "rEF");
		// Details ignore name and version and compare type and reference id without regard to
		// case. Their hash codes agree, which keeps them usable as map keys.
		assertEquals(details, other);
		assertEquals(details.hashCode(), other.hashCode());
		assertFalse(details.equals(new CDSExtensionBaseDetails<SampleExtension>("x", "1", "Csv", "Other")));
		assertFalse(details.equals(new CDSExtensionBaseDetails<SampleExtension>("x", "1", "Txt", "Ref")));
	}

	private static CDSExtensionBootstrapInfo<SampleExtension> bootstrap(String className) {
		CDSExtensionBootstrapInfo<SampleExtension> info = new CDSExtensionBootstrapInfo<SampleExtension>();
		info.setExtensionClassName(className);
		return info;
	}

	private static class BaseDescriptor implements CDSExtensionBaseDescriptor {
		private final String name, version, type;

		BaseDescriptor(String name, String version, String type) {
			this.name = name;
			this.version = version;
			this.type = type;
		}

		public String getName() {
			return name;
		}

		public String getVersion() {
			return version;
		}

		public String getDataSourceType() {
			return type;
		}
	}

	/**
	 * Adds the resource type that ui requires. The other full-descriptor members return fixed
	 * values.
	 */
	private static class Descriptor extends BaseDescriptor implements CDSExtensionDescriptor {
		private final CDSExtensionResourceType resourceType;

		Descriptor(String name, String version, String type, CDSExtensionResourceType resourceType) {
			super(name, version, type);
			this.resourceType = resourceType;
		}

		public CDSExtensionResourceType getDSResourceType() {
			return resourceType;
		}

		public String[] getDSFileExtension() {
			return new String[] { ".csv" };
		}

		public String[] getDSDefaultLocations() {
			return new String[0];
		}

		public boolean requiresExtensionDialog() {
			return false;
		}
	}
}
