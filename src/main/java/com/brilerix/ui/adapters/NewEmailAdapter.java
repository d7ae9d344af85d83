/*
 * Shows email attachments with an icon, name and size. Two lists are kept: _list holds the
 * displayed rows and _attList the full attachment set. When writing mail, rows are added through
 * setDatatoAdapter and can be deleted. When hosted in EmailReadingActivity, deletion is hidden,
 * tapping a row opens a preview, and the first row carries a toggle that collapses the list to the
 * first attachment or expands it to all. Rows of type 5 carry hex-encoded serialized cloud file
 * info; all others carry a local file path.
 */
package com.brilerix.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.brilerix.R;
import com.brilerix.im.model.TiSendMailDataModel;
import com.brilerix.models.TiCloudFileInfo;
import com.brilerix.ticommon.tiutil.TiHelperHex;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.brilerix.ui.activities.AttachmentPreviewActivity;
import com.brilerix.ui.activities.EmailReadingActivity;
import com.brilerix.ui.holders.EmailDraftsDetailsHolder;
import com.brilerix.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class NewEmailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context _context;
    /**
     * The full attachment list of this adapter instance.
     */
    private List<TiSendMailDataModel> _attList=new ArrayList<>();

    /**
     * Skips items already present according to equals; does not refresh.
     */
    public void setDatatoAdapter(TiSendMailDataModel item) {
        if(!_list.contains(item))
        _list.add(item);
    }

    /**
     * Stores the list by reference and shows only its first item, the collapsed state, so it
     * expects a non-empty list. Rows already present are kept; does not refresh.
     */
    public void setAttDatatoAdapter(ArrayList<TiSendMailDataModel> item) {
        _attList=item;
        _list.add(_attList.get(0));
    }

    /**
     * Returns the live row list, not a copy.
     */
    public List<TiSendMailDataModel> getDatafromAdapter() {
        return _list;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The host check below compares this context against EmailReadingActivity.
        _context = parent.getContext();
        View view = LayoutInflater.from(_context).inflate(R.layout.holder_new_email, parent, false);
        return new EmailDraftsDetailsHolder(view);
    }

    private List<TiSendMailDataModel> _list = new ArrayList<>();

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final EmailDraftsDetailsHolder holderDetail = (EmailDraftsDetailsHolder) holder;
        // Reading mode: no deletion, and a tap opens the preview with the row's data as "path".
        if (_context instanceof EmailReadingActivity) {
            holderDetail.holder_draftsdetails_delete_iv.setVisibility(View.GONE);
            holderDetail.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent=new Intent(_context,AttachmentPreviewActivity.class);
                    intent.putExtra("path",_list.get(position).data);
                   _context.startActivity(intent);
                }
            });
            holderDetail.v1.setVisibility(View.GONE);
            // The toggle appears only on the first row when there is more than one attachment; a
            // _list longer than one means expanded. Example: 4 attachments while collapsed shows
            // the attachment count of 4, not selected.
            if(_attList.size()>1&&position==0){
                holderDetail.holder_new_email_attachment_tv.setVisibility(View.VISIBLE);
                if(_list.size()>1){
                    holderDetail.holder_new_email_attachment_tv.setText(_context.getString(R.string.put_away));
                    holderDetail.holder_new_email_attachment_tv.setSelected(true);
                }else{
                    holderDetail.holder_new_email_attachment_tv.setText(_context.getString(R.string.attachment,_attList.size()));
                    holderDetail.holder_new_email_attachment_tv.setSelected(false);
                }
            }else{
                holderDetail.holder_new_email_attachment_tv.setVisibility(View.GONE);
            }
            // Set on every row, but only row 0 can show the label.
            holderDetail.holder_new_email_attachment_tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Collapses to the first attachment when expanded and expands to all when
                    // collapsed, then redraws every row.
                    if(_list.size()>1){
                        holderDetail.holder_new_email_attachment_tv.setText(_context.getString(R.string.attachment,_attList.size()));
                        holderDetail.holder_new_email_attachment_tv.setSelected(false);
                        _list.clear();
                        _list.add(_attList.get(0));
                        notifyDataSetChanged();
                    }else{
                        holderDetail.holder_new_email_attachment_tv.setText(_context.getString(R.string.put_away));
                        holderDetail.holder_new_email_attachment_tv.setSelected(true);
                        _list.clear();
                        _list.addAll(_attList);
                        notifyDataSetChanged();
                    }
                }
            });
        }
        // Type 5 rows are decoded from hex; other types are treated as file paths.
        if (_list.get(position).type.intValue() != 5) {
            File file = new File(_list.get(position).data);
            int imageSrc = FileUtils.getImageResouse(file.getName(), true);
            holderDetail.holder_draftsdetails_picture_iv.setImageResource(imageSrc);
            String path = "";
            // Only video and picture icons get the real path, so only those load a thumbnail;
            // other types get an empty path and rely on the type icon set as the placeholder.
            if (imageSrc == R.drawable.drive_ic_documentvideo_default || imageSrc == R.drawable.drive_ic_documentpic_default)
                path = file.getAbsolutePath();
            Glide.with(holderDetail.holder_draftsdetails_picture_iv.getContext()).load(path).placeholder(imageSrc).centerCrop().into(holderDetail.holder_draftsdetails_picture_iv);
            holderDetail.holder_draftsdetails_name_tv.setText(file.getName());
            // Size is the current length of the file on disk.
            holderDetail.holder_draftsdetails_size_tv.setText(FileUtils.FormatFileSize(file.length()));
        } else {
            TiCloudFileInfo item = TiObjectConverter.getObject(TiCloudFileInfo.class, TiHelperHex.getBytes(_list.get(position).data));
            // Cancels any image load still pending from the recycled holder, so it cannot
            // overwrite the icon set next.
            Glide.clear(holderDetail.holder_draftsdetails_picture_iv);
            holderDetail.holder_draftsdetails_picture_iv.setImageResource(FileUtils.getImageResouse(item.getName(), true));
            holderDetail.holder_draftsdetails_name_tv.setText(item.getName());
            holderDetail.holder_draftsdetails_size_tv.setText(FileUtils.FormatFileSize(item.size));
        }
        holderDetail.holder_draftsdetails_delete_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes by the position captured at bind time, then redraws all rows.
                _list.remove(position);
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        if (_list == null) return 0;
        return _list.size();
    }

}
