package com.businessobjects.foundation.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the host's logging API, which no registry serves: hands each call on to a
 * java.util.logging logger named after the class, whose level decides what is written.
 */
public class LoggerManager {

	public static ILogger getLogger(Class<?> aClass)
	{
		final String name = aClass.getName();
		final Logger logger = Logger.getLogger(name);
		return new ILogger() {

			public boolean isDebugEnabled()
			{
				return logger.isLoggable(Level.FINE);
			}

			public void debug(String aMessage)
			{
				logger.logp(Level.FINE, name, null, aMessage);
			}

			public boolean isInfoEnabled()
			{
				return logger.isLoggable(Level.INFO);
			}

			public void info(String aMessage)
			{
				logger.logp(Level.INFO, name, null, aMessage);
			}

			public boolean isWarnEnabled()
			{
				return logger.isLoggable(Level.WARNING);
			}

			public void warn(String aMessage)
			{
				logger.logp(Level.WARNING, name, null, aMessage);
			}

			public boolean isErrorEnabled()
			{
				return logger.isLoggable(Level.SEVERE);
			}

			public void error(String aMessage)
			{
				logger.logp(Level.SEVERE, name, null, aMessage);
			}

			public void error(String aMessage, Throwable aException)
			{
				logger.logp(Level.SEVERE, name, null, aMessage, aException);
			}
		};
	}
}
