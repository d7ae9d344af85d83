/*
 * Sets up a WebView to show an email body stored as a local HTML file and to serve the body's cid:
 * image references from attachment files. initEmailWebView installs the client first, then applies
 * the settings, and loads the file last, so every request the page makes passes through the
 * interceptors. Each cid: request is answered from the attachment list when one is given, and
 * otherwise from a file under attachmentPath that attachmentFile has checked. Any lookup that
 * fails falls back to the WebView's default handling.
 */
package com.brilerix.utils;

import android.os.Build;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brilerix.im.model.TiSendMailDataModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class TiWebViewUtil {
    /**
     * Joins attachmentPath and name by plain concatenation, then returns the file only if its
     * canonical path lies inside the directory part of attachmentPath. For example, "/data/mail/"
     * with "a.png" is accepted, while "../b.png" resolves to /data/b.png and throws.
     */
    private static File attachmentFile(String attachmentPath, String name) throws FileNotFoundException {
        File file = new File(attachmentPath + name);
        // Appending "x" makes getParentFile return the directory part of attachmentPath itself,
        // such as /data/mail for "/data/mail/". An empty attachmentPath has no parent, so the
        // current directory becomes the base.
        File base = new File(attachmentPath + "x").getParentFile();
        if (base == null) {
            base = new File(".");
        }
        try {
            String basePath = base.getCanonicalPath();
            // Without the trailing separator, a base of /data/mail would also accept
            // /data/mailbox/a.png.
            if (!basePath.endsWith(File.separator)) {
                basePath += File.separator;
            }
            if (file.getCanonicalPath().startsWith(basePath)) {
                return file;
            }
        } catch (IOException e) {
        }
        // This is reached both when the path falls outside the base and when canonicalisation
        // fails, so callers see a single exception type.
        throw new FileNotFoundException(name);
    }

    public static void initEmailWebView(WebView webView, String emailCharset, String emailHtmlBody, String attachmentPath, Runnable onWebViewReady, boolean enableJavascript, ArrayList<TiSendMailDataModel> attachmentList) {
        /* Load local HTML WebView */
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (onWebViewReady != null) {
                    onWebViewReady.run();
                }
            }

            // Both shouldInterceptRequest overloads share the same logic: WebView calls the String
            // form on older API levels and the WebResourceRequest form from API 21.
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                if (url.startsWith("cid:")) {
                    try {
                        if (attachmentList != null && attachmentList.size() > 0) {
                            // replace strips "cid:" to leave the bare content id. The attachment
                            // whose contentId matches is streamed from the path in its data field,
                            // and no match falls through to the default handling.
                            String contentId = url.replace("cid:", "");
                            for (TiSendMailDataModel attachment : attachmentList) {
                                if (attachment.contentId != null) {
                                    if (attachment.contentId.equals(contentId)) {
                                        String filePath = attachment.data;
                                        return new WebResourceResponse("image", emailCharset, new FileInputStream(filePath));
                                    }
                                }
                            }
                        } else {
                            File file = attachmentFile(attachmentPath, url.replace("cid:", ""));
                            return new WebResourceResponse("image", emailCharset, new FileInputStream(file));
                        }
                    } catch (FileNotFoundException e) {

                    }
                }
                // Returning the default result lets the WebView load non-cid URLs itself, along
                // with any cid: reference that could not be resolved.
                return super.shouldInterceptRequest(view, url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                if (url.startsWith("cid:")) {
                    try {
                        if (attachmentList != null && attachmentList.size() > 0) {
                            String contentId = url.replace("cid:", "");
                            for (TiSendMailDataModel attachment : attachmentList) {
                                if (attachment.contentId != null) {
                                    if (attachment.contentId.equals(contentId)) {
                                        String filePath = attachment.data;
                                        return new WebResourceResponse("image", emailCharset, new FileInputStream(filePath));
                                    }
                                }
                            }
                        } else {
                            File file = attachmentFile(attachmentPath, url.replace("cid:", ""));
                            return new WebResourceResponse("image", emailCharset, new FileInputStream(file));
                        }
                    } catch (FileNotFoundException e) {

                    }
                }
                return super.shouldInterceptRequest(view, request);
            }
        });

        /* WebView Settings */
        WebSettings webSettings = webView.getSettings();
        webView.requestFocusFromTouch();
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Pinch zoom from setBuiltInZoomControls stays on while the on-screen zoom buttons are
            // hidden. This method exists only from API 11.
            webSettings.setDisplayZoomControls(false);
        }
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.supportMultipleWindows();
        webSettings.setAllowFileAccess(true);
        webSettings.setNeedInitialFocus(true);
        webSettings.setJavaScriptEnabled(enableJavascript);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setLoadsImagesAutomatically(true);

        /* Load Local File */
        webView.loadUrl("file://" + emailHtmlBody);
    }
}
