/*
 * Holds app-wide settings: environment flags, the server and domain fields that URL and path
 * builders read, a TLS socket factory, and helpers for storage paths, screen density, the
 * clipboard and the app version. Most path getters build a folder under the external storage root
 * keyed by REGISTER_DOMAIN and the logged-in user's id and create it through createDirectory, so
 * they touch the filesystem on each call. Because paths depend on LoginInfo and REGISTER_DOMAIN,
 * they should only be asked for after both are set.
 */
package com.brilerix.utils;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.squareup.okhttp.OkHttpClient;
import com.brilerix.application.BrilerixApplication;
import com.brilerix.im.model.LoginInfo;
import com.brilerix.models.TiCloudFileInfo;
import com.brilerix.ticommon.ticonnection.ssl.TiTLSKeyManager;
import com.brilerix.ticommon.tiutil.TiHelperHex;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.io.File;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class Consts {

    public static final int ENVIRONMENT = 0;

    public static final boolean LOG_TICOMMON_TRACE = false;

    public static String REGISTER_URL;
    public static String REGISTER_CHECK_PWD;
    public static String REGISTER_SET_PWD;
    public static String REGISTER_SMS_URL;
    public static String REGISTER_DOMAIN;
    public static String REGISTER_GET_KEY_URL;
    public static String IM_HOST_AND_PORT;
    public static String FILE_PREVIEW_BASE_URL;
    public static String PREFIX_EMOTION_GIF_URL;
    public static String PREFIX_FILE_URL;
    public static String PREFIX_THUMB_URL;

    /**
     * The base comes from the brilerix.navigator system property, falling back to the built-in
     * host; domain, app version and a fixed Android type are appended as query parameters.
     */
    public static String NAVIGATOR_URL() {
        return System.getProperty("brilerix.navigator", "https://nav.appvendor.example") + "/nav?domain=" + REGISTER_DOMAIN + "&ver=" + getVersionString(BrilerixApplication.getInstance()) +"&type=Android";
    }
    /**
     * Built once when the class is first loaded, which reads an asset through BrilerixApplication,
     * so the application instance must exist by then; it is null if building failed.
     */
    static private final SSLSocketFactory sslSocketFactory = getSocketFactory();

    /**
     * Custom trust managers come first in the combined array, followed by the platform defaults
     * that factory.init with a null KeyStore loads, so a server chain can match either the bundled
     * root or a system root. On an exception the trace is printed and whatever context was reached
     * is returned, possibly null.
     */
    private static SSLContext sslContextForTrustedCertificates(TrustManager[] certificates) {
        SSLContext context = null;
        try {
            context = SSLContext.getInstance("TLSv1.2");

            // 同时信任系统默认的证书
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            TrustManager[] managers = factory.getTrustManagers();
            TrustManager[] managers1 = new TrustManager[certificates.length + managers.length];

            for (int i = 0; i < certificates.length; i++) {
                managers1[i] = certificates[i];
            }

            for (int i = 0; i < managers.length; i++) {
                managers1[certificates.length + i] = managers[i];
            }

            context.init(null, managers1, new SecureRandom());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return context;
    }

    private static SSLSocketFactory getSocketFactory() {
        try {
            // The bundled root certificate asset becomes the custom trust managers; any failure
            // here or in building the context yields null.
            InputStream certificate = BrilerixApplication.getInstance().getResources().getAssets().open("files/root-cert.cer");
            TrustManager[] certificates = TiTLSKeyManager.createCRTTrustManagers(certificate);
            return sslContextForTrustedCertificates(certificates).getSocketFactory();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void setSslSocketFactory(OkHttpClient client) {
    }

    /**
     * Makes missing folders with mkdirs and, after a successful creation, an empty .nomedia file
     * named by appending to path, so path is expected to end with a separator; Android's media
     * scanner skips folders holding .nomedia. Returns false only when an exception is thrown.
     */
    private static boolean createDirectory(String path) {
        File file = new File(path);
        if (!file.exists() && !file.isDirectory()) {
            try {
                boolean requestResult = file.mkdirs();
                System.out.println(requestResult);
                if (requestResult) {
                    File nomedia = new File(path + ".nomedia");
                    nomedia.createNewFile();
                }
            } catch (Exception e) {
                System.out.println(file.toString());
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    public static String getExternalSdCardPath() {
        return StorageUtils.getExternalSdCardPath();
    }

    /**
     * Lives under the app's external cache dir, not the TimCube tree used by the other chat paths.
     */
    public static String getChatCacheDir(String name) {
        String cacheDir = BrilerixApplication.getInstance().getExternalCacheDir().getAbsolutePath() + "/chat/" + name + "/";
        createDirectory(cacheDir);
        return cacheDir;
    }

    public static String getDefaultPath() {
        return BrilerixApplication.getInstance().getFilesDir().getAbsolutePath() + "/userinfo/";
    }

    /**
     * This getter and getDefaultPath return the path without creating the folder.
     */
    public static String getDefaultDBPath() {
        return BrilerixApplication.getInstance().getFilesDir().getAbsolutePath() + "/userinfo/" + REGISTER_DOMAIN + "/" + LoginInfo.getInstance().userId + "/";
    }

    /**
     * With domain d and user 7, getUserDataPath gives <storage>/TimCube/.d/7/ and
     * getUserCloudDriveImagePath gives <storage>/TimCube/.d/7/clouddrive/files/.
     */
    public static String getDataPath() {
        return getExternalSdCardPath() + "/TimCube/." + REGISTER_DOMAIN + "/";
    }

    public static String getLogPath() {
        return getExternalSdCardPath() + "/TimCube/.";
    }

    public static String getUserDataPath() {
        String userDataPath = getDataPath() + LoginInfo.getInstance().userId + "/";
        createDirectory(userDataPath);
        return userDataPath;
    }

    public static String getUserChatPath() {
        String chatPath = getDataPath() + LoginInfo.getInstance().userId + "/chat/";
        createDirectory(chatPath);
        return chatPath;
    }

    public static String getUserChatPath(String path) {
        String chatPath = getDataPath() + LoginInfo.getInstance().userId + "/chat/" + path + "/";
        createDirectory(chatPath);
        return chatPath;
    }

    public static String getUserLocalVoicePath() {
        return getChatCacheDir("/voice");
    }

    public static String getUserLocalImagePath() {
        String path = getUserChatPath("/images");
        createDirectory(path);
        return path;
    }

    public static String getUserLocalVideoPath() {
        return getChatCacheDir("/videos/");
    }

    public static String getUserAppTempPath() {
        String path = getUserAppUnZipPath() + "temp";
        createDirectory(path);
        return path;
    }

    public static String getUserAppUnZipPath() {
        String path = getUserDataPath() + "app/";
        createDirectory(path);
        return path;
    }

    public static String getUserCloudDriveImagePath() {
        String pathName = getUserDataPath() + "clouddrive/files/";
        createDirectory(pathName);
        return pathName;
    }

    public static String getUserCloudDriveTempPath() {
        String pathName = getUserDataPath() + "clouddrive/files/temp/";
        createDirectory(pathName);
        return pathName;
    }

    /**
     * Each mail id gets its own folder, with attachments in an others subfolder beneath it.
     */
    public static String getUserMailFilePath(Long mailId) {
        String pathName = getUserDataPath() + "mail/" + mailId + "/";
        createDirectory(pathName);
        return pathName;
    }

    public static String getUserMailAttachmentPath(Long mailId) {
        String pathName = getUserMailFilePath(mailId) + "others/";
        createDirectory(pathName);
        return pathName;
    }

    public static String getUserMailFileTempPath() {
        String pathName = getUserDataPath() + "mail/temp/";
        createDirectory(pathName);
        return pathName;
    }

    /**
     * Converts dp to pixels, truncating: density 2.75 and 10 dp give 27.
     */
    public static int getDensity(Context context, int densityDpi) {
        float density  = context.getResources().getDisplayMetrics().density;
        return (int)(density * densityDpi);
    }

    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }


    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    public static void ClipBoardHelper(Context context, String copyStr) {
        // Before Honeycomb only the older text clipboard exists; both branches then show the same
        // confirmation toast.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            ClipData clip = ClipData.newPlainText("TimCube", copyStr);
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(clip);
        } else {
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(copyStr);
        }
        BrilerixApplication.getInstance().shortToast("已复制");
    }

    public static String getUserTempThumbPath(){
        return getUserChatPath("temp/thumb");
    }

    /**
     * The name is built from the whole converted object as hex, not from a single field.
     */
    public static String getFileInfoPath(TiCloudFileInfo fileInfo){

      return TiHelperHex.getHexString(TiObjectConverter.getBytes(fileInfo));

    }

    /**
     * Falls back to 0.0.1 when the package lookup fails.
     */
    public static String getVersionString(Context context) {
        String versionName = "0.0.1";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }
}
