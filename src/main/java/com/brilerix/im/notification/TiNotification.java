/*
 * Posts chat message notifications and sets the launcher badge count, spacing out repeated posts
 * for the same notification id. Callers hand a built notification to the private notify, which
 * stores it in _map and wakes a background worker thread by calling Object.notify on the
 * NotificationManager monitor. The worker drains _map, posting each entry at once unless the same
 * id was posted less than NOTIFICATION_DELAY ago, in which case it schedules a delayed post on the
 * static Handler and tracks timing in _postMap. When _map is empty the worker waits on that same
 * monitor, so any code that wakes it must hold the lock on _notifyManager.
 */
package com.brilerix.im.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;

import com.brilerix.R;
import com.brilerix.application.BrilerixApplication;
import com.brilerix.im.db.TiChatListDb;
import com.brilerix.im.db.TiGroupDb;
import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.service.TiMessengerService;
import com.brilerix.ui.activities.LauncherActivity;
import com.brilerix.ui.activities.MainFrameActivity;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class TiNotification{

    public static final String CHAT_SESSION_ID = "CHATSESSIONID";
    public static final String IS_GROUP = "ISGROUP";
    private Context _context;

    private long[] patterns;
    /**
     * Notifications waiting for the worker, keyed by the session id's hash; a newer put for the
     * same id replaces the older one before it is posted.
     */
    private ConcurrentHashMap<Integer,Notification> _map;
    /**
     * Per id, the earliest time in milliseconds at which the worker may post directly again; an
     * absent entry means post at once.
     */
    private ConcurrentHashMap<Integer,Long> _postMap;
    /**
     * Per id, a delayed post pending on _handler, looked up so a later pass can cancel it before
     * posting or rescheduling.
     */
    private ConcurrentHashMap<Integer,Runnable> _postRunnable;
    private Thread _thread;
    private static Handler _handler = new Handler();
    /**
     * Session id for which notification calls vibrate and returns before any badge or notification
     * work; 0 until setBanUserId is called.
     */
    private  long _bannedUserId;
    private static final String TAG = TiNotification.class.getSimpleName();
    private  Boolean sessionType;


    /**
     * Minimum spacing in milliseconds between posts for one id, and also the delay used when a
     * post is deferred.
     */
    private static final int NOTIFICATION_DELAY = 500;
    public  void     setBanUserId(long id){
        _bannedUserId = id;
    }

    public Long getBanUserId(){
        return _bannedUserId;
    }

    /**
     * Worker body run on _thread. An InterruptedException from sleep or wait is printed and the
     * outer loop starts again, so an interrupt does not end the thread.
     */
    private Runnable runnable = new Runnable() {

        @Override
        public void run() {
            while (true) {
                try {
                    while (true) {
                        // The key set of a ConcurrentHashMap is weakly consistent, so ids that
                        // notify adds during this pass may be seen now or only on the next pass.
                        Set<Integer> set = _map.keySet();
                        for (final Integer id : set) {
                            Long lastPostDelayTime = _postMap.get(id);
                            final Notification notification = _map.get(id);
                            if (notification == null) {
                                continue;
                            }
                            // First post for this id, or a deferred post already ran and cleared
                            // its entry: post now and open a 500 ms window, e.g. a post at time
                            // 10000 sets 10500.
                            if(lastPostDelayTime == null){
                                 if (notification != null) {
                                    _notifyManager.notify(id,notification);
                                    _postMap.put(id,  System.currentTimeMillis() + NOTIFICATION_DELAY);
                                }
                            }else{
                                // Window has passed: post directly and cancel any deferred post so
                                // the same id is not shown twice.
                                if(lastPostDelayTime < System.currentTimeMillis()) {
                                    _notifyManager.notify(id,notification);
                                    Runnable runnable = _postRunnable.get(id);
                                    if (runnable != null) {
                                        _handler.removeCallbacks(runnable);
                                    }
                                    _postMap.put(id, System.currentTimeMillis() + NOTIFICATION_DELAY);
                                }else{

                                    // Still inside the window: replace any pending deferred post
                                    // with one 500 ms out; when it runs it also clears _postMap,
                                    // so the next notification for this id posts immediately.
                                    Runnable runnable = _postRunnable.get(id);
                                    if (runnable != null) {
                                        _handler.removeCallbacks(runnable);
                                    }
                                    runnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            _notifyManager.notify(id, notification);
                                            _postRunnable.remove(id);
                                            _postMap.remove(id);
                                        }
                                    };
                                    _handler.postDelayed(runnable, NOTIFICATION_DELAY);
                                }
                            }
                            // The two-argument remove deletes the entry only if it still holds
                            // this notification, so one queued by notify during the pass is kept
                            // for the next pass.
                            _map.remove(id, notification);
                        }
                        Thread.sleep(2000);
                        // The emptiness check and the wait sit in one block under the lock that
                        // notify also takes, so a put made just before the wait cannot slip past
                        // it: notify can only enter once wait has released the lock.
                        synchronized (_notifyManager) {
                            int size = _map.keySet().size();
                            if (size == 0)
                                _notifyManager.wait();
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };
    private NotificationCompat.Builder vibrateNotificationBuilder;
    private Bitmap bitMap;

    NotificationManager _notifyManager;

    /**
     * _map and _notifyManager are assigned before _thread starts, because the worker reads the map
     * and locks the manager from its first pass. On Android O and later this registers the
     * "Notification" and "Vibrate" channels that the builders here name.
     */
    public TiNotification(Context context){
        _context = context;
        // Android vibration pattern in milliseconds: wait 200, vibrate 250, pause 200, vibrate
        // 250. Shared by the message channel and the message builder.
        patterns =  new long[]{200,250,200,250};
        vibrateNotificationBuilder = new NotificationCompat.Builder(context,"Vibrate");
        vibrateNotificationBuilder
                .setDefaults(Notification.DEFAULT_VIBRATE)
                .setVibrate(patterns)
                .setSmallIcon(R.drawable.ic_48_white);
        _map = new ConcurrentHashMap<Integer, Notification>();
        _postMap = new ConcurrentHashMap<Integer,Long>();
        _postRunnable = new ConcurrentHashMap<Integer,Runnable>();
        _notifyManager =  (NotificationManager)_context.getSystemService(Context.NOTIFICATION_SERVICE);

        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            //消息通知
            NotificationChannel channel = new NotificationChannel("Notification", _context.getString(R.string.notification_message_notify), NotificationManager.IMPORTANCE_HIGH);
            channel.enableVibration(true);
            channel.enableLights(true);
            channel.setVibrationPattern(patterns);
            channel.setLightColor(Color.GREEN);
            AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
            channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), audioAttributes);

            //静音通道
            //保持在线
            NotificationChannel vibrate = new NotificationChannel("Vibrate", _context.getString(R.string.notification_keep_online), NotificationManager.IMPORTANCE_MIN);
            // The "Vibrate" channel has IMPORTANCE_MIN and no sound, lights or badge.
            // Notifications built for it, including createNotification, stay silent on O and
            // later.
            vibrate.enableVibration(false);
            vibrate.enableLights(false);
            vibrate.setSound(null,null);
            vibrate.setShowBadge(false);



            _notifyManager.createNotificationChannels(Arrays.asList(channel, vibrate));
        }

        bitMap = BitmapFactory.decodeResource(_context.getResources(),R.drawable.ic_72);
        _thread =  new Thread(runnable);
        _thread.setName(TAG);
        _thread.start();
    }

    /**
     * A count of 0 resets the badge instead of setting it to zero.
     */
    public static void showCount(Context context, int count) {
        if (count == 0) {
            BadgeUtil.resetBadgeCount(context);
        }
        else {
            BadgeUtil.setBadgeCount(context, count);
        }
    }

    /**
     * Order matters here. The banned-session check runs first, and the badge is updated before the
     * mute and group-push checks, so muted or push-rejected sessions still change the badge count
     * but post nothing.
     */
    public  void notification(boolean isGroup, long sessionId, String title, String value, long when) {

        if(_bannedUserId == sessionId){
            vibrate();
            return;
        }

        int chatListUnreadCount = TiChatListDb.getChatListUnreadCount();

        // The prefix shows the total unread count across chats when it is above one, e.g. count 3
        // and value "hi" give "[3条]hi".
        if (chatListUnreadCount > 1)
            value = "[" + chatListUnreadCount + "条]" + value;


        showCount(TiMessengerService.getInstance(), chatListUnreadCount);

        int mute = TiChatListDb.getMuteState(sessionId);
        if (mute == 1) { // mute
            return;
        }

        if(isGroup) {
            if(TiGroupDb.getGroupInfo(_context, sessionId).isRejectPUSH())
                return;
        }

        showNotification(_context,isGroup,sessionId,title,value,when,bitMap);
    }

    /**
     * Producer side of the worker queue. Here notify() is Object.notify on the manager, not a
     * NotificationManager post. The put and the wake-up happen under the lock the worker waits on.
     */
    private void notify(int notifyId,Notification notification){
        synchronized (_notifyManager) {
            _map.put(notifyId,notification);
            _notifyManager.notify();
        }
    }


  private  void showNotification(Context context, boolean isGroup, Long sessionId, String title, String value, long when, Bitmap bitmap) {

        // This user flag suppresses the system notification only; the badge has already been
        // updated by notification.
        if(LoginInfo.getInstance().checkMark(LoginInfo.DISABLE_SYSTEM_NOTIFICATION)){
            return;
        }

        Intent intent = new Intent(context,LauncherActivity.class);
        intent.putExtra(CHAT_SESSION_ID,sessionId);
        intent.putExtra(IS_GROUP,isGroup);

      // The request code is the session id's hash, so each session keeps its own PendingIntent,
      // and FLAG_UPDATE_CURRENT refreshes its extras; e.g. Long.hashCode of 42 is 42.
      PendingIntent p = PendingIntent.getActivity(context, sessionId.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "Notification");


        builder
                .setContentTitle(title)
                .setDefaults(LoginInfo.getInstance().getNotificationParams())  //震动默认  闪光默认  声音默认
                .setLights(Color.GREEN, 400, 600)
                .setVibrate(patterns)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentInfo("Less connect, more effect.")
                .setContentIntent(p)
                .setTicker(value)
                .setContentText(value)
                .setWhen(when)
                .setOngoing(false)
                .setSmallIcon(R.drawable.ic_48_white);

        if (bitmap != null)
            builder.setLargeIcon(bitmap);

      Notification notification = builder.build();

        // The same hash is the notification id, so a new message for a session replaces that
        // session's notification, and cancelNotify removes it by that id.
        notify(sessionId.hashCode(),notification);

    }

    public void cancelAllNotify() {
        // Clearing the queue and the deferred posts first stops the worker from posting entries
        // that were queued before the cancel.
        _map.clear();
        _handler.removeCallbacksAndMessages(null);
        _postMap.clear();
        _notifyManager.cancelAll();

        TiNotification.showCount(TiMessengerService.getInstance(), 0);
    }

    /**
     * Cancels only a notification already posted under the session's hashed id.
     */
    public void cancelNotify(Long sessionId) {
        if (_notifyManager != null)
        _notifyManager.cancel(sessionId.hashCode());
    }

    public void setSessionType(Boolean sessionType) {
        this.sessionType = sessionType;
    }

    public Boolean getSessionIsGroup() {
        return sessionType;
    }

    /**
     * Builds a notification on the "Vibrate" channel that opens MainFrameActivity, with
     * Integer.MAX_VALUE as its PendingIntent request code.
     */
    public Notification createNotification(String message){

        Intent intent =  new Intent(BrilerixApplication.getInstance(),MainFrameActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(BrilerixApplication.getInstance(),Integer.MAX_VALUE,intent,PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(_context,"Vibrate");
        NotificationCompat.DecoratedCustomViewStyle decoratedCustomViewStyle = new NotificationCompat.DecoratedCustomViewStyle();

        builder.setContentTitle(message).setDefaults(Notification.DEFAULT_VIBRATE).setStyle(decoratedCustomViewStyle)
                .setVibrate(new long[] {10, 10,10,10})
                .setContentIntent(pendingIntent).setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_48_white);
        return builder.build();
    }
    public void cleanNotification(String message){
        // Posts directly, skipping the worker queue and its spacing, under the fixed id
        // Integer.MAX_VALUE, so repeated calls replace one notification.
        _notifyManager.notify(Integer.MAX_VALUE,createNotification(message));
    }
    public void clearNotification(){
        // Unlike cancelAllNotify, this leaves the worker queue, deferred posts and badge count
        // unchanged.
        _notifyManager.cancelAll();
    }
    private void vibrate(){
    }

    public void vibrateNotification(String str){
    }
}
