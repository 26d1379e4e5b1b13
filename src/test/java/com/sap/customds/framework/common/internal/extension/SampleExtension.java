package com.sap.customds.framework.common.internal.extension;

/**
 * The extension interface that the tests hand to the library, as a host program would.
 */
public interface SampleExtension {

	/**
	 * @return the thread's context class loader while the instance was made
	 */
	public ClassLoader contextLoader();

	/**
	 * @return an instance of a class that the plugin takes from its MODULE-PATH jar
	 */
	public Object helper();
}
