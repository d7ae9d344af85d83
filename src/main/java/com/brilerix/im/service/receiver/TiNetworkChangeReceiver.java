/*
 * Tracks whether a network is connected or connecting, and tells registered Boolean callbacks the
 * result on each connectivity broadcast. One shared instance holds the callback queue. The static
 * availability flag is written by onReceive, by a delayed recheck on the application handler, and
 * by the static query method. When a broadcast finds no network, a recheck is scheduled three
 * minutes later, replacing any pending one; that recheck only refreshes the flag and does not
 * notify callbacks.
 */
package com.brilerix.im.service.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.brilerix.application.BrilerixApplication;
import com.brilerix.ticommon.titrace.TiTracer;
import com.brilerix.ticommon.tiutil.TiCallback;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 主要监听网络连接状态，有变更或者连接成功，连接失败的时候机行处理
 */
public class TiNetworkChangeReceiver extends BroadcastReceiver {
    private static final TiTracer tracer = TiTracer.create(TiNetworkChangeReceiver.class);

    /**
     * Eagerly created singleton; with the private constructor, getInstance is the only way to
     * reach the callback queue and the recheck runnable.
     */
    private static TiNetworkChangeReceiver _instance = new TiNetworkChangeReceiver();

    private TiNetworkChangeReceiver() {
    }

    public static TiNetworkChangeReceiver getInstance() {
        return _instance;
    }

    public void addCallback(TiCallback<Boolean> callback) {
        _callbacks.add(callback);
    }

    public void removeCallback(TiCallback<Boolean> callback) {
        _callbacks.remove(callback);
    }

    /**
     * Shared by all callers and starts false, so the first static query always asks the system
     * before answering.
     */
    private static boolean NetWorkAvailable = false;
    private ConcurrentLinkedQueue<TiCallback<Boolean>> _callbacks = new ConcurrentLinkedQueue<>();

    @Override
    public void onReceive(Context context, Intent intent) {
        // The flag is updated before callbacks run, so each callback receives the value from this
        // broadcast.
        NetWorkAvailable = checkNetInfo(context);
        processCallback();

        //网络断开后，过3分钟再次走网络连接状态判断
        BrilerixApplication.getInstance().handler.removeCallbacks(checkNetInfo);
        // Clearing any pending recheck first keeps at most one queued; one is scheduled only while
        // offline, 3 * 60 * 1000 = 180000 ms later.
        if (!NetWorkAvailable) {
            BrilerixApplication.getInstance().handler.postDelayed(checkNetInfo, 3 * 60 * 1000);
        }

    }

    public void processCallback() {
        // Each callback's exception is caught and logged, so one failing callback does not stop
        // the rest from being notified.
        for (TiCallback<Boolean> callback : _callbacks) {
            try {
                callback.process(NetWorkAvailable);
            } catch (Exception e) {
                if (tracer.InfoAvailable()) {
                    tracer.Info("NetWorkAvailable：" + NetWorkAvailable, e);
                }
            }
        }
    }

    private Runnable checkNetInfo = new Runnable() {

        @Override
        public void run() {
            NetWorkAvailable = checkNetInfo(BrilerixApplication.getInstance());
        }
    };

    /**
     * Only a cached false triggers a fresh system check; a cached true is returned as is until a
     * broadcast or recheck sets it false.
     */
    public static boolean NetWorkAvailable(Context context) {
        if (!NetWorkAvailable) {
            NetWorkAvailable = _instance.checkNetInfo(context);
        }

        return NetWorkAvailable;
    }

    public boolean checkNetInfo(Context context)/*检测网络是否可用*/ {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netWorkinfo = cm.getActiveNetworkInfo();
        // The active network is null when the device has none, which counts as unavailable.
        boolean networkAvailable = (netWorkinfo != null) && netWorkinfo.isConnectedOrConnecting();
        NetworkInfo networkinfo = cm.getActiveNetworkInfo();
        if (networkAvailable){
            String currentNetWorkName = networkinfo.getTypeName();
            if (tracer.InfoAvailable()) {
                tracer.Info("mark, 当前网络名称：" + currentNetWorkName + "\r\n" + networkinfo + "\r\n" + netWorkinfo);
            }
        }else {
            if (tracer.InfoAvailable()) {
                tracer.Info("mark, 没有可用网络" + "\r\n" + networkinfo + "\r\n" + netWorkinfo);
            }
        }
        return networkAvailable;
    }
}
