package com.sap.customds.framework.common.internal.utils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.jar.Manifest;

public class CDSUtility
{
	/**
	 * Prefix in a path that is replaced by the shared classes folder.
	 */
	public static final String COMMON_CLASSES_DIR_PREFIX = "$(SHARED_CLASSES_DIR)";

	public static final String BOBJ_SHARED_CLASSES_DIR = "bo_cluster.common_classes_dir";

	public static final String BOE_SHARED_CLASSES_DIR = "boe.common.dir";

	public static final String SERVICES_PATH = "META-INF/services/";

	public static final String MANIFEST_MODULE_PATH = "MODULE-PATH";

	public static final String MODULE_PATH_SEPARATOR = ";";

	/**
	 * Subfolder of the shared classes folder under which internalResolve places relative
	 * MODULE-PATH entries.
	 */
	public static final String CDPPluginFolder = "PersonalDPPlugins";

	
	private static final String COMMENT_INDICATOR = "#";
	private static final String TAB = "\t";
	
	private static final String JAR_EXT = ".jar";
	
	private static final Character DOT = '.';
	
	/**
	 * Java literals: DBL_SLASH is two backslashes, REGEX_DBL_SLASH the regex matching them,
	 * REGEX_SLASH the replaceAll replacement for one backslash, since a backslash escapes in
	 * replacement text.
	 */
	private static final String DBL_SLASH = "\\\\";
	private static final String REGEX_DBL_SLASH = "\\\\\\\\";
	private static final String DBL_FWD_SLASH = "//";
	private static final String REGEX_SLASH = "\\\\";
	private static final String FWD_SLASH = "/";
	private static final String SLASH = "\\";

	/**
	 * Adds the file separator to end of the file path. With that client of this method need not add the file separator at end, while appending file
	 * to folder URL. The File-Separator appended at end is File.separator.
	 *
	 * @param aFolderPath folder path to which end file separator has to be added
	 * @return String representing the modified folder path with File separator appended at end
	 */
	public static String resolveFolderPath(final String aFolderPath)
	{
		String folderPath = aFolderPath;
		if (folderPath != null)
		{
			// Null and empty are returned unchanged, so an empty folder never becomes a root path.
			// Either slash counts as a terminator on any platform; "/opt/shared" becomes
			// "/opt/shared/" on Unix.
			if ((folderPath.length() > 0) && (!folderPath.endsWith(SLASH)) && (!folderPath.endsWith(FWD_SLASH)))
			{
				folderPath = folderPath + File.separator;
			}
		}
		return folderPath;
	}

	/**
	 * Resolves the path with fully qualified path. That is resolves the path with shared classes folder for the processing node.
	 *
	 * @param aPath
	 * @param aRuntimeInfo
	 * @return a String representing the fully qualified path.
	 */
	public static String resolvePath(final String aPath, final CDSRuntimeInfo aRuntimeInfo)
	{
		String resolvedpath = "";
		String commonClassFolderPath = "";
		// aPath and aRuntimeInfo must not be null.
		int index = aPath.indexOf(COMMON_CLASSES_DIR_PREFIX);
		if (index == -1) // the value does not contain shared classes dir
		{
			return aPath;
		}
		else
		{
			  // The prefix is replaced only at the very start; elsewhere the path is returned
			  // unchanged.
			  if(!aPath.startsWith(COMMON_CLASSES_DIR_PREFIX))
			  {
				  CDSLogHelper.logDebug(CDSUtility.class, "path not as per specification....");
				  return aPath;
			  }
		}
		
		String commonClassesDir = aRuntimeInfo.getSharedClassesDir();
		commonClassesDir = resolveFolderPath(commonClassesDir);
		if(null != commonClassesDir)
		{
			commonClassFolderPath = commonClassesDir;
		}
		else
		{
			CDSLogHelper.logWarn(CDSUtility.class, "shared classes folder could not be found...");
			return aPath;
		}
		
		StringBuffer fullPath = new StringBuffer(commonClassFolderPath);
		// With shared folder "/opt/shared": "$(SHARED_CLASSES_DIR)lib/a.jar" gives
		// "/opt/shared/lib/a.jar"; the bare prefix gives "/opt/shared/".
		if (index + COMMON_CLASSES_DIR_PREFIX.length() < aPath.length())
		{
			String remainingPath = aPath.substring(index + COMMON_CLASSES_DIR_PREFIX.length());
			// A second prefix returns the remainder after the first, not the original path:
			// "$(SHARED_CLASSES_DIR)a$(SHARED_CLASSES_DIR)b" gives "a$(SHARED_CLASSES_DIR)b".
			if(remainingPath.indexOf(COMMON_CLASSES_DIR_PREFIX) > -1)
			{
				CDSLogHelper.logDebug(CDSUtility.class, "path not as per specification....");
				return remainingPath;
			}
			else
			{
				fullPath.append(remainingPath);
			}
			
		}
		resolvedpath = fullPath.toString();
		return resolvedpath;
	}
	
	/**
	 * Returns the stack trace of aException as a string, or an empty string if aException is null or printing fails.
	 *
	 * @param aException
	 * @return the printed stack trace
	 */
	public static String getStackTraceAsString(final Throwable aException)
    {
		if (null == aException)
		{
			return "";
		}
		else
		{
			String stackTrace = "";
			try
			{
				ByteArrayOutputStream streamE = new ByteArrayOutputStream();
				aException.printStackTrace(new PrintStream(streamE));
				streamE.flush();
				stackTrace = new String(streamE.toByteArray(),"UTF-8");
			}
			catch(Throwable t)
			{
				t.printStackTrace();
			}
			
			return stackTrace;
		}
    }

	/**
	 * Get ClassLoader for current thread. 
	 * If this fails then use the ClassLoader that loaded the instance of the class specified by aRequestingClass
	 *  
	 * @param aRequestingClass - Class for which ClassLoader has to be obtained in case getting ClassLoader for currentThread fails. 
	 * @return the ClassLoader for currentThread or ClassLoader for aRequestingClass if current failes.
	 */
	public static ClassLoader getCurrentThreadContextClassLoader(final Class<?>  aRequestingClass)
	{
		// aRequestingClass must not be null: a failing fallback dereferences it in its error
		// message.
		ClassLoader loader = null;

		try
		{
			loader = Thread.currentThread().getContextClassLoader();
		}
		catch(SecurityException se)
		{
			CDSLogHelper.logWarn(aRequestingClass, "SecurityException occurred while trying to get the currentThread " +
										"ContextClassLoader -  " + se.getMessage());
		}
		catch(Throwable t)
		{
			CDSLogHelper.logError(aRequestingClass, "An error occurred while trying to get the currentThread " +
										"ContextClassLoader", t);
		}

		// Falls back when the context loader is unset or could not be read.
		if(null == loader)
		{
			try
			{
				loader = aRequestingClass.getClassLoader();
			}
			catch(SecurityException se)
			{
				CDSLogHelper.logWarn(aRequestingClass, "SecurityException occurred while trying to get the " +
											"ClassLoader for " + aRequestingClass.getName() + " -  " + se.getMessage());
			}
			catch(Throwable t)
			{
				CDSLogHelper.logError(aRequestingClass, "An error occurred while trying to get the ClassLoader " +
												"for " + aRequestingClass.getName(), t);
			}
		}

		// May still be null, since getClassLoader returns null for classes loaded by the bootstrap
		// loader.
		return loader;
	}

	/**
	 * Set ClassLoader for current thread. 
	 * 
	 * @param aClassLoader - ClassLoader that needs to be set as context class loader.
	 * @param aRequestingClass - Class that requests for setting the ClassLoader.
	 */
	public static void setCurrentThreadContextClassLoader(final ClassLoader aClassLoader, final Class<?> aRequestingClass)
	{
		// Null is ignored, so this method never clears the context loader.
		if(null == aClassLoader)
		{
			return;
		}
		// Failures are logged, not thrown; the caller cannot tell whether the loader was set.
		try
		{
			Thread.currentThread().setContextClassLoader(aClassLoader);
		}
		catch(SecurityException se)
		{
			CDSLogHelper.logWarn(aRequestingClass, "SecurityException occurred while trying to set the " +
					"currentThread ContextClassLoader -  " + se.getMessage());
		}
		catch(Throwable t)
		{
			CDSLogHelper.logError(aRequestingClass, "An error occurred while trying to set the " +
					"currentThread ContextClassLoader", t);
		}
	}
	
	/**
	 * Returns the Locale object of the string representation passed ex: en_US or en-US 
	 * Both '-' and '_' are accepted as separator between language and country.
	 * This method does not do any validation on the string parameter passed. Also if parameter is null the default Locale
	 * is returned. 
	 * 
	 * @param aLanguage String representing the language in either format en-US or en_US or en-us etc or only language part en.
	 * @return Locale object for the language and country passed on as string.
	 */
	public static Locale getLocale(final String aLanguage)
	{
		Locale locale = null;

		if(null == aLanguage)
		{
			locale = Locale.getDefault();
		}
		else
		{
			// Split at the first separator only: "en-US" gives "en" and "US", "zh_Hant_TW" gives
			// "zh" and "Hant_TW". An empty string gives the root locale, not the default.
			String language = aLanguage.replace('-', '_');
			String country = "";

			int index = language.indexOf('_');

			if(index != -1)
			{
				country = language.substring(index+1);
				language = language.substring(0, index);
			}

			locale = new Locale(language, country);
		}

		return locale;
	}

	/**
	 * Get the list of jars in the folder pointed by aPath. 
	 *
	 * @param aPath String representing the path from which the jars have to be found.
	 * @return List of Jars found in the path. Note as of now this will not search in child folders.
	 */
	public static List<File> getListofJars(final String aPath)
	{
		//get file of given folder
		List<File> jarFiles = new ArrayList<File>();
		
		if(null != aPath)
		{
			File directory = new File(aPath);

			// A null, missing or non-directory path yields an empty list, never null.
			if(directory.exists() && directory.isDirectory())
			{
				File[] files = directory.listFiles(new FileFilter(){

					@Override
					public boolean accept(File aPathname)
					{
						//filter
						return (aPathname.isFile() && aPathname.getName().toLowerCase().endsWith(JAR_EXT));
					}});


				// listFiles gives no guaranteed order, so the list order depends on the file
				// system.
				if (files != null)
					for (File file : files)
					{
						jarFiles.add(file);
					}
			}
			else
			{
				CDSLogHelper.logWarn(CDSUtility.class, "specified path does not exist or is not a directory...");
			}
		}
		return jarFiles;
	}

	/**
	 * From the BufferedReader containing the data check for comments, commented lines and trim accordingly.
	 * Check if the line is valid class name. 
	 *
	 * 
	 * @param aBReader Fully formed BufferedReader from which the class name has to be parsed. 
	 * @return array of class names in the reader.
	 * @throws Exception
	 */
	private static String[] parseClassName(final BufferedReader aBReader) throws Exception
	{
		List<String> classNames = null;
		String line = null;
		
		classNames = new ArrayList<String>();
		
		while ((line = aBReader.readLine()) != null)
		{
			// remove string after COMMENT_INDICATOR in a line
			int commentIndex = line.indexOf(COMMENT_INDICATOR);
			// Everything from the first '#' is dropped: "com.x.Impl # note" becomes "com.x.Impl".
			if (commentIndex > -1)
			{
				line = line.substring(0, commentIndex);
			}
			// trim the line
			line = line.trim();
			// skip empty lines, then check for invalid combinations in the remaining lines.
			if (line.length() != 0)
			{
				// trim already removed outer tabs, so only a tab inside a name lands here; one bad
				// line rejects the whole file.
				if (line.indexOf(TAB) > -1)
				{
					throw new Exception("tab is illegal");// tab is illegal
				}
				else
				{
				    //now check if the line is a fully qualified Java identifier or not and then decide on the same.
				    int codePoint = line.codePointAt(0);
					// Checks characters only: an identifier start, then identifier parts or dots.
					// "a b" fails, but "a..b" and "a." pass.
					if(!Character.isJavaIdentifierStart(codePoint))
					{
						throw new Exception("specified extension name is not proper");
					}
					
			        int n = line.length();
			        int j = Character.charCount(codePoint);
			        
			        while (j < n)
			        {
			            codePoint = line.codePointAt(j);
			            if(!Character.isJavaIdentifierPart(codePoint) && !(codePoint == DOT))
			            {
			            	throw new Exception("specified extension name is not proper");
			            }
			            // Steps by code point so supplementary characters are checked whole.
			            j += Character.charCount(codePoint); 
			        }
					
					// Duplicates are dropped; the first occurrence keeps its position.
					if(!classNames.contains(line))
					{
						classNames.add(line);
					}
				}
			}
		}

		return classNames.toArray(new String[classNames.size()]);
	}

	/**
	 * This method loads the extension implementation class names from this file and returns them.
	 * The file will be formed such that it lists the fully qualified implementation class which needs to be instantiated.
	 *
	 * Please note only one class name is read per line and also comment is only possibe with # in the same line not on next line.
	 *
	 * @param aUrl - URL points to file within the specified (with proper structure) in the jar of the extension.
	 * @return String[] in which names of the class are avaliable from the file passed as aUrl, or null on error
	 */
	public static String[] getExtnImplClassName(final URL aUrl)
	{
		String[] classNames = null;
		InputStream inStream = null;
		BufferedReader bReader = null;

		try
		{
			inStream = aUrl.openStream();
			bReader = new BufferedReader(new InputStreamReader(inStream, "UTF-8"));
			// Null on any read or format error, never a partial list; an empty or all-comment file
			// gives an empty array. aUrl must not be null.
			classNames = parseClassName(bReader);
		} catch (IOException ioe)
		{
			CDSLogHelper.logError(CDSUtility.class, "unable to get extension class name from configuration file: " + aUrl.toString(), ioe);
		} catch (Exception e)
		{
			CDSLogHelper.logError(CDSUtility.class, "configuration file not as per specification: " + aUrl.toString(), e);
		}
		finally
		{
			try
			{
				// Closing the reader also closes inStream; the second close covers a reader that
				// was never built.
				if(bReader != null)
				{
					bReader.close();
				}

				if (inStream != null)
				{
					inStream.close();
				}
			} catch (IOException io)
			{
				CDSLogHelper.logError(CDSUtility.class,"error while closing file: " + aUrl.toString(), io);
			}
		}
		return classNames;
	}

	/**
	 * This method gets the class path to be referenced by a URL class loader for loading the extension implementation.
	 *
	 * Additionally the MODULE-PATH attribute of the manifest will be parsed and all paths will be added to the class path.
	 *
	 * @param aURL1 the first class path in the class path array.
	 * @param aManifest Manifest from which the other class path entries are parsed.
	 * @param aRuntimeInfo runtime info providing the shared classes folder.
	 * @return URL array containing the elements of the classpath which has to be used for loading all required classes of the extension implementation.
	 */
	public static URL[] getExtnImplClassPath(final URL aURL1, final Manifest aManifest, final CDSRuntimeInfo aRuntimeInfo)
	{
		
		List<URL> tempURLs = null;
		
		tempURLs = new ArrayList<URL>();

		// aURL1 stays first, so it is searched before any module path; without a manifest or
		// MODULE-PATH it is the only entry.
		tempURLs.add(aURL1);
		
		if(aManifest != null)
		{
			String manifestPath = aManifest.getMainAttributes().getValue(MANIFEST_MODULE_PATH);
			if(manifestPath != null)
			{
				// StringTokenizer skips empty tokens, so ";;" adds nothing; tokens are not
				// trimmed, so "a.jar; b.jar" yields " b.jar".
				StringTokenizer st = new StringTokenizer(manifestPath, MODULE_PATH_SEPARATOR);
				while(st.hasMoreTokens())
				{
					String path = st.nextToken();
					//resolve the shared classes prefix, then get the URL of the file....
					path = resolvePath(path, aRuntimeInfo);
					try
					{
						URL pathURL = internalResolve(path, aRuntimeInfo);
						if (pathURL != null)
						{
							tempURLs.add(pathURL);
						}
					} 
					catch (MalformedURLException mfe)
					{
						// A malformed entry is logged and skipped; later entries are still added.
						CDSLogHelper.logError(CDSUtility.class, "unable to build the URL for: " + path, mfe);
					}
				}
			}
		}


		return tempURLs.toArray(new URL[tempURLs.size()]);
	}

	/**
	 * Resolve shared classes folder and build URL for the resource file pointed by aResource
	 * 
	 * @param aResource Resource for which the URL has to be generated.
	 * @param aRuntimeInfo runtime info providing the shared classes folder.
	 * @return Resolved URL pointing to the aResource
	 * @throws MalformedURLException
	 */
	private static URL internalResolve(final String aResource, final CDSRuntimeInfo aRuntimeInfo) throws MalformedURLException
	{
		if(null == aResource)
		{
			return null;
		}
		
		File relativeFile = new File(aResource);
		
		// Absolute paths are used as they are; a prefixed entry lands here when the shared folder
		// is absolute.
		if(relativeFile.isAbsolute())
		{
			return relativeFile.toURI().toURL();
		}
		
		String commonClassesDir = aRuntimeInfo.getSharedClassesDir();
		commonClassesDir = resolveFolderPath(commonClassesDir);

		if (commonClassesDir == null)
		{
			CDSLogHelper.logWarn(CDSUtility.class, "shared classes folder could not be found...");
			return relativeFile.toURI().toURL();
		}
		// Shared "/opt/shared/" and "lib/x.jar" give "/opt/shared/PersonalDPPlugins/lib/x.jar".
		// With an empty shared folder the path stays relative and toURI resolves it against the
		// working directory.
		StringBuffer buffer = new StringBuffer(commonClassesDir);
		
		buffer.append(CDPPluginFolder);
		buffer.append(File.separator);
		buffer.append(aResource);
		return (new File(buffer.toString())).toURI().toURL();
	}
	
	/**
	 * Remove double slashes "\\" and "//" from aPath
	 * @param aPath Path from which the double slash has to be removed.
	 * @return Modified path with double slashes removed
	 */
	public static String removeExtraSlash(final String aPath)
	{
		if(aPath == null)
		{
			return null;
		}
		
		String updPath = aPath;
		
		if(updPath.indexOf(DBL_SLASH) > -1)
		{
			updPath = updPath.replaceAll(REGEX_DBL_SLASH, REGEX_SLASH);
		}
		
		if(updPath.indexOf(DBL_FWD_SLASH) > -1)
		{
			updPath = updPath.replaceAll(DBL_FWD_SLASH, FWD_SLASH);
		}
		
		return updPath;
	}
}
