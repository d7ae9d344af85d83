/*
 * Fills a cloud-drive details screen from serialized Intent extras, in one of two ways. With
 * "TIBASICMODEL", it decodes a full file record and shows name, type, size, creator, the
 * "POSITION" extra and a time, and it makes the creator row open that contact's card. Without it,
 * it decodes a "TICLOUDFILEEXTRAINFO" recent-use record, hides the name, creator and position
 * rows, and labels the time as download or upload time. onCreate finds the views before loadData
 * fills them.
 */
package com.brilerix.ui.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilerix.R;
import com.brilerix.models.TiCloudFileExtraInfo;
import com.brilerix.models.TiCloudFileInfo;
import com.brilerix.models.TiContactsMap;
import com.brilerix.ticommon.tiutil.TiDateFormatter;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.brilerix.utils.FileUtils;

public class FileDetailsActivity extends SwipeBackActivity {
    private TextView act_filedetails_typecontent_tv;//类型
    private TextView act_filedetails_sizecontent_tv;//大小
    private TextView act_filedetails_creatorcontent_tv;//创建者
    private TextView act_filedetails_positioncontent_tv;//位置
    private TextView act_filedetails_modifiedcontent_tv;//修改时间
    /**
     * The label beside the time, unlike the content view above; loadData switches its text between
     * modify, download and upload time.
     */
    private TextView act_filedetails_modified_tv;//修改时间
    private TextView act_filedetails_namecontent_tv;//文件名
    private RelativeLayout act_filedetails_name_rl, act_filedetails_creator_rl, act_filedetails_position_rl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_details);
        initFindView();
        initListener();
        loadData();
    }

    private void initFindView() {
        act_filedetails_typecontent_tv = (TextView) findViewById(R.id.act_filedetails_typecontent_tv);
        act_filedetails_sizecontent_tv = (TextView) findViewById(R.id.act_filedetails_sizecontent_tv);
        act_filedetails_creatorcontent_tv = (TextView) findViewById(R.id.act_filedetails_creatorcontent_tv);
        act_filedetails_positioncontent_tv = (TextView) findViewById(R.id.act_filedetails_positioncontent_tv);
        act_filedetails_modifiedcontent_tv = (TextView) findViewById(R.id.act_filedetails_modifiedcontent_tv);
        act_filedetails_modified_tv = (TextView) findViewById(R.id.act_filedetails_modified_tv);
        act_filedetails_namecontent_tv = (TextView) findViewById(R.id.act_filedetails_namecontent_tv);
        act_filedetails_name_rl = (RelativeLayout) findViewById(R.id.act_filedetails_name_rl);
        act_filedetails_creator_rl = (RelativeLayout) findViewById(R.id.act_filedetails_creator_rl);
        act_filedetails_position_rl = (RelativeLayout) findViewById(R.id.act_filedetails_position_rl);
    }

    private void loadData() {
        if (getIntent().hasExtra("TIBASICMODEL")) {//云盘来的，根据附带的BasicModel
            final TiCloudFileInfo info = TiObjectConverter.getObject(TiCloudFileInfo.class, getIntent().getByteArrayExtra("TIBASICMODEL"));
            act_filedetails_namecontent_tv.setText(info.name);
            String type;
            // The "TYPE" extra marks a folder. When it is absent it defaults to false, and the
            // type is taken from the file name instead.
            if (getIntent().getBooleanExtra("TYPE", false)) {
                type = getString(R.string.folder);
            } else {
                // The text after the last dot, upper-cased: "report.pdf" gives "PDF". With no dot,
                // lastIndexOf returns -1, so the start is 0 and the whole name is shown; for
                // example, "readme" gives "README".
                type = info.name.substring(info.name.lastIndexOf(".") + 1).toUpperCase();
            }
            act_filedetails_typecontent_tv.setText(type);
            act_filedetails_sizecontent_tv.setText(FileUtils.FormatFileSize(info.size));
            // The creator's name comes from the contacts map, keyed by creatorId.
            act_filedetails_creatorcontent_tv.setText(TiContactsMap.get(info.creatorId).getName());
            act_filedetails_positioncontent_tv.setText(getIntent().getStringExtra("POSITION"));

            act_filedetails_modified_tv.setText(getString(R.string.file_modify_time));
            // The record's createTime is what is shown under the modify-time label.
            act_filedetails_modifiedcontent_tv.setText(TiDateFormatter.format(info.createTime, "yyyy-MM-dd HH:mm"));

            // info is final so that the click handler can read creatorId when the row is tapped.
            act_filedetails_creator_rl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //点击创建者展示名片
                    ContactInfoActivity.goToContactInfoActivity(FileDetailsActivity.this, TiContactsMap.get(info.creatorId));
                }
            });
        } else {//云盘最近使用
            act_filedetails_name_rl.setVisibility(View.GONE);
            act_filedetails_creator_rl.setVisibility(View.GONE);
            act_filedetails_position_rl.setVisibility(View.GONE);

            TiCloudFileExtraInfo extraInfo = TiObjectConverter.getObject(TiCloudFileExtraInfo.class, getIntent().getByteArrayExtra("TICLOUDFILEEXTRAINFO"));
            // A true modelType means a folder: size shows a fixed "0B" and the record's
            // operationTime is the time. Otherwise the nested model bytes are decoded as a file
            // record, and its createTime is used.
            if (extraInfo.modelType) {
                act_filedetails_typecontent_tv.setText(getString(R.string.folder));
                act_filedetails_sizecontent_tv.setText("0B");
                act_filedetails_modifiedcontent_tv.setText(TiDateFormatter.format(extraInfo.operationTime, "yyyy-MM-dd HH:mm"));
            } else {
                TiCloudFileInfo info = TiObjectConverter.getObject(TiCloudFileInfo.class, extraInfo.model);
                String type = info.name.substring(info.name.lastIndexOf(".") + 1).toUpperCase();
                act_filedetails_typecontent_tv.setText(type);
                act_filedetails_sizecontent_tv.setText(FileUtils.FormatFileSize(info.size));
                act_filedetails_modifiedcontent_tv.setText(TiDateFormatter.format(info.createTime, "yyyy-MM-dd HH:mm"));
            }
            // Type 0 is labelled as download time; any other value is labelled as upload time.
            if (extraInfo.type == 0) {
                act_filedetails_modified_tv.setText(getString(R.string.file_download_time));
            } else {
                act_filedetails_modified_tv.setText(getString(R.string.file_upload_time));
            }
        }
    }

    private void initListener() {
    }
}
