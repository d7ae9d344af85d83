package com.brilerix.ui.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RelativeLayout;

import com.brilerix.R;
import com.brilerix.application.BrilerixApplication;
import com.brilerix.im.db.TiChatListDb;
import com.brilerix.im.db.TiNavigatorDb;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastListener;
import com.brilerix.im.ui.item.Item_Message_Reminder;
import com.brilerix.im.util.TiPermissionManager;
import com.brilerix.models.TiContactsMap;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ui.adapters.MainFramePagerAdapter;
import com.brilerix.ui.fragments.ChatListFragment;
import com.brilerix.ui.fragments.ContactsFragment;
import com.brilerix.ui.fragments.MoreFragment;
import com.brilerix.ui.fragments.MyFragment;

/**
 * Hosts four tab pages in a ViewPager under a four-tab bottom bar. Index order is chats 0,
 * contacts 1, more 2, my 3. That order must stay the same in initLoad, _bottomRelativeLayoutArray
 * and the click switch.
 */
public class MainFrameActivity extends AppCompatActivity {
    private static final int REQUEST_CODE_READ_CONTACTS = 101;
    public static final int REQUEST_CODE_WRITE_EXTERNAL = 102;
    private MainFramePagerAdapter _adapter;
    private ViewPager _viewPager;
    private Item_Message_Reminder _reminder;
    private TiBroadcastListener chatListChangeListener = new TiBroadcastListener() {
        @Override
        public void receive(final TiMessage msg) {
            setReminder();
        }
    };
    private TiBroadcastListener logoffListener = new TiBroadcastListener() {
        @Override
        public void receive(final TiMessage msg) {
            // The navigator record is deleted and the database closed before the next screen
            // starts, so nothing from this session is reused.
            TiNavigatorDb.deleteNavigator();
            BrilerixApplication.getInstance().closeDb();
            Intent intent = new Intent(MainFrameActivity.this, InputDomainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("logoff", "logoff");
            startActivity(intent);
            // Finishing after startActivity removes this screen even though onBackPressed never
            // finishes it.
            MainFrameActivity.this.finish();
        }
    };

    private TiBroadcastListener _showChatsFragment = new TiBroadcastListener() {
        @Override
        public void receive(TiMessage msg) {
            _viewPager.setCurrentItem(0, false);
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BrilerixApplication.FirstLoad = false;
        setContentView(R.layout.activity_main_frame);
        initFindView();
        initLoad();
        // Must run after initFindView, which fills every slot that changeBottomState dereferences.
        // onPageSelected does not fire for the initial page, so page 0 is marked here.
        changeBottomState(0);
        checkPermission();
        // Each registration is paired with an unregistration in onDestroy using the same listener
        // instance; adding an id here means adding it there.
        TiBroadcast.registerBroadcastListener(17,chatListChangeListener);
        TiBroadcast.registerBroadcastListener(21, _showChatsFragment);
        TiBroadcast.registerBroadcastListener(255, logoffListener);

    }

    private void initFindView() {
        _reminder = (Item_Message_Reminder) findViewById(R.id.act_mainframe_tab_chats_reminder);
        _viewPager = (ViewPager) findViewById(R.id.act_mainframe_vp);
        // With four pages, a limit of 3 keeps every fragment alive, so switching tabs never
        // recreates them.
        _viewPager.setOffscreenPageLimit(3);
        _viewPager.addOnPageChangeListener(onPageChangeListener);

        _bottomRelativeLayoutArray[0] = (RelativeLayout) findViewById(R.id.act_mainframe_tab_chats_rl);
        _bottomRelativeLayoutArray[1] = (RelativeLayout) findViewById(R.id.act_mainframe_tab_contacts_rl);
        _bottomRelativeLayoutArray[2] = (RelativeLayout) findViewById(R.id.act_mainframe_tab_more_rl);
        _bottomRelativeLayoutArray[3] = (RelativeLayout) findViewById(R.id.act_mainframe_tab_my_rl);
        _bottomRelativeLayoutArray[0].setOnClickListener(bottomRlArrayListener);
        _bottomRelativeLayoutArray[1].setOnClickListener(bottomRlArrayListener);
        _bottomRelativeLayoutArray[2].setOnClickListener(bottomRlArrayListener);
        _bottomRelativeLayoutArray[3].setOnClickListener(bottomRlArrayListener);

    }

    private void initLoad() {
        Fragment[] fragments = new Fragment[4];
        fragments[0] = new ChatListFragment();
        fragments[1] = new ContactsFragment();
        fragments[2] = new MoreFragment();
        fragments[3] = new MyFragment();
        _adapter = new MainFramePagerAdapter(getSupportFragmentManager(), fragments);
        _viewPager.setAdapter(_adapter);
    }

    private void setReminder() {
        _reminder.setReminderCount(TiChatListDb.getChatListUnreadCount());
    }


    /**
     * Field initializers run before onCreate, so this array already exists when initFindView fills
     * it.
     */
    private final RelativeLayout[] _bottomRelativeLayoutArray = new RelativeLayout[4];

    /**
     * Exactly one tab ends up selected; an index outside 0..3 deselects all of them.
     */
    private void changeBottomState(int index) {
        for (int i = 0; i < _bottomRelativeLayoutArray.length; i++) {
            _bottomRelativeLayoutArray[i].setSelected(index == i);
        }
    }

    private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            changeBottomState(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };
    /**
     * Jumps without animation; the page change listener then updates the bottom bar, so the tabs
     * are not marked here.
     */
    private View.OnClickListener bottomRlArrayListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.act_mainframe_tab_chats_rl:
                    _viewPager.setCurrentItem(0, false);
                    break;
                case R.id.act_mainframe_tab_contacts_rl:
                    _viewPager.setCurrentItem(1, false);
                    break;
                case R.id.act_mainframe_tab_more_rl:
                    _viewPager.setCurrentItem(2, false);
                    break;
                case R.id.act_mainframe_tab_my_rl:
                    _viewPager.setCurrentItem(3, false);
                    break;
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // The unread count is read again each time the screen returns to the front.
        setReminder();
        BrilerixApplication.getInstance().startService();
        TiBroadcast.sendRemoteBroadcast(32, null);
    }

    @Override
    protected void onDestroy() {
        TiBroadcast.unRegisterBroadcastListener(17,chatListChangeListener);
        TiBroadcast.unRegisterBroadcastListener(21,_showChatsFragment);
        TiBroadcast.unRegisterBroadcastListener(255, logoffListener);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back only moves the task to the background, so this activity and its registered
        // listeners stay alive.
        moveTaskToBack(true);
    }

    private void checkPermission() {
        TiPermissionManager.checkPermission(MainFrameActivity.this, new String[]{
                        TiPermissionManager.getPermissionString(TiPermissionManager.PERMISSION_WRITE_EXTERNAL),
                        TiPermissionManager.getPermissionString(TiPermissionManager.PERMISSION_CAMERA)},
                REQUEST_CODE_WRITE_EXTERNAL, new TiPermissionManager.PermissionCallback() {
                    @Override
                    public void callback() {
                        //已授权
                        TiContactsMap.initialize();
                    }
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results are ignored unless both arrays are non-empty and of equal length. Grants are
        // matched by permission string, not by request code, so every request code is handled the
        // same way.
        if (grantResults != null && grantResults.length > 0 && permissions.length == grantResults.length) {
            for (int i = 0; i < permissions.length; i++) {
                String permissionStr = permissions[i];
                int grantResult = grantResults[i];
                if (permissionStr.equals(TiPermissionManager.getPermissionString(TiPermissionManager.PERMISSION_READ_CONTACTS))) {
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        TiContactsMap.initialize();
                        TiBroadcast.sendLocalBroadcast(1, null);
                        // 17 is also the id chatListChangeListener is registered for, so the
                        // reminder count refreshes after contacts load.
                        TiBroadcast.sendLocalBroadcast(17,null);
                    } else {
                        BrilerixApplication.getInstance().shortToast(getString(R.string.permission_activity_contact));
                    }
                }else if (permissionStr.equals(TiPermissionManager.getPermissionString(TiPermissionManager.PERMISSION_CAMERA))) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        BrilerixApplication.getInstance().shortToast(getString(R.string.permission_activity_camera));
                    }
                }else if (permissionStr.equals(TiPermissionManager.getPermissionString(TiPermissionManager.PERMISSION_WRITE_EXTERNAL))) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        BrilerixApplication.getInstance().shortToast(getString(R.string.permission_activity_storage));
                    }
                }
            }
        }
    }
}
