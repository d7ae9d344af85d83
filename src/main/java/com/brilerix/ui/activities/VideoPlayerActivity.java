/*
 * Plays a cloud video full screen. The file arrives as TiCloudFileInfo bytes in the "info" extra.
 * If a local copy at the user video path already has the recorded size it plays at once; otherwise
 * it is downloaded there first behind a progress dialog, and a failed download closes the screen
 * with a toast. Playback loops. The download icon opens a reusable dialog that saves a copy to the
 * device Download folder or hands the file to MyCloudDriveActivity in "save" mode. initIntent must
 * run before initData, because initData reads _info and _path.
 */
package com.brilerix.ui.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.brilerix.R;
import com.brilerix.application.BrilerixApplication;
import com.brilerix.im.network.TiDownloader;
import com.brilerix.models.TiCloudFileInfo;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.brilerix.ui.dialogs.TiDialogGlobal;
import com.brilerix.utils.Consts;

import java.io.File;

public class VideoPlayerActivity extends SwipeBackActivity
{
	private VideoView _videoView;
	/**
	 * Local file the video is downloaded to and played from; set once in initIntent.
	 */
	private String _path;
	private ProgressDialog _dialog;
	private Handler _handler;
	private RelativeLayout _shadowLayout;
	private ImageView _backIv;
	private ImageView _downloadIv;
	private TiCloudFileInfo _info;
	/**
	 * Created on the first tap of the download icon and reused afterwards.
	 */
	private AlertDialog saveDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Full-screen flags are set before setContentView, so the layout is inflated into a window
		// without the status bar.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_video_player);
		_handler = new Handler();
		initIntent();
		initFindView();
		initListener();
		initData();
	}


	private void initIntent()
	{
		byte[] b = getIntent().getByteArrayExtra("info");
		_info = TiObjectConverter.getObject(TiCloudFileInfo.class, b);
		// The name is reduced to its last component, so "clips/a.mp4" is stored as "a.mp4"
		// directly in the video folder.
		_path = Consts.getUserLocalVideoPath() + fileName(_info.getName());
	}

	private static String fileName(String name)
	{
		return name == null ? null : new File(name).getName();
	}

	private void initFindView()
	{
		_backIv = (ImageView) findViewById(R.id.act_videoplayer_back_tv);
		_downloadIv = (ImageView) findViewById(R.id.act_videoplayer_download_iv);
		_videoView = (VideoView) findViewById(R.id.act_videoplayer_vv);
		_shadowLayout = (RelativeLayout) findViewById(R.id.act_videoplayer_shadow_layout);
	}

	private void initListener()
	{
		_backIv.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		_downloadIv.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Built on the first tap. After that it is reused and shown again.
				if (saveDialog == null)
				{
					saveDialog = new AlertDialog.Builder(VideoPlayerActivity.this, R.style.TiDialogGlobal).create();
					TiDialogGlobal.initAlertDialog(saveDialog);
					saveDialog.show();
					// The custom layout is set on the dialog window only after show(), and both
					// buttons are then looked up inside that layout.
					saveDialog.getWindow().setContentView(R.layout.dialog_pic_display_save_pic);
					saveDialog.getWindow().findViewById(R.id.dialog_pic_display_save_to_phone_tv).setOnClickListener(new View.OnClickListener()
					{
						@Override public void onClick(View v)
						{
							// Saves a second copy under the Download folder with the same stripped
							// file name; the callback ignores the result.
							TiDownloader.downloadChatFile(_info, getDownloadPath() + fileName(_info.getName()), new TiCallback<TiResponse>()
							{
								@Override public void process(TiResponse response)
								{

								}
							});
							saveDialog.dismiss();
						}
					});
					saveDialog.getWindow().findViewById(R.id.dialog_pic_display_save_to_cloud_drive_tv).setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							Intent intent = new Intent(VideoPlayerActivity.this, MyCloudDriveActivity.class);
							// The cloud drive screen receives a root id, the title, the "save" tag
							// and the serialized file info.
							intent.putExtra("ROOTID", 1L);
							intent.putExtra("NAME", getString(R.string.my_cloud));
							intent.putExtra("TAG", "save");
							intent.putExtra("MODEL", TiObjectConverter.getBytes(_info));
							startActivity(intent);
							saveDialog.dismiss();
						}
					});
				} else
					saveDialog.show();
			}
		});
	}

	private String getDownloadPath()
	{
		// Path under the external SD card root, always ending in "/Download/".
		return Consts.getExternalSdCardPath() + "/Download/";
	}

	private void initData()
	{
		File file = new File(_path);
		// The local copy is reused only if it is complete: a file of 3 bytes against a size of 10
		// fails the length check and is downloaded again to the same path.
		if (file.exists() && file.length() == _info.size)
			play();
		else
		{
			showDialog();
			TiDownloader.downloadChatFile(_info, _path, new TiCallback<TiResponse>()
			{
				@Override
				public void process(TiResponse response)
				{
					// -16: download finished; any other answer, or none, ends the screen with a notice
					if (response != null && response.getResponseCode() == TiResponseCode.OK)
					{
						dismissDialog();
						play();
					} else
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								dismissDialog();
								BrilerixApplication.getInstance().shortToast(getString(R.string.download_failure));
								finish();
							}
						});
				}
			});
		}
	}

	private void play()
	{
		// Guards against a missing path before it is parsed into a URI.
		if (_path == null)
		{
			finish();
			return;
		}
		Uri uri = Uri.parse(_path);
		MediaController mc = new MediaController(this);
		mc.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
			}
		});
		_videoView.setMediaController(mc);
		_videoView.setVideoURI(uri);
		_videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
		{
			@Override
			public void onPrepared(MediaPlayer mp)
			{
				// The shadow layer covers the view until the player is prepared.
				_shadowLayout.setVisibility(View.GONE);
			}
		});
		_videoView.setOnErrorListener(new MediaPlayer.OnErrorListener()
		{
			public boolean onError(MediaPlayer mp, int what, int extra)
			{
				_videoView.stopPlayback();
				// Returning true marks the error handled, so the completion listener does not fire
				// and the loop does not restart after an error.
				return true;
			}
		});
		_videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer mp)
			{
				// Restarting on completion makes the video loop until the screen is closed.
				mp.start();
			}
		});
		_videoView.start();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	private void showDialog()
	{
		// One ProgressDialog is created lazily and reused.
		if (_dialog == null)
			_dialog = new ProgressDialog(this);
		_dialog.show();
	}

	private void dismissDialog()
	{
		// Dismisses only a dialog that exists and is showing, so calling this before showDialog
		// does nothing.
		if (_dialog != null && _dialog.isShowing())
			_dialog.dismiss();
	}

	/**
	 * b must be TiObjectConverter bytes of a TiCloudFileInfo, because initIntent decodes the
	 * "info" extra as that type.
	 */
	public static void goToVideoPlayerActivity(Context context, byte[] b)
	{
		Intent intent = new Intent(context, VideoPlayerActivity.class);
		intent.putExtra("info", b);
		context.startActivity(intent);
	}
}
