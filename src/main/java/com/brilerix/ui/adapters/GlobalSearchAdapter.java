/*
 * Displays mixed search results in one list and opens the matching screen on tap. Contacts, groups
 * and chat messages all arrive wrapped in TiSearchModel. setData copies the caller's list into an
 * internal one and refreshes. Binding first resets the optional views, then fills the title, name,
 * icon, description and date; the title, description and date are hidden when their value is
 * absent. The click listener chooses a target from the runtime type of the model's _obj.
 */
package com.brilerix.ui.adapters;

import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.brilerix.R;
import com.brilerix.im.model.TiChatMessage;
import com.brilerix.im.model.TiContactInfo;
import com.brilerix.im.model.TiGroupInfo;
import com.brilerix.im.ui.activity.ChatActivity;
import com.brilerix.models.TiSearchModel;
import com.brilerix.ticommon.tiutil.TiDateFormatter;
import com.brilerix.ui.activities.ContactInfoActivity;
import com.brilerix.ui.controls.CropCircleTransformation;

import java.util.ArrayList;

public class GlobalSearchAdapter extends RecyclerView.Adapter<GlobalSearchAdapter.GlobalSearchHolder> {

    /**
     * The adapter owns this list; it holds copied references. Later changes to the caller's list
     * have no effect until setData is called again.
     */
    private ArrayList<TiSearchModel> _searchList = new ArrayList<>();

    public void setData(ArrayList<TiSearchModel> arrayList){
        // The list is cleared before addAll, so a null argument throws after the old rows have
        // already been dropped.
        _searchList.clear();
        _searchList.addAll(arrayList);
        notifyDataSetChanged();
    }

    @Override
    public GlobalSearchHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_global_search, parent, false);
        return new GlobalSearchHolder(view);
    }

    @Override
    public void onBindViewHolder(GlobalSearchHolder holder, int position) {
        holder.setModel(_searchList.get(position));
    }

    @Override
    public int getItemCount() {
        return _searchList.size();
    }

    class GlobalSearchHolder extends RecyclerView.ViewHolder{

        private ImageView _icon;
        private TextView _title;

        private TextView _name;
        private TextView _desc;
        private TextView _date;
        private ImageView _groupMark;

        /**
         * The model bound last, which the shared listener reads at tap time.
         */
        private TiSearchModel _model;

        /**
         * One listener per holder, reused across binds. A contact opens its info screen, a group
         * opens its group chat by id, and a message opens its session at that message id. An _obj
         * of any other type does nothing.
         */
        private View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_model != null) {
                    if (_model._obj instanceof TiContactInfo) {
                        ContactInfoActivity.goToContactInfoActivity(v.getContext(), (TiContactInfo) _model._obj);
                    } else if (_model._obj instanceof TiGroupInfo) {
                        ChatActivity.startGroupChat(v.getContext(), ((TiGroupInfo) _model._obj).id);
                    } else if (_model._obj instanceof TiChatMessage) {
                        TiChatMessage message = (TiChatMessage) _model._obj;
                        // The boolean argument is true only when the message's sourceId is
                        // positive.
                        ChatActivity.startChatWithMessageId(v.getContext(), message.sessionId,
                                message.sourceId > 0, message.id);
                    }
                }
            }
        };

        public GlobalSearchHolder(View itemView) {
            super(itemView);

            _title = (TextView) itemView.findViewById(R.id.holder_global_search_title_tv);
            _icon = (ImageView) itemView.findViewById(R.id.holder_global_search_icon_iv);
            _groupMark = (ImageView) itemView.findViewById(R.id.holder_global_search_group_mark_iv);
            _name = (TextView) itemView.findViewById(R.id.holder_global_search_name_tv);
            _desc = (TextView) itemView.findViewById(R.id.holder_global_search_desc_tv);
            _date = (TextView) itemView.findViewById(R.id.holder_global_search_date_tv);

            itemView.setOnClickListener(listener);
        }

        private void initView() {
            // Resetting to hidden first means that a recycled holder never keeps visibility left
            // over from the previous row.
            _desc.setVisibility(View.GONE);
            _date.setVisibility(View.GONE);
            _groupMark.setVisibility(View.GONE);
        }

        public void setModel(TiSearchModel model) {
            _model = model;
            initView();

            setTitle(_model._title);
            setName(_model._name);
            setIcon(_model._url, _model.defaultResId);
            setDesc(_model._desc);
            setDate(_model.dateTime);
        }

        private void setName(SpannableStringBuilder name) {
            _name.setText(name);
        }

        private void setIcon(String url, int defaultResId) {
            Glide.with(itemView.getContext()).load(url).centerCrop().placeholder(defaultResId).bitmapTransform(new CropCircleTransformation(
                    itemView.getContext())).into(_icon);
            // The group mark is shown only when the placeholder is the small-group default
            // drawable, so that resource id also marks a result as a group.
            _groupMark.setVisibility(defaultResId == R.drawable.list_bg_smgroup_default?View.VISIBLE:View.GONE);
        }

        public void setTitle(String title) {
            // Only null hides the title; an empty string leaves an empty title visible.
            if (title == null) {
                _title.setVisibility(View.GONE);
            } else {
                _title.setVisibility(View.VISIBLE);
                _title.setText(title);
            }
        }

        private void setDesc(SpannableStringBuilder desc) {
            if (desc == null) {
                _desc.setVisibility(View.GONE);
            } else {
                _desc.setVisibility(View.VISIBLE);
                _desc.setText(desc);
            }
        }

        private void setDate(long date) {
            // A zero or negative timestamp hides the date. Otherwise the date is formatted as
            // year/month/day with 24-hour hours and minutes. setModel passes _model.dateTime, so
            // the argument and the value that gets formatted are the same.
            if (date > 0) {
                _date.setVisibility(View.VISIBLE);
                _date.setText(TiDateFormatter.format(_model.dateTime, "yyyy/MM/dd HH:mm"));
            } else {
                _date.setVisibility(View.GONE);
            }
        }

    }
}
