package com.sap.customds.framework.common.internal.utils;

public class CDSRuntimeInfo {
	/**
	 * Shared classes folder of the processing node; null values are ignored by the setter.
	 */
	private String m_sharedClassesDir = "";

	public String getSharedClassesDir()
	{
		return m_sharedClassesDir;
	}

	public void setSharedClassesDir(String aSharedClassesDir)
	{
		// Null is ignored, so the getter returns an empty string or the last non-null value, never
		// null.
		if(null != aSharedClassesDir)
		{
			m_sharedClassesDir = aSharedClassesDir;
		}
	}
}
