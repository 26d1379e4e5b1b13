/*
 * Holds an extension's name, version and data source subtype on top of the bootstrap record, and
 * redefines identity. Two records match when their subtype and reference ID match, ignoring case,
 * whatever their name, version or class name. The descriptor constructor copies the three
 * descriptor values and leaves the reference ID as the empty string from its field initializer.
 */
package com.sap.customds.framework.common.internal.extension;

import com.sap.customds.framework.common.CDSExtensionBaseDescriptor;

import java.util.Locale;

public class CDSExtensionBaseDetails<S> extends
		CDSExtensionBootstrapInfo<S> {
	
	private String extnName;
	private String extnVersion;
	private String extnDSSubType;
	/**
	 * Every constructor except the four-argument one leaves this as the empty string; the
	 * four-argument one stores whatever it is given, null included.
	 */
	private String referenceID = "";
	
	public CDSExtensionBaseDetails(){
		extnName = "";
	    extnVersion = "";
		extnDSSubType = "";
	}
	
	public CDSExtensionBaseDetails(String name,
			String version, String dssubType){
		this.extnName = name;
	    this.extnVersion = version;
		this.extnDSSubType = dssubType;
	}
	
	public CDSExtensionBaseDetails(String name,
			String version, String dssubType, String referenceID){
		this.extnName = name;
	    this.extnVersion = version;
		this.extnDSSubType = dssubType;
		this.referenceID = referenceID;
	}

	public CDSExtensionBaseDetails(CDSExtensionBaseDescriptor extnDescriptor){
		this.extnName = extnDescriptor.getName();
		this.extnVersion = extnDescriptor.getVersion();
		this.extnDSSubType = extnDescriptor.getDataSourceType();
	}
	

	
	 /**
	  * Upper-cases with a fixed English locale so that values equal under equalsIgnoreCase hash
	  * alike, e.g. "csv" and "CSV" both hash as "CSV"; the inherited class-name hash is replaced,
	  * not combined.
	  */
	 @Override
	public int hashCode()
	    {
	        final int prime = 31;
	        int result = 1;
	        result = prime * result + ((this.extnDSSubType == null) ? 0 : this.extnDSSubType.toUpperCase(Locale.ENGLISH).hashCode());
            // A null or empty reference ID adds nothing, so records with an empty ID and with a
            // null ID hash alike even though equals tells them apart, which the hashCode contract
            // allows.
            if(this.referenceID != null && !this.referenceID.equals("")){
            	result = prime * result + ((this.referenceID == null) ? 0 : this.referenceID.toUpperCase(Locale.ENGLISH).hashCode());
            }
	        return result;
	    }
	 
	 /**
	  * Compares only subtype and reference ID, each case-insensitively, with null matching only
	  * null; name, version and class name play no part, and a subclass instance can equal a base
	  * instance.
	  */
	 @Override
	public boolean equals(final Object obj)
	    {
	        if (this == obj)
	            return true;

	        if (obj == null) 
	            return false;
	        
	        if (!(obj instanceof CDSExtensionBaseDetails)) {
	            return false;
	        }

	    	CDSExtensionBaseDetails<?> other = (CDSExtensionBaseDetails<?>) obj;

	        if (this.extnDSSubType == null)
	        {
	            if (other.extnDSSubType != null)
	                return false;
	        }
	        else if (!this.extnDSSubType.equalsIgnoreCase(other.extnDSSubType))
	            return false;
	        
	        if (this.referenceID == null)
	        {
	            if (other.referenceID != null)
	                return false;
	        }
	        else if (!this.referenceID.equalsIgnoreCase(other.referenceID))
	            return false;
	        
	        return true;
	    }

	 /**
	     * Gets the extension name. 
	     * @return extnName
	     */
	    public String getName() {
			return extnName;
		}
	    
	    /**
	     * Sets the extension name. 
	     * @param extnName
	     */
	    public void setName(String extnName) {
			this.extnName = extnName;
		}
	    
	    /**
	     * Gets the extension version. 
	     * @return extnVersion
	     */
	    public String getVersion() {
			return extnVersion;
		}
	    
	    /**
	     * Sets the extension version. 
	     * @param extnVersion
	     */
	    public void setVersion(String extnVersion) {
			this.extnVersion = extnVersion;
		}
	    
	    /**
	     * Gets the extension datasource sub type. 
	     * @return extnDSSubType
	     */
	    public String getDataSourceType() {
			return extnDSSubType;
		}
	    
	    /**
	     * Sets the extension datasource sub type. 
	     * @param extnDSSubType
	     */
	    public void setDataSourceSubType(String extnDSSubType) {
			// The subtype feeds equals and hashCode, so changing it while the record sits in a
			// hash-based collection leaves it in the wrong bucket.
			this.extnDSSubType = extnDSSubType;
		}
	
}
