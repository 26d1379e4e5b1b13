/*
 * Loads plug-in extensions of type S, registers their checked descriptors, and hands out cached or
 * newly created extension instances. init asks a CDSExtensionLocator for candidates under the
 * plugin folder inside the shared classes folder. When separate loading is on, it gives each
 * candidate its own CDSPluginClassLoader and instantiates it. setExtensionDescriptor then turns a
 * bootstrap entry and its descriptor into a details record and admits it to the descriptor set
 * unless an equal record exists. getExtension, setExtension and the remove methods all work on
 * that set, and every method except the constructor and getExtensionDescriptors synchronizes on
 * the provider.
 */
package com.sap.customds.framework.common.internal.extension;

import com.sap.customds.framework.common.CDSExtensionBaseDescriptor;
import com.sap.customds.framework.common.CDSExtensionDescriptor;
import com.sap.customds.framework.common.CDSExtensionResourceType;
import com.sap.customds.framework.common.internal.utils.CDSLogHelper;
import com.sap.customds.framework.common.internal.utils.CDSPluginClassLoader;
import com.sap.customds.framework.common.internal.utils.CDSRuntimeInfo;
import com.sap.customds.framework.common.internal.utils.CDSUtility;

import java.net.URL;
import java.util.HashSet;
import java.util.Set;

public class CDSExtensionsProvider<S> {

	/**
	 * Registered details live in the first set. The second set remembers details that have
	 * collided, so a later equal record is rejected even after the first copy is gone. Membership
	 * in both sets relies on the equality of CDSExtensionBaseDetails.
	 */
	private Set<CDSExtensionBaseDetails<S>> cdsExtnDescriptors, duplicateCDSExtnDescriptors;
	/**
	 * Starts true but is overwritten by each init call, and getExtension passes the latest value
	 * to the locator.
	 */
	private boolean useSeparateClassLoader = true;

	/**
	 * Decides in setExtensionDescriptor whether a plain base record or a user-interface record is
	 * built; the user-interface record also holds resource type, file extension, default locations
	 * and dialog flag.
	 */
	private CDSExtensionEntryPointType extnEntryPointType;

	/**
	 * Keeps the entry point type and starts with both sets empty; nothing is located or loaded
	 * until init is called.
	 */
	public CDSExtensionsProvider(Class<S> extensionClazz,
			CDSExtensionEntryPointType entryPointType,
			Class<?> clientClazz, CDSRuntimeInfo runtimeInfo) throws Exception {
		this.extnEntryPointType = entryPointType;
		this.cdsExtnDescriptors = new HashSet<CDSExtensionBaseDetails<S>>();
		this.duplicateCDSExtnDescriptors = new HashSet<CDSExtensionBaseDetails<S>>();
	}

	/**
	 * Returns the live set itself without locking, so the caller sees later registrations and
	 * removals made through this provider.
	 */
	public Set<CDSExtensionBaseDetails<S>> getExtensionDescriptors() {
		return cdsExtnDescriptors;
	}

	/**
	 * Returns only the entries that survive. With separate loading, an entry whose instance comes
	 * back null, or whose loading throws, is logged and left out. Without separate loading, every
	 * located entry is returned as it is and no instance is created here.
	 */
	public synchronized Set<CDSExtensionBootstrapInfo<S>> init(
			Class<?> clientClazz, Class<S> cdsExtnClazz, CDSRuntimeInfo runtimeInfo, boolean useSeparateClassLoader)
					throws Exception {
		// A null runtime info is rejected before any lookup, so nothing is located.
		if (runtimeInfo == null) {
			CDSLogHelper.logError(this.getClass(),
					"illegal value for argument runtimeInfo. CDSRuntimeInfo is null...");
			throw new Exception("illegal value for argument runtimeInfo. CDSRuntimeInfo is null");
		}

		String resolvedSharedClassesFolderPath = CDSUtility
				.resolveFolderPath(runtimeInfo.getSharedClassesDir());
		// A missing shared classes folder is not fatal: with the empty prefix, the plugin path
		// becomes CDSUtility.CDPPluginFolder alone.
		if (resolvedSharedClassesFolderPath == null) {
			CDSLogHelper.logWarn(
					CDSUtility.class,
					"shared classes folder could not be found...");
			resolvedSharedClassesFolderPath = "";
		}
		String pathToPersonalizedDS = resolvedSharedClassesFolderPath + CDSUtility.CDPPluginFolder;

		CDSExtensionLocator<S> locator = new CDSExtensionLocator<S>();
		S extensionInstance = null;
		// Stored before the loop so that later getExtension calls instantiate with the same
		// setting.
		this.useSeparateClassLoader = useSeparateClassLoader;
		Set<CDSExtensionBootstrapInfo<S>> extensionSet = locator.getCDSExtensions(
				cdsExtnClazz,
				clientClazz,
				runtimeInfo, this.useSeparateClassLoader,
				pathToPersonalizedDS);
		ClassLoader extnCLoader;
		Set<CDSExtensionBootstrapInfo<S>> returnExtensionSet = new HashSet<CDSExtensionBootstrapInfo<S>>();
		for (CDSExtensionBootstrapInfo<S> extnInfo : extensionSet) {
			// Reset for each entry so an instance from the previous entry is never cached on this
			// one.
			extensionInstance = null;
			if (this.useSeparateClassLoader) {
				try {
					extnCLoader = extnInfo.getExtensionClassLoader();
					// A loader the entry already carries is reused; only a missing one is built
					// and stored back on the entry, so later lookups through the entry share it.
					if (extnCLoader == null) {
						// each extension gets its own class loader on top of the client's one
						URL[] cPath = extnInfo.getExtensionClassPath();
						extnCLoader = new CDSPluginClassLoader(cPath, clientClazz.getClassLoader());
						extnInfo.setExtensionClassLoader(extnCLoader);
					}
					// Instantiate with default constructor
					extensionInstance = locator.instantiateExtension(
							cdsExtnClazz, 
							extnInfo.getExtensionClassName(), 
							extnCLoader, 
							clientClazz,
							this.useSeparateClassLoader);
					
					if (extensionInstance == null) {
						CDSLogHelper
						.logError(this.getClass(),
								"unable to get instance of extension with classname: "
										+ extnInfo.getExtensionClassName());

						continue;
					}
				} catch (Throwable e) {
					CDSLogHelper
					.logError(this.getClass(),
							"unable to instantiate extension with classname: "
									+ extnInfo.getExtensionClassName(), e);
					continue;
				}
				// cache extension instance for reuse.
				if (extensionInstance != null) {
					extnInfo.setExtension(extensionInstance);
				}
			}
			// need to return final instantiated extension bootstrap info
			returnExtensionSet.add(extnInfo);
		}
		return returnExtensionSet;
	}

	/**
	 * Returns true only when the record was added to the descriptor set. Name, version and data
	 * source type must each be non-null and non-empty. Any rejection other than a collision leaves
	 * both sets untouched.
	 */
	public synchronized boolean setExtensionDescriptor(Class<?> clientClazz,
			Class<S> cdsExtnClazz,
			CDSExtensionBootstrapInfo<S> extnBootstrapInfo,
			CDSExtensionBaseDescriptor cdsBaseDesc) {

		if (cdsBaseDesc == null) {
			CDSLogHelper
			.logError(
					CDSExtensionsProvider.class,
					"illegal value for plugin descriptor - cdsBaseDesc is null. plug-in will not be usable...");
			return false;
		}

		String nameVal = cdsBaseDesc.getName();
		if (nameVal == null || nameVal.equals("")) {
			CDSLogHelper
			.logError(
					CDSExtensionsProvider.class,
					"illegal value for plugin name - getName() returned null or empty string. plug-in will not be usable...");
			return false;
		}

		String versionVal = cdsBaseDesc.getVersion();
		if (versionVal == null || versionVal.equals("")) {
			CDSLogHelper
			.logError(
					CDSExtensionsProvider.class,
					"illegal value for plugin version - getVersion() returned null or empty string. plug-in will not be usable...");
			return false;
		}

		String dsSubTypeVal = cdsBaseDesc.getDataSourceType();
		if (dsSubTypeVal == null || dsSubTypeVal.equals("")) {
			CDSLogHelper
			.logError(
					CDSExtensionsProvider.class,
					"illegal value for plugin data source sub type - getDataSourceSubType() returned null or empty string. plug-in will not be usable...");
			return false;
		}

		CDSExtensionBaseDetails<S> newDesc = null;
		
		if (extnEntryPointType == CDSExtensionEntryPointType.USERINTERFACE_ENTRY_POINT) {
			newDesc = new CDSExtensionDetails<S>();
		} else {
			newDesc = new CDSExtensionBaseDetails<S>();
		}
		
		// Loader, class name, class path and instance are copied from the bootstrap entry, so an
		// instance cached by init carries into the registered record.
		newDesc.setExtensionClassLoader(extnBootstrapInfo.getExtensionClassLoader());
		newDesc.setExtensionClassName(extnBootstrapInfo.getExtensionClassName());
		newDesc.setExtensionClassPath(extnBootstrapInfo.getExtensionClassPath());
		
		newDesc.setName(nameVal);
		newDesc.setVersion(versionVal);
		newDesc.setDataSourceSubType(dsSubTypeVal);
		newDesc.setExtension(extnBootstrapInfo.getExtension());
		
		// This type check runs after the record is built, but a failure still returns before
		// either set is touched, so a bad user-interface descriptor leaves no trace.
		if (extnEntryPointType == CDSExtensionEntryPointType.USERINTERFACE_ENTRY_POINT)  {
			if (!(cdsBaseDesc instanceof CDSExtensionDescriptor)) {
				CDSLogHelper
				.logError(
						CDSExtensionsProvider.class,
						"illegal value for plugin descriptor - cdsBaseDesc is not instanceof CDSExtensionDescriptor. plug-in will not be usable...");
				return false;
			}
			
			CDSExtensionDescriptor userInterfaceExtnDesc = (CDSExtensionDescriptor)cdsBaseDesc;
			// The cast holds because the same entry point type made newDesc a CDSExtensionDetails
			// above.
			CDSExtensionDetails<S> userInterfaceDetails = (CDSExtensionDetails<S>)newDesc;
			
			CDSExtensionResourceType rscType = userInterfaceExtnDesc.getDSResourceType(); 
			if(rscType == null) {
				CDSLogHelper
				.logError(
						CDSExtensionsProvider.class,
						"illegal value for plugin resource type - resourceType is null. plug-in will not be usable...");
				return false;
			}
			
			userInterfaceDetails.setDSResourceType(rscType);
			userInterfaceDetails.setDSFileExtension(userInterfaceExtnDesc.getDSFileExtension());
			userInterfaceDetails.setDSDefaultLocations(userInterfaceExtnDesc.getDSDefaultLocations());
			userInterfaceDetails.setRequiresDialog(userInterfaceExtnDesc.requiresExtensionDialog());
		}

		// check for duplicate plugin descriptor records. if a plugin
		// has duplicated info, then both the plugins are not loaded,
		// i.e. both records are removed from the set.
		if (!cdsExtnDescriptors.contains(newDesc)) {
			// Collision trace: the first equal record A is added and true is returned. A second
			// equal record B finds A in the set, so the else branch adds it to the duplicate set,
			// removes A and returns false. A third equal record C is then absent from the main set
			// but present in the duplicates, so it is rejected here too.
			if (duplicateCDSExtnDescriptors.contains(newDesc)) {
				CDSLogHelper
				.logWarn(
						CDSExtensionsProvider.class,
						"found ealire plugins with similar info (datasourcesubtype or other expected unique plug-in attribute's value are same). plug-in would be removed...");
				return false;
			} else {
				cdsExtnDescriptors.add(newDesc);
			}
		} else {
			CDSLogHelper
			.logWarn(
					CDSExtensionsProvider.class,
					"found duplicate plugins (datasourcesubtype or other expected unique plug-in attribute's value are same). both the plug-ins should be removed...");
			duplicateCDSExtnDescriptors.add(newDesc);
			cdsExtnDescriptors.remove(newDesc);
			return false;
		}

		return true;
	}
	
	// Return the details of the plugin.
	public synchronized CDSExtensionBootstrapInfo<S> getExtensionBootstrapInfo(Class<?> clientClass, CDSExtensionBaseDetails<S> extnDetails) {
		// Returns the set's own stored element rather than the argument, since the stored one
		// carries the loader, class path and instance set when it was registered. The contains
		// check skips the scan when nothing matches, and null is returned then.
		if (this.cdsExtnDescriptors != null && this.cdsExtnDescriptors.contains(extnDetails)) {
			for (CDSExtensionBaseDetails<S> curExtnDetails : this.cdsExtnDescriptors) {
				if (curExtnDetails != null && extnDetails.equals(curExtnDetails)) {
					CDSLogHelper.logDebug(this.getClass(), "extension found...");
					return curExtnDetails;
				}
			}
		}
		return null;
	}
	// Look up the cache and return the instance if found.
	public synchronized S getExtension(Class<?> clientClass,
			Class<S> extensionClass,
			CDSExtensionBaseDetails<S> extnDetails,
			boolean considerCache) {
		// Returns null when the details are not registered. With considerCache, a stored equal
		// record that already holds an instance is returned at once. Otherwise a new instance is
		// created, and it is saved on the stored record only if the cache scan found that record.
		S extensionInstance = null;

		if (this.cdsExtnDescriptors != null) {
			if (this.cdsExtnDescriptors.contains(extnDetails)) {
				CDSExtensionBaseDetails<S> bootStrapInfo = null;
				if(considerCache) {
					// If lookup in cache is requested, look in cache for available instance
					for (CDSExtensionBaseDetails<S> extnBootstrapInfo : this.cdsExtnDescriptors) {
						if (extnBootstrapInfo != null && extnDetails.equals(extnBootstrapInfo)) {
							CDSLogHelper.logDebug(this.getClass(), "extension details found...");
							bootStrapInfo = extnBootstrapInfo;
							extensionInstance = extnBootstrapInfo.getExtension();
							if (extensionInstance == null) {
								CDSLogHelper.logDebug(this.getClass(), "extension instance not found in cache...Will try to instantiate through provided details");
								// The scan goes on, but bootStrapInfo still points at this record,
								// so the new instance is stored on it further down.
								continue;
							}	
							return extensionInstance;
						}
					}
				}

				try {
					// Instantiate using locator and get the descriptor object.
					ClassLoader cLoader = extnDetails.getExtensionClassLoader();
					String clsName = extnDetails.getExtensionClassName();
					
					// Loader resolution order: the argument's loader, then one built from the
					// argument's class path and kept on the argument. After that come the stored
					// record's loader, one built from its class path and kept on the record, and
					// finally the client's own loader.
					if (cLoader == null) {
						URL[] cPath = extnDetails.getExtensionClassPath();
						if(cPath != null) {
							cLoader = new CDSPluginClassLoader(cPath, clientClass.getClassLoader());
							extnDetails.setExtensionClassLoader(cLoader);
						}
					} 
					// The stored record is consulted only when the argument lacks a loader or a
					// class name; if no stored record matches, null is returned without
					// instantiating.
					if(cLoader == null || clsName == null) {
						CDSExtensionBootstrapInfo<S> extnBootstrap = getExtensionBootstrapInfo(clientClass, extnDetails);
						if(extnBootstrap == null) {
							return null;
						}
						if(cLoader == null) {
							cLoader = extnBootstrap.getExtensionClassLoader();
							if(cLoader == null) {
								URL[] cPath = extnBootstrap.getExtensionClassPath();
								if(cPath != null) {
									cLoader = new CDSPluginClassLoader(cPath, clientClass.getClassLoader());
									extnBootstrap.setExtensionClassLoader(cLoader);
								} else {
									cLoader = clientClass.getClassLoader();
								}
							}
						}
						if(clsName == null) {
							clsName = extnBootstrap.getExtensionClassName();
						}
					}
					
					// Here the provider's own class is passed as the client class, while init
					// passes the caller's class.
					CDSExtensionLocator<S> locator = new CDSExtensionLocator<S>();
					// Instantiate the extension using the default constructor
					extensionInstance = locator.instantiateExtension( 
							extensionClass, clsName, cLoader, this.getClass(),
							this.useSeparateClassLoader);

					if(bootStrapInfo != null) {
						// store the reference of new instance
						bootStrapInfo.setExtension(extensionInstance);
					}
				} catch (Throwable e) {
					// Any failure, including errors thrown while loading the class, ends with null
					// and caches nothing.
					CDSLogHelper.logError(
							this.getClass(),
							"unable to create the new extension instance in the dedicated ClassLoader with "
							+ "Default Constructor",
							e);
					return null;
				}
			}
		}
		return extensionInstance;
	}

	/**
	 * The instance is always set on the argument first. With insertExtn and no equal stored
	 * record, any record equal to a probe built from only name, version and data source type is
	 * removed before the argument is added. Otherwise an absent argument is simply added, and a
	 * present one has its instance copied onto every equal stored record.
	 */
	public synchronized void setExtension(Class<?> clientClass, CDSExtensionBaseDetails<S> extnDetails, 
			S extensionInstance, boolean insertExtn) {
		extnDetails.setExtension(extensionInstance);
		// If insert extension is requested 
		if(insertExtn && !this.cdsExtnDescriptors.contains(extnDetails)) {
			// create the extn details with only name, version and data source type. it is used
			// to remove the plugin record from set, in case if it exists.
			CDSExtensionBaseDetails<S> extnBootstrapInfo = new CDSExtensionBaseDetails<S>(
					extnDetails.getName(), extnDetails.getVersion(), extnDetails.getDataSourceType());
			if(this.cdsExtnDescriptors.contains(extnBootstrapInfo)) {
				this.cdsExtnDescriptors.remove(extnBootstrapInfo);
			}
			this.cdsExtnDescriptors.add(extnDetails);
		} else {
			if(!cdsExtnDescriptors.contains(extnDetails)) {
				this.cdsExtnDescriptors.add(extnDetails);
			} else {
				// update the instance details directly in the master collection
				for (CDSExtensionBaseDetails<S> extnBootstrapInfo : this.cdsExtnDescriptors) {
					if (extnBootstrapInfo != null && extnBootstrapInfo.equals(extnDetails)) {
						CDSLogHelper.logDebug(this.getClass(), "extension found...");
						extnBootstrapInfo.setExtension(extensionInstance);
					}
				}
			}
		}
	}

	/**
	 * Removes only an equal registered record; a missing one is logged, and a null argument is
	 * passed over without a log. The duplicate set is not touched, so a collision recorded earlier
	 * still blocks re-registration of an equal record.
	 */
	public synchronized void removeExtension(Class<?> clientClass,
			CDSExtensionBaseDetails<S> extnDetails) {
		if (this.cdsExtnDescriptors.contains(extnDetails)) {
			this.cdsExtnDescriptors.remove(extnDetails);
		} else {
				if(extnDetails != null) {
					CDSLogHelper.logWarn(
							CDSExtensionsProvider.class, 
							"extension was not found "
							+ "in loaded set...."
							+ extnDetails.getName() 
							+ ", " + extnDetails.getDataSourceType()
							+ ", " + extnDetails.getVersion());				
				}
		}
	}
	
	/**
	 * Clears both sets, including the record of collisions, so records once rejected as duplicates
	 * can be registered again.
	 */
	public synchronized void removeExtensions(Class<?> clientClass,
			CDSExtensionBaseDetails<S> extnDetails) {
		CDSLogHelper.logDebug(this.getClass(), "removing all extensions...");
		this.duplicateCDSExtnDescriptors.clear();
		this.cdsExtnDescriptors.clear();
	}
}
