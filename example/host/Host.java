package example.host;

import com.sap.customds.framework.common.internal.extension.CDSExtensionBaseDetails;
import com.sap.customds.framework.common.internal.extension.CDSExtensionBootstrapInfo;
import com.sap.customds.framework.common.internal.extension.CDSExtensionEntryPointType;
import com.sap.customds.framework.common.internal.extension.CDSExtensionsProvider;
import com.sap.customds.framework.common.internal.utils.CDSRuntimeInfo;

import java.util.Set;

/**
 * A tiny host program: loads the plugin jars of <shared>/PersonalDPPlugins, registers them, gets
 * each back by its data source type and calls it on the given text.
 * Usage: Host <shared classes folder> <text>
 */
public class Host {

	public static void main(String[] args) throws Exception {
		CDSRuntimeInfo info = new CDSRuntimeInfo();
		info.setSharedClassesDir(args[0]);
		CDSExtensionsProvider<TextPlugin> provider = new CDSExtensionsProvider<TextPlugin>(TextPlugin.class,
				CDSExtensionEntryPointType.DATAPROVIDERSOURCE_ENTRY_POINT, Host.class, info);

		Set<CDSExtensionBootstrapInfo<TextPlugin>> loaded = provider.init(Host.class, TextPlugin.class, info, true);
		for (CDSExtensionBootstrapInfo<TextPlugin> each : loaded) {
			provider.setExtensionDescriptor(Host.class, TextPlugin.class, each, each.getExtension());
		}
		// A plugin refused at registration, or removed as a duplicate, is not found by its type.
		for (CDSExtensionBootstrapInfo<TextPlugin> each : loaded) {
			TextPlugin plugin = each.getExtension();
			TextPlugin found = provider.getExtension(Host.class, TextPlugin.class, new CDSExtensionBaseDetails<TextPlugin>(
					plugin.getName(), plugin.getVersion(), plugin.getDataSourceType()), true);
			System.out.println(found == null ? "refused: " + each.getExtensionClassName()
					: plugin.getDataSourceType() + ": " + found.apply(args[1]));
		}
	}
}
