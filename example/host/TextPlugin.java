package example.host;

import com.sap.customds.framework.common.CDSExtensionBaseDescriptor;

/**
 * The host's extension interface: each plugin is its own descriptor and answers on a text.
 */
public interface TextPlugin extends CDSExtensionBaseDescriptor {

	public String apply(String aText);
}
