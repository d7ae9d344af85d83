/*
 * Per-class logger whose level, sink and file location are static and shared by every instance.
 * Each level method optionally appends a stack trace, then calls Output, which adds a header and
 * passes the record to the current sink. Output does not filter by level, so callers guard with
 * the Available checks.
 */
package com.brilerix.ticommon.titrace;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;

public class TiTracer {

	static public String _logFileURL;
	static public String _serviceName;

	private static TiTraceLevel _level = TiTraceLevel.Debug;
	private static TiTracerInterface _tracer = new TiTraceOutput();
	private static SimpleDateFormat dateTime;

	public static void initialize(TiTraceLevel level) {
		_level = level;
		setPrintToControl();
	}

	/**
	 * Sets the service name and log root before creating the file sink, because its writes build
	 * paths from these two statics.
	 */
	public static void initialize(TiTraceLevel level, String serviceSign, String saveURL) {
		_level = level;
		_serviceName = serviceSign;
		_logFileURL = saveURL;

		setWriteToFile();
	}

	public static void setTiTraceLevel(TiTraceLevel level) {
		_level = level;
	}

	public static void setWriteToFile() {
		_tracer = new TiTraceWriter();
	}

	public static void setPrintToControl() {
		_tracer = new TiTraceOutput();
	}

	public static void setTracerInterface(TiTracerInterface tracer) {
		_tracer = tracer;
	}

	public static void setLogFileURL(String logFileURL) {
		_logFileURL = logFileURL;
	}

	private String className;

	public static TiTracer create(Class<?> clazz) {
		return new TiTracer(clazz);
	}

	TiTracer(Class<?> clazz) {
		className = clazz.getSimpleName();
		synchronized (TiTracer.class) {
			dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		}
	}

	/**
	 * SimpleDateFormat is not thread-safe, so formatting holds the class lock that the constructor
	 * also uses.
	 */
	private String currentDateTime() {
		synchronized (TiTracer.class) {
			return dateTime.format(System.currentTimeMillis());
		}
	}

	/**
	 * Renders the full printStackTrace text, including any causes.
	 */
	private String getThrowableString(Throwable e) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		return sw.toString();
	}

	public void Debug(String msg, Throwable e) {
		Debug(msg + "\r\n" + getThrowableString(e));
	}

	public void Debug(Throwable e) {
		Debug(getThrowableString(e));
	}

	public void Debug(String msg) {
		Output(TiTraceLevel.Debug, msg);
	}

	public void Info(String msg, Throwable e) {
		Info(msg + "\r\n" + getThrowableString(e));
	}

	public void Info(Throwable e) {
		Info(getThrowableString(e));
	}

	public void Info(String msg) {
		Output(TiTraceLevel.Info, msg);
	}

	public void Warn(String msg, Throwable e) {
		Warn(msg + "\r\n" + getThrowableString(e));
	}

	public void Warn(Throwable e) {
		Warn(getThrowableString(e));
	}

	public void Warn(String msg) {
		Output(TiTraceLevel.Warn, msg);
	}

	public void Error(String msg, Throwable e) {
		Error(msg + "\r\n" + getThrowableString(e));
	}

	public void Error(Throwable e) {
		Error(getThrowableString(e));
	}

	public void Error(String msg) {
		Output(TiTraceLevel.Error, msg);
	}

	public void Critical(String msg, Throwable e) {
		Critical(msg + "\r\n" + getThrowableString(e));
	}

	public void Critical(Throwable e) {
		Critical(getThrowableString(e));
	}

	public void Critical(String msg) {
		Output(TiTraceLevel.Critical, msg);
	}

	/**
	 * The header holds timestamp, level, simple class name and calling thread name in brackets
	 * joined by dashes, then CRLF, the message and CRLF. The lock is per tracer instance, so
	 * different tracers can reach the shared sink at the same time.
	 */
	public synchronized void Output(TiTraceLevel level, String msg) {
		String dtime = currentDateTime();
		String slevel = level.toString();
		String cname = this.className;
		String tname = Thread.currentThread().getName();

		String logBuff = "[" + dtime + "]-[" + slevel + "]-[" + cname + "]-[" + tname + "]\r\n" + msg + "\r\n";

		_tracer.write(level, logBuff);
	}

	/**
	 * Each check is true when the configured level's value is at or below that level's value.
	 */
	public boolean DebugAvailable() {
		return TiTracer._level.getValue() <= TiTraceLevel.Debug.getValue();
	}

	public boolean InfoAvailable() {
		return TiTracer._level.getValue() <= TiTraceLevel.Info.getValue();
	}

	public boolean WarnAvailable() {
		return TiTracer._level.getValue() <= TiTraceLevel.Warn.getValue();
	}

	public boolean ErrorAvailable() {
		return TiTracer._level.getValue() <= TiTraceLevel.Error.getValue();
	}

	public boolean CriticalAvailable() {
		return TiTracer._level.getValue() <= TiTraceLevel.Critical.getValue();
	}

}
