/*
 * Builds a crash report when a thread throws an uncaught exception, writes it to a log file, and
 * then ends the process. uncaughtException prints the trace and calls handleException.
 * handleException joins three parts: the package version and every readable Build field from
 * collectDeviceInfo, the context's toString, and the stack trace. It writes the result under
 * Consts.getLogPath() plus "crash_log/" and returns it for logging. The process is killed and
 * exited only after the report is written.
 */
package com.brilerix.im.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.brilerix.utils.Consts;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {

	//程序的Context对象
    private Context act = null;
    String TAG = "Crash";
    /**
     * Supplies the readable time part of each crash file name.
     */
    private SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss");

    public DefaultExceptionHandler(Context act) {
        this.act = act;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        ex.printStackTrace();
        // handleException must finish before the kill below, because the file write happens inside
        // it.
        Log.e(TAG, handleException(ex));

        try {
            // Kills this process and then exits with status 1; any exception from either call is
            // swallowed, so the handler never throws.
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
        } catch (Exception e) {

        }
    }

    /**
     * 收集设备参数信息
     */
    public String collectDeviceInfo() {
    	Map<String, String> map = new HashMap<String, String>();
        try {
            PackageManager pm = act.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(act.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (pi != null) {
                String versionName = pi.versionName == null ? "null" : pi.versionName;
                String versionCode = pi.versionCode + "";
                map.put("versionName", versionName);
                map.put("versionCode", versionCode);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "an error occured when collect package info", e);
        }

        // Build's fields are static, so get(null) reads them; a field whose read fails or whose
        // value is null throws, and the per-field catch skips just that field.
        Field[] fields = Build.class.getDeclaredFields();
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                map.put(field.getName(), field.get(null).toString());
            } catch (Exception e) {
                Log.e(TAG, "an error occured when collect crash info", e);
            }
        }

        // HashMap order is undefined, so the key=value lines, each ending in CRLF, come out in no
        // fixed order.
        StringBuffer sb = new StringBuffer();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            sb.append(entry.getKey() + "=" + entry.getValue() + "\r\n");
        }

        return sb.toString();
    }

    /**
     * 自定义异常处理:收集错误信息并写入崩溃日志文件
     *
     * @param ex
     */
    private String  handleException(Throwable ex) {
    	StringBuffer sb = new StringBuffer();
    	sb.append(collectDeviceInfo());
    	sb.append(act);
    	sb.append("\r\n");
    	StringWriter info = new StringWriter();
        PrintWriter printWriter = new PrintWriter(info);
        ex.printStackTrace(printWriter);
        sb.append(info);
        sb.append("\r\n");
        long timestamp = System.currentTimeMillis();
        String time = formatter.format(timestamp);
        // Adds the raw millisecond count after the formatted time, so two crashes within the same
        // second still get different file names.
        String fileName = "crash-" + time + "-" + timestamp + ".log";

        try {
        	String logPath =  Consts.getLogPath()+"crash_log/";
        	createDirectory(logPath);
            // "rwd" mode writes file content through to storage synchronously, so the report
            // survives the process kill that follows.
            RandomAccessFile randomAccessFile = new RandomAccessFile(logPath +fileName,"rwd");
            randomAccessFile.write(sb.toString().getBytes("UTF-8"));
            Log.e(TAG, sb.toString());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return sb.toString();
    }
    
	private boolean createDirectory(String path) {
		File file = new File(path);
		// Creates the directory and any missing parents only when nothing exists at the path; it
		// returns false only if mkdirs throws.
		if (!file.exists() && !file.isDirectory()) {
			try {
			    file.mkdirs();
			} catch (Exception ex) {
			    Log.e(TAG, file.toString());
			    ex.printStackTrace();
			    return false;
			}
		}
		return true;
	}
}
