/*
 * Finds implementations of an extension interface and creates instances of them. getCDSExtensions
 * picks one of two discovery routes and returns a set of bootstrap records. The ServiceLoader
 * route stores live instances. The lookup-directory route stores only class names and classpath
 * URLs, leaving the caller to build a loader and call instantiateExtension. Every method
 * synchronizes on the locator instance, so discovery and instantiation through one locator never
 * overlap.
 */
package com.sap.customds.framework.common.internal.extension;

import com.sap.customds.framework.common.internal.utils.CDSLogHelper;
import com.sap.customds.framework.common.internal.utils.CDSPluginClassLoader;
import com.sap.customds.framework.common.internal.utils.CDSRuntimeInfo;
import com.sap.customds.framework.common.internal.utils.CDSUtility;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class CDSExtensionLocator<S>   {  
	
	/**
	 * Detects the custom data sources available in the specific scope. 
	 * @param extnInterface
	 * @param callingClass
	 * @param runtimeInfo
	 * @param fromLookupDir 
	 * @param customDSLookupPath 
	 * @return the detected extensions
	 */
	public synchronized Set<CDSExtensionBootstrapInfo<S>> getCDSExtensions(Class<S> extnInterface,
			Class<?> callingClass, CDSRuntimeInfo runtimeInfo, boolean fromLookupDir, String customDSLookupPath){

		// Set membership follows the bootstrap record's class-name equality, so when a class name
		// repeats, the first record added is kept and later ones are ignored.
		Set<CDSExtensionBootstrapInfo<S>> cdsExtensions = new HashSet<CDSExtensionBootstrapInfo<S>>();

		// The flag picks exactly one source: the lookup path is ignored on the ServiceLoader
		// route, and runtimeInfo is used only on the lookup route.
		if (!fromLookupDir){
			getExtensionsFromServiceLoader(extnInterface, callingClass, cdsExtensions);
		}else{
			getExtensionsFromLookupDir(extnInterface, callingClass, runtimeInfo, customDSLookupPath, cdsExtensions);
		}
		
		return cdsExtensions;
	}
	
	/**
	 * Instantiates an instance of the specified extension interface with the default 
	 * constructor of the class 
	 * @param expectedInterface
	 * @param extensionClassName
	 * @param cLoader
	 * @param callingClass
	 * @param setCurrentThreadContextClassLoader
	 * @return extension 
	 */
	public synchronized S instantiateExtension(Class<S> expectedInterface,
			String extensionClassName, ClassLoader cLoader, Class<?> callingClass, boolean setCurrentThreadContextClassLoader) {

		// A null argument is logged and answered with null rather than an exception, so callers
		// must check the result.
		if(callingClass == null || extensionClassName == null){
			CDSLogHelper.logError(this.getClass(), "Illegal argument: callingClass or extensionClassName is null. Cannot instantiate extension");
			return null;
		}
		
		ClassLoader extensionCLoader = cLoader;
		
		// With no loader given, falls back to the calling class's own loader, which suits
		// ServiceLoader records but not jars outside that loader's reach.
		if(extensionCLoader == null) {
			CDSLogHelper.logWarn(this.getClass(), "No dedicated classLoader specified. Default classLoader will be used.....");
			extensionCLoader = callingClass.getClassLoader();
		}
			
		S extension = null;

		CDSLogHelper.logDebug(this.getClass(),"loading extension class : " +  extensionClassName);

		ClassLoader rememberOldClassLoader = null;
		
		// Optionally points the thread context loader at the extension loader while the class is
		// loaded and constructed; the finally block restores the captured loader when one was
		// captured.
		if(setCurrentThreadContextClassLoader){
			rememberOldClassLoader = CDSUtility.getCurrentThreadContextClassLoader(callingClass);
			CDSUtility.setCurrentThreadContextClassLoader(extensionCLoader, callingClass);
		}
			
		try {
	    		Class<?> extensionClass = extensionCLoader.loadClass(extensionClassName);
	    	
				CDSLogHelper.logDebug(this.getClass(),"creating the CustomDataSource instance from the class loaded with the dedicated ClassLoader");
	    		// The class needs an accessible no-argument constructor; a class not implementing
	    		// the expected interface yields null with no log entry.
	    		if(expectedInterface.isAssignableFrom(extensionClass)) {
				extension = expectedInterface.cast(extensionClass.newInstance());
				CDSLogHelper.logDebug(this.getClass(),"CustomDataSource instance created");
    		}
			
		} catch (Throwable e) {
			// Any Throwable from loading or construction, errors included, is logged and turned
			// into null.
			CDSLogHelper.logError(this.getClass(),"unable to create the new CustomDataSource instance in the dedicated ClassLoader with Default Constructor", e);
			return null;
		}finally{
			if(rememberOldClassLoader != null)
				CDSUtility.setCurrentThreadContextClassLoader(rememberOldClassLoader, this.getClass());
		}
		
		return extension;
	}
	
	/**
	 * Detects the custom data sources available through the ServiceLoader. 
	 * @param extnInterface
	 * @param callingClass
	 * @param cdsExtensions
	 */
	private synchronized void getExtensionsFromServiceLoader(Class<S> extnInterface,
			Class<?> callingClass, Set<CDSExtensionBootstrapInfo<S>> cdsExtensions){
		
		CDSLogHelper.logDebug(this.getClass(), "Locating CDS Extensions with ServiceLoader...");
		
		try{
			
			// ServiceLoader.load(Class) uses the thread context class loader, and iterating
			// instantiates each provider, so every record from this route holds a live instance.
			ServiceLoader<S> serviceLoader = ServiceLoader.load(extnInterface);
			
			if(serviceLoader != null){
				
				for (S extensionObj : serviceLoader){
					CDSExtensionBootstrapInfo<S> cdsExtension = new CDSExtensionBootstrapInfo<S>();
					cdsExtension.setExtensionClassName(extensionObj.getClass().getName());
					// Records the calling class's loader, not the loader the ServiceLoader used.
					cdsExtension.setExtensionClassLoader(callingClass.getClassLoader());
					cdsExtension.setExtension(extensionObj);
					
					cdsExtensions.add(cdsExtension);
				}
			}
			
		}catch(Throwable throwable){
			// A failure stops the iteration, but records already added stay in the set.
			CDSLogHelper.logError(this.getClass(), "getCDSExtensions - An error occured while loading extension", throwable);
		}
	}
	
	/**
	 * Detects the custom data sources available in the jars of the lookup path. 
	 * @param extnInterface
	 * @param callingClass
	 * @param runtimeInfo
	 * @param customDSLookupPath
	 * @param cdsExtensions
	 */
	private synchronized void getExtensionsFromLookupDir(Class<S> extnInterface, Class<?> callingClass, CDSRuntimeInfo runtimeInfo, 
			String customDSLookupPath, Set<CDSExtensionBootstrapInfo<S>> cdsExtensions){
		
		// A null or empty path logs an error and leaves the set unchanged.
		if (customDSLookupPath != null && !customDSLookupPath.equals(""))
		{

			CDSLogHelper.logDebug(this.getClass(), "Locating CDS Extensions inside path: " + customDSLookupPath);

			// The jar order from getListofJars decides which jar supplies a class name that
			// several jars declare.
			List<File> jarsInPath = CDSUtility.getListofJars(customDSLookupPath);
			List<String> extnNamesPresent = new ArrayList<String>();

			for(File jar : jarsInPath){
					URL url = null;
					try {
						url = jar.toURI().toURL();
					} catch (MalformedURLException e) {
						CDSLogHelper.logError(CDSExtensionLocator.class, "unable to build the URL for jar: " + jar.getAbsolutePath(), e);
						continue;
					}	
				if(url == null)
					continue;
				// Each jar gets its own plug-in loader, used here only to find its service
				// configuration resource; it is not stored in the record.
				ClassLoader classLoader = new CDSPluginClassLoader (new URL[] {url});
				
				// Looks up the resource named by SERVICES_PATH followed by the interface's binary
				// name.
				URL extnConfigURL = classLoader.getResource(CDSUtility.SERVICES_PATH + extnInterface.getName());
				if(extnConfigURL != null ){
					String[] extnImplName = CDSUtility.getExtnImplClassName(extnConfigURL);
					if( extnImplName != null) {
						for(String extnClassName : extnImplName){
							// Names already taken from an earlier jar are skipped, so the first
							// jar listing a class name supplies its class path.
							if (extnClassName != null && !extnNamesPresent.contains(extnClassName)){
								
								CDSExtensionBootstrapInfo<S> cdsExtension = new CDSExtensionBootstrapInfo<S>();
								cdsExtension.setExtensionClassName(extnClassName);
								
								try (JarFile jarPtr = new JarFile(jar)) {
									Manifest manifest = jarPtr.getManifest();
									
									// With a manifest, the class path comes from
									// getExtnImplClassPath and is stored only when non-empty,
									// otherwise it stays null; without a manifest, the jar's own
									// URL is used.
									if (manifest != null){
										URL[] classPath = CDSUtility.getExtnImplClassPath(url, manifest, runtimeInfo);
										if (classPath != null && classPath.length > 0)
											cdsExtension.setExtensionClassPath(classPath);
									}else{
										CDSLogHelper.logWarn(this.getClass(), "not able to get the manifest file from: " + jar.getAbsolutePath());
										cdsExtension.setExtensionClassPath(new URL[] {url});
									}
									
								} catch (IOException e) {
									// An unreadable jar drops this class name without marking it
									// present, so a later jar may still supply it.
									CDSLogHelper.logError(this.getClass(), "unable to read jar or it's manifest file: " + jar.getAbsolutePath(), e);
									continue;
								}
								
								// Records from this route carry no loader or instance, so
								// instantiateExtension must be called later with a loader built
								// from the class path.
								cdsExtensions.add(cdsExtension);
								extnNamesPresent.add(extnClassName);
							}
						}
					}
				}
			}
		}else{
			CDSLogHelper.logError(this.getClass(), "No extension lookup path specified...");
		}
	}
	
}
