package com.sap.customds.framework.common.internal.extension;

/**
 * Packed alone into the jar that a plugin's MODULE-PATH names.
 */
public class SampleHelper {
}
