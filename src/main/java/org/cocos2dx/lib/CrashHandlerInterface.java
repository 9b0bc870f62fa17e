/*
 * Crash reporting contract: log lines, recorded exceptions and custom key-value pairs.
 */
package org.cocos2dx.lib;

public interface CrashHandlerInterface {
	public void crashLog(String msg);
	public void crashRecordException(Throwable t);
	public void crashSetCustomKey(String key, String value);
}
