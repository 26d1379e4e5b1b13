/*
 * Checks how extension details split comma-separated file extensions and default locations into
 * arrays, and how the resource type gates them: FILE keeps both, URL keeps no extensions, NONE
 * keeps no locations.
 */
package com.sap.customds.framework.common.internal.extension;

import static org.junit.Assert.assertArrayEquals;

import com.sap.customds.framework.common.CDSExtensionResourceType;

import org.junit.Test;

public class CDSExtensionDetailsTest {

	@Test
	public void parsesFileExtensionsAndLocationsByResourceType() throws Exception {
		CDSExtensionDetails<Object> details = new CDSExtensionDetails<Object>();
		details.setDSResourceType(CDSExtensionResourceType.FILE);
		// Surrounding spaces are trimmed, while the wildcard *.* and the empty entry between the
		// two commas are dropped, leaving two extensions.
		details.setDSFileExtension(" *.*, .csv,,.txt ");
		details.setDSDefaultLocations("/data, /home ");
		assertArrayEquals(new String[] { ".csv", ".txt" }, details.getDSFileExtension());
		assertArrayEquals(new String[] { "/data", "/home" }, details.getDSDefaultLocations());

		details.setDSResourceType(CDSExtensionResourceType.URL);
		details.setDSFileExtension(".csv");
		// An empty location string gives one empty element, not an empty array.
		details.setDSDefaultLocations("");
		assertArrayEquals(new String[0], details.getDSFileExtension());
		assertArrayEquals(new String[] { "" }, details.getDSDefaultLocations());

		details.setDSResourceType(CDSExtensionResourceType.NONE);
		details.setDSDefaultLocations("/data");
		assertArrayEquals(new String[] { "" }, details.getDSDefaultLocations());
	}
}
