/*
 * Carries what is needed to load an extension the first time: its implementation class name, the
 * classpath URLs to load it from, the class loader, and the instance once created. The locator
 * fills different subsets of these depending on how the extension was found. Equality uses the
 * class name alone, so a hash set keeps one record per name.
 */
package com.sap.customds.framework.common.internal.extension;

import java.net.URL;

/**
 * This class encapsulates basic information needed to detect and load first time
 *     
 */
public class CDSExtensionBootstrapInfo<S> {
	
	private String extensionClassName;

	/**
	 * Not set on the ServiceLoader path, and left null on the lookup path when the manifest yields
	 * no class path.
	 */
	private URL[] extensionClassPath;
	
	private ClassLoader extensionClassLoader;
	
	private S extension;
	
	public CDSExtensionBootstrapInfo(){}
	
	public String getExtensionClassName(){
		return this.extensionClassName;
	}
	
	public void setExtensionClassName(String extensionClassName){
		this.extensionClassName = extensionClassName;
	}
	
	public URL[] getExtensionClassPath(){
		return this.extensionClassPath;
	}
	
	public void setExtensionClassPath(URL[] extensionClassPath){
		this.extensionClassPath = extensionClassPath;
	}
	
	public ClassLoader getExtensionClassLoader(){
		return this.extensionClassLoader;
	}
	
	public void setExtensionClassLoader(ClassLoader extensionClassLoader){
		this.extensionClassLoader = extensionClassLoader;
	}
	
	public S getExtension(){
		return this.extension;
	}
	
	public void setExtension(S extension){
		this.extension = extension;
	}
	

	 /**
	  * Hashes the class name case-sensitively, with null equal only to null, matching equals
	  * below.
	  */
	 @Override
	public int hashCode()
	    {
	        final int prime = 31;
	        int result = 1;
	        result = prime * result + ((extensionClassName == null) ? 0 : extensionClassName.hashCode());
	        return result;
	    }
	 
	 @Override
	public boolean equals(final Object obj){
	        if (this == obj)
	            return true;

	        if (obj == null) 
	            return false;
	        
	        if (!(obj instanceof CDSExtensionBootstrapInfo)) {
	            return false;
	        }

	        CDSExtensionBootstrapInfo<?> other = (CDSExtensionBootstrapInfo<?>) obj;

	        if (extensionClassName == null)
	        {
	            if (other.extensionClassName != null)
	                return false;
	        }
	        else if (!extensionClassName.equals(other.extensionClassName))
	            return false;

	        return true;
	    }
}
