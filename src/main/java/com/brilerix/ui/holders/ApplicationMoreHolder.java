/*
 * Binds a row of up to three applications, each shown as an icon and a name inside its own
 * clickable block, with an optional type label. The constructor resolves all the views once.
 * setData then fills the blocks by list position, loads the icons through Glide and attaches click
 * handlers that open TiWebViewActivity with the tapped application serialized into the intent.
 * Blocks two and three and all three listeners are reset on every call, so a recycled row does not
 * keep another row's later blocks or handlers.
 */
package com.brilerix.ui.holders;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.brilerix.R;
import com.brilerix.models.TiApplicationInfo;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.brilerix.ui.activities.TiWebViewActivity;

import java.util.List;

public class ApplicationMoreHolder extends RecyclerView.ViewHolder {
    public ImageView frag_more_other_one_iv;
    public TextView frag_more_other_one_tv;
    public ImageView frag_more_other_two_iv;
    public TextView frag_more_other_two_tv;
    public ImageView frag_more_other_three_iv;
    public TextView frag_more_other_three_tv;
    public TextView holder_app_type_tv;
    public RelativeLayout rl_one, rl_two, rl_three;

    public ApplicationMoreHolder(View itemView) {
        super(itemView);
        frag_more_other_one_iv = (ImageView) itemView.findViewById(R.id.frag_more_other_one_iv);
        frag_more_other_one_tv = (TextView) itemView.findViewById(R.id.frag_more_other_one_tv);
        frag_more_other_two_iv = (ImageView) itemView.findViewById(R.id.frag_more_other_two_iv);
        frag_more_other_two_tv = (TextView) itemView.findViewById(R.id.frag_more_other_two_tv);
        frag_more_other_three_iv = (ImageView) itemView.findViewById(R.id.frag_more_other_three_iv);
        frag_more_other_three_tv = (TextView) itemView.findViewById(R.id.frag_more_other_three_tv);
        holder_app_type_tv = (TextView) itemView.findViewById(R.id.holder_app_type_tv);
        rl_one = (RelativeLayout) itemView.findViewById(R.id.rl_one);
        rl_two = (RelativeLayout) itemView.findViewById(R.id.rl_two);
        rl_three = (RelativeLayout) itemView.findViewById(R.id.rl_three);
    }

    /**
     * appInfos is read by position: index 0, 1 and 2 map to the first, second and third blocks,
     * and the switch ignores entries past the third. Block one is never hidden here, so its views
     * are only rewritten when the list has at least one entry.
     */
    public void setData(final List<TiApplicationInfo> appInfos, String appType) {
        // Blocks two and three start hidden and are shown only when their entry exists. INVISIBLE
        // rather than GONE keeps the space they take in the layout.
        rl_two.setVisibility(View.INVISIBLE);
        rl_three.setVisibility(View.INVISIBLE);
        // For example, a list of two shows blocks one and two, and a list of one shows only block
        // one.
        for (int i = 0; i < appInfos.size(); i++) {
            TiApplicationInfo appInfo = appInfos.get(i);
            switch (i) {
                case 0:
                    Glide.with(itemView.getContext()).load(appInfo.iconUrl).into(frag_more_other_one_iv);
                    frag_more_other_one_tv.setText(appInfo.name);
                    break;
                case 1:
                    Glide.with(itemView.getContext()).load(appInfo.iconUrl).into(frag_more_other_two_iv);
                    frag_more_other_two_tv.setText(appInfo.name);
                    rl_two.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    Glide.with(itemView.getContext()).load(appInfo.iconUrl).into(frag_more_other_three_iv);
                    frag_more_other_three_tv.setText(appInfo.name);
                    rl_two.setVisibility(View.VISIBLE);
                    rl_three.setVisibility(View.VISIBLE);
                    break;
            }
        }
        // A null type removes the label with GONE. Any non-null string, even an empty one, makes
        // the label visible.
        if (appType != null) {
            holder_app_type_tv.setVisibility(View.VISIBLE);
            holder_app_type_tv.setText(appType);
        } else {
            holder_app_type_tv.setVisibility(View.GONE);
        }

        // Each listener reads appInfos by a fixed index at click time, so the list must still hold
        // that entry when the block is tapped. Blocks left INVISIBLE receive no taps.
        rl_one.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(itemView.getContext(), TiWebViewActivity.class);
                // The chosen TiApplicationInfo travels as the byte array from
                // TiObjectConverter.getBytes under the "TiApplicationInfo" key, so any reader must
                // use that same key.
                intent.putExtra("TiApplicationInfo", TiObjectConverter.getBytes(appInfos.get(0)));
                itemView.getContext().startActivity(intent);
            }
        });
        rl_two.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(itemView.getContext(), TiWebViewActivity.class);
                intent.putExtra("TiApplicationInfo", TiObjectConverter.getBytes(appInfos.get(1)));
                itemView.getContext().startActivity(intent);
            }
        });
        rl_three.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(itemView.getContext(), TiWebViewActivity.class);
                intent.putExtra("TiApplicationInfo", TiObjectConverter.getBytes(appInfos.get(2)));
                itemView.getContext().startActivity(intent);
            }
        });
    }
}
