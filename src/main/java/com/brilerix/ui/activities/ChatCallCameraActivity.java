/*
 * Full-screen camera screen that takes a still photo on a short press, or a video of up to
 * recordMaxTime seconds on a long press, then shows the result and hands its file path back to the
 * caller. Each press requests a JPEG, and the JPEG callback starts a MediaRecorder on the same
 * camera. A release within one second keeps the photo, which savePictureRunnable rotates and saves
 * before cancelRecord drops the video. A longer hold ends the recording and loops it in a
 * MediaPlayer on the same SurfaceView. type_recorder carries the mode between the touch, surface,
 * retake and send handlers: 0 live preview, 1 photo, 2 video.
 */
package com.brilerix.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilerix.R;
import com.brilerix.application.BrilerixApplication;
import com.brilerix.im.ui.activity.ChatActivity;
import com.brilerix.ticommon.tiutil.TiHelperDigest;
import com.brilerix.ticommon.tiutil.TiHelperHex;
import com.brilerix.ui.controls.TiProgressCircle;
import com.brilerix.utils.Consts;
import com.brilerix.utils.TiBitmapConverter;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ChatCallCameraActivity extends SwipeBackActivity {
    /**
     * True from a successful recorder start until endRecord, cancelRecord or surfaceDestroyed
     * clears it; startRecord and both stop paths check it so none of them runs twice.
     */
    private boolean                 isRecording;
    /**
     * Limit in seconds. The progress timer ticks 20 times a second, so the limit is recordMaxTime
     * * 20 ticks (200 for 10 s), and MediaRecorder gets recordMaxTime * 1000 ms.
     */
    private int                     recordMaxTime  = 10;
    /**
     * initCamera and each ACTION_DOWN reset it to 0; saveResult sets 1 or 2.
     */
    private int                     type_recorder; //指定录像机工作在那种模式：0未定，1拍照，2录像
    /**
     * Ticks of the 50 ms progress timer since recording began; cancelRecord waits until it reaches
     * 20, about one second.
     */
    private int                     timeCount;
    /**
     * Press start in wall-clock milliseconds; ACTION_UP compares against it to choose photo or
     * video.
     */
    private long                    _touchTime;
    /**
     * Passed as the camera id to Camera.open; starts at 0, the value of CAMERA_FACING_BACK, and
     * the switch button flips it.
     */
    private int                     _cameraFacing;
    /**
     * Set by createRecordDir, deleted and nulled by cancelRecord, and nulled by initCamera.
     */
    private File                    videoFile;
    /**
     * Set when savePictureRunnable saves the JPEG; initCamera nulls it, so send reads only the
     * file that matches type_recorder.
     */
    private File                    pictureFile;
    private Handler                 _handler;
    private Camera                  _camera;
    private MediaRecorder           _mediaRecorder;
    private MediaPlayer             _mediaPlayer;
    /**
     * The three sizes are picked by initCameraParams each time a camera is opened.
     */
    private Camera.Size             _pictureSize;
    private Camera.Size             _previewSize;
    private Camera.Size             _videoSize;
    /**
     * Read from the "forcetakepicture" extra. When set, a press saves a photo at once and the
     * release is ignored.
     */
    private boolean                 _forceTakePicture;
    /**
     * True while a takePicture request awaits its JPEG callback, so repeated presses issue no
     * second request.
     */
    private boolean                 takingPicture;
    /**
     * JPEG bytes from the latest callback; takePicture nulls it, and savePictureRunnable polls it.
     */
    private byte[]                  pictureData;
    /**
     * Drives the progress circle during recording; stopRecord cancels it.
     */
    private Timer                   timer;
    //view
    private ImageView               _backTv;
    private ImageView               _changeCameraIv;
    private RelativeLayout          _bottomRl;
    private SurfaceView             _surfaceView;
    private RelativeLayout          _recordIv;
    private TiProgressCircle _recordingProgress;
    private ImageView               _showPictureIv;
    private TextView 				_retakeTv;
    private TextView 				_sendTv;

    /**
     * The holder serves both the live camera preview and video playback, so which one a new
     * surface gets depends on type_recorder.
     */
    private SurfaceHolder.Callback  surfaceViewCallback = new SurfaceHolder.Callback() {
                                                            @Override
                                                            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                                                            }

                                                            @Override
                                                            public void surfaceCreated(SurfaceHolder holder) {
                                                                // A new surface in mode 0 reopens the preview. In
                                                                // mode 2 the recorded video loops again, for example
                                                                // after onPause destroyed the player. Mode 1 shows
                                                                // the saved still in an ImageView, so nothing is
                                                                // opened.
                                                                if (type_recorder == 0) {
                                                                    initCamera();
                                                                } else if (type_recorder == 2) {
                                                                    playVideo();
                                                                }
                                                            }

                                                            @Override
                                                            public void surfaceDestroyed(SurfaceHolder holder) {
                                                                // The camera is tied to this surface and is released
                                                                // with it. An unfinished recording is dropped first;
                                                                // surfaceCreated reopens the preview on return.
                                                                if (isRecording) {
                                                                    isRecording = false;
                                                                    stopRecord();
                                                                    releaseRecord();
                                                                }
                                                                freeCameraResource();
                                                            }
                                                        };

    /**
     * Press-and-hold control: press time decides photo or video, and the JPEG callback has already
     * begun recording by the time a long press ends.
     */
    private View.OnTouchListener    recordTouchListener = new View.OnTouchListener() {
                                                            @Override
                                                            public boolean onTouch(View v, MotionEvent event) {
                                                                // Down records the time, returns to mode 0 and
                                                                // requests a still.
                                                                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                                                    _touchTime = System.currentTimeMillis();
                                                                    type_recorder = 0;
                                                                    takePicture();
                                                                    if (_forceTakePicture) { //强制拍照
                                                                        // The button is hidden at once; saveResult(true)
                                                                        // posts savePictureRunnable, which polls until the
                                                                        // JPEG arrives.
                                                                        _recordIv.setVisibility(View.GONE);
                                                                        saveResult(true);
                                                                    }
                                                                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                                                                    if (_forceTakePicture) { //强制拍照
                                                                        return true;
                                                                    }
                                                                    // Example: a release after 800 ms gives t = 800,
                                                                    // which keeps the photo; after 2500 ms the branch
                                                                    // ends the recording that the JPEG callback started.
                                                                    long t = System.currentTimeMillis() - _touchTime;
                                                                    if (t <= 1000) { //拍照
                                                                        BrilerixApplication.getInstance().shortToast("拍照");
                                                                        saveResult(true);
                                                                    } else { //录像
                                                                        BrilerixApplication.getInstance().shortToast("录像");
                                                                        saveResult(false);
                                                                    }
                                                                }
                                                                // Consuming every event keeps the view receiving the
                                                                // rest of the gesture, including ACTION_UP.
                                                                return true;
                                                            }
                                                        };

    /**
     * Runs on the main thread through _handler. If the JPEG has not arrived yet, it re-posts
     * itself every 100 ms up to 10 times (about one second), then resets count and stops.
     */
    private Runnable                savePictureRunnable = new Runnable() {
                                                            private int count;

                                                            @Override
                                                            public void run() {
                                                                if (pictureData != null) {
                                                                    try {
                                                                        Bitmap bm = BitmapFactory.decodeByteArray(pictureData, 0, pictureData.length);
                                                                        Matrix matrix = new Matrix();
                                                                        // A back-camera JPEG is rotated 90 degrees into
                                                                        // portrait. A front one is rotated -90 degrees and
                                                                        // mirrored horizontally so it matches the preview
                                                                        // the user saw.
                                                                        if (_cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                                                                            matrix.postRotate(90);
                                                                        } else {
                                                                            matrix.postRotate(-90);
                                                                            matrix.postScale(-1, 1);
                                                                        }
                                                                        bm = TiBitmapConverter.bitmapWithMatrix(bm, matrix);
                                                                        String path = Consts.getUserLocalImagePath();
                                                                        // The file name is a random key in hex plus .jpg,
                                                                        // placed in the user image directory.
                                                                        String pictureName = TiHelperHex.getHexString(TiHelperDigest.getRandomKey()) + ".jpg";
                                                                        pictureFile = new File(path, pictureName);
                                                                        TiBitmapConverter.saveAsJpeg(bm, path,
                                                                                        pictureName);
                                                                        _showPictureIv.setVisibility(View.VISIBLE);
                                                                        _showPictureIv.setImageBitmap(bm);
                                                                        _bottomRl.setVisibility(View.VISIBLE);
                                                                        // The JPEG callback has already started a recording;
                                                                        // cancelRecord stops it and deletes its file, after
                                                                        // letting it run at least 20 timer ticks.
                                                                        cancelRecord();
                                                                    } catch (Exception e) {
                                                                        e.printStackTrace();
                                                                    }
                                                                } else {
                                                                    // count lives in the runnable itself, so it persists
                                                                    // across the re-posted runs.
                                                                    if (count < 10) {
                                                                        _handler.postDelayed(this, 100);
                                                                        count++;
                                                                    } else {
                                                                        count = 0;
                                                                    }
                                                                }
                                                            }
                                                        };

    /**
     * Created while the activity is constructed on the main thread, so the timer thread's message
     * 1 runs endRecord on the UI thread.
     */
    private Handler                 recordHandler       = new Handler() {
                                                            @Override
                                                            public void handleMessage(Message msg) {
                                                                super.handleMessage(msg);
                                                                if (msg.what == 1) {
                                                                    endRecord();
                                                                }
                                                            }
                                                        };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_chat_call_camera);
        _handler = new Handler();
        // Order matters: initIntent sets _forceTakePicture before initData reads it, and views
        // must be found before listeners and the holder callback are attached.
        initIntent();
        initFindView();
        initListener();
        initData();
    }

    private void initIntent() {
        // Without the extra the flag keeps its default of false.
        if (getIntent().hasExtra("forcetakepicture")) {
            _forceTakePicture = getIntent().getBooleanExtra("forcetakepicture", false);
        }
    }

    private void initFindView() {
        _backTv = (ImageView) findViewById(R.id.act_chat_call_camera_back_tv);
        _changeCameraIv = (ImageView) findViewById(R.id.act_chat_call_camera_change_camera_iv);
        _surfaceView = (SurfaceView) findViewById(R.id.act_chat_call_camera_surfaceview);
        _recordIv = (RelativeLayout) findViewById(R.id.act_chat_call_camera_record_layout);
        _recordingProgress = (TiProgressCircle) findViewById(R.id.act_chat_call_camera_record_progress);
        _showPictureIv = (ImageView) findViewById(R.id.act_chat_call_camera_show_picture_iv);
        _bottomRl = (RelativeLayout) findViewById(R.id.act_chat_call_camera_bottom_rl);
        _retakeTv = (TextView) findViewById(R.id.act_chat_call_camera_bottom_retake_tv);
        _sendTv = (TextView) findViewById(R.id.act_chat_call_camera_bottom_send_tv);
        _recordingProgress.setStrokeWidth(Consts.getDensity(ChatCallCameraActivity.this, 9));
        _recordingProgress.setStrokeColor(ContextCompat.getColor(ChatCallCameraActivity.this, R.color.green_color));
    }

    private void initListener() {
        _backTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        _changeCameraIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips between back and front and reopens; initCamera releases the current camera
                // first and resets the mode and both files.
                _cameraFacing = (_cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
                initCamera();
            }
        });
        _recordIv.setOnTouchListener(recordTouchListener);

        _retakeTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Retake restores the capture controls and stops any looping playback, then
				// reopens the preview on the surface that still exists.
				_backTv.setVisibility(View.VISIBLE);
	            _changeCameraIv.setVisibility(View.VISIBLE);
	            _recordIv.setVisibility(View.VISIBLE);
	            _recordingProgress.setProgress(0);
	            _showPictureIv.setVisibility(View.GONE);
	            _bottomRl.setVisibility(View.GONE);
	            destoryMediaPlayer();
	            
	            initCamera();
			}
		});
        
        
        _sendTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// ChatActivity only names the result intent; setResult delivers path and type to
				// whichever activity started this one. In mode 0 they stay empty and 0.
				final Intent intent = new Intent(arg0.getContext(), ChatActivity.class);
                int type = 0;
                String path = "";
                // Type 5 marks a video and type 4 a photo.
                if (type_recorder == 2) {
                	path = videoFile.getAbsolutePath();
                	type = 5;
                } else if(type_recorder == 1){
                	path = pictureFile.getAbsolutePath();
                	type = 4;
                }
                intent.putExtra("path", path);
                intent.putExtra("type", type);
                setResult(Activity.RESULT_OK, intent);
                ChatCallCameraActivity.this.finish();
			}
		});
        
    }

    private void initData() {
        _surfaceView.getHolder().addCallback(surfaceViewCallback);
        // Push-buffer type is the surface type the old camera and media APIs needed for previews
        // on early Android; later versions ignore it.
        _surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // The hint text hides at once in forced photo mode, otherwise after 2 s.
        if (_forceTakePicture) {
            findViewById(R.id.act_chat_call_camera_tip_tv).setVisibility(View.GONE);
        } else {
            _handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.act_chat_call_camera_tip_tv).setVisibility(View.GONE);
                }
            }, 2000);
        }
    }

    /**
     * Returns to live-preview mode: clears both results, releases any open camera, opens
     * _cameraFacing, applies sizes and starts a portrait preview on the surface. If Camera.open
     * throws, _camera stays null and the method returns with no preview.
     */
    private void initCamera() {
        videoFile = null;
        pictureFile = null;
        type_recorder = 0;
        if (_camera != null) {
            freeCameraResource();
        }
        try {
            _camera = Camera.open(_cameraFacing);
        } catch (Exception e) {
            e.printStackTrace();
            freeCameraResource();
        }
        if (_camera == null) {
            return;
        }
        initCameraParams();
        _camera.setDisplayOrientation(90);
        try {
            _camera.setPreviewDisplay(_surfaceView.getHolder());
        } catch (Exception e) {
            e.printStackTrace();
        }
        _camera.startPreview();
    }

    /**
     * lock() takes the camera back from MediaRecorder, which startRecord unlocked it for, before
     * release. A null _camera then tells takePicture and startRecord that no camera is open.
     */
    private void freeCameraResource() {
        if (_camera != null) {
            _camera.setPreviewCallback(null);
            _camera.stopPreview();
            _camera.lock();
            _camera.release();
            _camera = null;
        }
    }

    /**
     * Picks video, picture and preview sizes from one walk over the video sizes sorted by width.
     * It then sizes the SurfaceView to the preview's aspect ratio and applies the parameters.
     */
    private void initCameraParams() {
        Camera.Parameters param = _camera.getParameters();
        _pictureSize = null;
        _previewSize = null;
        _videoSize = null;
        List<Camera.Size> videos = param.getSupportedVideoSizes();
        // Preview and picture sizes are taken only from the sizes the camera lists for each.
        List<Camera.Size> previews = param.getSupportedPreviewSizes();
        List<Camera.Size> pictures = param.getSupportedPictureSizes();
        // null when the camera has no separate video sizes; its preview sizes serve for video then
        if (videos == null)
            videos = previews;
        Camera.Size currentSize = null;
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Ascending width order lets the loop replace each choice whenever a later size has a
        // larger area. When videos is the preview list, this also sorts previews.
        Collections.sort(videos, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size lhs, Camera.Size rhs) {
                return lhs.width > rhs.width ? 1 : (lhs.width == rhs.width ? 0 : -1);
            }
        });
        for (Camera.Size s : videos) {
            // currentSize takes the first size, then the largest area not above the screen area.
            // Example: on a 1080x1920 screen, 1920x1080 (2073600) replaces 1280x720 because its
            // area equals the screen area.
            if (currentSize == null
                            || ((s.width * s.height <= dm.heightPixels * dm.widthPixels && currentSize.height * currentSize.width < s.width * s.height))) {
                currentSize = s;
            }
            // Sizes taller than 1080 can only become currentSize.
            if (s.height > 1080) {
                continue;
            }

            // The largest-area size that is also listed as a picture size.
            if (_pictureSize == null) {
                if (pictures.contains(s)) _pictureSize = s;
            } else {
                if (pictures.contains(s) && _pictureSize.width * _pictureSize.height < s.width * s.height) {
                    _pictureSize = s;
                }
            }

            // Camera sizes are landscape and the screen is portrait, so a match of swapped
            // dimensions, for example 1920x1080 on a 1080x1920 screen, is taken outright as the
            // preview.
            if (s.width == dm.heightPixels && s.height == dm.widthPixels && previews.contains(s)) {
                _previewSize = s;
                if (_pictureSize == null && pictures.contains(s)) {
                    _pictureSize = s;
                }
            } else if (previews.contains(s)) {
                if (_previewSize == null) {
                    _previewSize = s;
                } else {
                    // Otherwise a larger listed preview size replaces the current one only while
                    // its area fits within the screen area.
                    if ((_previewSize.width * _previewSize.height < s.width * s.height)
                                    && dm.widthPixels * dm.heightPixels >= s.width * s.height) {
                        _previewSize = s;
                    }
                }
            }

            // The video size is the largest whose area / 100 is at most 2 * heightPixels. For
            // heightPixels 1920 the limit is 3840: 640x480 gives 3072 and passes, while 1280x720
            // gives 9216 and fails.
            if (s.width * s.height / 100 <= dm.heightPixels * 2) {
                if (_videoSize == null) {
                    _videoSize = s;
                } else {
                    if (_videoSize.width * _videoSize.height < s.width * s.height) {
                        _videoSize = s;
                    }
                }
            }
        }
        // If no size was taken, all three fall back to currentSize, picture and preview only where
        // the camera lists it for them, else to the first size it lists.
        if (_pictureSize == null) {
            // A picture or preview size that the camera does not list for that use is never set;
            // the list's first entry is used instead.
            _pictureSize = pictures.contains(currentSize) ? currentSize : pictures.get(0);
        }
        if (_previewSize == null) {
            _previewSize = previews.contains(currentSize) ? currentSize : previews.get(0);
        }
        if (_videoSize == null)
            _videoSize = currentSize;
        int surfaceViewWidth = dm.widthPixels;
        int surfaceViewHeight = dm.heightPixels;
        // Integer division: for a portrait screen and a landscape preview both quotients are 0, so
        // the else branch runs. Example: width 1080 with preview 1280x720 gives height 1080 * 1280
        // / 720 = 1920.
        if ((surfaceViewWidth / surfaceViewHeight) > (_previewSize.height / _previewSize.width)) {
            surfaceViewWidth = surfaceViewHeight * _previewSize.height / _previewSize.width;
        } else {
            surfaceViewHeight = surfaceViewWidth * _previewSize.width / _previewSize.height;
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(surfaceViewWidth, surfaceViewHeight);
        // The centered SurfaceView keeps the preview's aspect ratio, so frames are not stretched.
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        _surfaceView.setLayoutParams(params);
        //设置生效
        param.setPreviewSize(_previewSize.width, _previewSize.height);
        param.setPictureSize(_pictureSize.width, _pictureSize.height);
        param.setPictureFormat(ImageFormat.JPEG);
        // Continuous-picture focus is set only when the camera lists it.
        if (param.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            param.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        _camera.setParameters(param);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Only the looping playback is torn down here; the camera is released through
        // surfaceDestroyed.
        if (type_recorder == 2) {
            destoryMediaPlayer();
        }
    }

    private void takePicture() {
        // Only the JPEG callback is given. The camera stops its preview after a capture, which
        // startRecord restarts.
        if (!takingPicture && _camera != null) {
            takingPicture = true;
            pictureData = null;
            // 发出 手机拍照，并保存photo的 命令
            _camera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    takingPicture = false;
                    pictureData = data;
                    // If the mode is already 1, because the release or forced mode came before the
                    // JPEG, no recording is started.
                    if (type_recorder != 1) {
                        startRecord(); //以拍照的形式触发录像
                    }
                }
            });
        }
    }

    /**
     * Hides the capture controls and fixes the mode. A photo posts the save runnable; a video
     * stops recording, starts playback through endRecord and shows the retake and send bar.
     */
    private void saveResult(boolean takepicture) {
        _backTv.setVisibility(View.GONE);
        _changeCameraIv.setVisibility(View.GONE);
        _recordIv.setVisibility(View.GONE);
        _recordingProgress.setProgress(0);
        if (takepicture) {//拍照保存返回
            type_recorder = 1;
            _handler.post(savePictureRunnable);
        } else {//录像
            type_recorder = 2;
            endRecord();
            _bottomRl.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 初始化录像机
     */
    private void initRecord() {
        // Settings follow the order MediaRecorder requires: camera and sources, then output
        // format, then encoders, size and rate, then output file; prepare comes later.
        _mediaRecorder = new MediaRecorder();
        _mediaRecorder.reset();//将MediaRecorder设置为这状态；可以接着通过调用setAudioSource(int)或setVideoSource(int)设置音频源和视频源。
        if (_camera != null) {
            // The camera must already be unlocked by startRecord for the recorder to use it.
            _mediaRecorder.setCamera(_camera);
        }
        _mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
            @Override
            public void onInfo(MediaRecorder mr, int what, int extra) {
            }
        });

        _mediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
            @Override
            public void onError(MediaRecorder mr, int what, int extra) {
                // A failing recorder is reset to its idle state; any exception from the reset is
                // ignored.
                if (mr != null) {
                    try {
                        mr.reset();
                    } catch (Exception e) {
                    }
                }
            }
        });
        // Frames are drawn to the same surface during recording.
        _mediaRecorder.setPreviewDisplay(_surfaceView.getHolder().getSurface());
        //视频源,设置要使用的视频源，取值为CAMERA或者DEFAULT。也可以如同audio一般，不设置它，需要设置AudioSource,否则点击录制后没反应，不录制也不打印日志。
        _mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        _mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        // 保存文件为MP4
        _mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        // 设置声音编码的格式
        _mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        // 设置视频编码的格式
        _mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        // 设置录制视频文件的尺寸
        _mediaRecorder.setVideoSize(_videoSize.width, _videoSize.height);
        // 设置视频帧频率
        _mediaRecorder.setVideoFrameRate(24);
        //编码比特率,一般更高的比特率对应更高质量的视频，单位是bits/second。
        _mediaRecorder.setVideoEncodingBitRate(800 * 1024);
        // 90 degrees suits the back camera; for the front camera it is overwritten with 270 below.
        _mediaRecorder.setOrientationHint(90);
        //最大录制时间
        _mediaRecorder.setMaxDuration(recordMaxTime * 1000);
        // 设置视频文件输出的路径
        _mediaRecorder.setOutputFile(videoFile.getAbsolutePath());
        if (_cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) { //前置摄像头的临时处理方案
            _mediaRecorder.setOrientationHint(270);
        }
    }

    /**
     * 预处理录像机
     */
    private void prepareRecord() {
        // On IOException releaseRecord nulls _mediaRecorder; startRecord checks that to take the
        // camera back.
        try {
            _mediaRecorder.prepare();
            _mediaRecorder.start();
        } catch (IOException e) {
            e.printStackTrace();
            releaseRecord();
        }
    }

    /**
     * 开始录像
     */
    public void startRecord() {
        // Sequence: new output file, preview restarted after the capture, camera unlocked,
        // recorder configured and started, then the progress timer.
        if (!isRecording && _camera != null) {
            //创建视频目录
            createRecordDir();
            _camera.startPreview();
            // 解锁相机
            _camera.unlock();
            //开始录像
            initRecord();
            prepareRecord();
            // A null recorder means prepare failed, so the camera is locked again for preview use.
            if (_mediaRecorder == null) {
                _camera.lock();
                return;
            }
            isRecording = true;
            timeCount = 0; //时间计数器重新赋值
            timer = new Timer();
            // A 50 ms period gives 20 ticks a second; progress is timeCount * 100 / (recordMaxTime
            // * 20), so tick 100 of 200 shows 50. At the last tick message 1 ends the recording.
            timer.schedule(new TimerTask() {
                public void run() {
                    timeCount++;
                    _recordingProgress.setProgress(timeCount * 100 / (recordMaxTime * 20));
                    if (timeCount == recordMaxTime * 20) {//达到最长录制时间，结束录制
                        Message msg = new Message();
                        msg.what = 1;
                        recordHandler.sendMessage(msg);
                    }
                }
            }, 0, 50);
        }
    }

    /**
     * 停止拍摄
     */
    public void endRecord() {
        // After stop and release, the camera is freed so the surface is left to the MediaPlayer,
        // which loops the new file.
        if (!isRecording) { //未在录像
            return;
        }
        isRecording = false;
        stopRecord(); // 停止录像
        releaseRecord(); // 释放录像资源
        freeCameraResource();
        playVideo();
    }

    /**
     * 取消拍摄
     */
    public void cancelRecord() {
        if (!isRecording) { //未在录像
            return;
        }
        // Under 20 ticks (one second) it retries every 200 ms instead. MediaRecorder.stop throws
        // when no data has been captured yet.
        if (timeCount < 20) {
            _handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    cancelRecord();
                }
            }, 200);
            return;
        }
        isRecording = false;
        stopRecord(); // 停止录像
        releaseRecord(); // 释放录像资源
        freeCameraResource();
        isRecording = false;
        // Only the partial video is deleted; the saved photo stays.
        if (videoFile != null && videoFile.exists()) {
            videoFile.delete();
        }
        videoFile = null;
    }

    /**
     * Listeners and the preview surface are detached before stop(), and every exception from
     * stop() is caught so releaseRecord can still run.
     */
    private void stopRecord() {
        if (timer != null) {
            timer.cancel();
        }
        if (_mediaRecorder != null) {
            // 设置后不会崩
            _mediaRecorder.setOnErrorListener(null);
            _mediaRecorder.setOnInfoListener(null);
            _mediaRecorder.setPreviewDisplay(null);
            try {
                _mediaRecorder.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 释放录像资源
     */
    private void releaseRecord() {
        if (_mediaRecorder != null) {
            _mediaRecorder.setOnErrorListener(null);
            try {
                _mediaRecorder.release();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Nulled even when release throws, so later calls see no recorder.
        _mediaRecorder = null;
    }

    /**
     * 创建视频目录
     */
    private void createRecordDir() {
        // Creates a random-hex .mp4 in the user video directory; an existing file of that name is
        // replaced by an empty one.
        File fileDir = new File(Consts.getUserLocalVideoPath());
        if (!fileDir.exists()) {
            fileDir.mkdirs();
        }
        try {
            // Exceptions are swallowed; videoFile is assigned before createNewFile, so it still
            // names the path.
            videoFile = new File(fileDir + "/" + TiHelperHex.getHexString(TiHelperDigest.getRandomKey()) + ".mp4");
            if (videoFile.exists()) {
                videoFile.delete();
            }
            videoFile.createNewFile();
        } catch (Exception e) {
        }
    }

    /**
     * Returns at once when no player exists, so retake and onPause may call it in any mode.
     * Otherwise it detaches the surface, then resets and releases.
     */
    public void destoryMediaPlayer() {
        if(_mediaPlayer == null){
            return;
        }
        _mediaPlayer.setDisplay(null);
        _mediaPlayer.reset();
        _mediaPlayer.release();
        _mediaPlayer = null;
    }

    /**
     * Makes a new player on each call and loops videoFile on the SurfaceView. Runs from endRecord
     * and from surfaceCreated in mode 2; errors are only logged.
     */
    public void playVideo() {
        _mediaPlayer = new MediaPlayer();
        try {
            _mediaPlayer.reset();
            _mediaPlayer.setDataSource(videoFile.getAbsolutePath());
            _mediaPlayer.setDisplay(_surfaceView.getHolder());
            _mediaPlayer.prepare();
            _mediaPlayer.setLooping(true);
            _mediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens this screen in forced photo mode for request code rc; the caller gets path and type 4
     * in onActivityResult.
     */
    public static void goToChatCallCameraActivityForPicture(Activity act, int rc) {
        Intent intent = new Intent(act, ChatCallCameraActivity.class);
        intent.putExtra("forcetakepicture", true);
        act.startActivityForResult(intent, rc);
    }
}
