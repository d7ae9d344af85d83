/*
 * Binds a list of strings into holder_email_filter rows, one string per row. The constructor flag
 * decides what a tap does for the whole adapter. When it is true, the holder is put in tag mode
 * and tapping the row container starts FiltersDetailsActivity. When it is false, tapping the next
 * icon opens a dialog that cannot be cancelled, and whose cancel and save buttons both dismiss it.
 * The starter context and the dialog context are both captured in onCreateViewHolder.
 */
package com.brilerix.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import com.brilerix.R;
import com.brilerix.ui.activities.FiltersDetailsActivity;
import com.brilerix.ui.holders.EmailFilterHolder;

import java.util.ArrayList;

public class EmailFilterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Taken from the parent in onCreateViewHolder, so it is null until the first holder exists.
     * Both click paths read it when the tap happens.
     */
    private Context _context;
    private ArrayList<String> _arrayList;
    /**
     * Fixed at construction; it is passed to setTagsMode and chooses which view receives a click
     * listener.
     */
    private boolean _edit;
    /**
     * Holds the most recent dialog so that its button listeners can dismiss it; each showDialog
     * call replaces it.
     */
    private AlertDialog dialog;

    public EmailFilterAdapter(ArrayList<String> arrayList, boolean bl){
        _arrayList = arrayList;
        _edit = bl;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        _context = parent.getContext();
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_email_filter, parent, false);
        return new EmailFilterHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        EmailFilterHolder emailFilterHolder = (EmailFilterHolder) holder;
        emailFilterHolder.holder_email_filter_tv.setText(_arrayList.get(position));
        emailFilterHolder.setTagsMode(_edit);
        if(_edit) emailFilterHolder.holder_email_filter_rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(_context, FiltersDetailsActivity.class);
                _context.startActivity(intent);
            }
        });
        else
        emailFilterHolder.holder_email_filter_next_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog();
            }
        });
    }

    private void showDialog(){
        dialog = new AlertDialog.Builder(_context).create();
        // Touching outside and pressing back are both disabled, so the two buttons in the custom
        // layout are the only way to close the dialog.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        // An AlertDialog without a text-input view blocks the soft keyboard; clearing this flag
        // and setting a placeholder EditText lets the keyboard open for inputs in the custom
        // layout.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.setView(new EditText(dialog.getContext()));
        dialog.show();
        // This must run after show(), because the window content is built during show. The button
        // lookups below depend on this layout being in place.
        dialog.getWindow().setContentView(R.layout.dialog_email_tags);
        dialog.getWindow().findViewById(R.id.dialog_cancel_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.getWindow().findViewById(R.id.dialog_save_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    @Override
    public int getItemCount() {
        return _arrayList.size();
    }
}
