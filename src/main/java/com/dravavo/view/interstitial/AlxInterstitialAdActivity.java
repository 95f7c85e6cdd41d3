/*
 * Shows an interstitial ad as a dialog-sized activity. onCreate sizes the window and reads the ad
 * from the intent extra "data". If that extra is missing or has no image URL, the activity
 * finishes at once; otherwise it binds the views and fills the title, text, icon and main picture.
 * Listeners live in a static registry keyed by space id: parseIntent picks up the one matching the
 * ad, show, click and close callbacks go to it, and onDestroy drops the entry. The picture and
 * icon come from a local file when one is set, otherwise from their URL through ImageLoader, and
 * the picture is refitted on every configuration change.
 */
package com.dravavo.view.interstitial;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dravavo.R;
import com.dravavo.base.DimensionUtils;
import com.dravavo.core.InterstitialAdListener;
import com.dravavo.core.Logger;
import com.dravavo.core.UrlOpener;
import com.dravavo.http.ImageLoadCallback;
import com.dravavo.http.ImageLoader;
import com.dravavo.mode.interstitial.AlxInterstitialNewRealData;
import com.dravavo.report.ReportEvent;
import com.dravavo.report.ReportManager;
import com.dravavo.util.BitmapUtils;

import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentHashMap;

public class AlxInterstitialAdActivity extends Activity implements View.OnClickListener {
    ImageView picView;
    ImageView iconView;
    ImageView closeButton;
    TextView titleView;
    TextView descView;
    RelativeLayout imageLayout;

    private AlxInterstitialNewRealData adData;
    /**
     * Window width set by updateDialogSize. Together with screenHeight it bounds the picture in
     * calcImageSize, so it must be set before any picture is sized.
     */
    private int dialogWidth;
    private int screenHeight;
    /**
     * Size of the last picture shown, zero until one arrives; onConfigurationChanged uses it to
     * choose between refitting and reloading.
     */
    private int imageWidth;
    private int imageHeight;
    /**
     * Stays null when no live listener is registered for the ad's space id, and every callback
     * site checks for that.
     */
    private InterstitialAdListener listener = null;

    /**
     * Static and shared by every instance, keyed by space id. Values are weak, so a listener its
     * caller no longer holds can be collected and then simply goes unused. Registering again under
     * the same id replaces the earlier entry.
     */
    private static ConcurrentHashMap<String, WeakReference<InterstitialAdListener>> listenerRegistry = new ConcurrentHashMap<>();

    /**
     * Records the bitmap's size, fits the image container to it, then shows it. A null bitmap,
     * such as from a failed decode, leaves the picture empty.
     */
    private void showPicBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        try {
            imageWidth = bitmap.getWidth();
            imageHeight = bitmap.getHeight();

            resizeImageLayout(imageWidth, imageHeight);

            if (picView != null) {
                picView.setImageBitmap(bitmap);
            }
        } catch (Exception e) {
            Logger.e("AlxInterstitialAdActivity", e.getMessage());
        }
    }

    public static void registerListener(String placementId, InterstitialAdListener listener) {
        // Empty ids and null listeners are ignored. An entry lives until an activity showing an ad
        // with this id is destroyed.
        if(TextUtils.isEmpty(placementId) || listener == null) {
            return;
        }
        listenerRegistry.put(placementId, new WeakReference<>(listener));
    }

    private void resizeImageLayout(int width, int height) {
        try {
            int[] size = calcImageSize(width, height);
            // calcImageSize returns null when the window size is unknown or the image or its
            // bounds are degenerate; the container then keeps its layout size.
            if (size == null || size.length != 2) {
                return;
            }
            int w = size[0];
            int h = size[1];
            Logger.i("AlxInterstitialAdActivity", "width=" + w + ";height=" + h);

            // The cast requires imageLayout's parent to be a RelativeLayout; any other parent
            // throws, and the catch below leaves the size unchanged.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageLayout.getLayoutParams();
            layoutParams.width = w;
            layoutParams.height = h;
            imageLayout.setLayoutParams(layoutParams);
        } catch (Exception e) {
            Logger.e("AlxInterstitialAdActivity", e.getMessage());
        }
    }

    private boolean parseIntent() {
        try {
            Intent intent = getIntent();
            if (intent == null) {
                Logger.i("AlxInterstitialAdActivity", "intent is null");
                return false;
            }
            // A missing extra yields null, and onCreate then finishes the activity.
            adData = intent.getParcelableExtra("data");

            if (adData == null) {
                return false;
            }
            // The listener is optional: a missing or cleared reference leaves it null and the ad
            // still shows.
            if(!TextUtils.isEmpty(adData.mSpaceId)) { 
                WeakReference<InterstitialAdListener> ref = listenerRegistry.get(adData.mSpaceId);
                if (ref != null && ref.get() != null) {
                    listener = ref.get();
                }
            }
            // An image URL is required even when a local image file is also set.
            return !TextUtils.isEmpty(adData.imageUrl);
        } catch (Exception e) {
            Logger.e("AlxInterstitialAdActivity", e.getMessage());
            return false;
        }
    }

    private void bindViews() {
        closeButton = findViewById(R.id.interstitial_close);
        picView = findViewById(R.id.alx_ad_interstitial_pic);
        iconView = findViewById(R.id.alx_icon);
        titleView = findViewById(R.id.alx_title);
        descView = findViewById(R.id.alx_desc);
        imageLayout = findViewById(R.id.alx_img_layout);

        // The close button dismisses the ad, and a tap anywhere on the ad layout counts as a
        // click; both are handled in onClick.
        closeButton.setOnClickListener(this);
        RelativeLayout adLayout = findViewById(R.id.alx_ad_layout);
        adLayout.setOnClickListener(this);
    }

    private void updateDialogSize() {
        try {
            float widthRatio = 0.9f;//竖屏时宽度占比
            int orientation = getResources().getConfiguration().orientation;
            // Landscape narrows the window to 70% of the screen width. For example, a
            // 1080-pixel-wide portrait screen gives a 972-pixel window.
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                widthRatio = 0.7f;
            }
            DisplayMetrics metrics = getResources().getDisplayMetrics();

            int screenWidth = metrics.widthPixels;
            screenHeight = metrics.heightPixels;
            dialogWidth = (int) (screenWidth * widthRatio);
            // Only the window width is set; the window keeps its existing height.
            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            layoutParams.width = dialogWidth;
            getWindow().setAttributes(layoutParams);
        } catch (Exception e) {
            Logger.e("AlxInterstitialAdActivity", e.getMessage());
        }
    }

    private void showAd() {
        if (listener != null) {
            // The show callback fires before the views are filled or any image has loaded.
            listener.onInterstitialAdShow();
        }
        titleView.setText(adData.title);
        descView.setText(adData.description);

        loadPicture();

        // A local icon file takes precedence over the icon URL. A failure in either path hides the
        // icon instead of leaving an empty slot.
        if (!TextUtils.isEmpty(adData.mIconFile)) {
            Logger.i("AlxInterstitialAdActivity", "showAd:local-icon");
            Bitmap bitmap = BitmapUtils.decodeFile(adData.mIconFile);
            if (bitmap != null) {
                iconView.setVisibility(View.VISIBLE);
                iconView.setImageBitmap(bitmap);
            } else {
                iconView.setVisibility(View.GONE);
            }
        } else {
            Logger.i("AlxInterstitialAdActivity", "showAd:url-icon");
            ImageLoader.getInstance().load(adData.iconUrl, iconView, 0, 0, new ImageLoadCallback() {

                @Override
                public void onFailure(String requestUrl, int code, String msg) {
                    if (iconView != null) {
                        iconView.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onSuccess(String requestUrl, Bitmap bitmap) {
                    if (iconView == null) {
                        return;
                    }
                    if (bitmap != null) {
                        iconView.setVisibility(View.VISIBLE);
                        iconView.setImageBitmap(bitmap);
                    } else {
                        iconView.setVisibility(View.GONE);
                    }
                }

            });
        }
    }

    private void loadPicture() {
        try {
            if (!TextUtils.isEmpty(adData.mImgFile)) {
                Logger.i("AlxInterstitialAdActivity", "showAd:local-pic");

                Bitmap bitmap = BitmapUtils.decodeFile(adData.mImgFile);
                showPicBitmap(bitmap);
            } else {
                Logger.i("AlxInterstitialAdActivity", "showAd:url-pic");
                ImageLoader.getInstance().load(adData.imageUrl, picView, 0, 0, new ImageLoadCallback() {

                    @Override
                    public void onFailure(String requestUrl, int code, String msg) {
                        Logger.e("AlxInterstitialAdActivity", "onHttpError:" + msg);
                    }

                    @Override
                    public void onSuccess(String requestUrl, Bitmap bitmap) {
                        showPicBitmap(bitmap);
                    }
                });
            }
        } catch (Exception e) {
            Logger.e("AlxInterstitialAdActivity", e.getMessage());
        }
    }

    /**
     * Back presses are consumed without finishing, so the ad leaves only through the close button.
     */
    @Override
    public void onBackPressed() {
    }

    public void openClickUrl() {
        String clickUrl = adData.targetUrl;
        // A null target URL skips both opening and the click report, yet onClick still notifies
        // the listener of the click.
        if (clickUrl == null) {
            return;
        }
        Logger.d("AlxInterstitialAdActivity", "Click Url: " + clickUrl);
        UrlOpener.open(this, clickUrl,adData.clickTrackers);
        /*
         * 上报点击数据
         */
        ReportManager.report(ReportEvent.AD_CLICK);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.interstitial_close) {
            if (listener != null) {
                listener.onInterstitialAdClose();
            }
            finish();
        } else if (v.getId() == R.id.alx_ad_layout) {
            openClickUrl();
            if (listener != null) {
                listener.onInterstitialAdClicked();
            }
        }
    }

    /**
     * Bounds are the window width and the screen height less 200 dp. Images smaller than both
     * bounds come back unchanged and are never enlarged. Otherwise both sides are scaled by the
     * smaller fit factor, which keeps the aspect ratio: with bounds 1000x1600, a 2000x1000 image
     * has factors 0.5 and 1.6, and 0.5 gives 1000x500.
     */
    public int[] calcImageSize(int imageWidth, int imageHeight) {
        int maxWidth = dialogWidth;
        int maxHeight = screenHeight - DimensionUtils.dp2px(this, 200.0F);
        Logger.i("AlxInterstitialAdActivity", "screenWidth=" + maxWidth + ";screenHeight=" + maxHeight);
        if (maxWidth < 1 || imageWidth < 1 || imageHeight < 1 || maxHeight < 1) {
            return null;
        }
        if (imageWidth >= maxWidth || imageHeight >= maxHeight) {
            float widthFactor = maxWidth * 1.0f / imageWidth;
            float heightFactor = maxHeight * 1.0f / imageHeight;
            float factor = Math.min(widthFactor, heightFactor);
            imageWidth = (int) (imageWidth * factor);
            imageHeight = (int) (imageHeight * factor);

            // These clamps stop float rounding from pushing a side just past its bound.
            if (imageWidth > maxWidth) {
                imageWidth = maxWidth;
            }

            if (imageHeight > maxHeight) {
                imageHeight = maxHeight;
            }

            // A very thin image can scale one side below one pixel; null then leaves the layout
            // unchanged.
            if (imageWidth < 1 || imageHeight < 1) {
                return null;
            }
        }
        return new int[]{imageWidth, imageHeight};
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        Logger.i("AlxInterstitialAdActivity", "onConfigurationChanged");

        updateDialogSize();

        // A picture already shown is only refitted to the new window; if none has arrived yet,
        // loading starts again.
        if (imageWidth >= 1 && imageHeight >= 1) {
            resizeImageLayout(imageWidth, imageHeight);
        } else {
            loadPicture();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.alx_activity_interstitial_ad);

        // Must run before showAd, because calcImageSize reads the dialogWidth and screenHeight set
        // here.
        updateDialogSize();

        if (!parseIntent()) {
            finish();
            return;
        }
        bindViews();
        // A failure while showing is only logged, and the activity stays open with whatever was
        // already filled.
        try {
            showAd();
        } catch (Exception e) {
            Logger.i("AlxInterstitialAdActivity", "show:" + e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        try {
            // The entry is removed by space id, so a listener for that id must be registered again
            // before the next display.
            if (adData != null && !TextUtils.isEmpty(adData.mSpaceId)) {
                listenerRegistry.remove(adData.mSpaceId);
            }
        } catch (Exception e) {
            Logger.e("AlxInterstitialAdActivity", e.getMessage());
        }
        super.onDestroy();
    }
}
