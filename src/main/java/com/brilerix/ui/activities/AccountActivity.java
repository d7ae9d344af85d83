/*
 * Lists saved logins from every stored navigator domain and lets the user log out or delete
 * selected accounts. The adapter shares _list, so loadData refills that list in place and then
 * notifies the adapter. A toolbar icon switches the adapter into selection mode, swapping logout
 * for delete. Deleting the current user, or logging out, clears navigator data, closes the app
 * database and restarts at InputDomainActivity in a fresh task.
 */
package com.brilerix.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.brilerix.R;
import com.brilerix.application.BrilerixApplication;
import com.brilerix.im.db.TiLoginInfoDb;
import com.brilerix.im.db.TiNavigatorDb;
import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastListener;
import com.brilerix.models.TiNavigatorModel;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ui.adapters.AccountAdapter;
import com.brilerix.ui.controls.TiToolbar;
import com.brilerix.ui.controls.WithScrollRecyclerView;
import com.brilerix.ui.dialogs.TiDialogConfirm;
import com.brilerix.utils.Consts;
import com.brilerix.utils.TiSortByName;

import java.util.ArrayList;
import java.util.Collections;

/**
 * 类说明：帐户管理
 * 
 */
public class AccountActivity extends SwipeBackActivity {
    /**
     * 标题栏
     */
    private TiToolbar act_toolbar;
    /**
     * 帐户列表
     */
    private WithScrollRecyclerView _recyclerView;
    private AccountAdapter _adapter;
    private ArrayList<LoginInfo> _list;
    /**
     * 注销
     */
    private TextView _logoutTv;
    /**
     * 删除
     */
    private TextView _deleteTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);

        // Registered before the views exist; exitListener is a field initializer, so it is already
        // set when onCreate runs.
        TiBroadcast.registerBroadcastListener(26,
                exitListener);
        initFindView();
        initListener();
        loadData();
    }

    private void initFindView() {
        act_toolbar = (TiToolbar) findViewById(R.id.act_toolbar);
        act_toolbar.setMode(15);
        _recyclerView = (WithScrollRecyclerView) findViewById(R.id.act_account_rv);
        _list = new ArrayList<LoginInfo>();
        // selectedCallback is a field initializer and is therefore non-null here; the adapter
        // reports the selected count through it.
        _adapter = new AccountAdapter(_list, selectedCallback);
        _recyclerView.setLayoutManager();
        _recyclerView.setAdapter(_adapter);
        _logoutTv = (TextView) findViewById(R.id.act_account_logout_tv);
        _deleteTv = (TextView) findViewById(R.id.act_account_delete_tv);
    }

    private void initListener() {
        act_toolbar.setToolbarRightIv2ClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _adapter.setChoseState(true);
                _adapter.notifyDataSetChanged();
                _logoutTv.setVisibility(View.GONE);
                _deleteTv.setVisibility(View.VISIBLE);
            }
        });
        act_toolbar.setToolbarLeftIvClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In selection mode the left icon only cancels selection; otherwise it closes the
                // screen.
                if (_adapter.getChoseState()) {
                    _adapter.setChoseState(false);
                    _adapter.notifyDataSetChanged();
                    _logoutTv.setVisibility(View.VISIBLE);
                    _deleteTv.setVisibility(View.GONE);
                } else {
                    AccountActivity.this.finish();
                }
            }
        });
        _deleteTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selected logins are deleted from the store first, then the list is reloaded,
                // then the deleted entries are checked for the signed-in user.
                ArrayList<LoginInfo> list = _adapter.getSelectedList();
                TiLoginInfoDb.deleteLoginInfoList(AccountActivity.this, list);
                _adapter.setChoseState(false);
                _adapter.notifyDataSetChanged();
                _logoutTv.setVisibility(View.VISIBLE);
                _deleteTv.setVisibility(View.GONE);
                loadData();

                for (LoginInfo loginInfo : list) {
                    // A deleted entry is the current user when its domain equals
                    // Consts.REGISTER_DOMAIN and its userId matches the LoginInfo singleton; only
                    // then is the session torn down.
                    if (loginInfo.doMain.equals(Consts.REGISTER_DOMAIN)
                            && loginInfo.userId == LoginInfo.getInstance().userId) {
                        // 注销的用户是当前登录用户，则清除当前登录用户
                        TiBroadcast.sendRemoteBroadcast(
                                255, new TiMessage(
                                        (byte) 1));
                        TiNavigatorDb.deleteNavigator();
                        BrilerixApplication.getInstance().closeDb();
                        Intent intent = new Intent(AccountActivity.this,
                                InputDomainActivity.class);
                        // CLEAR_TASK with NEW_TASK drops every activity in the task, so back
                        // cannot return to this account's screens.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                                | Intent.FLAG_ACTIVITY_NEW_TASK);
                        AccountActivity.this.startActivity(intent);
                        AccountActivity.this.finish();
                    }
                }
            }
        });
        _logoutTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The session is torn down only inside confirm(); the buttons are labelled cancel
                // and log out.
                TiDialogConfirm confirm = new TiDialogConfirm(
                        AccountActivity.this, new TiDialogConfirm.TiConfirmCallback() {
                            @Override
                            public void confirm() {
                                TiBroadcast.sendRemoteBroadcast(
                                        255, null);
                                BrilerixApplication.getInstance().closeDb();
                                TiNavigatorDb.deleteNavigator();
                                // Unlike deletion, this path does not finish this activity itself;
                                // the clear-task flags remove it along with the rest of the task.
                                Intent intent = new Intent(v.getContext(),
                                        InputDomainActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                                v.getContext().startActivity(intent);
                            }
                        });
                confirm.setOnlyContent(getString(R.string.dialog_log_out_text));
                confirm.setButtonText(getString(R.string.cancel),
                        getString(R.string.log_out));
                confirm.show();
            }
        });
    }

    private void loadData() {
        // 导航信息
        ArrayList<TiNavigatorModel> navigatorList = TiNavigatorDb
                .getNavigatorList();
        // Cleared first so repeated calls, such as after a deletion, do not append duplicates.
        _list.clear();
        if (navigatorList.size() > 0) {
            for (TiNavigatorModel temp : navigatorList) {
                // Navigator entries with a null or empty domain contribute no logins. Each
                // domain's logins are read with a file URL prefix formed as URL_PREFIX_FILE plus
                // file?i=, e.g. prefix p/ gives p/file?i=.
                if (temp.URL_DOMAIN != null && !temp.URL_DOMAIN.equals("")) {
                    _list.addAll(TiLoginInfoDb.getLoginInfoList(this,
                            temp.URL_DOMAIN, temp.URL_PREFIX_FILE + "file?i="));
                }
            }
        }
        // With zero or one entry there is nothing to order. Otherwise the list is sorted with
        // TiSortByName and the current user's entry, if present, is moved to index 0; e.g. sorted
        // A, B, C with B current becomes B, A, C.
        if (_list.size() > 1) {
            Collections.sort(_list, new TiSortByName());
            LoginInfo selectedInfo = null;
            for (LoginInfo temp : _list) {
                if (temp.doMain.equals(Consts.REGISTER_DOMAIN)
                        && temp.userId == LoginInfo.getInstance().userId) {
                    // Removing inside the for-each is followed immediately by break, so the
                    // iterator is never advanced after the change.
                    _list.remove(temp);
                    selectedInfo = temp;
                    break;
                }
            }
            if (selectedInfo != null) {
                _list.add(0, selectedInfo);
            }
        }
        _adapter.notifyDataSetChanged();
    }

    /**
     * 选中数量监听
     */
    private TiCallback<Integer> selectedCallback = new TiCallback<Integer>() {
        @Override
        public void process(Integer data) {
            // A null or zero selected count disables delete, so it cannot fire with nothing
            // selected.
            if (data == null || data == 0) {
                _deleteTv.setEnabled(false);
            } else {
                _deleteTv.setEnabled(true);
            }
        }
    };

    /**
     * 结束Activity广播
     */
    private TiBroadcastListener exitListener = new TiBroadcastListener() {
        @Override
        public void receive(TiMessage request) {
            // Any message sent on code 26 closes this screen.
            finish();
        }
    };

    @Override
    public void onBackPressed() {
        // Back mirrors the left toolbar icon: it first leaves selection mode and only closes the
        // screen when not selecting.
        if (_adapter.getChoseState()) {
            _adapter.setChoseState(false);
            _adapter.notifyDataSetChanged();
            _logoutTv.setVisibility(View.VISIBLE);
            _deleteTv.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        TiBroadcast.unRegisterBroadcastListener(
                26, exitListener);
    }
}
