/*
 * A press-and-hold voice recording panel: holding the record image for 300 ms starts the AMR
 * encoder, releasing stops it, and sliding left or right while holding chooses replay or delete
 * for the finished take. While recording, encoded chunks collect in voiceArray and the counter is
 * updated. When the encoder ends, the chunks are written to a file, and the panel then sends it,
 * shows the replay/confirm view, or resets. Three methods (initPrepareState, initRecordingState
 * and initReplayState) switch between the panel states by toggling child visibility. Encoder
 * results reach the views by posting to _handler, and sending and the shade toggle go out as local
 * broadcasts 22 and 23.
 */
package com.brilerix.im.ui.input;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.symera.tiemu.utils.AmrDecoder;
import com.symera.tiemu.utils.AmrEncoder;
import com.brilerix.R;
import com.brilerix.application.BrilerixApplication;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.ui.activity.ChatActivity;
import com.brilerix.im.util.TiPermissionManager;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ticommon.tiutil.TiHelperDigest;
import com.brilerix.ticommon.tiutil.TiHelperHex;
import com.brilerix.utils.Consts;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class TiInput_Panel_Voice extends RelativeLayout
{
	
	public TiInput_Panel_Voice(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}
	
	public TiInput_Panel_Voice(Context context) 
	{
		this(context, null);
	}
	
	@Override
	public void setVisibility(final int visibility) 
	{
		// Showing the panel first goes through the record-audio permission check, and the panel
		// becomes visible only when the permission callback runs; hiding skips the check.
		if(visibility == View.VISIBLE)
		{
			requestPermission(visibility);
		}
		else
		{
			changeVisibility(visibility);
		}
	}
	
	private void changeVisibility(int visibility)
	{
		// Every visibility change also resets to the prepare state; the last take's file is not
		// deleted here.
		super.setVisibility(visibility);
		initPrepareState();
	}
	
	private void requestPermission(final int visibility) 
	{
		// getContext() is cast to ChatActivity, so this panel can only be shown inside that
		// activity without a ClassCastException.
		TiPermissionManager.checkPermission((ChatActivity) getContext(), TiPermissionManager.PERMISSION_RECORD_AUDIO, ChatActivity.REQUEST_CODE_PERMISSION_AUDIO, new TiPermissionManager.PermissionCallback() {
			@Override
			public void callback() {
				changeVisibility(visibility);
			}
		});
	}
	
	private void init()
	{
		_rootView = LayoutInflater.from(getContext()).inflate(R.layout.input_pannel_voice, this);
		_voiceSecondTv = (TextView) _rootView.findViewById(R.id.inputbar_pannel_voice_second_tv);
		_startNoticeTv = (TextView) _rootView.findViewById(R.id.inputbar_pannel_voice_start_notice_tv);
		_sendNoticeTv = (TextView) _rootView.findViewById(R.id.inputbar_pannel_voice_send_notice_tv);
		_recordLayout = (RelativeLayout) _rootView.findViewById(R.id.inputbar_pannel_voice_record_layout);
		_startRecordIv = (ImageView) _rootView.findViewById(R.id.inputbar_pannel_voice_start_record_iv);
		_voiceLeftIv = (ImageView) _rootView.findViewById(R.id.inputbar_pannel_voice_left_iv);
		_voiceRightIv = (ImageView) _rootView.findViewById(R.id.inputbar_pannel_voice_right_iv);
		_voiceReplayIv = (ImageView) _rootView.findViewById(R.id.inputbar_pannel_voice_play_iv);
		_voiceDeleteIv = (ImageView) _rootView.findViewById(R.id.inputbar_pannel_voice_delete_iv);
		_voiceLeftTv = (TextView) _rootView.findViewById(R.id.inputbar_pannel_voice_left_tv);
		_voiceRightTv = (TextView) _rootView.findViewById(R.id.inputbar_pannel_voice_right_tv);
		_replayingLayout = (LinearLayout) _rootView.findViewById(R.id.inputbar_pannel_voice_replaying_layout);
		_replayingIv = (ImageView) _rootView.findViewById(R.id.inputbar_pannel_voice_replaying_iv);
		_cancelSendTv = (TextView) _rootView.findViewById(R.id.inputbar_pannel_voice_cancel_send_tv);
		_confirmSendTv = (TextView) _rootView.findViewById(R.id.inputbar_pannel_voice_comfirm_send_tv);
		
		_startRecordIv.setOnTouchListener(voiceTouch);
		_replayingIv.setOnClickListener(replayListener);
		_cancelSendTv.setOnClickListener(replayListener);
		_confirmSendTv.setOnClickListener(replayListener);
		
		// Two prebuilt messages carry header 1 as VISIBLE or GONE; broadcast 23 sends the first
		// when recording starts and the second on every reset.
		_shadeVisible = new TiMessage((byte) 1);
		_shadeVisible.addHeader((byte) 1, View.VISIBLE);
		_shadeGone = new TiMessage((byte) 1);
		_shadeGone.addHeader((byte) 1, View.GONE);
		
		initPrepareState();
	}
	
	///////////////////////state change//////////////////////
	private void initPrepareState()
	{
		// The counter goes back to 0 and only the start notice and record layout remain shown.
		voiceSecond = 0;
		setVoiceSecond(voiceSecond);
		_startNoticeTv.setVisibility(View.VISIBLE);
		_recordLayout.setVisibility(View.VISIBLE);
		_voiceSecondTv.setVisibility(View.GONE);
		_sendNoticeTv.setVisibility(View.GONE);
		_voiceReplayIv.setVisibility(View.GONE);
		_voiceLeftIv.setVisibility(View.GONE);
		_voiceDeleteIv.setVisibility(View.GONE);
		_voiceRightIv.setVisibility(View.GONE);
		_voiceLeftTv.setVisibility(View.GONE);
		_voiceRightTv.setVisibility(View.GONE);
		_replayingIv.setVisibility(View.GONE);
		_replayingLayout.setVisibility(View.GONE);

		TiBroadcast.sendLocalBroadcast(23, _shadeGone);
	}
	
	private void initRecordingState()
	{
		// The record layout stays visible from the prepare state; this adds the counter, the send
		// notice and the replay/delete targets beside the button.
		_startNoticeTv.setVisibility(View.GONE);
		_voiceSecondTv.setVisibility(View.VISIBLE);
		_sendNoticeTv.setVisibility(View.VISIBLE);
		_voiceReplayIv.setVisibility(View.VISIBLE);
		_voiceLeftIv.setVisibility(View.VISIBLE);
		_voiceDeleteIv.setVisibility(View.VISIBLE);
		_voiceRightIv.setVisibility(View.VISIBLE);
		_voiceLeftTv.setVisibility(View.VISIBLE);
		_voiceRightTv.setVisibility(View.VISIBLE);
	}
	
	private void initReplayState()
	{
		setVoiceSecond(voiceSecond);
		_voiceSecondTv.setVisibility(View.VISIBLE);
		_replayingIv.setVisibility(View.VISIBLE);
		_replayingLayout.setVisibility(View.VISIBLE);
		
		_sendNoticeTv.setVisibility(View.GONE);
		_startNoticeTv.setVisibility(View.GONE);
		_recordLayout.setVisibility(View.GONE);
		_voiceLeftTv.setVisibility(View.GONE);
		_voiceRightTv.setVisibility(View.GONE);
		
		// Selected on _replayingIv means "not playing", so the first click on it starts playback.
		_replayingIv.setSelected(true);
	}
	
	/**
	 * With play true, any playback is stopped, a countdown starts from voiceSecond and the file
	 * plays; with false, only playback and the countdown stop. The selected flag is set to the
	 * inverse of play, so passing isSelected() toggles.
	 */
	private void replayVoice(boolean play)
	{
		if(_voiceFile == null)
		{
			return;
		}
		
		AmrDecoder.stopPlay();
		_handler.removeCallbacks(replayCountDown);
		_replayingIv.setSelected(!play);
		if(play)
		{
			replaySecond = voiceSecond;
			_handler.post(replayCountDown);
			
			AmrDecoder.play(_voiceFile.getAbsolutePath(), new TiCallback<Boolean>() {

				@Override
				public void process(Boolean result) {
					// On a true result the counter and the selected flag are restored on the
					// handler thread, ready for the next replay.
					if(!result)return;
					_handler.post(new Runnable() {
						
						@Override
						public void run() {
							setVoiceSecond(voiceSecond);
							_replayingIv.setSelected(true);
							_handler.removeCallbacks(replayCountDown);
						}
					});
				}
			});
		}
	}
	
	private void sendVoice()
	{
		if(_voiceFile == null)
		{
			return;
		}
		
		TiMessage message = new TiMessage((byte) 1);
		// Broadcast 22 carries the file's absolute path in header 10; nothing is sent until a take
		// has been written.
		message.addHeader((byte) 10, _voiceFile.getAbsolutePath());
		TiBroadcast.sendLocalBroadcast(22, message);
	}
	
	private void setVoiceSecond(int sec)
	{
		// A quote mark is appended, so 12 shows as 12".
		_voiceSecondTv.setText(sec + "\"");
	}
	
	/**
	 * A single listener serves the three replay-view controls and dispatches by view id. Confirm
	 * resets the panel and then sends, keeping the file, while cancel resets the panel and deletes
	 * the file.
	 */
	private OnClickListener replayListener = new OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			if(v.getId() == _replayingIv.getId())
			{
				replayVoice(_replayingIv.isSelected());
			}
			else if(v.getId() == _confirmSendTv.getId())
			{
				initPrepareState();
				sendVoice();
			}
			else if(v.getId() == _cancelSendTv.getId())
			{
				initPrepareState();
				if(_voiceFile != null && _voiceFile.exists())
				{
					_voiceFile.delete();
				}
			}
		}
	};
	
	private static int VOICE_UP = 1;
	private static int VOICE_MOVE = 2;
	private static int VOICE_DOWN;
	/**
	 * Set to VOICE_MOVE on press; a move event arriving in any other state schedules the recorder
	 * as a press would.
	 */
	private int voice_state;
	/**
	 * Horizontal thresholds in touch coordinates relative to the button, filled on each press from
	 * Consts.getDensity(…, 55) and the button width.
	 */
	private float _replayMoveX;
	private float _deleteMoveX;
	
	private TextView _voiceSecondTv;
	private TextView _startNoticeTv;
	private TextView _sendNoticeTv;
	private ImageView _voiceLeftIv;
	private ImageView _voiceRightIv;
	private ImageView _voiceReplayIv;
	private ImageView _voiceDeleteIv;
	private ImageView _startRecordIv;
	private RelativeLayout _recordLayout;
	private TextView _voiceLeftTv;
	private TextView _voiceRightTv;
	
	private LinearLayout _replayingLayout;
	private ImageView _replayingIv;
	private TextView _cancelSendTv;
	private TextView _confirmSendTv;
	
	/**
	 * Encoded chunks in arrival order; cleared when each recording starts and after they are
	 * written.
	 */
	private ArrayList<byte[]> voiceArray = new ArrayList<>();
	private File _voiceFile;
	/**
	 * Take length as computed in onEncoded; read by the counter, the too-short check and replay.
	 */
	private int voiceSecond = 0;
	private int replaySecond = 0;

	private TiMessage _shadeVisible;
	private TiMessage _shadeGone;
	
	private View.OnTouchListener voiceTouch = new View.OnTouchListener() 
	{
		@Override
		public boolean onTouch(View v, MotionEvent event) 
		{
			if(event.getAction() == MotionEvent.ACTION_DOWN)
			{
				_replayMoveX = Consts.getDensity(getContext(), 55);
				_deleteMoveX = _replayMoveX + _startRecordIv.getWidth();
				AmrDecoder.stopPlay();
				// The start is delayed 300 ms, so a tap released sooner removes it before it runs
				// and records nothing.
				v.postDelayed(_initVoiceRecorder, 300);
				voice_state = VOICE_MOVE;
				// A new press starts with neither replay nor delete chosen; only a move enables one.
				_voiceReplayIv.setEnabled(false);
				_voiceDeleteIv.setEnabled(false);
			}
			else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
			{
				v.removeCallbacks(_initVoiceRecorder);
				// Stopping the encoder leads to onEnd, which decides the fate of the take.
				AmrEncoder.getInstance().stop();
			}
			else
			{
				if (voice_state != VOICE_MOVE) 
				{
					AmrDecoder.stopPlay();
					v.postDelayed(_initVoiceRecorder, 300);
					voice_state = VOICE_MOVE;
				} 
				else 
				{
					boolean replay = false;
					boolean delete = false;
					// Negative x is left of the button. For example, with _replayMoveX 110 and a
					// button width of 200, x = -120 chooses replay, x = 320 chooses delete and x =
					// 50 chooses neither.
					if (event.getX() < 0) 
					{
						if (Math.abs(event.getX()) > _replayMoveX) 
						{
							delete = false;
							replay = true;
						}
					} 
					else 
					{
						if (event.getX() > _deleteMoveX) 
						{
							delete = true;
							replay = false;
						}
					}
					
					_voiceReplayIv.setEnabled(replay);
					_voiceDeleteIv.setEnabled(delete);
				}
			}
			// Consuming every event keeps the move and up events of the gesture coming to this
			// view.
			return true;
		}
	};

	private Runnable _initVoiceRecorder = new Runnable() 
	{
		@Override
		public void run() 
		{
			// Polls every 10 ms until the encoder reports it is released, so a previous take
			// finishes before a new one starts.
			while (!AmrEncoder.getInstance().isRelease()) 
			{
				try 
				{
					Thread.sleep(10);
				} 
				catch (InterruptedException e) 
				{
					e.printStackTrace();
				}
			}
			
			initRecordingState();
			
			// Clears the data of the previous take before the encoder starts delivering chunks.
			_voiceFile = null;
			voiceSecond = 0;
			voiceArray.clear();
			AmrEncoder.getInstance().start(eveySecondCallback);

			TiBroadcast.sendLocalBroadcast(23, _shadeVisible);
		}
	};
	
	private AmrEncoder.Callback eveySecondCallback = new AmrEncoder.Callback() 
	{
		@Override
		public void onEncoded(byte[] data, long sampleNum, int sampleLength) 
		{
			voiceArray.add(data);
			// The value is sampleNum/1000, rounded: 2499 gives 2 and 2500 gives 3. Anything under
			// 500 gives 0, which onEnd rejects as too short.
			voiceSecond = Math.round(((float)(sampleNum)/1000));
			if(voiceSecond >= 120)
			{
				// Recording stops itself once the count reaches 120.
				AmrEncoder.getInstance().stop();
			}
			_handler.post(recordingSecond);
		}

		@Override
		public void onEnd() 
		{
			// Delete takes precedence: the take is dropped without writing, and its chunks are
			// cleared at the next start.
			if(_voiceDeleteIv.isEnabled())
			{
				_handler.post(new Runnable() {
					
					@Override
					public void run() {
						initPrepareState();
					}
				});
				
				return;
			}
			if(voiceSecond < 1)
			{
				_handler.post(new Runnable() {
					
					@Override
					public void run() {
						initPrepareState();
						BrilerixApplication.getInstance().shortToast(getContext().getString(R.string.recording_too_short));
					}
				});
				
				return;
			}
			
			// The chunks are written in arrival order to a random hex name under the user voice
			// directory. On a write error the take is dropped.
			String radomeName = TiHelperHex.getHexString(TiHelperDigest.getRandomKey());
			_voiceFile = new File(Consts.getUserLocalVoicePath() + radomeName);
			boolean saved = false;
			RandomAccessFile downloadFile = null;
			try 
			{
				// In "rwd" mode each write of file content goes synchronously to storage.
				downloadFile = new RandomAccessFile(_voiceFile, "rwd");
				for (byte[] array : voiceArray) 
				{
					downloadFile.write(array);
				}
				saved = true;
			} 
			catch (FileNotFoundException e) 
			{
				e.printStackTrace();
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
			finally
			{
				if(downloadFile != null)
				{
					try
					{
						downloadFile.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}
			voiceArray.clear();
			if(!saved)
			{
				// The partial file is removed and _voiceFile is nulled, so sendVoice and
				// replayVoice do nothing for this take.
				_voiceFile.delete();
				_voiceFile = null;
				_handler.post(new Runnable() {
					
					@Override
					public void run() {
						initPrepareState();
					}
				});
				
				return;
			}
			
			_handler.post(new Runnable() {
				
				@Override
				public void run() {
					// Replay chosen at release shows the replay view; otherwise the take is sent
					// at once.
					if(_voiceReplayIv.isEnabled())
					{
						initReplayState();
					}
					else
					{
						initPrepareState();
						sendVoice();
					}
				}
			});
		}
	};
	private Runnable recordingSecond = new Runnable() 
	{
		@Override
		public void run() 
		{
			setVoiceSecond(voiceSecond);
		}
	};
	private Runnable replayCountDown = new Runnable() 
	{
		@Override
		public void run() 
		{
			setVoiceSecond(replaySecond);
			// Each step shows the value and then counts down, so a start of 3 shows 3, 2, 1, 0 a
			// second apart and then stops.
			replaySecond--;
			if(replaySecond >= 0)
			{
				_handler.postDelayed(replayCountDown, 1000);
			}
		}
	};

	private Handler _handler = new Handler();
	private View _rootView;
}
