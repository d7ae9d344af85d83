/*
 * Shows the signed-in user's profile (name, gender icon, circular avatar, company), read from
 * LoginInfo's userInfo, plus rows that open the personal information, settings, account and about
 * screens. loadData redraws everything from that shared user object. It runs when the view is
 * created, on every resume, and on every broadcast 1, which is registered in onCreate and
 * unregistered in onDestroy. The toolbar icons toggle the shared popup menu and open global
 * search.
 */
package com.brilerix.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.brilerix.R;
import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.model.TiContactInfo;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastListener;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ui.activities.AboutActivity;
import com.brilerix.ui.activities.AccountActivity;
import com.brilerix.ui.activities.AvatarDisplayActivity;
import com.brilerix.ui.activities.GlobalSearchActivity;
import com.brilerix.ui.activities.MyContactInfoSettingActivity;
import com.brilerix.ui.activities.MySettingActivity;
import com.brilerix.ui.controls.CropCircleTransformation;
import com.brilerix.ui.controls.MainPopupWindow;
import com.brilerix.ui.controls.TiToolbar;

public class MyFragment extends Fragment {
    private TiToolbar _toolbar;
    private RelativeLayout _accountLayout, _aboutLayout, _managementCenterLayout, _personalInformationLayout, _settingLayout;
    private MainPopupWindow popupWindow;
    private ImageView _userInfoAvatarIv, _usergenderIv;
    private TextView _userNameTv, _userCompanyTv;

    /**
     * Any message redraws the profile from LoginInfo. The message itself is not read.
     */
    TiBroadcastListener contactInfoUpdate = new TiBroadcastListener() {
        @Override
        public void receive(TiMessage message) {
            loadData();
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TiBroadcast.registerBroadcastListener(1, contactInfoUpdate);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws on each resume, so edits made in the screens this fragment opens show up when
        // the user comes back.
        loadData();
    }

    @Override
    public void onDestroy() {
        TiBroadcast.unRegisterBroadcastListener(1, contactInfoUpdate);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my, container, false);
        // Views must be found before initListener attaches listeners to them and before loadData
        // writes into them.
        initFindView(view);
        initListener();
        loadData();
        return view;
    }

    private void initFindView(View view) {
        _toolbar = (TiToolbar) view.findViewById(R.id.frag_my_toolbar);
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
        _userInfoAvatarIv = (ImageView) view.findViewById(R.id.frag_my_user_info_avator_iv);
        _userNameTv = (TextView) view.findViewById(R.id.frag_my_user_name_tv);
        _usergenderIv = (ImageView) view.findViewById(R.id.frag_my_user_gender_iv);
        _userCompanyTv = (TextView) view.findViewById(R.id.frag_my_user_company_tv);

        _personalInformationLayout = (RelativeLayout) view.findViewById(R.id.frag_my_personal_information_layout);
        _settingLayout = (RelativeLayout) view.findViewById(R.id.frag_my_setting_layout);
        _accountLayout = (RelativeLayout) view.findViewById(R.id.frag_my_account_layout);
        _managementCenterLayout = (RelativeLayout) view.findViewById(R.id.frag_my_management_center_layout);
        _aboutLayout = (RelativeLayout) view.findViewById(R.id.frag_my_about_layout);
    }

    private void initListener() {
        _userInfoAvatarIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the full avatar only when the image view carries a tag; otherwise the tap
                // does nothing. The URL is read from LoginInfo at tap time, not when the avatar
                // was drawn.
                if (view.getTag() != null) {
                    String url = LoginInfo.getInstance().userInfo.getPicUrl();
                    AvatarDisplayActivity.showAvatorImage(view.getContext(), url);
                }
            }
        });
        _personalInformationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.getContext().startActivity(new Intent(view.getContext(), MyContactInfoSettingActivity.class));
            }
        });
        _settingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.getContext().startActivity(new Intent(view.getContext(), MySettingActivity.class));
            }
        });
        _accountLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.getContext().startActivity(new Intent(view.getContext(), AccountActivity.class));
            }
        });
        _aboutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.getContext().startActivity(new Intent(view.getContext(), AboutActivity.class));
            }
        });
    }

    /**
     * Reads LoginInfo's userInfo on every call, so the screen always shows that shared object's
     * latest values.
     */
    private void loadData() {
        TiContactInfo info = LoginInfo.getInstance().userInfo;
        // A nickname that is null or empty falls back to contactName. For example, nickName ""
        // with contactName "Lee" displays "Lee".
        String name = (info.nickName == null || info.nickName.equals("")) ? info.contactName : info.nickName;
        _userNameTv.setText(name);
        // Gender 0 hides the icon. Gender 1 shows the male icon, and any other non-zero value,
        // such as 2, shows the female icon.
        if (info.gender == 0) {
            _usergenderIv.setVisibility(View.GONE);
        } else {
            _usergenderIv.setVisibility(View.VISIBLE);
            int _genderIcon = (info.gender == 1) ? R.drawable.contacts_ic_gender_male_nor : R.drawable.contacts_ic_gender_female_nor;
            _usergenderIv.setImageResource(_genderIcon);
        }
        // Glide shows the default head while the image loads, center-crops it, crops it to a
        // circle and cross-fades it into the avatar view.
        Glide.with(getContext())
                .load(info.getPicUrl())
                .centerCrop()
                .placeholder(R.drawable.img_defaulthead_nor)
                .crossFade()
                .bitmapTransform(new CropCircleTransformation(getContext()))
                .into(_userInfoAvatarIv);
        // Company is set as-is with no fallback, unlike the name.
        _userCompanyTv.setText(info.company);
    }

    /**
     * Creates one popup on first use and reuses it; each tap dismisses it if it is showing,
     * otherwise shows it under the tapped icon.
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
}
