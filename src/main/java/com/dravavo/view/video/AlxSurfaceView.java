/*
 * Sizes a SurfaceView to the video's aspect ratio within the space its parent offers. setVideoSize
 * and setRotation request a new layout only when the value changes. Before fitting the video into
 * the space, onMeasure swaps the width and height specs when the view is turned 90 or 270 degrees.
 */
package com.dravavo.view.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.View;

public class AlxSurfaceView extends SurfaceView {

    //视频宽高
    private int videoWidth, videoHeight;

    public AlxSurfaceView(Context context) {
        this(context, null);
    }

    public AlxSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVideoSize(int videoWidth, int videoHeight) {
        if (this.videoWidth != videoWidth || this.videoHeight != videoHeight) {
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpec;
        int heightSpec;
        int width;
        int height;
        //获取SurfaceView显示的角度，如果是90或者270度，则交换宽高
        float rotation = getRotation();
        if (rotation == 90f || rotation == 270f) {
            widthSpec = heightMeasureSpec;
            heightSpec = widthMeasureSpec;
        } else {
            widthSpec = widthMeasureSpec;
            heightSpec = heightMeasureSpec;
        }
        // Until both video dimensions are positive, these defaults are the result: the spec size
        // under EXACTLY or AT_MOST, the video size under UNSPECIFIED.
        width = SurfaceView.getDefaultSize(videoWidth, widthSpec);
        height = SurfaceView.getDefaultSize(videoHeight, heightSpec);
        // 按视频宽高比调整控件尺寸
        if (videoWidth > 0 && videoHeight > 0) {
            int widthSpecMode = View.MeasureSpec.getMode(widthSpec);
            width = View.MeasureSpec.getSize(widthSpec);
            int heightSpecMode = View.MeasureSpec.getMode(heightSpec);
            height = View.MeasureSpec.getSize(heightSpec);

            // Both sides fixed: the side that would distort the ratio shrinks. Example: a 1080 by
            // 1920 box and a 1920 by 1080 video give 3,686,400 against 1,166,400, so height
            // becomes 1080 * 1080 / 1920 = 607.
            if (widthSpecMode == View.MeasureSpec.EXACTLY && heightSpecMode == View.MeasureSpec.EXACTLY) {
                if (videoWidth * height < width * videoHeight) {
                    width = videoWidth * height / videoHeight;
                } else if (videoWidth * height > width * videoHeight) {
                    height = width * videoHeight / videoWidth;
                }
            } else if (widthSpecMode == View.MeasureSpec.EXACTLY) {
                // Width fixed, so height follows the ratio; if that exceeds an AT_MOST height,
                // width shrinks to fit that height instead.
                int scaledHeight = width * videoHeight / videoWidth;
                if (heightSpecMode == View.MeasureSpec.AT_MOST && scaledHeight > height) {
                    width = videoWidth * height / videoHeight;
                } else {
                    height = scaledHeight;
                }
            } else if (heightSpecMode == View.MeasureSpec.EXACTLY) {
                // Height fixed, so width follows the ratio; if that exceeds an AT_MOST width,
                // height shrinks to fit that width instead.
                int scaledWidth = height * videoWidth / videoHeight;
                if (widthSpecMode == View.MeasureSpec.AT_MOST && scaledWidth > width) {
                    height = videoHeight * width / videoWidth;
                } else {
                    width = scaledWidth;
                }
            } else {
                // Neither side fixed: start from the video's own size and scale down by the ratio
                // wherever an AT_MOST limit is smaller.
                int scaledWidth = videoWidth;
                if (heightSpecMode == View.MeasureSpec.AT_MOST && videoHeight > height) {
                    scaledWidth = videoWidth * height / videoHeight;
                } else {
                    height = videoHeight;
                }
                if (widthSpecMode == View.MeasureSpec.AT_MOST && scaledWidth > width) {
                    height = videoHeight * width / videoWidth;
                } else {
                    width = scaledWidth;
                }
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public void setRotation(float rotation) {
        // onMeasure depends on the rotation, so a change triggers a new layout.
        if (rotation != getRotation()) {
            super.setRotation(rotation);
            requestLayout();
        }
    }
}
