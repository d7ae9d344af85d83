/*
 * Binds one row of the cloud-drive transfer list and turns taps on that row into pause, resume or
 * preview actions. The adapter must set the row's TiCloudFileExtraInfo with setCloudFileInfo
 * before setMode or either click method, since each of them reads _info. setMode shows the
 * finished layout or passes _info.state to setUnfinishMode, which resets all status views and then
 * applies the processing, paused, failed, no-network or waiting look. downloadClick and
 * uploadClick compare processed bytes with the file size to choose between toggling the transfer
 * through TiDownloader or CloudWorker and opening AttachmentPreviewActivity on the local file.
 */
package com.brilerix.ui.holders;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilerix.R;
import com.brilerix.application.BrilerixApplication;
import com.brilerix.im.network.TiDownloader;
import com.brilerix.models.TiCloudFileExtraInfo;
import com.brilerix.models.TiCloudFileInfo;
import com.brilerix.network.CloudWorker;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.brilerix.ui.activities.AttachmentPreviewActivity;
import com.brilerix.ui.controls.TiProgressCircle;
import com.brilerix.utils.Consts;
import com.brilerix.utils.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * View fields are public and stay bound to the same row views for the holder's lifetime.
 */
public class TransmissionHolder extends RecyclerView.ViewHolder {

    public RelativeLayout rl;

    public ImageView holder_transmission_checkbox_iv;

    public ImageView holder_transmission_picture_iv;
    public TextView holder_transmission_name_tv;

    public TiProgressCircle holder_transmission_progress_pb;
    public TextView holder_transmission_speed_tv;

    public TextView holder_transmission_state_tv;
    public ImageView holder_transmission_progress_finish;

    public ImageView holder_transmission_progress_iv;

    /**
     * Used for colors, strings and starting activities; pauseOrContinueUploadCloudFile casts it to
     * Activity, so it must be one when an upload is toggled.
     */
    private Context _context;

    /**
     * Transfer record currently bound; the delayed speed runnable reads this field again a second
     * later, by which time it may hold another row's record.
     */
    private TiCloudFileExtraInfo _info;


    public TransmissionHolder(View itemView, Context context) {
        super(itemView);
        _context = context;

        rl = (RelativeLayout) itemView.findViewById(R.id.holder_rl);
        holder_transmission_checkbox_iv = (ImageView) itemView.findViewById(R.id.holder_transmission_checkbox_iv);
        holder_transmission_picture_iv = (ImageView) itemView.findViewById(R.id.holder_transmission_picture_iv);
        holder_transmission_name_tv = (TextView) itemView.findViewById(R.id.holder_transmission_name_tv);
        holder_transmission_progress_pb = (TiProgressCircle) itemView.findViewById(R.id.holder_transmission_progress_pb);

        holder_transmission_speed_tv = (TextView) itemView.findViewById(R.id.holder_transmission_speed_tv);
        holder_transmission_state_tv = (TextView) itemView.findViewById(R.id.holder_transmission_state_tv);

        holder_transmission_progress_finish = (ImageView) itemView.findViewById(R.id.holder_transmission_progress_finish);
        holder_transmission_progress_iv = (ImageView) itemView.findViewById(R.id.holder_transmission_progress_iv);
    }

    public void setCloudFileInfo(TiCloudFileExtraInfo info) {
        _info =  info;
    }

    /**
     * For an unfinished row the look comes from _info.state, so setCloudFileInfo must have been
     * called first.
     */
    public void setMode(boolean isFinish) {

        if (isFinish) {
            holder_transmission_state_tv.setVisibility(View.GONE);
            holder_transmission_speed_tv.setVisibility(View.GONE);
            holder_transmission_progress_pb.setVisibility(View.GONE);
            holder_transmission_progress_iv.setVisibility(View.GONE);
            holder_transmission_progress_finish.setVisibility(View.VISIBLE);
        } else {
            setUnfinishMode(_info.state);
        }
    }

    /**
     * Every call first restores the defaults (state text and icon shown; progress, speed and
     * finish mark hidden) so a recycled holder keeps no views from a previous state, and each case
     * then changes only what differs.
     */
    public void setUnfinishMode(int state) {
        holder_transmission_state_tv.setVisibility(View.VISIBLE);
        holder_transmission_progress_finish.setVisibility(View.GONE);
        holder_transmission_progress_iv.setVisibility(View.VISIBLE);
        holder_transmission_progress_pb.setVisibility(View.GONE);
        holder_transmission_speed_tv.setVisibility(View.GONE);

        switch (state) {
            case 1:         // processing

                holder_transmission_progress_iv.setVisibility(View.GONE);
                holder_transmission_progress_pb.setVisibility(View.VISIBLE);
                holder_transmission_speed_tv.setVisibility(View.VISIBLE);
                holder_transmission_state_tv.setTextColor(ContextCompat.getColor(_context, R.color.text2_color));

                // The total size comes from the serialized model, not the extra info; a size of 0
                // is raised to 1 so the percent division below cannot divide by zero.
                final TiCloudFileInfo fileInfo = TiObjectConverter.getObject(TiCloudFileInfo.class, _info.model);
                if (fileInfo.size == 0) {
                    fileInfo.size = 1;
                }

                // Bytes done now and the row's dbId are captured for the one-second speed sample.
                final long lastSize = _info.processSize;
                final long boundDbId = _info.dbId;

                // Speed is the byte difference over one second: 1,000,000 bytes done at bind time
                // and 1,500,000 a second later show the formatted 500,000 plus "/S". The dbId
                // check drops the update when the holder has been rebound to another transfer
                // meanwhile.
                holder_transmission_speed_tv.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (_info.dbId != boundDbId) {
                            return;
                        }
                        String speed = FileUtils.FormatFileSize(_info.processSize - lastSize);
                        holder_transmission_speed_tv.setText(speed + "/S");
                    }
                }, 1000);

                // Multiplying before dividing in long arithmetic keeps the percent exact to the
                // integer: 250 of 1000 bytes gives 25.
                int processPercent = (int)((_info.processSize * 100) / fileInfo.size);

                holder_transmission_progress_pb.setProgress(processPercent);
                holder_transmission_state_tv.setText(FileUtils.FormatFileSize(_info.processSize)
                        + "/" + FileUtils.FormatFileSize(fileInfo.size));

                break;
            case 2:         // pause
                holder_transmission_state_tv.setTextColor(ContextCompat.getColor(_context, R.color.yellow_pause_color));
                holder_transmission_state_tv.setText(_context.getString(R.string.pause));
                holder_transmission_progress_iv.setImageDrawable(ContextCompat.getDrawable(_context, R.drawable.drive_btn_pause_default));
                break;
            case 3:         // failure
                // Type 0 marks a download; every other type gets the upload failure label and
                // icon.
                if (_info.type == 0) {
                    holder_transmission_state_tv.setTextColor(ContextCompat.getColor(_context, R.color.red_failed));
                    holder_transmission_state_tv.setText(_context.getString(R.string.download_failure));
                    holder_transmission_progress_iv.setImageDrawable(ContextCompat.getDrawable(_context, R.drawable.drive_btn_down_default));
                } else {
                    holder_transmission_state_tv.setTextColor(ContextCompat.getColor(_context, R.color.red_failed));
                    holder_transmission_state_tv.setText(_context.getString(R.string.upload_failure));
                    holder_transmission_progress_iv.setImageDrawable(ContextCompat.getDrawable(_context, R.drawable.drive_btn_up_default));
                }
                break;
            case 4:         // noNetwork
                holder_transmission_state_tv.setTextColor(ContextCompat.getColor(_context, R.color.red_failed));
                holder_transmission_state_tv.setText(_context.getString(R.string.no_network));
                holder_transmission_progress_iv.setImageDrawable(ContextCompat.getDrawable(_context, R.drawable.drive_btn_nonetwork_default));
                break;
            // Any state other than 1 through 4, including 0, shows the waiting look with a fixed
            // zero speed.
            default:        // waiting
                holder_transmission_state_tv.setTextColor(ContextCompat.getColor(_context, R.color.text2_color));
                holder_transmission_state_tv.setText(_context.getString(R.string.waiting));
                holder_transmission_speed_tv.setVisibility(View.VISIBLE);
                holder_transmission_speed_tv.setText("0M/S");
                holder_transmission_progress_iv.setImageDrawable(ContextCompat.getDrawable(_context, R.drawable.drive_btn_wating_default));
                break;
        }
    }

    public void setClick(View.OnClickListener listener) {
        rl.setOnClickListener(listener);
    }

    /**
     * An unfinished download toggles; a finished one opens the preview on the file inside the
     * cloud-drive folder, and nothing happens when cloudDriveFilePath rejects the name.
     */
    public void downloadClick() {
        TiCloudFileInfo fileInfo = TiObjectConverter.getObject(TiCloudFileInfo.class, _info.model);
        if ( _info.processSize < fileInfo.size) {
            pauseOrContinueCloudFile();
        } else {
            String localFileName = cloudDriveFilePath(fileInfo.name);
            if (localFileName == null) {
                return;
            }
            Intent intent = new Intent(_context, AttachmentPreviewActivity.class);
            intent.putExtra("path", localFileName);
            _context.startActivity(intent);
        }
    }

    /**
     * A finished upload previews the original file at _info.localPath, not a copy in the
     * cloud-drive folder.
     */
    public void uploadClick() {
        TiCloudFileInfo fileInfo = TiObjectConverter.getObject(TiCloudFileInfo.class, _info.model);
        if ( _info.processSize < fileInfo.size) {
            pauseOrContinueUploadCloudFile();
        } else {
            Intent intent = new Intent(_context, AttachmentPreviewActivity.class);
            String fileInfoPath = _info.localPath;
            intent.putExtra("path", fileInfoPath);
            _context.startActivity(intent);
        }
    }

    private void pauseOrContinueUploadCloudFile() {
        // Flips state between 1 (running) and 2 (paused); any other state, such as a failure,
        // becomes 1, so tapping a failed upload retries it. The new state is handed to
        // CloudWorker.
        _info.state = (_info.state == 1) ? 2 : 1;

        CloudWorker.uploadCloudFile(_info.parentDirectoryId, _info.state, _info,
                new TiCallback<TiResponse>() {
                    @Override
                    public void process(final TiResponse response) {
                        ((Activity)_context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // _info.state is read when the callback runs, not when the request
                                // was sent; while running, only response code -2 shows a toast,
                                // otherwise the paused look is drawn.
                                if (_info.state == 1) {
                                    if (response != null && response.getResponseCode() == -2) {
                                        BrilerixApplication.getInstance().shortToast(_context.getString(R.string.upload_failure));
                                    }
                                } else {
                                    setUnfinishMode(2);
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Returns base + name only when the canonical path of the named file stays under the
     * cloud-drive folder. Comparing against the base path plus a separator makes a name like ../x,
     * or one resolving into a sibling folder sharing the prefix, return null, as do a null name
     * and an IOException.
     */
    private static String cloudDriveFilePath(String name) {
        String base = Consts.getUserCloudDriveImagePath();
        try {
            String basePath = new File(base).getCanonicalPath() + File.separator;
            if (name != null && new File(base, name).getCanonicalPath().startsWith(basePath)) {
                return base + name;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Any state other than 1 starts or resumes the download into the cloud-drive folder under
     * _info.randomKey, and state 1 cancels the service with that key. Neither branch changes
     * _info.state, and both callbacks ignore the response.
     */
    public void pauseOrContinueCloudFile() {
        if (_info.state != 1) {
            TiCloudFileInfo fileInfo = TiObjectConverter.getObject(TiCloudFileInfo.class, _info.model);
            String localFileName = cloudDriveFilePath(fileInfo.getName());
            if (localFileName == null) {
                return;
            }
            TiDownloader.downloadService(_info, localFileName, _info.randomKey, new TiCallback<TiResponse>() {
                @Override
                public void process(TiResponse response) {

                }
            });

        } else {
            TiDownloader.cancelDownloadService(_info.randomKey, new TiCallback<TiResponse>() {
                @Override
                public void process(TiResponse response) {

                }
            });
        }
    }
}
