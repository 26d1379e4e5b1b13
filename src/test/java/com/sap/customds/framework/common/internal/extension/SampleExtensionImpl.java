/*
 * Captures the context class loader current during construction and makes SampleHelper instances,
 * so tests can check which loaders were in effect.
 */
package com.sap.customds.framework.common.internal.extension;

public class SampleExtensionImpl implements SampleExtension {

	private final ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();

	public ClassLoader contextLoader() {
		return contextLoader;
	}

	public Object helper() {
		return new SampleHelper();
	}
}
