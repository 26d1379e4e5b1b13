/*
 * Extends the base descriptor with the resource type, file extensions, default locations and
 * whether a dialog is needed.
 */
package com.sap.customds.framework.common;

public interface CDSExtensionDescriptor extends CDSExtensionBaseDescriptor {

	public CDSExtensionResourceType getDSResourceType();

	public String[] getDSFileExtension();

	public String[] getDSDefaultLocations();

	public boolean requiresExtensionDialog();
}
