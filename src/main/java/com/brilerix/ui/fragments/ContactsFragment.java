/*
 * Shows the contacts tab: four fixed rows (organization, phone address book, groups, tip) that
 * open other activities, and a list of TiContactsMap.List inside an outer ScrollView. initLoad
 * fills the list only through the callback of a write-external permission check. It runs when the
 * view is created and again on every broadcast 1, which is registered in onCreate and unregistered
 * in onDestroy. Opening the phone address book is gated the same way behind the read-contacts
 * permission. The toolbar's two icons toggle the shared popup menu and open global search.
 */
package com.brilerix.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.brilerix.R;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastListener;
import com.brilerix.im.util.TiPermissionManager;
import com.brilerix.models.TiContactsMap;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ui.activities.GlobalSearchActivity;
import com.brilerix.ui.activities.MainFrameActivity;
import com.brilerix.ui.activities.MyContactInfoListActivity;
import com.brilerix.ui.activities.MyGroupActivity;
import com.brilerix.ui.activities.OrganizationActivity;
import com.brilerix.ui.activities.PhoneAddressBookActivity;
import com.brilerix.ui.adapters.ContactsAdapter;
import com.brilerix.ui.controls.MainPopupWindow;
import com.brilerix.ui.controls.TiToolbar;
import com.brilerix.ui.controls.WithScrollRecyclerView;

public class ContactsFragment extends Fragment implements View.OnClickListener {
    private TiToolbar _toolbar;
    private RelativeLayout _phoneContacts_rl, _organization_rl, _group_rl, _contacts_tip_rl;
    private WithScrollRecyclerView _contacts_rv;
    private ContactsAdapter _adapter;
    private MainPopupWindow popupWindow;
    private Handler _handler;
    /**
     * Passed to the permission check so the read-contacts request can be told apart from the
     * write-external request made in initLoad.
     */
    private static final int REQUEST_CODE_READ_CONTACTS = 101;
    private ScrollView _scrollView;
    /**
     * Every message reloads the whole list through initLoad, including its permission check and
     * the scroll reset.
     */
    private TiBroadcastListener contactsChangeListener = new TiBroadcastListener() {
        @Override
        public void receive(TiMessage message) {
            initLoad();
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TiBroadcast.registerBroadcastListener(1, contactsChangeListener);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contacts, container, false);
        _handler = new Handler();
        // initFindView assigns _adapter and _scrollView, which the initLoad callback uses, so it
        // has to run first.
        initFindView(view);
        initLoad();
        return view;
    }

    @Override
    public void onClick(View v) {
        // All four rows register this fragment as their click listener in initFindView. The switch
        // dispatches on the clicked view's id, and any other id does nothing.
        switch (v.getId()) {
            case R.id.frag_contacts_organization_rl:
                startActivity(new Intent(getContext(), OrganizationActivity.class));
                break;
            case R.id.frag_contacts_phone_rl:
                // PhoneAddressBookActivity is started only from inside the callback passed to
                // checkPermission, never directly from the click.
                TiPermissionManager.checkPermission(getActivity(), TiPermissionManager.PERMISSION_READ_CONTACTS, REQUEST_CODE_READ_CONTACTS, new TiPermissionManager.PermissionCallback() {
                    @Override
                    public void callback() {
                        Intent intent = new Intent(getContext(), PhoneAddressBookActivity.class);
                        startActivity(intent);
                    }
                });
                break;
            case R.id.frag_contacts_mygroup_rl:
                MyGroupActivity.goToMyGroupActivity(getContext(), 0);
                break;
            case R.id.frag_contacts_tip_rl:
                Intent intent1 = new Intent(getContext(), MyContactInfoListActivity.class);
                startActivity(intent1);
                break;
        }
    }

    private void initFindView(View view) {
        _toolbar = (TiToolbar) view.findViewById(R.id.fragment_contacts_toolbar);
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
                view.getContext().startActivity(new Intent(view.getContext(), GlobalSearchActivity.class));
            }
        });
        _organization_rl = (RelativeLayout) view.findViewById(R.id.frag_contacts_organization_rl);
        _organization_rl.setOnClickListener(this);
        _group_rl = (RelativeLayout) view.findViewById(R.id.frag_contacts_mygroup_rl);
        _group_rl.setOnClickListener(this);
        _phoneContacts_rl = (RelativeLayout) view.findViewById(R.id.frag_contacts_phone_rl);
        _phoneContacts_rl.setOnClickListener(this);
        _contacts_tip_rl = (RelativeLayout) view.findViewById(R.id.frag_contacts_tip_rl);
        _contacts_tip_rl.setOnClickListener(this);
        _contacts_rv = (WithScrollRecyclerView) view.findViewById(R.id.frag_contacts_rv);
        _adapter = new ContactsAdapter();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        _contacts_rv.setLayoutManager(linearLayoutManager);
        // Disabling nested scrolling lets the list scroll as part of the outer ScrollView instead
        // of acting as a separate nested scroller.
        _contacts_rv.setNestedScrollingEnabled(false);
        _contacts_rv.setAdapter(_adapter);
        _scrollView = (ScrollView) view.findViewById(R.id.fragment_contacts_sv);
        _scrollView.setVisibility(View.VISIBLE);
    }

    /**
     * Uses MainFrameActivity's request code for the write-external check. Inside the callback, the
     * adapter gets the current static contacts list and the ScrollView jumps back to the top, so a
     * reloaded list starts from its first row.
     */
    private void initLoad() {
        TiPermissionManager.checkPermission(getActivity(), TiPermissionManager.PERMISSION_WRITE_EXTERNAL, MainFrameActivity.REQUEST_CODE_WRITE_EXTERNAL, new TiPermissionManager.PermissionCallback() {
            @Override
            public void callback() {
                _adapter.setData(TiContactsMap.List);
                _scrollView.scrollTo(0, 0);
            }
        });
    }

    /**
     * Lazily creates one popup and reuses it; each call toggles it between shown and dismissed.
     */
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
    public void onDestroy() {
        // Unregisters with the same id and listener instance used in onCreate, so this fragment's
        // listener no longer receives broadcast 1.
        TiBroadcast.unRegisterBroadcastListener(1, contactsChangeListener);
        super.onDestroy();
    }

}
