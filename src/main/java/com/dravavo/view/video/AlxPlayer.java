/*
 * Plays a video from the set url on a child AlxSurfaceView inside this FrameLayout and reports
 * progress to listeners. initView adds the surface; when the surface is created, initMediaPlayer
 * builds the MediaPlayer and prepares it asynchronously. onPrepared then starts playback and
 * launches a thread that polls the position about once a second. Each poll sends whole seconds to
 * the progress listener, percent steps to the event listener through updateProgress, and quartile
 * milestones, until playState becomes STATE_STOP, which onCompletion and release set. setUrl has
 * to be called before the surface is created, or no player is built.
 */
package com.dravavo.view.video;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dravavo.core.Logger;
import com.dravavo.core.VideoAdListener;

import java.io.File;
import java.lang.ref.WeakReference;

public class AlxPlayer extends FrameLayout implements SurfaceHolder.Callback,
        MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener,
        MediaPlayer.OnBufferingUpdateListener {
    private static final String TAG = "AlxPlayer";
    /**
     * Play states written by the UI-side callbacks and read by the polling thread; -1 means no
     * player has been prepared yet.
     */
    private static final int STATE_START = 5;
    private static final int STATE_PAUSE = 6;
    private static final int STATE_STOP = 7;
    private MediaPlayer mediaPlayer;


    /**
     * Volatile because the polling thread reads it while pause, resume, release and onCompletion
     * write it from other threads.
     */
    private volatile int playState = -1;
    private VideoEventListener videoEventListener;
    private VoiceStatus voiceStatus = VoiceStatus.on;
    /**
     * Highest milestone already reported: 0 none, 1 to 3 the quartiles, 4 set only by
     * onCompletion, which release checks to decide whether to send onVideoClose.
     */
    private int quartile = 0;
    /**
     * One-based playback second, so positions 0 to 999 ms count as second 1.
     */
    private int currentSecond = 0;
    private String url;

    private AlxSurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private Context context;

    int duration;
    /**
     * Set by the polling thread after the start callbacks; while it is still false, release
     * deletes the file at url and reports an error.
     */
    private boolean fileReady = false;

    /**
     * Cleared again by initMediaPlayer and on rendering start, so a new player or a new rendered
     * start can report once more.
     */
    private volatile boolean errorReported = false; // 用来保证错误仅上报一次

    public AlxPlayer(@NonNull Context context) {
        super(context);

        this.context = context;
    }

    public AlxPlayer(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
    }

    private void resetState() {

    }

    public static void setVideoEventListener(VideoAdListener listener) {
        new WeakReference<VideoAdListener>(listener);
    }

    public void setVideoSize(int width, int height) {
        surfaceView.setVideoSize(width, height);
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void onResume() {
    }


    public void mute() {
        // Needs the player that surfaceCreated builds; unmute restores both channels to 0.5, not
        // to full volume.
        mediaPlayer.setVolume(0.0f, 0.0f);
        voiceStatus = VoiceStatus.off;
    }

    public void initView() {
        initSurfaceView();
    }

    public int getDuration() {
        return duration;
    }

    public VoiceStatus getVoiceStatus() {
        return voiceStatus;
    }

    public void unmute() {
        mediaPlayer.setVolume(0.5f, 0.5f);
        voiceStatus = VoiceStatus.on;
    }

    public void pause() {
        Logger.info(TAG, "pause");
        try {
            // Only a player that is actually playing is paused, so resume, which requires
            // STATE_PAUSE, has no effect after a pause made while not playing.
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                resetState();
                playState = STATE_PAUSE;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void release() {
        // 释放视频播放器的资源
        Logger.info(TAG, "释放视频播放器的资源");
        resetState();
        // Captured before the branch below clears the field, so the error report further down
        // still reaches this listener.
        VideoEventListener listener = videoEventListener;
        if (quartile != 4 && videoEventListener != null) {
            videoEventListener.onVideoClose();
            videoEventListener = null;
        }

        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        // Setting STATE_STOP before the player is released makes the polling thread leave its loop
        // at its next check.
        playState = STATE_STOP;
        mediaPlayer.reset();
        mediaPlayer.release();
        // The player never reached onPrepared, so the file at url is removed and the captured
        // listener gets onVideoError.
        if (!fileReady) {
            File videoFile = new File(url);
            if (videoFile.exists()) {
                videoFile.delete();
            }
            if (listener != null) {
                listener.onVideoError();
            }
        }
    }

    public void resume() {
        // Resumes only from the paused state; any other state leaves the player untouched.
        if (null != mediaPlayer && playState == STATE_PAUSE) {
            try {
                mediaPlayer.start();
                onPlayStarted();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            playState = STATE_START;
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {

    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // 当前视频播放完毕，做播放完成后的逻辑
        Logger.info(TAG, "onCompletion");
        quartile = 4;
        // STATE_STOP ends the polling thread's loop.
        playState = STATE_STOP;
        resetState();
        try {
            if (videoEventListener != null) {
                videoEventListener.onComplete();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Logger.info(TAG, "onError:" + what + "-" + extra);
        // The flag lets one error through per reset; returning true tells MediaPlayer the error
        // was handled, so onCompletion is not called for it.
        if (!errorReported) {
            errorReported = true;
            videoEventListener.onVideoError();
        }
        return true;
    }


    @Override
    public void onPrepared(MediaPlayer mp) {
        //当prepare完成后，该方法触发，在这里我们播放视频
        Logger.info(TAG, "onPrepared");
        mediaPlayer.start();
        // Duration in milliseconds, cached for the quartile proportion in the polling thread.
        duration = mediaPlayer.getDuration();
        playState = STATE_START;

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Reset so percent steps for this playback start again from 0.
                lastPercent = -1;
                // release may null the listener at any time, so it is read once and checked.
                VideoEventListener listener = videoEventListener;
                if (listener != null) {
                    listener.onVideoStart();
                }
                fileReady = true;
                if (listener != null) {
                    listener.onVideoPlay();
                }
                while (true) {
                    try {
                        if (playState == STATE_STOP) {
                            break;
                        }
                        // 非播放状态时不休眠，直接重新检查状态
                        if (playState != STATE_START) {
                            continue;
                        }
                        // For example, a position of 12,345 ms gives second 13.
                        currentSecond = mediaPlayer.getCurrentPosition() / 1000 + 1;
                        if (progressListener != null) {
                            progressListener.onProgress(currentSecond);
                        }

                        updateProgress();
                        // Uses the one-based second, so with a duration of 30,000 ms, second 8
                        // gives 0.267 and fires the first quartile. The else-if chain reports at
                        // most one milestone per tick: a jump from 0.2 to 0.8 yields the first
                        // quartile, then the midpoint and the third quartile on the next two
                        // ticks.
                        double proportion = currentSecond * 1000.0 / duration;
                        listener = videoEventListener;
                        if (listener != null && proportion >= 0.25 && quartile < 1) {
                            quartile = 1;
                            listener.onFirstQuartile();
                        } else if (listener != null && proportion >= 0.5 && quartile < 2) {
                            quartile = 2;
                            listener.onMidpoint();
                        } else if (listener != null && proportion >= 0.75 && quartile < 3) {
                            quartile = 3;
                            listener.onThirdQuartile();
                        }
                    } catch (IllegalStateException e) {
                    }
                    try {
                        // About one poll per second sets both the progress resolution and the
                        // delay of milestone callbacks.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        Logger.info(TAG, "onVideoSizeChanged:width=" + width + ";height=" + height);
    }

    //设置视频播放事件上报监听
    public void setOnVideoEventListener(VideoEventListener videoEventListener) {
        this.videoEventListener = videoEventListener;
    }

    private ProgressListener progressListener;

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    /**
     * Highest percent already dispatched; -1 means none yet.
     */
    private int lastPercent = -1;

    private void dispatchProgress(int percent, int current, int total) {
        // Remaining seconds, from the truncated total minus the one-based current second.
        int remain = total - current;
        if (videoEventListener != null) {
            videoEventListener.onProgress(percent, remain, total);
        }
    }

    /**
     * Dispatches every integer percent from lastPercent + 1 up to the rounded current percent, so
     * no step is skipped when a one-second tick jumps several. Example: lastPercent 10 and
     * position 3,700 of 30,000 ms give percent 12, which dispatches 11 and 12.
     */
    private void updateProgress() {

        int currentPosition = mediaPlayer.getCurrentPosition();
        int totalDuration = mediaPlayer.getDuration();
        // A zero duration would divide by zero below, so nothing is dispatched.
        if (totalDuration == 0) {
            return;
        }
        int percent = Math.round(currentPosition * 100f / totalDuration);
        int totalSecond = totalDuration / 1000;
        int currentSecond = currentPosition / 1000 + 1;
        if (percent >= 0 && percent > lastPercent) {
            int start = lastPercent + 1;
            while (start <= percent) {
                // Caps dispatch at 100; the return also leaves lastPercent unchanged.
                if (start <= 100) {
                    dispatchProgress(start, currentSecond, totalSecond);
                } else {
                    return;
                }
                start++;
            }
            lastPercent = percent;
        }
        // In the final second the rest up to 100 is filled in, because no tick may land exactly on
        // the end. Example: total 30,000 ms gives totalSecond 30; position 29,400 gives second 30
        // and percent 98, so 99 and 100 are dispatched.
        if (percent != 100 && currentSecond == totalSecond) {
            if (lastPercent > 100) {
                return;
            }
            int start = lastPercent + 1;
            int end = 100;
            while (start <= end) {
                dispatchProgress(start, currentSecond, totalSecond);
                start++;
            }
            lastPercent = 100;
        }
    }

    enum VoiceStatus {
        on,
        off
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Logger.info(TAG, "video-surfaceChanged");
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Logger.info(TAG, "surfaceCreated");
        // Kept so initMediaPlayer can attach the display; when the surface is recreated, an
        // existing player only gets the new holder.
        surfaceHolder = holder;
        initMediaPlayer();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Logger.info(TAG, "video-surfaceDestroyed");
    }

    private void initMediaPlayer() {
        try {
            errorReported = false;
            if (mediaPlayer == null) {
                // With no url nothing is built and no error callback is sent.
                if (TextUtils.isEmpty(url)) {
                    Logger.error(TAG, "initMediaPlayer: url is empty");
                    return;
                }
                currentSecond = 0;
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setOnInfoListener(infoListener);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setDisplay(surfaceHolder);
                mediaPlayer.setScreenOnWhilePlaying(true);
                //设置监听
                mediaPlayer.setOnPreparedListener(this);
                mediaPlayer.setOnCompletionListener(this);
                mediaPlayer.setOnErrorListener(this);
                mediaPlayer.setOnVideoSizeChangedListener(this);
                mediaPlayer.setOnBufferingUpdateListener(this);
                //设置路径，准备播放
                Logger.info(TAG, "initMediaPlayer:" + url);
                mediaPlayer.setDataSource(url);
                // Returns at once; playback continues in onPrepared once preparation finishes.
                mediaPlayer.prepareAsync();
            } else {
                mediaPlayer.setDisplay(surfaceHolder);
            }
        } catch (Exception ex) {
            // Any failure while setting up the player reaches the event listener as onVideoError.
            Logger.error(TAG, "initMediaPlayer:" + ex.getMessage());
            if (videoEventListener != null) {
                videoEventListener.onVideoError();
            }
        }
    }

    /**
     * The loading indicator is shown on buffering start and hidden only on rendering start;
     * rendering start also re-arms error reporting. Returning true marks each info event as
     * handled.
     */
    private MediaPlayer.OnInfoListener infoListener = new MediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
            switch (what) {
                case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:   //视频开始渲染
                    Logger.debug(TAG, "onInfo——> what：" + what + " 渲染开始  结束loading弹窗");
                    errorReported = false;
                    if (progressListener != null) {
                        progressListener.hideLoading();
                    }
                    break;
                case MediaPlayer.MEDIA_INFO_BUFFERING_START: //缓冲开始  展示loading弹窗，请等待。。。
                    Logger.debug(TAG, "onInfo——> what：" + what + " 缓冲开始   展示loading弹窗，请等待...");
                    if (progressListener != null) {
                        progressListener.showLoading();
                    }
                    break;
                case MediaPlayer.MEDIA_INFO_BUFFERING_END:   //缓冲结束   结束loading弹窗
                    Logger.debug(TAG, "onInfo——> what：" + what + " 缓冲结束   结束loading弹窗");
                    break;
                default:
                    Logger.debug(TAG, "onInfo——> what：" + what);
                    break;
            }
            return true;
        }
    };

    private void initSurfaceView() {
        surfaceView = new AlxSurfaceView(context);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER);
        addView(surfaceView, layoutParams);
        // Registering this view as the callback makes surfaceCreated start player setup.
        surfaceView.getHolder().addCallback(this);
    }


    private void onPlayStarted() {
    }
}
