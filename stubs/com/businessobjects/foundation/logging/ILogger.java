package com.businessobjects.foundation.logging;

/**
 * Stand-in for the host's logging API, which no registry serves: only the members that
 * CDSLogHelper calls. LoggerManager hands out an implementation that writes through
 * java.util.logging.
 */
public interface ILogger {

	public boolean isDebugEnabled();

	public void debug(String aMessage);

	public boolean isInfoEnabled();

	public void info(String aMessage);

	public boolean isWarnEnabled();

	public void warn(String aMessage);

	public boolean isErrorEnabled();

	public void error(String aMessage);

	public void error(String aMessage, Throwable aException);
}
