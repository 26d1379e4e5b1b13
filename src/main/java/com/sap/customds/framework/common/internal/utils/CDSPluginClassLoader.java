package com.sap.customds.framework.common.internal.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLStreamHandlerFactory;

/**
 * This class to be used as custom classloader by the plugin mechanism. 
 * This is to ensure that the resource and classes within the jars are to be loaded from plugin jar first i.e. different order loading.
 * Please refer java docs of java.net.URLClassLoader to understand further on the overridden methods.
 */

public class CDSPluginClassLoader extends URLClassLoader {

	public CDSPluginClassLoader(URL[] urls, ClassLoader parent, URLStreamHandlerFactory factory) {
		super(urls, parent, factory);
	}

	public CDSPluginClassLoader(URL[] urls, ClassLoader parent) {
		super(urls, parent);
	}

	public CDSPluginClassLoader(URL[] urls) {
		super(urls);
	}

	/**
	 * This is overridden to ensure the loading the class is found in the mentioned URL first and if not found then parent will be used.
	 * 
	 * Load the class with the specified binary name. This method searches for classes in the following order:
	 *
	 * Invoke findLoadedClass(String) to check if the class has already been loaded.
	 *
	 * Invoke the findClass(String) method to find the class.
	 * If the class was found, the Class object created from the class data will be returned.
	 *
	 * The parameter classname is a class name as per Class.getName.
	 *
	 * If a class with the specified binary name is not found this method will attempt to load it from the parent. 
	 * If the parent is not present the JVM built-in class loader will attempt to load it. In case the class is not found here, ClassNotFoundException will be thrown.
	 */
	@Override
	public synchronized Class<?> loadClass(String aClassName) throws ClassNotFoundException
	{
		Class c = null;

		/** check if the class is already loaded */
		try
		{
			// A NoClassDefFoundError here is only logged; c stays null and the normal search
			// follows.
			c = findLoadedClass(aClassName);
		}
		catch (NoClassDefFoundError e)
		{
			CDSLogHelper.logDebug(this.getClass(), "NoClassDefFoundError exception for " + aClassName + " while trying to find in loaded class.");
		}


		// Own URLs are searched before the parent, the reverse of the default delegation, so a
		// class in the plugin jars shadows a parent class of the same name.
		if(null == c)
		{
			//first try to find in the URL search path.
			try
			{
				// Both a ClassNotFoundException and a NoClassDefFoundError from the own path fall
				// through to the parent lookup below.
				c = findClass(aClassName);
			}
			catch (ClassNotFoundException cnfe)
			{
				/** ignore - it may be in another classloader **/
			}
			catch (NoClassDefFoundError e)
			{
				CDSLogHelper.logDebug(this.getClass(), "Could not find class " + aClassName + " in the URL search path.");
			}


			//if still not found try to get from parent
			if (null == c)
			{
				/*
				 * The call to super.loadClass() will query the
				 * parent ClassLoader first for the given class name.
				 * If no class is found, it will call our
				 * overridden findClass method to locate the class.
				 */
				c = super.loadClass(aClassName);
			}
		}
		
		// Never null: if neither path finds the class, super.loadClass throws
		// ClassNotFoundException.
		return c;
	}


	/**
	 * This is overridden to ensure the loading resources within search URL are found and if not found then parent will be used.
	 * Only the first resource found will be returned.
	 * Finds the resource with the given name. A resource is some data (images, audio, text, etc) that can be accessed by class code in a way that is independent of the location of the code.
	 *
	 * The name of a resource is a '/'-separated path name that identifies the resource.
	 *
	 * This method will first search the search path for the resource. 
	 * If not found it will then try to find in parents path. If the parent is null the path of the class loader 
	 * built into the virtual machine is searched. If not found, the method returns null.
	 */
	@Override
	public URL getResource(String aResourceName)
	{
		URL url = null;
		
		//first try search path
		url = super.findResource(aResourceName);
		
		//if not found try in parent....
		if(null == url)
		{
			// The parent-first lookup also ends with this loader's own URLs, so on a miss they are
			// searched twice before null is returned.
			url = super.getResource(aResourceName);
		}
		
		return url;
	}

	
	/**
	 * This is overridden to ensure the loading resources within search URL are found and if not found then parent will be used.
	 * Only the first resource found will be opened and returned.
	 * Returns an input stream for reading the specified resource.
	 * The search order is described in the documentation for getResource(String). 
	 */
	@Override
	public InputStream getResourceAsStream(String aResourceName)
	{
		InputStream is = null;
		URL url = super.findResource(aResourceName);
		// If the stream cannot be opened, is stays null and the parent path is tried;
		// super.getResourceAsStream goes through the overridden getResource, so own URLs come
		// first there as well.
		if(null != url)
		{
			try
			{
				is = url.openStream();
			} 
			catch (IOException e)
			{
				CDSLogHelper.logWarn(this.getClass(), "An IOException occurred during execution of openStream for plugin specific search path" +
														" for resource " + aResourceName + ". Trying parent path....");
				//in case of error try to find in other paths i.e. parent paths - ignore this exception.
				is = null;
			}
		}
		
		//if not found in current search path go for parent...
		if(null == is)
		{
			is = super.getResourceAsStream(aResourceName);
		}
		
		return is;
	}
}
