/*
 * Enumerates the two extension entry points, user interface and data provider source, with fixed
 * codes 0 and 1.
 */
package com.sap.customds.framework.common.internal.extension;

public enum CDSExtensionEntryPointType  
{
    USERINTERFACE_ENTRY_POINT(0),
    DATAPROVIDERSOURCE_ENTRY_POINT(1);
    
    private final int iValue;

    private CDSExtensionEntryPointType(final int n)
    {
        this.iValue = n;
    }
    
    public int getValue()
    {
        return iValue;
    }
}
