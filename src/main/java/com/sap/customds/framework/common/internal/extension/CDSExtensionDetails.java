/*
 * Adds the resource settings of an extension (file extensions, resource type, default locations
 * and the dialog flag), filled either from a descriptor or piece by piece through setters. The
 * string setters split comma-separated text into trimmed arrays. The file-extension setter reads
 * the resource type to decide what to keep, so setDSResourceType must be called before it.
 */
package com.sap.customds.framework.common.internal.extension;

import com.sap.customds.framework.common.CDSExtensionDescriptor;
import com.sap.customds.framework.common.CDSExtensionResourceType;
import com.sap.customds.framework.common.internal.utils.CDSLogHelper;

import java.util.StringTokenizer;
import java.util.Vector;

public class CDSExtensionDetails<S> extends
		CDSExtensionBaseDetails<S> {
	
	private String[] extnSourceFileExtns;
	private CDSExtensionResourceType extnResourceType;
	private String[] extnSourceDefLocations;
	private boolean requiresDialog;
	
	/**
	 * Both lists split on a comma, and StringTokenizer skips empty tokens between adjacent commas,
	 * so "a,,b" gives two tokens.
	 */
	private static final String CDS_EXTN_SEPARATOR = ",";
	private static final String CDS_LOCATION_SEPARATOR = ",";
	
	/**
	 * Leaves the resource type null, so the string form of setDSFileExtension only logs an error
	 * until setDSResourceType is called.
	 */
	public CDSExtensionDetails(){
	}
	
	public CDSExtensionDetails(CDSExtensionDescriptor extnDescriptor){
		super(extnDescriptor);
		this.extnSourceFileExtns = extnDescriptor.getDSFileExtension();
		this.extnResourceType = extnDescriptor.getDSResourceType();
		this.extnSourceDefLocations = extnDescriptor.getDSDefaultLocations();
		this.requiresDialog = extnDescriptor.requiresExtensionDialog();	
	}
	
	
	/**
     * Gets the Dataprovider Source file Extensions. 
     * @return extnSourceFileExtns
     */
    public String[] getDSFileExtension() {
		return this.extnSourceFileExtns;
	} 
    
    /**
     * Sets the Dataprovider Source file Extensions. 
     * @param extnSourceFileExtns
     */
    public void setDSFileExtension(String[] extnSourceFileExtns){
		this.extnSourceFileExtns = extnSourceFileExtns;
	}

    /**
     * Sets the Dataprovider Source file Extensions. 
     * @param extnSourceFileExtns
     * @throws Exception 
     */
    public void setDSFileExtension(String extnSourceFileExtns) throws Exception{
		
		// For FILE, keeps every trimmed token except the catch-all "*.*"; e.g. "*.csv, *.*, *.txt"
		// gives {"*.csv", "*.txt"}, and "*.*" alone gives an empty array rather than null.
		if (this.extnResourceType == CDSExtensionResourceType.FILE) {
			StringTokenizer stoken = new StringTokenizer(
					extnSourceFileExtns, CDS_EXTN_SEPARATOR);
			Vector<String> vctSourceFileExtns = new Vector<String>();
			while (stoken.hasMoreTokens()) {
				String strToken = stoken.nextToken();
				strToken = strToken.trim();
				if (!(strToken.equals("*.*"))) {
					vctSourceFileExtns.add(strToken);
				}
			}
			if (vctSourceFileExtns.size() > 0) {
				this.extnSourceFileExtns = vctSourceFileExtns
						.toArray(new String[vctSourceFileExtns.size()]);
			}
			else{
				this.extnSourceFileExtns = new String[0];
			}
		} 
		else if(this.extnResourceType == CDSExtensionResourceType.URL){
			// URL and NONE sources take no file extensions, so any text passed in is discarded.
			this.extnSourceFileExtns = new String[0];
		}
		else if(this.extnResourceType == CDSExtensionResourceType.NONE){
			this.extnSourceFileExtns = new String[0];
		}
		else {
			// Reached only while the resource type is still null, since all three enum constants
			// are handled above; the existing array is kept unchanged.
			CDSLogHelper.logError(getClass(),
					"extension node not as per specification");
		}
	} 
    
    /**
     * Gets CDSExtensionResourceType
     * @return extnResourceType
     */
    public CDSExtensionResourceType getDSResourceType() {
		return extnResourceType;
	}  
    
    /**
     * Sets CDSExtensionResourceType
     * @param extnResourceType
     */
    public void setDSResourceType(CDSExtensionResourceType extnResourceType) {
		this.extnResourceType = extnResourceType;
	} 
    
    /**
     * Gets extnSourceDefLocations
     * @return extnSourceDefLocations
     */
    public String[] getDSDefaultLocations() {
		return extnSourceDefLocations;
	}    
    
    /**
     * Sets extnSourceDefLocations
     * @param extnSourceDefLocations
     */
    public void setDSDefaultLocations(String[] extnSourceDefLocations) {
		this.extnSourceDefLocations = extnSourceDefLocations;
	} 
    
    /**
     * Sets extnSourceDefLocations
     * @param extnSourceDefLocations
     */
    public void setDSDefaultLocations(String extnSourceDefLocations) {
		// Every type but NONE, a null type included, keeps all trimmed tokens; e.g. "C:/data,
		// /tmp" gives {"C:/data", "/tmp"}, and "a, ,b" gives {"a", "", "b"} because a whitespace
		// token trims to empty.
		if (this.extnResourceType != CDSExtensionResourceType.NONE) {
			StringTokenizer stoken = new StringTokenizer(
					extnSourceDefLocations, CDS_LOCATION_SEPARATOR);
			Vector<String> vctSourceLocations = new Vector<String>();
			while (stoken.hasMoreTokens()) {
				String strToken = stoken.nextToken();
				strToken = strToken.trim();
				vctSourceLocations.add(strToken);
			}
			if (vctSourceLocations.size() > 0) {
				this.extnSourceDefLocations = vctSourceLocations
						.toArray(new String[vctSourceLocations.size()]);
			}
			else{
				// Unlike the file extensions, no tokens here yields a one-element array holding
				// the empty string, not an empty array.
				this.extnSourceDefLocations = new String[1];
				this.extnSourceDefLocations[0] = "";
			}
		}
		else{
			// NONE always gets the same one-element empty-string array, whatever text is passed.
			this.extnSourceDefLocations = new String[1];
			this.extnSourceDefLocations[0] = "";
		}
	} 
    
    /**
     * Gets requiresDialog
     * @return requiresDialog
     */
    public boolean requiresDialog() {
		return requiresDialog;
	} 
    
    /**
     * Sets requiresDialog
     * @param requiresDialog
     */
    public void setRequiresDialog(boolean requiresDialog) {
		this.requiresDialog = requiresDialog;
	}

}
