/*
 * Renders a native ad as a card with icon, title, description, action text and a large image, and
 * reports events to a NativeBigViewListener. The host calls setEventListener, then render, which
 * validates the data, fills the text and loads the icon and big image. Each image comes from a
 * local file when one is set, otherwise from its URL. On the first measure pass after the bitmap
 * size is known, the big image's height is fixed by scaling the view width to the image's aspect
 * ratio and capping it at maxHeight. A close click releases the bitmaps decoded from local files.
 */
package com.dravavo.view.nativead;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dravavo.R;
import com.dravavo.core.Logger;
import com.dravavo.http.ImageLoadCallback;
import com.dravavo.http.ImageLoader;
import com.dravavo.mode.nativead.AlxNativeRealData;
import com.dravavo.mode.nativead.NativeAdInfoImpl;
import com.dravavo.util.BitmapUtils;

public class AlxNativeBigView extends RelativeLayout implements View.OnClickListener {

    private ImageView iconView;
    private TextView titleView;
    private TextView descView;
    private ImageView bigImageView;
    private TextView sourceView;

    private NativeBigViewListener eventListener;
    private Context context;

    private int imageWidth;
    private int imageHeight;
    /**
     * Height cap set by bindData, at least 450 once render has passed its size check; it is zero
     * before that, which disables the cap.
     */
    private int maxHeight;
    /**
     * Set after the first successful resize, so bitmaps that arrive later keep that height.
     */
    private boolean sizeApplied;
    /**
     * Marks that a render result was already reported, so success or failure reaches the listener
     * only once. It is set only when a listener is present.
     */
    private volatile boolean rendered = false;
    /**
     * Bitmaps decoded from local files, kept for reuse on a re-render and recycled by
     * releaseBitmaps; bitmaps loaded by URL are not held here.
     */
    private Bitmap iconBitmap;
    private Bitmap bigBitmap;
    /**
     * Filled by bindData on failure and passed to onRenderFail.
     */
    private int errorCode;
    private String errorMessage;

    public AlxNativeBigView(Context context) {
        super(context);
        initViews(context);
    }

    public AlxNativeBigView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public AlxNativeBigView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    /**
     * Every constructor ends here. The inflated layout must contain all the ids looked up below,
     * and the four click targets all route to onClick.
     */
    private void initViews(Context context) {
        this.context = context;

        LayoutInflater.from(context).inflate(R.layout.alx_native_express_big, this, true);
        iconView = findViewById(R.id.alx_express_icon);
        titleView = findViewById(R.id.alx_express_title);
        descView = findViewById(R.id.alx_express_desc);
        bigImageView = findViewById(R.id.alx_express_image);
        sourceView = findViewById(R.id.alx_express_source);
        View closeView = findViewById(R.id.alx_express_close);
        View headLayout = findViewById(R.id.alx_express_head_layout);

        headLayout.setOnClickListener(this);
        closeView.setOnClickListener(this);
        sourceView.setOnClickListener(this);
        bigImageView.setOnClickListener(this);
    }


    private void recycleBitmap(Bitmap b) {
        try {
            if (b != null && !b.isRecycled()) {
                b.recycle();
            }
        } catch (Throwable e) {
            Logger.i("AlxNativeBigView", e.getMessage());
        }
    }

    private void loadBigImage(AlxNativeRealData data) {
        if (data == null) {
            return;
        }

        try {
            if (!TextUtils.isEmpty(data.mImgFile)) {
                Logger.i("AlxNativeBigView", "showBigImg:local-pic");
                // Reuses a bitmap decoded on an earlier render; after releaseBitmaps it is null
                // and is decoded again.
                if(bigBitmap == null) {
                    bigBitmap = BitmapUtils.decodeFile(data.mImgFile);
                }
                setBigPic(bigBitmap);
            } else {
                Logger.i("AlxNativeBigView", "showBigImg:url-pic");
                ImageLoader.getInstance().load(data.imageUrl, bigImageView, 0, 0, new ImageLoadCallback() {

                    @Override
                    public void onFailure(String requestUrl, int code, String msg) {
                        Logger.e("AlxNativeBigView", "onHttpError:" + msg);
                    }

                    @Override
                    public void onSuccess(String requestUrl, Bitmap bitmap) {
                        setBigPic(bitmap);
                    }
                });
            }
        } catch (Exception e) {
            Logger.e("AlxNativeBigView", e.getMessage());
        }
    }

    /**
     * Runs on every measure but does its work only once, when the view has a measured width and a
     * bitmap size is known. The height is the view width scaled by the image's height-to-width
     * ratio, capped at maxHeight when that exceeds 100. For example, a 1000-pixel-wide view with a
     * 600x900 bitmap gives 1500, which is cut to 450 when render was given a height under 450.
     */
    private void adjustBigImageHeight() {
        if (sizeApplied) {
            return;
        }
        try {
            int viewWidth = this.getMeasuredWidth();
            if (viewWidth < 1 || imageWidth < 1 || imageHeight < 1) {
                return;
            }
            int viewHeight = (int) (viewWidth * imageHeight * 1.0f / imageWidth);
            if (maxHeight > 100) {
                viewHeight = Math.min(viewHeight, maxHeight);
            }
            // Set before the layout change, so the measure pass that change triggers returns
            // early.
            sizeApplied = true;

            RelativeLayout.LayoutParams layoutParams = (LayoutParams) bigImageView.getLayoutParams();
            layoutParams.height = viewHeight;
            bigImageView.setLayoutParams(layoutParams);

            // The big image becomes visible only here, once it has a computed height.
            bigImageView.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            Logger.e("AlxNativeBigView", e.getMessage());
        }
    }

    private void loadIcon(AlxNativeRealData data) {
        if (data == null) {
            return;
        }
        try {
            if (!TextUtils.isEmpty(data.mIconFile)) {
                Logger.i("AlxNativeBigView", "showIcon:local-icon");
                if(iconBitmap == null) {
                    iconBitmap = BitmapUtils.decodeFile(data.mIconFile);
                }
                if (iconBitmap != null) {
                    iconView.setVisibility(View.VISIBLE);
                    iconView.setImageBitmap(iconBitmap);
                } else {
                    iconView.setVisibility(View.GONE);
                }
            } else {
                Logger.i("AlxNativeBigView", "showIcon:url-icon");
                ImageLoader.getInstance().load(data.iconUrl, iconView, 0, 0,
                        new ImageLoadCallback() {

                            @Override
                            public void onFailure(String requestUrl, int code, String msg) {
                                if (iconView != null) {
                                    iconView.setVisibility(View.GONE);
                                }
                            }

                            @Override
                            public void onSuccess(String requestUrl, Bitmap bitmap) {
                                try {
                                    if (iconView == null) {
                                        return;
                                    }
                                    if (bitmap != null) {
                                        iconView.setVisibility(View.VISIBLE);
                                        iconView.setImageBitmap(bitmap);
                                    } else {
                                        iconView.setVisibility(View.GONE);
                                    }
                                } catch (Exception e) {
                                    Logger.e("AlxNativeBigView", e.getMessage());
                                }
                            }
                        });
            }
        } catch (Exception e) {
            Logger.e("AlxNativeBigView", e.getMessage());
        }
    }

    /**
     * Every failure uses code 1012 with its own message. The width and height passed in only pass
     * a size check and set maxHeight, with heights under 450 raised to 450; the bitmap's own size
     * drives the layout.
     */
    private boolean bindData(AlxNativeRealData data, int width, int height) {
        try {
            if(data == null) {
                errorCode = 1012;
                errorMessage = "data is empty";
                return false;
            }
            if(width < 1 || height < 1) {
                errorCode = 1012;
                errorMessage = "The width and height of the picture are too small";
                return false;
            }else if(height < 450) {
                this.maxHeight = 450;
            }else{
                this.maxHeight = height;
            }
            if(TextUtils.isEmpty(data.imageUrl)) {
                errorCode = 1012;
                errorMessage = "img url is empty";
                return false;
            }

            titleView.setText(data.title);
            descView.setText(data.description);
            // The action text replaces the layout's default only when it is non-empty.
            String actionText = NativeAdInfoImpl.buildActionText(context,data);
            if(!TextUtils.isEmpty(actionText)) {
                sourceView.setText(actionText);
            }
            loadIcon(data);

            loadBigImage(data);

        } catch (Exception e) {
            Logger.e("AlxNativeBigView", e.getMessage());
            errorCode = 1012;
            errorMessage = e.getMessage();
            return false;
        }
        return true;
    }


    /**
     * Stores the bitmap size, which adjustBigImageHeight uses on the next measure pass.
     */
    private void setBigPic(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }

        try {
            imageWidth = bitmap.getWidth();
            imageHeight = bitmap.getHeight();
            if (bigImageView != null) {
                bigImageView.setImageBitmap(bitmap);
            }
        } catch (Exception e) {
            Logger.e("AlxNativeBigView", e.getMessage());
        }
    }

    /**
     * Only bitmaps decoded from local files are held and recycled here, and taken off the views
     * that show them. The next render decodes them again.
     */
    public void releaseBitmaps(){
        try{
            if (iconBitmap != null) {
                iconView.setImageDrawable(null);
            }
            // The views are cleared before recycling because drawing a recycled bitmap throws.
            if (bigBitmap != null) {
                bigImageView.setImageDrawable(null);
            }
            recycleBitmap(iconBitmap);
            recycleBitmap(bigBitmap);
            iconBitmap = null;
            bigBitmap = null;
        }catch(Exception e){
            Logger.e("AlxNativeBigView", e.getMessage());
        }
    }


    /**
     * May be called again on the same view. onAdShow fires on every successful render, while
     * onRenderSuccess or onRenderFail fires only for the first reported render, so a failure after
     * an earlier success reports nothing. Without a listener nothing is reported and rendered
     * stays false.
     */
    public void render(AlxNativeRealData data, int imageWidth,int imageHeight) {
        final boolean result = bindData(data,imageWidth,imageHeight);

        if(eventListener != null) {
            if(result) {
                if(!rendered) {
                    eventListener.onRenderSuccess(this);
                }
                eventListener.onAdShow();
            }else if(!rendered){
                eventListener.onRenderFail(errorCode, errorMessage);
            }
            rendered = true;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The head, the image and the action text all count as ad clicks.
        if (id == R.id.alx_express_head_layout || id == R.id.alx_express_image || id == R.id.alx_express_source) {
            if(eventListener != null) {
                eventListener.onAdClick();
            }
        } else if (id == R.id.alx_express_close) {
            if(eventListener != null) {
                eventListener.onAdClose();
            }
            // Close only notifies the listener and frees local bitmaps; the view is not removed
            // here.
            releaseBitmaps();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        adjustBigImageHeight();
    }

    public void setEventListener(NativeBigViewListener eventListener) {
        this.eventListener = eventListener;
    }
}
