package com.sap.customds.framework.common;

/**
 * Kind of source an extension reads. CDSExtensionDetails branches on it when parsing file
 * extensions and default locations.
 */
public enum CDSExtensionResourceType
{
    /**
	 * Specifies that the data source is a file.
	 */
    FILE(1, "FILE"),

    /**
	 * Specifies that the data source is a URL.
	 */
    URL(2, "URL"),

    /**
	 * Specifies that no source has to be specified.
	 */
    NONE(3, "NONE");

    //
    // members
    //
    private final int iValue;
    /**
     * getName and toString both return this, and it matches each constant's own name.
     */
    private final String strName;

    //
    // constructors
    //
    private CDSExtensionResourceType(final int n, final String name)
    {
        this.iValue = n;
        this.strName = name;
    }

    /**
     * Returns the index of this enum.
     * 
     * @return the predefined index of each enum. 
     */
    public int getValue()
    {
        return iValue;
    }

    /**
     * Returns the name of this enum.
     * 
     * @return the predefined name of each enum. 
     */
    public String getName()
    {
        return strName;
    }

    /**
     * Represents this enum as a String.
     * 
     * @return the String representative.
     */
    @Override
    public String toString()
    {
        return strName;
    }

}
