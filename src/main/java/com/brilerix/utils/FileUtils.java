/*
 * Static helpers for files on local storage and behind content URIs: resolving a Uri to a path,
 * hiding hidden entries, formatting and summing sizes, clearing a directory tree, choosing a MIME
 * type or a list icon from the extension, launching a viewer, and reading, writing and copying
 * text or bytes. The methods keep no mutable state of their own. The extension table is filled
 * once in the static block and read only by getMIMEType, which openFile uses to type its view
 * intent. Many of the I/O methods catch exceptions, print them and return a neutral value such as
 * null, 0, -1 or an empty string instead of throwing.
 */
package com.brilerix.utils;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.brilerix.R;
import com.brilerix.application.BrilerixApplication;
import com.brilerix.ticommon.tiutil.TiUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.util.HashMap;

public class FileUtils {

    /**
     * Keys are lower-case extensions with the leading dot, in the form getMIMEType cuts them
     * (".pdf", not "pdf"). The table is filled once below and only read afterwards.
     */
    private final static HashMap<String, String> _map = new HashMap<String, String>();
    static {
        _map.put(".3gp", "video/3gpp");
        _map.put(".apk", "application/vnd.android.package-archive");
        _map.put(".asf", "video/x-ms-asf");
        _map.put(".avi", "video/x-msvideo");
        _map.put(".bin", "application/octet-stream");
        _map.put(".bmp", "image/bmp");
        _map.put(".c", "text/plain");
        _map.put(".class", "application/octet-stream");
        _map.put(".conf", "text/plain");
        _map.put(".cpp", "text/plain");
        _map.put(".doc", "application/msword");
        _map.put(".docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        _map.put(".xls", "application/vnd.ms-excel");
        _map.put(".xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        _map.put(".exe", "application/octet-stream");
        _map.put(".gif", "image/gif");
        _map.put(".gtar", "application/x-gtar");
        _map.put(".gz", "application/x-gzip");
        _map.put(".h", "text/plain");
        _map.put(".htm", "text/html");
        _map.put(".html", "text/html");
        _map.put(".jar", "application/java-archive");
        _map.put(".java", "text/plain");
        _map.put(".jpeg", "image/jpeg");
        _map.put(".jpg", "image/jpeg");
        _map.put(".js", "application/x-javascript");
        _map.put(".log", "text/plain");
        _map.put(".m3u", "audio/x-mpegurl");
        _map.put(".m4a", "audio/mp4a-latm");
        _map.put(".m4b", "audio/mp4a-latm");
        _map.put(".m4p", "audio/mp4a-latm");
        _map.put(".m4u", "video/vnd.mpegurl");
        _map.put(".m4v", "video/x-m4v");
        _map.put(".mov", "video/quicktime");
        _map.put(".mp2", "audio/x-mpeg");
        _map.put(".mp3", "audio/x-mpeg");
        _map.put(".mp4", "video/mp4");
        _map.put(".mpc", "application/vnd.mpohun.certificate");
        _map.put(".mpe", "video/mpeg");
        _map.put(".mpeg", "video/mpeg");
        _map.put(".mpg", "video/mpeg");
        _map.put(".mpg4", "video/mp4");
        _map.put(".mpga", "audio/mpeg");
        _map.put(".msg", "application/vnd.ms-outlook");
        _map.put(".ogg", "audio/ogg");
        _map.put(".pdf", "application/pdf");
        _map.put(".png", "image/png");
        _map.put(".pps", "application/vnd.ms-powerpoint");
        _map.put(".ppt", "application/vnd.ms-powerpoint");
        _map.put(".pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
        _map.put(".prop", "text/plain");
        _map.put(".rc", "text/plain");
        _map.put(".rmvb", "audio/x-pn-realaudio");
        _map.put(".rtf", "application/rtf");
        _map.put(".sh", "text/plain");
        _map.put(".tar", "application/x-tar");
        _map.put(".tgz", "application/x-compressed");
        _map.put(".txt", "text/plain");
        _map.put(".wav", "audio/x-wav");
        _map.put(".wma", "audio/x-ms-wma");
        _map.put(".wmv", "audio/x-ms-wmv");
        _map.put(".wps", "application/vnd.ms-works");
        _map.put(".xml", "text/plain");
        _map.put(".z", "application/x-compress");
        _map.put(".zip", "application/x-zip-compressed");
        _map.put("", "*/*");
    }
    /**
     * A content URI is resolved by querying the provider's "_data" column and returning its first
     * row. A file URI gives its path directly. Any other scheme, an empty result, a missing column
     * or any exception during the query gives null.
     */
    public static String getPath(Context context, Uri uri) {
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = {"_data"};
            Cursor cursor = null;

            try {
                // A null cursor makes the next line throw, and the catch turns that into a null
                // result.
                cursor = context.getContentResolver().query(uri, projection,null, null, null);
                int column_index = cursor.getColumnIndexOrThrow("_data");
                if (cursor.moveToFirst()) {
                    return cursor.getString(column_index);
                }
            } catch (Exception e) {
                // Eat it
            } finally {
                // Closed in finally so the cursor is released both on the early return from the
                // first row and after a failure.
                if (cursor != null) cursor.close();
            }
        } else if ("file".equalsIgnoreCase(uri.getScheme())){
            return uri.getPath();
        }

        return null;
    }

    /**
     * Each call returns a new filter for listFiles that keeps every entry File.isHidden reports as
     * not hidden.
     */
    public static FileFilter getFileFilter() {
        FileFilter _filter = new FileFilter() {
            @Override
            public boolean accept(File file) {
                return !file.isHidden();
            }
        };

        return _filter;
    }

    /**
     * Picks the largest binary unit that fits and prints two decimals with the "#.00" pattern.
     * Zero is special-cased as "0B" because that pattern would print ".00". Examples: 512 gives
     * "512.00B", 1536 gives "1.50KB", 1572864 gives "1.50M" and 1610612736 gives "1.50G".
     */
    public static String FormatFileSize(long size) {
        double d = 0;
        String unit = "";
        String value = "";
        DecimalFormat df = new DecimalFormat("#.00");

        if (size == 0) {
            value = "0B";
        } else {
            // The thresholds are 1024, 1024 squared and 1024 cubed. A negative size also falls
            // into this first branch and is printed in bytes.
            if (size < 1024) {
                d = size;
                unit = "B";
                value = df.format(d) + unit;
            } else if (size < 1048576) {
                d = size / 1024.0d;
                unit = "KB";
                value = df.format(d) + unit;
            } else if (size < 1073741824) {
                d = size / (1024.0d * 1024.0d);
                unit = "M";
                value = df.format(d) + unit;
            } else {
                d = size / (1024.0d * 1024.0d * 1024.0d);
                unit = "G";
                value = df.format(d) + unit;
            }
        }

        return value;
    }

    /**
     * 递归求取目录大小
     */
    public static long getFolderSize(File f) {
        long size = 0;

        try {
            // listFiles returns null for a non-directory or unreadable path. The resulting
            // NullPointerException is caught, so such input contributes 0, and an error part-way
            // through keeps the bytes already summed.
            File flist[] = f.listFiles();
            for (int i = 0; i < flist.length; i++) {
                // Subdirectories recurse, so the total is the sum of regular file lengths across
                // the whole tree; directory entries themselves add nothing.
                if (flist[i].isDirectory()) {
                    size = size + getFolderSize(flist[i]);
                } else {
                    size = size + flist[i].length();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return size;
    }

    /**
     * 递归方式 删除文件夹内的文件（目录本身保留）
     */
    public static void deleteFolder(File file) {
        try {
            // Only files are deleted. Each subdirectory is emptied by recursion but left in place,
            // so a tree of empty directories remains. The result of delete is ignored, so a file
            // that cannot be removed is skipped silently.
            File flist[] = file.listFiles();
            for (int i = 0; i < flist.length; i++) {
                if (flist[i].isDirectory()) {
                    deleteFolder(flist[i]);
                } else {
                    flist[i].delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the JDK's built-in file-name table rather than _map, so its answers can differ from
     * getMIMEType. It returns null for names that table does not know.
     */
    public static String getMimeType(String fileUrl) {
        FileNameMap fileNameMap = URLConnection.getFileNameMap();
        return fileNameMap.getContentTypeFor(fileUrl);
    }

    /**
     * Asks the system to view the file, with the type taken from getMIMEType. When no app accepts
     * the intent, startActivity throws and a short toast is shown instead.
     */
    public static void openFile(Context context, File file) {
        Intent intent = new Intent();

        // Required when the given context is not an Activity, because starting an activity from
        // such a context needs a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);

        String type = getMIMEType(file.getName());

        intent.setDataAndType(Uri.fromFile(file), type);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            BrilerixApplication.getInstance().shortToast("Can't open this file");
        }
    }

    public static String getMIMEType(String _File) {
        String type = "*/*";
        int dotIndex = _File.lastIndexOf(".");// 获取点号的下标值
        if (dotIndex < 0) {
            return type;
        }
        String end = _File.substring(dotIndex, _File.length()).toLowerCase();
        type = _map.get(end);
        if (type != null) {
            return type;
        }
        return "*/*";
    }

    /**
     * Works in two steps. First the extension is mapped to a type number; then the type numbers
     * are grouped into icon families (music, pdf, picture, slides, text, video, word, spreadsheet,
     * archive). Each family has one drawable for isDrive true and another for false. An unlisted
     * extension gets type -1 and the unknown-file icon.
     */
    public static int getImageResouse(String path, boolean isDrive) {
        int type = 0;
        // Without a dot, lastIndexOf returns -1, so the whole lower-cased path is compared. For
        // example, "Photo.JPG" gives "jpg", type 2 and the picture icon. This extension set is
        // separate from _map: "ico" and "rar" appear only here.
        String end = path.substring(path.lastIndexOf(".") + 1).toLowerCase();

        switch (end) {
            case "mp3": {
                type = 0;
                break;
            }
            case "pdf": {
                type = 1;
                break;
            }
            case "jpg": {
                type = 2;
                break;
            }
            case "gif": {
                type = 3;
                break;
            }
            case "png": {
                type = 4;
                break;
            }
            case "jpeg": {
                type = 5;
                break;
            }
            case "ico": {
                type = 6;
                break;
            }
            case "ppt": {
                type = 7;
                break;
            }
            case "pptx": {
                type = 8;
                break;
            }
            case "txt": {
                type = 9;
                break;
            }
            case "html": {
                type = 10;
                break;
            }
            case "wmv": {
                type = 11;
                break;
            }
            case "mpeg": {
                type = 12;
                break;
            }
            case "avi": {
                type = 13;
                break;
            }
            case "mp4": {
                type = 14;
                break;
            }
            case "doc": {
                type = 15;
                break;
            }
            case "docx": {
                type = 16;
                break;
            }
            case "xls": {
                type = 17;
                break;
            }
            case "xlsx": {
                type = 18;
                break;
            }
            case "zip": {
                type = 19;
                break;
            }
            case "rar": {
                type = 20;
                break;
            }

            default: {
                type = -1;
                break;
            }
        }

        int iconResId = 0;

        switch (type) {
            case 0: {
                iconResId = isDrive ? R.drawable.drive_ic_documentmusic_default : R.drawable.file_pic_music_default;
                break;
            }
            case 1: {
                iconResId = isDrive ? R.drawable.drive_ic_documentpdf_default : R.drawable.file_pic_pdf_default;
                break;
            }
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            {
                iconResId = isDrive ? R.drawable.drive_ic_documentpic_default : R.drawable.file_pic_pic_default;
                break;
            }
            case 7:
            case 8: {
                iconResId = isDrive ? R.drawable.drive_ic_documentppt_default : R.drawable.file_pic_ppt_default;
                break;
            }
            case 9:
            case 10: {
                iconResId = isDrive ? R.drawable.drive_ic_documenttxt_default : R.drawable.file_pic_txt_default;
                break;
            }
            case 11:
            case 12:
            case 13:
            case 14: {
                iconResId = isDrive ? R.drawable.drive_ic_documentvideo_default : R.drawable.file_pic_video_default;
                break;
            }
            case 15:
            case 16: {
                iconResId = isDrive ? R.drawable.drive_ic_documentw_default : R.drawable.file_pic_w_default;
                break;
            }
            case 17:
            case 18: {
                iconResId = isDrive ? R.drawable.drive_ic_documentx_default : R.drawable.file_pic_w_default;
                break;
            }
            case 19:
            case 20: {
                iconResId = isDrive ? R.drawable.drive_ic_zip_default : R.drawable.file_pic_zip_default;
                break;
            }
            default: {
                iconResId = isDrive ? R.drawable.drive_ic_documentunknow_default : R.drawable.file_pic_know_default;
                break;
            }
        }

        return iconResId;
    }

    /**
     * 根据路径写入文件信息
     *
     * @param str
     *            写入内容
     * @param path
     *            路径
     * @return 0参数为空；其余情况（成功或失败）均为-1
     */
    public static int writeToFile(String str, String path) {
        if (str == null || path == null) {
            return 0;
        }

        try {
            byte[] bytes = TiUtil.getBytes(str);

            // An existing file is deleted and recreated, so the write replaces the old content
            // rather than appending. The results of delete and createNewFile are not checked, so a
            // failure there surfaces when the stream is opened.
            File saveFile = new File(path);
            if (saveFile.exists()) {
                saveFile.delete();
            }

            saveFile.createNewFile();
            FileOutputStream fos = new FileOutputStream(path);
            try {
                fos.write(bytes);
            } finally {
                // Closed in finally so the descriptor is released even if write throws.
                fos.close();
            }
            return -1;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * 文件拷贝，目标文件已存在时不覆盖
     *
     * @param oldPath
     *            原始文件的路径
     * @param newPath
     *            拷贝的路径
     * @return 0成功或无需拷贝，-1原始文件不存在或出错
     */
    public static int copyFile(String oldPath, String newPath) {
        // This check runs before the try, so a null oldPath throws NullPointerException to the
        // caller instead of returning -1.
        if(oldPath.equals(newPath))
            return 0;

        try {
            int byteread;

            File old_file = new File(oldPath);
            File new_file = new File(newPath);

            if (old_file.exists()) {
                if (!new_file.exists()) {
                    InputStream inStream = new FileInputStream(oldPath);
                    FileOutputStream fs = null;
                    try {
                        // If opening the output fails, fs stays null and only the input is closed.
                        // The exception then reaches the outer catch, which returns -1.
                        fs = new FileOutputStream(newPath);
                        byte[] buffer = new byte[1024];
                        // Copies in 1024-byte chunks and writes only the count just read, so the
                        // last partial chunk carries no leftover bytes from the previous read.
                        while ((byteread = inStream.read(buffer)) != -1) {
                            fs.write(buffer, 0, byteread);
                        }
                    } finally {
                        // The nested finally still closes the output stream if closing the input
                        // throws.
                        try {
                            inStream.close();
                        } finally {
                            if (fs != null) fs.close();
                        }
                    }
                }
            } else {
                return -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }

        return 0;
    }

    /**
     * Appends the file's text to the caller's buffer one line at a time, each followed by "\n".
     * CR-LF endings therefore become LF, and a final newline is added even when the file has none.
     * A null or blank path leaves the buffer untouched. Open and read errors, including an
     * unsupported encoding name, are printed and swallowed, and lines appended before the error
     * stay in the buffer.
     */
    public static void readToBuffer(StringBuffer buffer, String filePath, String encode) throws IOException
    {
        if (filePath == null || filePath.trim().equals(""))
            return;

        InputStreamReader is = null;
        try
        {

            is = new InputStreamReader(new FileInputStream(filePath), encode);
            is.getEncoding();
            BufferedReader br = new BufferedReader(is);
            String line = br.readLine();
            while (line != null)
            {
                buffer.append(line).append("\n");
                line = br.readLine();
            }
            br.close();
            is.close();
        }
        catch (Exception e)
        {
            // A failing close here is the only way an IOException leaves the method.
            if(is != null) is.close();

            e.printStackTrace();
        }
    }

    /**
     * Returns the text collected by readToBuffer, or an empty string when the path is blank or the
     * file cannot be opened.
     */
    public static String readFile(String filePath, String encode) throws IOException
    {
        StringBuffer buffer = new StringBuffer();
        FileUtils.readToBuffer(buffer, filePath, encode);
        return buffer.toString();
    }

    /**
     * Reads an asset as text in the platform default charset and joins its lines with no
     * separator, so line breaks are lost: "a\nb" becomes "ab". Any failure, including a missing
     * asset, is printed and gives an empty string.
     */
    public static String getFromAssets(Context context,String fileName){
        BufferedReader bufReader = null;
        try {
            InputStreamReader inputReader = new InputStreamReader( context.getResources().getAssets().open(fileName) );
            bufReader = new BufferedReader(inputReader);
            String line="";
            String Result="";
            while((line = bufReader.readLine()) != null)
                Result += line;
            return Result;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bufReader != null) {
                try {
                    bufReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return "";
    }

    public static boolean exists(String filePath){
        File file = new File(filePath);

        return file.exists();
    }
}
