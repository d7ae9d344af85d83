/*
 * Shows three language choices as tappable rows, each with a check icon, and lets the user pick
 * one before committing it. onCreate finds the views, seeds the language field from LanguageConfig
 * and calls loadData to redraw the icons. Each row tap rewrites the field and calls loadData
 * again. Only the toolbar's done text writes the choice back through LanguageConfig.setLanguage
 * and then restarts MainFrameActivity in a fresh task.
 */
package com.brilerix.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brilerix.R;
import com.brilerix.ui.controls.TiToolbar;
import com.brilerix.utils.LanguageConfig;

public class SetLanguageActivity extends SwipeBackActivity
{
    /**
     * Pending choice: 0 for the auto row, 1 for the Chinese row, 2 for the English row. It stays
     * local until done is tapped, so leaving the screen any other way keeps the stored setting.
     */
    private int language;
    private RelativeLayout _autoLayout, _chineseLayout, _englishLayout;
    private ImageView _autoIv, _chineseIv, _englishIv;
    private TiToolbar _toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_language);

        initFindView();

        // Must run after initFindView, since loadData touches the icon views that initFindView
        // assigns.
        language = LanguageConfig.getLanguage();
        loadData();
    }

    private void initFindView()
    {
        _toolbar = (TiToolbar) findViewById(R.id.act_set_language_toolbar);
        _toolbar.setMode(3);
        _toolbar.setRightText(getString(R.string.done));
        _toolbar.setToolbarRightTvClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                LanguageConfig.setLanguage(language);
                Intent intent = new Intent(v.getContext(), MainFrameActivity.class);
                // NEW_TASK combined with CLEAR_TASK drops every activity in the task, this one
                // included, and starts MainFrameActivity as the task's only activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

        _autoIv = (ImageView) findViewById(R.id.act_set_language_auto_iv);
        _chineseIv = (ImageView) findViewById(R.id.act_set_language_chinese_iv);
        _englishIv = (ImageView) findViewById(R.id.act_set_language_english_iv);

        _autoLayout = (RelativeLayout) findViewById(R.id.act_set_language_auto_layout);
        _chineseLayout = (RelativeLayout) findViewById(R.id.act_set_language_chinese_layout);
        _englishLayout = (RelativeLayout) findViewById(R.id.act_set_language_english_layout);

        _autoLayout.setOnClickListener(clickListener);
        _chineseLayout.setOnClickListener(clickListener);
        _englishLayout.setOnClickListener(clickListener);
    }

    private View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Rows are matched by view id. A tap from any other view leaves language unchanged but
            // still redraws.
            if(v.getId() == _autoLayout.getId())
            {
                language = 0;
            }
            else if(v.getId() == _chineseLayout.getId())
            {
                language = 1;
            }
            else if(v.getId() == _englishLayout.getId())
            {
                language = 2;
            }

            loadData();
        }
    };

    private void loadData()
    {
        // A value outside 0 to 2, such as one read from LanguageConfig, matches no case and leaves
        // the three icons as they were.
        switch(language)
        {
            case 0:
            {
                _autoIv.setVisibility(View.VISIBLE);
                _chineseIv.setVisibility(View.GONE);
                _englishIv.setVisibility(View.GONE);

                break;
            }

            case 1:
            {
                _autoIv.setVisibility(View.GONE);
                _chineseIv.setVisibility(View.VISIBLE);
                _englishIv.setVisibility(View.GONE);

                break;
            }

            case 2:
            {
                _autoIv.setVisibility(View.GONE);
                _chineseIv.setVisibility(View.GONE);
                _englishIv.setVisibility(View.VISIBLE);

                break;
            }
        }
    }
}
