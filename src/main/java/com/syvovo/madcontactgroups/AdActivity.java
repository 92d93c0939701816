/*
 * Overlays an ad pinned to the bottom of the window's content frame: either an anchored adaptive
 * banner or a native ad that reloads itself every 30 seconds. A subclass calls initBannerAd or
 * initNativeAd once its own content view exists, because the bottom margin is applied to child 0
 * of android.R.id.content. Each path inflates a container with bottom gravity and adds it to that
 * frame. It then pushes the original content up by a bottom margin so the ad does not cover it.
 * hideAd undoes this, and onDestroy releases whichever ad objects were created.
 */
package com.syvovo.madcontactgroups;

import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Arrays;

public class AdActivity extends AppCompatActivity {
    FrameLayout contentFrame;
    View adContainer;

    private UnifiedNativeAd nativeAd;
    private AdView adView;

    /**
     * Takes the margin in dp and converts it to pixels with MainActivity.density; a native ad
     * always uses 70 dp and ignores the argument. For example, a 50 dp banner at density 2.0
     * becomes a 100 px margin. Child 0 is the activity's own content, because the ad container is
     * appended after it.
     */
    private void applyBottomMargin(int margin, boolean isNativeAd) {
        margin = isNativeAd ? 70 : margin;
        View child = contentFrame.getChildAt(0);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) child.getLayoutParams();
        params.bottomMargin = Math.round(margin * MainActivity.density);
        child.setLayoutParams(params);
    }

    /**
     * Both callers pass this.adContainer, so the cast below works on the view just added. That
     * requires the banner layout's root to be a FrameLayout.
     */
    private void showAd(View adContainer, boolean nativeAd) {
        contentFrame.addView(adContainer);

        // The native path only attaches the container here; loadNativeAd fills it later.
        if (!nativeAd) {
            adView = new AdView(this);
            adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
            ((FrameLayout) this.adContainer).removeAllViews();
            ((FrameLayout) this.adContainer).addView(adView);

            AdRequest adRequest = new AdRequest.Builder().build();
            AdSize adSize = getAdSize();

            // The margin is taken from the computed size before loading, so content is pushed up
            // by the banner's height in dp.
            applyBottomMargin(adSize.getHeight(), false);

            adView.setAdSize(adSize);
            adView.loadAd(adRequest);
        }
    }

    /**
     * Links each asset view to the ad, then fills it. Missing body or call-to-action text becomes
     * INVISIBLE and keeps its space in the layout; a missing icon or rating becomes GONE and
     * collapses.
     */
    private void populateNativeAdView(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
        adView.setHeadlineView(adView.findViewById(R.id.headline));
        adView.setBodyView(adView.findViewById(R.id.body));
        adView.setCallToActionView(adView.findViewById(R.id.cta));
        adView.setIconView(adView.findViewById(R.id.icon));
        adView.setStarRatingView(adView.findViewById(R.id.rating_bar));

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());

        if (nativeAd.getBody() == null) {
            adView.getBodyView().setVisibility(View.INVISIBLE);
        } else {
            adView.getBodyView().setVisibility(View.VISIBLE);
            ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        }

        if (nativeAd.getCallToAction() == null) {
            adView.getCallToActionView().setVisibility(View.INVISIBLE);
        } else {
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        }

        if (nativeAd.getIcon() == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.GONE);
        } else {
            ((RatingBar) adView.getStarRatingView()).setRating(nativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }

        // Registering the ad with the view comes after all asset views are set, so the SDK sees
        // the filled layout.
        adView.setNativeAd(nativeAd);
    }

    /**
     * Builds a banner size for the container's width in dp.
     */
    private AdSize getAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        // A view reports width 0 until it has been laid out, as it is right after showAd adds it,
        // so the screen width is used instead.
        float adWidthPixels = adContainer.getWidth();

        if (adWidthPixels == 0) {
            adWidthPixels = outMetrics.widthPixels;
        }

        // Converts pixels to dp, for example 1080 px at density 2.625 gives 411 dp.
        int adWidth = (int) (adWidthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Requests one native ad and schedules the next request 30 seconds later. The chain ends once
     * the activity is destroyed.
     */
    private void loadNativeAd() {
        // isDestroyed exists only from API 17, so older devices skip this check; they also skip
        // the reload below.
        if (Build.VERSION.SDK_INT >= 17 && isDestroyed()) {
            return;
        }

        AdLoader.Builder builder = new AdLoader.Builder(this, "YOUR_NATIVE_AD_UNIT_ID");
        builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
            @Override
            public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                // Releases the previous ad before replacing it, so each reload keeps only one live
                // native ad.
                if (nativeAd != null) {
                    nativeAd.destroy();
                }

                nativeAd = unifiedNativeAd;
                // Moves the filled native view into the container, which must be a LinearLayout in
                // the native layout.
                UnifiedNativeAdView adView = findViewById(R.id.adViewContent);
                adView.setVisibility(View.VISIBLE);

                populateNativeAdView(unifiedNativeAd, adView);

                ((LinearLayout) adContainer).removeAllViews();
                ((LinearLayout) adContainer).addView(adView);
            }
        });

        builder.withNativeAdOptions(new NativeAdOptions.Builder().build());
        builder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
            }
        }).build().loadAd(new AdRequest.Builder().build());

        // Reload the native ad every 30 seconds while the activity is alive
        if (Build.VERSION.SDK_INT >= 17) {
            // The Handler is created on the thread calling loadNativeAd, which is the main thread
            // when called from initNativeAd.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadNativeAd();
                }
            }, 30000L);
        }
    }

    /**
     * Does nothing before either init method has run; otherwise it hides the ad and gives the
     * content its full height back.
     */
    public void hideAd() {
        if (this.adContainer != null) {
            this.adContainer.setVisibility(View.GONE);
            View child = contentFrame.getChildAt(0);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) child.getLayoutParams();
            params.bottomMargin = 0;
            child.setLayoutParams(params);
        }
    }

    /**
     * Setting the test device list before the first request makes matching devices receive test
     * ads.
     */
    protected void initBannerAd() {
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        RequestConfiguration requestConfiguration = new RequestConfiguration.Builder()
                .setTestDeviceIds(Arrays.asList("YOUR_TEST_DEVICE_ID"))
                .build();

        MobileAds.setRequestConfiguration(requestConfiguration);

        contentFrame = findViewById(android.R.id.content);

        // Inflated without a parent, so the layout params are set by hand: full width, wrapped
        // height, pinned to the bottom.
        adContainer = getLayoutInflater().inflate(R.layout.ad_layout_container, null);
        FrameLayout.LayoutParams adLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        adLayoutParams.gravity = Gravity.BOTTOM;
        adContainer.setLayoutParams(adLayoutParams);

        showAd(adContainer, false);
    }

    protected void initNativeAd() {
        contentFrame = findViewById(android.R.id.content);

        adContainer = getLayoutInflater().inflate(R.layout.ad_layout_native, null);
        FrameLayout.LayoutParams adLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        adLayoutParams.gravity = Gravity.BOTTOM;
        adContainer.setLayoutParams(adLayoutParams);

        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        // The margin is set before the container is added; MATCH_PARENT is ignored here because
        // the native flag forces 70 dp.
        applyBottomMargin(FrameLayout.LayoutParams.MATCH_PARENT, true);
        showAd(adContainer, true);
        loadNativeAd();
    }

    @Override
    public void onDestroy() {
        // Both ads are released before super.onDestroy, since either may be null depending on
        // which init method ran.
        if (nativeAd != null) {
            nativeAd.destroy();
        }

        if (adView != null) {
            adView.destroy();
        }

        super.onDestroy();
    }
}
