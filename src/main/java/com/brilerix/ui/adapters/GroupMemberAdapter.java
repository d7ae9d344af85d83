/*
 * Supplies a BaseAdapter-backed widget with at most five group members. Each member shows a
 * circular avatar and a nickname, and tapping it opens that member's contact info. setData
 * replaces the members only when given a non-empty list, so null or an empty list keeps the
 * previous members on screen. Rows reuse convertView when one is offered, and the two child views
 * are looked up on every getView call.
 */
package com.brilerix.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.brilerix.R;
import com.brilerix.im.model.TiContactInfo;
import com.brilerix.im.model.TiGroupMember;
import com.brilerix.ui.activities.ContactInfoActivity;
import com.brilerix.ui.controls.CropCircleTransformation;

import java.util.ArrayList;
import java.util.List;

public class GroupMemberAdapter extends BaseAdapter {
    private List<TiGroupMember> _groupMembers = new ArrayList<>();

    /**
     * A null or empty list is ignored entirely, including the refresh.
     */
    public void setData(List<TiGroupMember> groupMembers) {
        if (groupMembers != null && groupMembers.size() > 0) {
            _groupMembers.clear();
            _groupMembers.addAll(groupMembers);
            notifyDataSetChanged();
        }
    }

    //最多显示5个群成员
    @Override
    public int getCount() {
        // For example, seven members give a count of 5 and three members give 3. getView is asked
        // only for positions below this count, so the first five members in list order are the
        // ones shown.
        if (_groupMembers.size() < 5) {
            return _groupMembers.size();
        } else {
            return 5;
        }
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_group_member, parent, false);
        }

        ImageView avatarIv = (ImageView) convertView.findViewById(R.id.item_group_member_avator_iv);
        TextView nameTv = (TextView) convertView.findViewById(R.id.item_group_member_name_tv);

        TiGroupMember member = _groupMembers.get(position);

        // Captured for the click listener. A new listener is set on every call, replacing the one
        // a recycled view carried for its earlier position. The member's contactInfo is
        // dereferenced directly here.
        final TiContactInfo contactInfo = member.contactInfo;
        String picUrl = contactInfo.getPicUrl();
        Glide.with(avatarIv.getContext()).load(picUrl).centerCrop().placeholder(R.drawable.img_defaulthead_nor).bitmapTransform(new CropCircleTransformation(avatarIv.getContext())).into(avatarIv);

        nameTv.setText(member.getNickName());

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContactInfoActivity.goToContactInfoActivity(v.getContext(), contactInfo);
            }
        });

        return convertView;
    }
}
