/*
 * Logging contract with a single warning level that takes a tag and a message.
 */
package com.cyverio.base.log;

public interface ILogger {
    void warning(String tag, String message);
}
