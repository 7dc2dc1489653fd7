/*
 * Shows an adaptive anchored banner ad in a given container once the user's consent state allows
 * ad requests. loadAdBanner stores the container and ad unit id, then asks the User Messaging
 * Platform to update the consent information. After the update, a consent form is loaded and shown
 * if required, and ads start when the form closes if they are allowed. canRequestAds is also
 * checked right away, so consent from an earlier session can start ads at once. An atomic flag
 * makes SDK setup and banner creation run at most once per instance, even though both paths can
 * reach it.
 */
package com.alronix.android.alarmful;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

import java.util.concurrent.atomic.AtomicBoolean;

public class AdManager {
    private static final boolean DEBUG = false;
    private Activity mActivity;
    private Context mContext;
    private FrameLayout mAdContainer;
    private String mAdUnitId;
    private ConsentInformation consentInformation;
    /**
     * Flipped on the first call of initializeMobileAdsSdk; getAndSet lets exactly one caller
     * through, so the immediate check and the form callback cannot add two banners.
     */
    private final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);

    private static final String DEVICE_HASH_ID = "YOUR_TEST_DEVICE_HASH_ID";

    public AdManager(Activity activity, Context context) {
        mActivity = activity;
        mContext = context;
    }

    /**
     * Both fields must be set before the consent flow starts, because initializeMobileAdsSdk reads
     * them later, possibly from a callback. Calling again on the same instance updates the fields,
     * but adds no banner once the flag is set.
     */
    public void loadAdBanner(FrameLayout adContainer, String adUnitId) {
        mAdContainer = adContainer;
        mAdUnitId = adUnitId;

        showGdprConsentRequestAndLoadAdBanner();
    }

    private void showGdprConsentRequestAndLoadAdBanner() {
        // Set tag for under age of consent.
        ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();

        consentInformation = UserMessagingPlatform.getConsentInformation(mActivity);
        // The update runs asynchronously, so the success lambda runs after this method has
        // returned. On failure only a warning is logged, and no form is shown.
        consentInformation.requestConsentInfoUpdate(
                mActivity,
                params,
                () -> { // The consent information state was updated.
                    UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                            mActivity,
                            formError -> {
                                if (formError != null) {
                                    Log.w("alronix", String.format("%s: %s", formError.getErrorCode(), formError.getMessage()));
                                }
                                // This runs whether the form was shown, skipped or failed, so ads
                                // can still start when consent already allows them despite a form
                                // error.
                                if (consentInformation.canRequestAds()) {
                                    initializeMobileAdsSdk();
                                }
                                // The consent form has been closed.
                            }
                    );
                },
                requestConsentError -> { // Error when requesting consent info update.
                    Log.w("alronix", String.format("%s: %s", requestConsentError.getErrorCode(), requestConsentError.getMessage()));
                });

        // This uses whatever consent state is already stored, before the update above completes;
        // the atomic flag stops the later callback from repeating the setup.
        if (consentInformation.canRequestAds()) {
            initializeMobileAdsSdk();
        }
    }

    private void initializeMobileAdsSdk() {
        if (isMobileAdsInitializeCalled.getAndSet(true)) {
            return;
        }

        // Initialize the Google Mobile Ads SDK.
        MobileAds.initialize(mContext, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        // The view is added to the container before its size is set and the ad is requested, so
        // the banner shows up inside the container passed to loadAdBanner.
        AdView adView = new AdView(mContext);
        adView.setAdUnitId(mAdUnitId);
        mAdContainer.addView(adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        // Set the adaptive ad size to the ad view.
        adView.setAdSize(getAdSize());

        // Start loading the ad in the background.
        try {
            adView.loadAd(adRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // change the height of ad_spacer to push the height of the scroll view upwards (or not).
        View v = mAdContainer.findViewById(R.id.ad_spacer);
        if (v != null) {
            ViewGroup.LayoutParams lp = v.getLayoutParams();
            // The ad height is in dp, so it is scaled by density into pixels; for example, a 50 dp
            // banner at density 3.0 gives a 150 px spacer.
            lp.height = (int) (getAdSize().getHeight() * mContext.getResources().getDisplayMetrics().density);
            v.requestLayout();
        }
    }

    private AdSize getAdSize() {
        // Determine the screen width in dp to use for the ad width.
        Display display = mActivity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Converts pixels to dp, and the cast truncates; for example, 1080 px at density 2.625
        // gives 411.43, so the requested width is 411 dp.
        int adWidth = (int) (widthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(mContext, adWidth);
    }
}
