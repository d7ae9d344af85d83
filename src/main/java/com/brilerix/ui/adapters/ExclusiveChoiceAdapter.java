/*
 * Shows contacts in rows that reuse the multiple-choice layout with its select icon hidden, so the
 * list acts as a single pick. Tapping a row reports that contact's userId through the callback
 * given to the constructor. Each holder stores the contact it is bound to in _info. The click
 * listener, installed once per holder, reads _info at tap time, so a recycled row reports
 * whichever contact was bound to it last.
 */
package com.brilerix.ui.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.brilerix.R;
import com.brilerix.im.model.TiContactInfo;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ui.controls.CropCircleTransformation;

import java.util.ArrayList;

public class ExclusiveChoiceAdapter extends RecyclerView.Adapter<ExclusiveChoiceAdapter.ExclusiveChoiceViewHolder> {

    private ArrayList<TiContactInfo> _contactList;
    /**
     * Receives the userId of the tapped contact from the row's click listener.
     */
    private TiCallback<Long> _callback;


    public ExclusiveChoiceAdapter(ArrayList<TiContactInfo> contactList, TiCallback<Long> callback) {
        _contactList = contactList;
        _callback = callback;
    }

    @Override
    public ExclusiveChoiceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_multiple_choice, parent, false);
        return new ExclusiveChoiceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ExclusiveChoiceViewHolder holder, int position) {
        holder.setContactInfo(_contactList.get(position));
    }

    @Override
    public int getItemCount() {
        return _contactList.size();
    }

    class ExclusiveChoiceViewHolder extends RecyclerView.ViewHolder {

        private ImageView _avatarIv;
        private TextView _nameTv;
        private TextView _departmentTv;

        /**
         * Replaced on every bind; it is null only before the first bind, which is the case the
         * click guard handles.
         */
        private TiContactInfo _info;

        public ExclusiveChoiceViewHolder(View itemView) {
            super(itemView);

            // Hiding the select icon removes the checkbox look of the shared layout, so a row
            // reads as a plain tappable choice.
            itemView.findViewById(R.id.holder_multiple_choice_select_iv).setVisibility(View.GONE);

            _avatarIv = (ImageView) itemView.findViewById(R.id.holder_multiple_choice_avatar_iv);
            _nameTv = (TextView) itemView.findViewById(R.id.holder_multiple_choice_name_tv);
            _departmentTv = (TextView) itemView.findViewById(R.id.holder_multiple_choice_userinfo_tv);

            initListener();
        }

        private void initListener() {
            // The listener is attached once when the holder is built rather than on every bind. It
            // stays correct because it reads _info when clicked.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (_info != null) {
                        _callback.process(_info.userId);
                    }
                }
            });
        }

        public void setContactInfo(TiContactInfo info) {
            _info = info;
            _nameTv.setText(info.getName());
            String picUrl = info.getPicUrl();
            // Loads the avatar center-cropped and then cut to a circle, showing the default head
            // while it loads. Loading into a recycled ImageView replaces that view's earlier
            // request.
            Glide.with(_avatarIv.getContext()).load(picUrl).centerCrop().placeholder(R.drawable.img_defaulthead_nor).bitmapTransform(new CropCircleTransformation(_avatarIv.getContext())).into(_avatarIv);
            _departmentTv.setText(_info.getDepartmentAndTitle());
        }
    }
}
