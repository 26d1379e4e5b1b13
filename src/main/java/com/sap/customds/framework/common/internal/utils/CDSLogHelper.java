/*
 * Static helpers that look up the logger for the caller's class on each call and write the message
 * only when that level is enabled. Callers pass a class instead of keeping a logger of their own.
 */
package com.sap.customds.framework.common.internal.utils;

import com.businessobjects.foundation.logging.ILogger;
import com.businessobjects.foundation.logging.LoggerManager;

public class CDSLogHelper {
	
	/**
	 * Static synchronized, so it locks the class object: concurrent callers take turns only for
	 * this lookup, and the write itself runs outside the lock.
	 */
	private static final synchronized ILogger get(Class<?> aClass)
	{
		return LoggerManager.getLogger(aClass);
	}
	
	public static void logDebug(final Class<?> aClass, final String aMessage)
	{
		ILogger log = get(aClass);
		if (log.isDebugEnabled())
		{
			log.debug(aMessage);
		}
	}
	
	public static void logInfo(final Class<?> aClass, final String aMessage)
	{
		ILogger log = get(aClass);
		if (log.isInfoEnabled())
		{
			log.info(aMessage);
		}
	}
	
	public static void logWarn(final Class<?> aClass, final String aMessage)
	{
		ILogger log = get(aClass);
		if (log.isWarnEnabled())
		{
			log.warn(aMessage);
		}
	}
	
	public static void logError(final Class<?> aClass, final String aMessage)
	{
		ILogger log = get(aClass);
		if (log.isErrorEnabled())
		{
			log.error(aMessage);
		}
	}

	/**
	 * Same as the two-argument form, but hands the throwable to the logger so its trace is
	 * recorded with the message.
	 */
	public static void logError(final Class<?> aClass, final String aMessage, final Throwable aException)
	{
		ILogger log = get(aClass);
		if (log.isErrorEnabled())
		{
			log.error(aMessage, aException); 
		}
	}
}
