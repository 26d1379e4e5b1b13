/*
 * Declares the name, version and data source type an extension reports.
 */
package com.sap.customds.framework.common;

public interface CDSExtensionBaseDescriptor {

	public String getName();

	public String getVersion();

	public String getDataSourceType();

}
