/*
 * Shows the "more" tab: three fixed entries (email, cloud drive, work circle) and a one-column
 * list of applications inside a swipe-to-refresh layout. The application list always comes from
 * TiApplicationListDb, never straight from a network response. loadData asks ApplicationWorker for
 * the list using the stored version. When the reply arrives, it runs on the UI thread, saves the
 * new version on OK and re-reads the database unless the reply is Pending. The cached list is
 * shown as soon as the view is created. When the tab becomes visible, an empty cache triggers
 * loadData, otherwise the cache is pushed to the adapter again. A pull-to-refresh also calls
 * loadData.
 */
package com.brilerix.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brilerix.R;
import com.brilerix.application.BrilerixApplication;
import com.brilerix.im.db.TiApplicationListDb;
import com.brilerix.im.model.LoginInfo;
import com.brilerix.models.TiApplicationInfo;
import com.brilerix.network.ApplicationWorker;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ui.activities.CloudDriveActivity;
import com.brilerix.ui.activities.EmailDraftsActivity;
import com.brilerix.ui.activities.GlobalSearchActivity;
import com.brilerix.ui.activities.MainFrameActivity;
import com.brilerix.ui.activities.OrganizationActivity;
import com.brilerix.ui.adapters.ApplicationMoreFragAdapter;
import com.brilerix.ui.controls.MainPopupWindow;
import com.brilerix.ui.controls.TiToolbar;
import com.brilerix.ui.controls.WithScrollRecyclerView;
import com.brilerix.ui.holders.InboxHolder;
import com.brilerix.utils.ApplicationListVersionSp;

import java.util.List;

public class MoreFragment extends Fragment implements View.OnClickListener {
    private TiToolbar _toolbar;
    private TextView frag_more_email_tv, frag_more_clouddrive_tv, frag_more_workcircle_tv;
    private WithScrollRecyclerView frag_more_other_gv;
    private SwipeRefreshLayout frag_more_swipe;
    private MainPopupWindow popupWindow;
    private ApplicationMoreFragAdapter _adapter;
    private Handler _handler;
    private ScrollView frag_sv;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * _adapter stays null until initFindView has run, so a visibility change that arrives before
     * the view exists only starts a load when the cache is empty, and otherwise skips the adapter.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            List<TiApplicationInfo> list = TiApplicationListDb.getAppList();
            // Example: a first visit with nothing cached sees an empty list, calls loadData, and
            // the adapter is filled later from the database inside the response callback.
            if (list.isEmpty()) {
                loadData();
            } else if (_adapter != null) {
                _adapter.setDataToAdapter(list);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_more, container, false);
        initFindView(view);
        List<TiApplicationInfo> list = TiApplicationListDb.getAppList();
        // Shows whatever is cached straight away, which may be an empty list, without waiting for
        // the network.
        _adapter.setDataToAdapter(list);
        return view;
    }

    private void initFindView(View view) {
        frag_sv = (ScrollView) view.findViewById(R.id.frag_sv);
        _handler = new Handler();
        // After 300 ms the hidden ScrollView is made visible and moved to the top, both instantly
        // and with a smooth scroll, so the tab opens at its first row.
        _handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                frag_sv.setVisibility(View.VISIBLE);
                frag_sv.scrollTo(0, 0);
                frag_sv.smoothScrollTo(0, 0);
            }
        }, 300);

        _toolbar = (TiToolbar) view.findViewById(R.id.frag_more_toolbar);
        _toolbar.setMode(2);
        _toolbar.setToolbarRightIv2ClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPopupWindow(view);
            }
        });
        _toolbar.setToolbarRightIvClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Context _ctx = view.getContext();
                Intent intent = new Intent(_ctx, GlobalSearchActivity.class);
                _ctx.startActivity(intent);
            }
        });
        frag_more_email_tv = (TextView) view.findViewById(R.id.frag_more_email_tv);
        frag_more_email_tv.setOnClickListener(this);
        frag_more_clouddrive_tv = (TextView) view.findViewById(R.id.frag_more_clouddrive_tv);
        frag_more_clouddrive_tv.setOnClickListener(this);
        frag_more_workcircle_tv = (TextView) view.findViewById(R.id.frag_more_workcircle_tv);
        frag_more_workcircle_tv.setOnClickListener(this);
        frag_more_other_gv = (WithScrollRecyclerView) view.findViewById(R.id.frag_more_other_gv);
        frag_more_swipe = (SwipeRefreshLayout) view.findViewById(R.id.frag_more_swipe);
        // After an 800 ms delay, loadData only starts the request. The spinner is stopped right
        // away, without waiting for the reply, and the list updates later in loadData's callback.
        frag_more_swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                frag_more_swipe.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
                frag_more_swipe.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadData();
                        if (frag_more_swipe.isRefreshing()) {
                            frag_more_swipe.setRefreshing(false);
                        }
                    }
                }, 800);
            }
        });
        // A span count of 1 lays out one application per row.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 1);
        frag_more_other_gv.setLayoutManager(gridLayoutManager);
        _adapter = new ApplicationMoreFragAdapter(getContext());
        frag_more_other_gv.setAdapter(_adapter);
    }

    /**
     * Sends the stored list version so the server can answer relative to it.
     */
    private void loadData() {
        ApplicationWorker.loadApplicationList(ApplicationListVersionSp.getVersion(), new TiCallback<TiResponse>() {

            @Override
            public void process(final TiResponse tiResponse) {

                // getContext() returns null once the fragment is detached, and then the reply is
                // dropped. Otherwise the host is cast to MainFrameActivity, and runOnUiThread puts
                // the adapter update on the main thread whatever thread process was called on.
                if (getContext() != null) {
                    ((MainFrameActivity) getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (tiResponse != null && tiResponse.getResponseCode() == TiResponseCode.OK) {
                                // The header value, or -1L when it is absent, becomes the version
                                // sent on the next loadData call.
                                ApplicationListVersionSp.saveVersion(tiResponse.getHeader((byte) 9, -1L));
                            }
                            // Traced cases: null reply re-reads the database; OK saves the version
                            // and then re-reads; Pending changes nothing; any other code re-reads
                            // without saving a version.
                            if (tiResponse == null || tiResponse.getResponseCode() != TiResponseCode.Pending) {
                                List<TiApplicationInfo> list = TiApplicationListDb.getAppList();
                                _adapter.setDataToAdapter(list);
                            }
                        }
                    });
                }
            }
        });
    }

    private void showPopupWindow(View view) {
        if (popupWindow == null) {
            popupWindow = new MainPopupWindow(getContext());
        }
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        } else {
            popupWindow.show(view);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.frag_more_email_tv:
                // A user with no main email, meaning a null or empty list, gets a toast, and the
                // break skips opening the drafts screen.
                if (LoginInfo.getInstance().userInfo.mainEmail == null || LoginInfo.getInstance().userInfo.mainEmail.size() == 0) {
                    BrilerixApplication.getInstance().shortToast(getResources().getString(R.string.user_no_email_address));
                    break;
                }
                EmailDraftsActivity.gotoEmailDraftsActivity(getContext(), InboxHolder.INBOXMODE);
                break;
            case R.id.frag_more_clouddrive_tv:
                Intent intent = new Intent(getContext(), CloudDriveActivity.class);
                getContext().startActivity(intent);
                break;
            case R.id.frag_more_workcircle_tv:
                Intent intent1 = new Intent(getContext(), OrganizationActivity.class);
                getContext().startActivity(intent1);
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
