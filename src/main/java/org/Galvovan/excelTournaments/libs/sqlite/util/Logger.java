/*
 * Declares the logging contract used by the sqlite utility code: a trace-level check,
 * parameterised trace and info messages, a plain warning, and three error overloads that carry a
 * throwable.
 */
package org.Galvovan.excelTournaments.libs.sqlite.util;

public interface Logger {

    boolean isTraceEnabled();

    void trace(String message, Object param1, Object param2);

    void info(String message, Object param1, Object param2);

    void warn(String message);

    void error(String message, Throwable throwable);

    void error(String message, Object param1, Throwable throwable);

    void error(String message, Object param1, Object param2, Throwable throwable);
}
