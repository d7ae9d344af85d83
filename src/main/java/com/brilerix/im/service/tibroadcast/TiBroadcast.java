/*
 * Carries request/response messages and numbered events between the app's activity side and
 * service side over broadcasts limited to this package. initialize decides which action this side
 * listens on and which it sends to, registers the receiver, and sets up the worker pool and expiry
 * time. A caller creates a broadcast, calls setEvent to get a sequence number and a place in the
 * pending map, then sendRequest. TiBroadcastReceiver looks the reply up by sequence and calls
 * receiveResponse. Incoming requests go to the TiBroadcastReceived handler on the pool, and
 * numbered events go to the listeners registered for that number.
 */
package com.brilerix.im.service.tibroadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;

import com.brilerix.ticommon.ticleaner.TiCleanerObject;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.tithread.TiThreadPool;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class TiBroadcast extends TiCleanerObject {
    /**
     * Intent actions for the two sides; initialize uses one as this side's listening action and
     * the other as the target.
     */
    public static String FILTER_NAME_ACTIVITY = "com.brilerix.im.ACTIVITY";
    public static String FILTER_NAME_SERVICE = "com.brilerix.im.SERVICE";

    /**
     * SENDFROM is the action this side listens on and SENDTO the other side's; both stay null
     * until initialize runs.
     */
    private static String SENDFROM;
    private static String SENDTO;
    /**
     * Held in milliseconds, converted from the seconds passed to initialize.
     */
    private static int _expireInMillSeconds;
    private static TiThreadPool _threadPool;
    private static BroadcastReceiver _receiver;
    private static Context _context;
    private static TiBroadcastReceived _received;

    /**
     * Broadcasts awaiting a response, keyed by sequence number; every access synchronizes on the
     * map itself.
     */
    private static SparseArray<TiBroadcast> _map = new SparseArray<>();
    /**
     * One counter shared by all instances, so sequence numbers are unique among pending broadcasts
     * until it wraps.
     */
    private static AtomicInteger _cseq = new AtomicInteger(0);

    private final TiRequest _request;
    private TiResponse _response;

    private TiBroadcastEvent _event;

    public static final String TYPE = "TYPE";
    public static final String EVENT = "EVENT";
    public static final String CSEQ = "CSEQ";
    public static final String DATA = "DATA";

    // 基础
    public static final int SERVICE_UPDATE_CHAT_LIST_MODEL = 5;                 // 更新会话列表
    public static final int SERVICE_UPDATE_MY_INFO = 4;                         // 更新登录者信息
    public static final int SERVICE_DELETE_CHAT_LIST_MODEL = 6;                 // 删除会话
    public static final int SERVICE_DELETE_CHAT_ALL_MESSAGE = 7;                // 删除单人聊天的所有消息
    public static final int SERVICE_DELETE_CHAT_MESSAGE = 8;                    // 删除单个聊天消息
    public static final int SERVICE_GET_STRUCTURE_LIST = 9;                     // 当前登录者的组织架构、联系人、群组列表
    public static final int SERVICE_SET_CONTACT_ALIAS_NAME = 10;                // 修改个人、群里面的联系人别名
    public static final int SERVICE_RECALL_MESSAGE = 16;                        // 撤回消息
    public static final int SERVICE_GET_USER_INFO = 17;                         // 获取用户信息
    public static final int SERVICE_UPLOAD_AVATAR = 18;                         // 上传头像
    public static final int SERVICE_ADD_CONTACT = 19;                           // 增加联系人
    public static final int SERVICE_REMOVE_CONTACT = 20;						// 移除联系人
    public static final int SERVICE_CHANGE_CHAT_MUTE = 21;                      // 修改群记录免打扰状态
    public static final int SERVICE_SET_BLOCK_CONTACT = 22;                     // 设置拉黑
    public static final int SERVICE_LOAD_BLOCK_CONTACT_LIST = 23;               // 获取拉黑列表

    // 云盘
    public static final int SERVICE_LOAD_CLOUD_DRIVE = 31;                      // 获取云盘信息
    public static final int SERVICE_LOAD_CLOUD_DIRECTORY = 32;                  // 获取云盘文件夹
    public static final int SERVICE_CREATE_CLOUD_DIRECTORY = 33;					//创建文件夹
    public static final int SERVICE_DELETE_CLOUD_DIRECTORY = 34;                // 删除云盘文件夹
    public static final int SERVICE_DELETE_CLOUD_FILE = 35;                     // 删除云盘文件
    public static final int SERVICE_MODIFY_CLOUD_DIRECTORY = 36;                // 修改云盘文件夹
    public static final int SERVICE_MODIFY_FILE_NAME = 37;                      // 修改云盘文件名称
    public static final int SERVICE_DOWNLOAD_CLOUD_FILE = 38;                   // 下载在云盘的文件
    public static final int SERVICE_UPLOAD_CLOUD_FILE = 39;                     // 上传文件到云盘
    public static final int SERVICE_CANCEL_DOWNLOAD_CLOUD_FILE = 40;            //取消下载
    public static final int SERVICE_SEARCH_FILE_BY_NAME_CONDITIONS = 42;		// 根据条件搜索文件
    public static final int SERVICE_COPY_DIRECTORY_TO_CHAT = 44;				//发送文件夹到正在聊天的人
    public static final int SERVICE_DELETE_TRANSMISSION = 43;

    // 邮箱
    public static final int SERVICE_LOAD_MAIL_LIST = 48;						 // 加载邮箱列表
    public static final int SERVICE_SEND_MAIL = 49;								 // 发送邮件
    public static final int SERVICE_DOWNLOAD_MAIL = 50;							 // 下载邮件附件
    public static final int SERVICE_CANCEL_DOWNLOAD_MAIL = 51; 					 // 取消下载
    public static final int SERVICE_SAVE_DRAFT_MAIL = 52;						// 保存草稿
    public static final int SERVICE_DELETE_MAIL_DRAFT = 53;
    public static final int SERVICE_UPDATE_MAIL_LIST = 54;						// 更新邮件列表
    public static final int SERVICE_MAIL_BATCH = 55;							// 邮件批量操作

    //	新功能
    public static final int SERVICE_APPLICATION_LIST = 64;                         // 获取审批列表
    public static final int SERVICE_APPROVE = 65;                                  // 审批 同意，拒绝

    /**
     * 注册一个触发监听器
     *
     * @param listener
     */
    public synchronized static void registerBroadcastListener(int event, TiBroadcastListener listener) {
        // The method is synchronized, so two first registrations for the same event cannot each
        // create a separate queue. Adding the same listener twice makes it run twice.
        ConcurrentLinkedQueue<TiBroadcastListener> _list = _listeners.get(event);
        if (_list == null) {
            _list = new ConcurrentLinkedQueue<>();
            _listeners.put(event, _list);
        }
        _list.add(listener);
    }

    /**
     * 注销一个触发监听器
     *
     * @param listener
     */
    public synchronized static void unRegisterBroadcastListener(int event, TiBroadcastListener listener) {
        // A no-op when nothing was ever registered for the event.
        ConcurrentLinkedQueue<TiBroadcastListener> _list = _listeners.get(event);
        if (_list != null) {
            _list.remove(listener);
        }
    }

    /**
     * 清空已经注册的触发监听器
     */
    public synchronized static void clearRegistedBroadcastListener() {
        // Drops the listeners of every event at once.
        _listeners.clear();
    }

    /**
     * 按事件保存的触发监听器
     */
    public static final ConcurrentHashMap<Integer, ConcurrentLinkedQueue<TiBroadcastListener>> _listeners
            = new ConcurrentHashMap<>();

    /**
     * Targets SENDFROM, so this side's own receiver gets it. The receiver treats only an EVENT
     * above 0 as a listener event, so event numbers must be positive. Nothing is sent before
     * initialize has stored a context.
     */
    public static void sendLocalBroadcast(int event, TiMessage msg) {
        Intent intent = new Intent(SENDFROM);
        intent.putExtra(EVENT, event);
        if (msg != null) {
            intent.putExtra(DATA, msg.toBytes());
        }
        if (_context != null) {
            intent.setPackage(_context.getPackageName());
            _context.sendBroadcast(intent);
        }
    }

    /**
     * Same as the local send but aimed at the other side's action.
     */
    public static void sendRemoteBroadcast(int event, TiMessage msg) {
        Intent intent = new Intent(SENDTO);
        intent.putExtra(EVENT, event);
        if (msg != null) {
            intent.putExtra(DATA, msg.toBytes());
        }
        if (_context != null) {
            intent.setPackage(_context.getPackageName());
            _context.sendBroadcast(intent);
        }
    }

    /**
     * For the service side this listens on the SERVICE action and sends to ACTIVITY; the activity
     * side is the mirror image.
     */
    public static void initialize(Context context, int poolsize, int expire, boolean isService) {
        if (isService) {
            initialize(context, poolsize, expire, FILTER_NAME_SERVICE, FILTER_NAME_ACTIVITY);
        } else {
            initialize(context, poolsize, expire, FILTER_NAME_ACTIVITY, FILTER_NAME_SERVICE);
        }
    }

    /**
     * Listeners run in order on the caller's thread; an exception thrown by one is not caught here
     * and skips the listeners after it.
     */
    static void rpcReceived(int event, final TiMessage msg) {
        ConcurrentLinkedQueue<TiBroadcastListener> _list = _listeners.get(event);
        if (_list != null) {
            for (TiBroadcastListener _l : _list) {
                _l.receive(msg);
            }
        }
    }

    /**
     * Needs initialize to have created the pool and setTransactionCreated to have set the handler
     * before any request arrives.
     */
    static void transactionCreated(final TiBroadcast trans) {
        _threadPool.addTask(new Runnable() {
            @Override
            public void run() {
                _received.transactionCreated(trans);
            }
        });
    }

    private static void initialize(Context context, int poolsize, int expire, String from, String to) {
        Log.d("TiBroadcast", "From: " + from + " - To: " + to);
        SENDFROM = from;
        SENDTO = to;
        IntentFilter filter = new IntentFilter(from);
        // Priority 1000 is the highest level an application filter should use.
        filter.setPriority(1000);
        _receiver = new TiBroadcastReceiver(from);
        _context = context;
        // From API 33 a context-registered receiver must declare whether it is exported;
        // NOT_EXPORTED limits delivery to this app.
        if (Build.VERSION.SDK_INT >= 33) {
            _context.registerReceiver(_receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            _context.registerReceiver(_receiver, filter);
        }
        _threadPool = TiThreadPool.create("TiBroadcastThreadPool", poolsize);
        // Seconds to milliseconds, e.g. expire 30 gives 30000.
        _expireInMillSeconds = expire * 1000;
    }

    public static void setTransactionCreated(TiBroadcastReceived received) {
        _received = received;
    }

    /**
     * The new broadcast has no sequence yet and is not in the map; setEvent assigns both.
     */
    public static TiBroadcast create(TiRequest _request) {
        return new TiBroadcast(_request);
    }

    public static void remove(int cseq) {
        synchronized (_map) {
            _map.remove(cseq);
        }
    }

    public static TiBroadcast get(int cseq) {
        synchronized (_map) {
            return _map.get(cseq);
        }
    }

    /**
     * 构造函数
     *
     * @param request
     */
    TiBroadcast(TiRequest request) {
        this._request = request;
    }

    /**
     * 获取请求消息
     *
     * @return
     */
    public TiRequest getRequest() {
        return _request;
    }

    /**
     * 获取响应消息
     *
     * @return
     */
    public TiResponse getResponse() {
        return _response;
    }

    public TiResponse buildResponse() {
        return buildResponse(TiResponseCode.OK);
    }

    /**
     * Copies the request's sequence into the response so the other side can match it to its
     * pending broadcast.
     */
    public TiResponse buildResponse(byte responseCode) {
        _response = new TiResponse(responseCode);
        _response.setCsquence(this._request.getCsquence().getInt());
        return _response;
    }

    /**
     * 分配序列号并设置响应回调
     */
    public synchronized void setEvent(TiBroadcastEvent event) {
        // After Integer.MAX_VALUE, getAndIncrement wraps to a negative value; resetting to 0 keeps
        // every stored sequence non-negative, so none collides with the -1 the receiver treats as
        // "no CSEQ".
        int temp = _cseq.getAndIncrement();
        if (temp < 0) {
            _cseq.set(0);
            temp = _cseq.getAndIncrement();
        }
        _request.setCsquence(temp);
        synchronized (_map) {
            _map.put(this._request.getCsquence().getInt(), this);
        }
        this._event = event;
        // Starts the cleaner's expiry; if no final response arrives in time, onCleanUp reports a
        // timeout.
        super.setClearnerExpire(_expireInMillSeconds);
    }

    public synchronized void sendRequest() {
        final Intent intent = new Intent(SENDTO);

        // Without a sequence the CSEQ extra is left out. The request is still handled, since the
        // receiver decides request versus response from the parsed message and not from TYPE. No
        // EVENT extra is set, so the receiver takes the request path.
        if (_request.getCsquence() != null) {
            intent.putExtra(CSEQ, _request.getCsquence().getInt());
        }
        intent.putExtra(TYPE, 0);
        intent.putExtra(DATA, _request.toBytes());
        if (_context != null) {
            intent.setPackage(_context.getPackageName());
            _context.sendBroadcast(intent);
        }
    }

    public void sendResponse() {
        // With no response built yet, a default OK response is created so the caller still gets an
        // answer.
        if (_response == null) {
            _response = buildResponse();
        }
        sendResponse(_response);
    }

    public synchronized void sendResponse(byte responseCode) {
        sendResponse(buildResponse(responseCode));
    }

    public synchronized void sendResponse(TiResponse _response) {
        final Intent intent = new Intent(SENDTO);
        // The response must carry a sequence; the other side uses it to find its waiting
        // broadcast.
        intent.putExtra(CSEQ, _response.getCsquence().getInt());
        intent.putExtra(TYPE, 1);
        intent.putExtra(DATA, _response.toBytes());
        if (_context != null) {
            intent.setPackage(_context.getPackageName());
            _context.sendBroadcast(intent);
        }
    }

    public synchronized void receiveResponse(TiResponse _response) {
        this._response = _response;
        // The event is notified before any removal, so it sees every response, including interim
        // Pending ones.
        if (_event != null) {
            _event.responseReceived(this, this._response);
        }

        // 响应码 -13 时保持存活，继续等待后续响应
        byte tempCode = _response.getResponseCode();
        // A Pending code keeps this broadcast in the map, so later responses with the same
        // sequence still reach it. Any other code removes it, clears the event and ends its
        // lifetime.
        if (tempCode == TiResponseCode.Pending) {
            keepAlive();
        } else {
            remove(_response.getCsquence().getInt());
            _event = null;
            suicide();
        }
    }

    @Override
    protected void onCleanUp() {
        // Read into a local once, because receiveResponse may set the field to null at the same
        // time.
        TiBroadcastEvent event = _event;
        if (event != null) {
            event.timeOut(this);
        }
    }

    //用于存储状态对象，
    private Object stateObject;

    /**
     * Opaque caller-owned value carried with the broadcast; nothing here reads it.
     */
    public void setStateObject(Object object) {
        this.stateObject = object;
    }

    public Object getStateObject() {
        return stateObject;
    }

    @Override
    public String toString() {
        return "TiBroadCast: Key: " + _request.getKey();
    }
}
