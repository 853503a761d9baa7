/*
 * Loads one ad for a caller from an ordered list of placements taken from the app's ad config,
 * trying each placement in turn until a provider returns an ad or the list runs out. load() resets
 * the per-request flags and calls loadSlot at index 0. Each provider's load callback either passes
 * an AdInfo to deliverAd (directly, or through setAdInfo in dual mode), which reports it to the
 * FactoryListener at most once, or advances slotIndex and calls loadSlot again. A Handler message
 * posted by startTimeout moves on to the next placement when a provider stays silent for six
 * seconds, except on the last placement. The provider objects are kept in fields so that
 * registerView, destroyPrimary, destroySecondary and release can reach them after loading.
 */
package com.vellelix.cleanmyphone.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.vellelix.cleanmyphone.application.MyApplication;
import com.vellelix.cleanmyphone.utils.Logger;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.NativeExpressAdView;
import com.mobvista.msdk.out.Campaign;

import java.util.ArrayList;
import java.util.List;

/**
 * 广告工厂
 */
public class AdFactory {
    private static final String TAG = "CludAdFactory";
    /**
     * Mobvista loader for the first position. registerView and destroyPrimary reach it through
     * this field, and the Mobvista success callback drops its result once destroyPrimary has set
     * it to null.
     */
    private MobVistaAdLoader primaryLoader;
    /**
     * Mobvista loader for the second dual position. It is set only by a dual load and is cleared
     * by destroySecondary.
     */
    private MobVistaAdLoader secondaryLoader;
    private Context context;
    /**
     * Placements for the current load() call, in the order they are tried. slotIndex indexes into
     * this list, and loadSlot ends with onLoadFailed once the index reaches its size.
     */
    private ArrayList<PlacementItem> slots;

    /**
     * Fields without a 2 belong to the first position and fields with a 2 belong to the second.
     * destroyPrimary and destroySecondary clear the two groups, and success callbacks test their
     * own field for null, so a result that arrives after destruction is dropped.
     */
    private InterstitialAd interstitialAd;
    private InterstitialAd interstitialAd2;
    private com.google.android.gms.ads.InterstitialAd adMobInterstitial;
    private com.google.android.gms.ads.InterstitialAd adMobInterstitial2;
    private NativeAd nativeAd;
    private NativeAd nativeAd2;
    private NativeExpressAdView expressAd;
    private NativeExpressAdView expressAd2;
    private AdView bannerAd;
    private AdView bannerAd2;

    /**
     * Size code passed unchanged to AdUnits when banner and native express views are built. It is
     * overwritten on every load().
     */
    private int adSize;
    /**
     * False while a timeout is armed for the current step. cancelTimeout sets it, so a timeout
     * message that still gets handled afterwards does nothing.
     */
    private boolean stepDone;
    /**
     * 6000 ms that any placement other than the last gets before the handler moves on.
     */
    private static final int TIMEOUT_MS = 6 * 1000;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the factory, so
     * the factory must be built on a thread that has one, such as the main thread. Timeout
     * handling, and the loadSlot calls it makes, then run on that thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only message 0 is used, and startTimeout is the only code that posts it.
            switch (msg.what) {
                case 0: {
                    // 超时处理
                    if (!stepDone) {
                        // In dual mode a loaded but unreported ad can be waiting here. setAdInfo
                        // stores the second position's ad while the first has not failed, and only
                        // this timeout path hands that ad out.
                        if (firstAd != null || secondAd != null) {
                            Logger.log(TAG, "-----超时了但是有广告-----");
                            // The first position wins when both are held, so the second position's
                            // objects are destroyed.
                            if (firstAd != null) {
                                // primaryResolved makes any later second-position success callback
                                // skip setAdInfo.
                                primaryResolved = true;
                                if (listener != null) {
                                    // deliverAd checks delivered again, so this is harmless if the
                                    // ad already went out.
                                    deliverAd(firstAd);
                                }
                                destroySecondary();
                            } else {
                                // Same marking as above, this time for the stored second-position
                                // ad.
                                primaryResolved = true;
                                if (listener != null) {
                                    deliverAd(secondAd);
                                }
                                // The first position has nothing to show, so its objects are
                                // freed.
                                destroyPrimary();
                            }
                        } else {
                            Logger.log(TAG, "-----超时了-----");
                            // Clears any duplicate message before the next slot's startTimeout
                            // posts a fresh one.
                            handler.removeMessages(0);
                            // A result already taken from this slot must not be thrown away, so
                            // the slot is left only when nothing was reported.
                            if (!resultDelivered) {
                                // Example with three slots: slot 0 is silent for 6 s, slotIndex
                                // goes from 0 to 1, release() destroys slot 0's objects so their
                                // late success callbacks find null fields, and slot 1 starts.
                                slotIndex++;
                                release();
                                // release() set stepDone through cancelTimeout, and the
                                // startTimeout inside this call clears it again for the new slot.
                                loadSlot(slotIndex, false);
                            }
                        }
                    }
                    break;
                }
            }
        }
    };
    /**
     * Index of the placement being tried. Every failure, skip and timeout path advances it before
     * calling loadSlot again, and load() resets it to 0.
     */
    private int slotIndex;
    /**
     * Replaced on every load(). Each callback checks it for null before reporting.
     */
    private FactoryListener listener;
    /**
     * Guards onAdLoaded so it fires at most once per load(), even if both dual positions or the
     * timeout try to deliver.
     */
    private boolean delivered; // 传递一次标志

    /**
     * Only keeps the context used to build provider objects. Nothing is requested until load().
     */
    public AdFactory(Context context) {
        this.context = context;
    }

    /**
     * Failure marks for the two dual positions, set by setMultAdInfoErrorState and read by
     * setAdInfo.
     */
    private boolean firstFailed;
    private boolean secondFailed;

    /**
     * 记录双广告位的加载失败状态，两个都失败时加载下一个广告位
     */
    private void setMultAdInfoErrorState(int adIndex) {
        // adIndex 0 is the first position and adIndex 1 is the second. Any other value only logs.
        Logger.log(TAG, "setMultAdInfoErrorState i=" + adIndex);
        if (adIndex == 0) {
            firstFailed = true;
        }
        if (adIndex == 1) {
            secondFailed = true;
        }
        // The factory moves on only when both positions have failed. A single failure leaves the
        // other position free to load, or leaves the timeout to fire.
        if (firstFailed && secondFailed) {
            cancelTimeout();
            slotIndex++;
            // Continues in single mode with the next index, so both dual positions are abandoned
            // together.
            loadSlot(slotIndex, false);
        }
    }

    /**
     * Ads loaded by the two dual positions. They are kept so the timeout handler can deliver one
     * that setAdInfo held back.
     */
    private AdInfo firstAd;
    private AdInfo secondAd;
    /**
     * Set once a dual position has been reported. Second-position success callbacks check it and
     * stop.
     */
    private boolean primaryResolved;
    /**
     * First-position success callbacks set this before building the AdInfo, so a repeated callback
     * does nothing.
     */
    private boolean resultDelivered; // 广告创建完成标志，超时不能销毁已经创建的广告

    /**
     * Routes a dual-mode result. Position 0 is reported at once and position 1 is destroyed.
     * Position 1 is reported at once only if position 0 has already failed; otherwise it is only
     * stored in secondAd. Example: position 1 loads at 2 s while position 0 is pending, so
     * secondAd is set and nothing is reported. If position 0 then fails, only firstFailed is true,
     * so no move happens, and the stored ad goes out when the 6 s timeout finds secondAd.
     */
    private void setAdInfo(int adIndex, AdInfo adInfo) {
        Logger.log(TAG, "setMultAdInfo adIndex=" + adIndex);
        if (adIndex == 0) {
            firstAd = adInfo;
            // The timeout is cancelled before reporting, so the handler does not also pick this ad
            // up.
            cancelTimeout();
            primaryResolved = true;
            if (listener != null) {
                deliverAd(adInfo);
            }
            // Position 0 wins, so the second position's objects are destroyed even if it also
            // loaded.
            destroySecondary();
        }
        if (adIndex == 1) {
            secondAd = adInfo;
            // firstFailed means position 0 can no longer compete, so position 1 takes the result.
            if (firstFailed) {
                cancelTimeout();
                primaryResolved = true;
                if (listener != null) {
                    deliverAd(adInfo);
                }
                destroyPrimary();
            }
        }
    }

    /**
     * Loads the slot at index and falls through to index + 1 when the slot id is empty, the
     * ad type is not handled, or the provider reports an error. In dual mode slots 0 and 1 are
     * loaded side by side regardless of index, so the list needs at least two entries. When index
     * passes the end, the listener gets onLoadFailed.
     */
    private void loadSlot(final int index, final boolean dual) {
        // Every recursion chain ends here. With a list of 3, index 3 drops to the else branch at
        // the bottom.
        if (slots.size() > index) { // 仍有广告
            PlacementItem slotItem;
            PlacementItem slotItem2;
            String slotId; // 第一个广告位ID
            String slotId2; // 第二个广告位ID
            // slotId2 and slotItem2 stay null in single mode. Only the dual branches below read
            // them.
            if (dual) {
                slotItem = slots.get(0);
                slotItem2 = slots.get(1);
                slotId = slotItem.placementId;
                slotId2 = slotItem2.placementId;
                Logger.log(TAG, "loadNative slotId: " + slotId);
                Logger.log(TAG, "loadNative slotId2: " + slotId2);
            } else {
                // Single mode tries exactly the slot at index.
                slotItem = slots.get(index);
                slotId = slotItem.placementId;
                slotId2 = null;
                slotItem2 = null;
                Logger.log(TAG, "loadNative slotId: " + slotId);
            }

            // An empty id skips the slot without arming a timeout (see the else branch at the
            // end).
            if (!TextUtils.isEmpty(slotId)) { // 广告位号不为空
                Logger.log(TAG, "loadNative slotType: " + slotItem.adType);
                // adType selects both the provider and the format. The same code is copied into
                // AdInfo.adType so that registerView and the caller can tell the formats apart.
                if (slotItem.adType == 0) { // mobvista原生广告
                    // Armed before the request so a silent provider cannot stall the chain. On the
                    // last slot startTimeout posts nothing.
                    startTimeout();
                    primaryLoader = new MobVistaAdLoader(context);
                    final PlacementItem pi1 = slotItem;
                    // Every format below follows the same pattern. onAdLoaded cancels the timeout
                    // and reports once. The error callback moves to the next slot in single mode,
                    // or records a failure in dual mode.
                    primaryLoader.loadNative(slotId, new MobVistaAdLoader.NativeAdListener() {
                        @Override
                        public void onAdLoaded(List<Campaign> campaignList) {
                            cancelTimeout();
                            Logger.log(TAG, "mobvista onAdLoaded");
                            // primaryLoader is null once destroyPrimary has run, which drops a
                            // result that arrives after the timeout moved on.
                            if (listener != null && primaryLoader != null) {
                                // resultDelivered makes a repeated success callback a no-op.
                                if (!resultDelivered) {
                                    resultDelivered = true;
                                    // Only the first campaign is used. get(0) throws on an empty
                                    // list, so the loader has to report at least one campaign.
                                    Campaign campaign = campaignList.get(0);

                                    AdInfo adInfo = new AdInfo();
                                    // The Campaign is kept in extra because registerView casts it
                                    // back for adType 0.
                                    adInfo.extra = campaign;
                                    adInfo.callToAction = campaign.getAdCall();
                                    adInfo.description = campaign.getAppDesc();
                                    adInfo.title = campaign.getAppName();
                                    adInfo.iconUrl = campaign.getIconUrl();
                                    adInfo.imageUrl = campaign.getImageUrl();
                                    // adType comes from the placement, not from the campaign.
                                    adInfo.adType = pi1.adType;

                                    // True only when the campaign type equals 3.
                                    adInfo.isDownloaded = 3 == campaign.getType();

                                    // Single mode reports directly. Dual mode goes through
                                    // setAdInfo, which also destroys the second position.
                                    if (!dual) {
                                        deliverAd(adInfo);
                                    } else {
                                        setAdInfo(0, adInfo);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onAdLoadError(String error) {
                            Logger.log(TAG, "mobvista onAdLoadError: " + error);
                            // Example: a failure on slot 1 of 4 cancels its timeout, sets
                            // slotIndex to 2 and loads that slot, which arms a new timeout.
                            if (!dual) {
                                cancelTimeout();
                                slotIndex++;
                                loadSlot(slotIndex, false);
                            } else {
                                // In dual mode the failure only counts towards the both-failed
                                // rule.
                                setMultAdInfoErrorState(0);
                            }
                        }

                        @Override
                        public void onAdClick(Campaign campaign) {
                            Logger.log(TAG, "mobvista onAdClick");
                            // Click reports carry only extra and adType. Title, text and image
                            // fields are not filled.
                            if (listener != null) {
                                AdInfo adInfo = new AdInfo();
                                adInfo.extra = campaign;
                                adInfo.adType = pi1.adType;
                                listener.onAdClicked(adInfo);
                            }
                        }
                    });

                    if (dual) {
                        // The second position starts right after the first, so both requests run
                        // at the same time.
                        secondaryLoader = new MobVistaAdLoader(context);
                        final PlacementItem pi2 = slotItem2;
                        secondaryLoader.loadNative(slotId2, new MobVistaAdLoader.NativeAdListener() {
                            @Override
                            public void onAdLoaded(List<Campaign> campaignList) {
                                Logger.log(TAG, "mobvista2 onAdLoaded");
                                if (listener != null && secondaryLoader != null) {
                                    // Once either position has been reported, primaryResolved is
                                    // true and this result is dropped.
                                    if (!primaryResolved) {
                                        Campaign campaign = campaignList.get(0);

                                        AdInfo adInfo = new AdInfo();
                                        adInfo.extra = campaign;
                                        adInfo.callToAction = campaign.getAdCall();
                                        adInfo.description = campaign.getAppDesc();
                                        adInfo.title = campaign.getAppName();
                                        adInfo.iconUrl = campaign.getIconUrl();
                                        adInfo.imageUrl = campaign.getImageUrl();
                                        adInfo.adType = pi2.adType;

                                        adInfo.isDownloaded = 3 == campaign.getType();

                                        // setAdInfo decides whether this ad goes out now or waits
                                        // for the timeout.
                                        setAdInfo(1, adInfo);
                                    }
                                }
                            }

                            @Override
                            public void onAdLoadError(String error) {
                                Logger.log(TAG, "mobvista2 onAdLoadError: " + error);
                                // A second-position error never moves on by itself. It only counts
                                // towards the both-failed rule.
                                setMultAdInfoErrorState(1);
                            }

                            @Override
                            public void onAdClick(Campaign campaign) {
                                Logger.log(TAG, "mobvista2 onAdClick");
                                if (listener != null) {
                                    AdInfo adInfo = new AdInfo();
                                    adInfo.extra = campaign;
                                    adInfo.adType = pi2.adType;
                                    listener.onAdClicked(adInfo);
                                }
                            }
                        });
                    }
                } else if (slotItem.adType == 7) { // facebook原生广告
                    startTimeout();
                    // Stored in the field before the listener is attached, because the callbacks
                    // read nativeAd rather than their ad argument.
                    nativeAd = new NativeAd(context, slotId); // 广告1
                    final PlacementItem pi1 = slotItem;
                    nativeAd.setAdListener(new AdListener() {
                        @Override
                        public void onError(Ad ad, AdError error) {
                            Logger.log(TAG, "facebook native onError:" + error.getErrorMessage());
                            // Same single and dual split as the Mobvista branch.
                            if (!dual) {
                                cancelTimeout();
                                slotIndex++;
                                loadSlot(slotIndex, false);
                            } else {
                                setMultAdInfoErrorState(0);
                            }
                        }

                        @Override
                        public void onAdLoaded(Ad ad) {
                            // The timeout is cancelled first, so a load that is about to be
                            // reported cannot race the handler.
                            cancelTimeout();
                            Logger.log(TAG, "facebook native onAdLoaded");
                            if (listener != null) {
                                // null means destroyPrimary has already run for this slot.
                                if (nativeAd != null) {
                                    if (!resultDelivered) {
                                        resultDelivered = true;
                                        AdInfo adInfo = new AdInfo();
                                        adInfo.extra = nativeAd;
                                        // Facebook results set isDownloaded to true, both on load
                                        // and on click.
                                        adInfo.isDownloaded = true;
                                        adInfo.callToAction = nativeAd.getAdCallToAction();
                                        adInfo.description = nativeAd.getAdBody();
                                        adInfo.title = nativeAd.getAdTitle();
                                        // The cover image and icon URLs are both read from the
                                        // loaded ad.
                                        adInfo.imageUrl = nativeAd.getAdCoverImage().getUrl();
                                        adInfo.iconUrl = nativeAd.getAdIcon().getUrl();
                                        adInfo.adType = pi1.adType;

                                        // Single mode reports directly, and dual mode hands the
                                        // result to setAdInfo as position 0.
                                        if (!dual) {
                                            deliverAd(adInfo);
                                        } else {
                                            setAdInfo(0, adInfo);
                                        }
                                    }
                                }
                            }
                        }

                        @Override
                        public void onAdClicked(Ad ad) {
                            Logger.log(TAG, "facebook native onAdClicked");
                            if (listener != null) {
                                AdInfo adInfo = new AdInfo();
                                adInfo.isDownloaded = true;
                                // extra is the NativeAd field read at click time, not the ad
                                // argument.
                                adInfo.extra = nativeAd;
                                adInfo.adType = pi1.adType;
                                listener.onAdClicked(adInfo);
                            }
                        }
                    });
                    // loadAd runs only after setAdListener, so the listener is in place before any
                    // result.
                    nativeAd.loadAd();
                    if (dual) {
                        // The second position uses slot 1's id.
                        nativeAd2 = new NativeAd(context, slotId2); // 广告2
                        final PlacementItem pi2 = slotItem2;
                        nativeAd2.setAdListener(new AdListener() {
                            @Override
                            public void onError(Ad ad, AdError error) {
                                Logger.log(TAG, "facebook2 native onError:" + error.getErrorMessage());
                                // Counts towards the both-failed rule only.
                                setMultAdInfoErrorState(1);
                            }

                            @Override
                            public void onAdLoaded(Ad ad) {
                                Logger.log(TAG, "facebook2 native onAdLoaded");
                                if (listener != null) {
                                    // nativeAd2 is null after destroySecondary, which drops a late
                                    // result.
                                    if (nativeAd2 != null) {
                                        if (!primaryResolved) {
                                            AdInfo adInfo = new AdInfo();
                                            adInfo.extra = nativeAd2;
                                            adInfo.isDownloaded = true;
                                            adInfo.callToAction = nativeAd2.getAdCallToAction();
                                            adInfo.description = nativeAd2.getAdBody();
                                            adInfo.title = nativeAd2.getAdTitle();
                                            adInfo.imageUrl = nativeAd2.getAdCoverImage().getUrl();
                                            adInfo.iconUrl = nativeAd2.getAdIcon().getUrl();
                                            adInfo.adType = pi2.adType;

                                            // Position 1 is reported now only if position 0 has
                                            // already failed.
                                            setAdInfo(1, adInfo);
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onAdClicked(Ad ad) {
                                Logger.log(TAG, "facebook2 native onAdClicked");
                                if (listener != null) {
                                    AdInfo adInfo = new AdInfo();
                                    adInfo.isDownloaded = true;
                                    adInfo.extra = nativeAd2;
                                    adInfo.adType = pi2.adType;
                                    listener.onAdClicked(adInfo);
                                }
                            }
                        });
                        nativeAd2.loadAd();
                    }
                } else if (slotItem.adType == 6) { // facebook插屏广告
                    startTimeout();
                    // Facebook interstitial for adType 6. Delivery means the ad is ready to show,
                    // and showing it raises onAdShown and onAdClosed.
                    interstitialAd = new InterstitialAd(context, slotId);
                    final PlacementItem pi1 = slotItem;
                    interstitialAd.setAdListener(new InterstitialAdListener() {
                        @Override
                        public void onError(Ad ad, AdError error) {
                            Logger.log(TAG, "facebook interstitial onError:" + error.getErrorMessage());
                            // Same single and dual split as the native branch.
                            if (!dual) {
                                cancelTimeout();
                                slotIndex++;
                                loadSlot(slotIndex, false);
                            } else {
                                setMultAdInfoErrorState(0);
                            }
                        }

                        @Override
                        public void onAdLoaded(Ad ad) {
                            // Cancels the timeout before the null and delivered checks.
                            cancelTimeout();
                            Logger.log(TAG, "facebook interstitial onAdLoaded");
                            if (listener != null) {
                                if (interstitialAd != null) {
                                    if (!resultDelivered) {
                                        resultDelivered = true;
                                        AdInfo adInfo = new AdInfo();
                                        // extra carries the InterstitialAd so the caller can show
                                        // it.
                                        adInfo.extra = interstitialAd;
                                        adInfo.isDownloaded = true;
                                        adInfo.adType = pi1.adType;
                                        if (!dual) {
                                            deliverAd(adInfo);
                                        } else {
                                            setAdInfo(0, adInfo);
                                        }
                                    }
                                }
                            }
                        }

                        @Override
                        public void onAdClicked(Ad ad) {
                            Logger.log(TAG, "facebook interstitial onAdClicked");
                            if (listener != null) {
                                AdInfo adInfo = new AdInfo();
                                adInfo.extra = interstitialAd;
                                adInfo.isDownloaded = true;
                                adInfo.adType = pi1.adType;
                                listener.onAdClicked(adInfo);
                            }
                        }

                        @Override
                        public void onInterstitialDisplayed(Ad ad) {
                            Logger.log(TAG, "facebook interstitial onInterstitialDisplayed");
                            if (listener != null) {
                                listener.onAdShown();
                            }
                        }

                        @Override
                        public void onInterstitialDismissed(Ad ad) {
                            Logger.log(TAG, "facebook interstitial onInterstitialDismissed");
                            if (listener != null) {
                                listener.onAdClosed();
                            }
                        }
                    });
                    interstitialAd.loadAd();
                    if (dual) {
                        // The second position is built the same way on slot 1's id.
                        interstitialAd2 = new InterstitialAd(context, slotId2);
                        final PlacementItem pi2 = slotItem2;
                        interstitialAd2.setAdListener(new InterstitialAdListener() {
                            @Override
                            public void onError(Ad ad, AdError error) {
                                Logger.log(TAG, "facebook2 interstitial onError:" + error.getErrorMessage());
                                setMultAdInfoErrorState(1);
                            }

                            @Override
                            public void onAdLoaded(Ad ad) {
                                Logger.log(TAG, "facebook2 interstitial onAdLoaded");
                                if (listener != null) {
                                    if (interstitialAd2 != null) {
                                        // Dropped once either position has been reported.
                                        if (!primaryResolved) {
                                            AdInfo adInfo = new AdInfo();
                                            adInfo.extra = interstitialAd2;
                                            adInfo.isDownloaded = true;
                                            adInfo.adType = pi2.adType;
                                            setAdInfo(1, adInfo);
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onAdClicked(Ad ad) {
                                Logger.log(TAG, "facebook2 interstitial onAdClicked");
                                if (listener != null) {
                                    AdInfo adInfo = new AdInfo();
                                    adInfo.extra = interstitialAd2;
                                    adInfo.isDownloaded = true;
                                    adInfo.adType = pi2.adType;
                                    listener.onAdClicked(adInfo);
                                }
                            }

                            @Override
                            public void onInterstitialDisplayed(Ad ad) {
                                Logger.log(TAG, "facebook2 interstitial onInterstitialDisplayed");
                                if (listener != null) {
                                    listener.onAdShown();
                                }
                            }

                            @Override
                            public void onInterstitialDismissed(Ad ad) {
                                Logger.log(TAG, "facebook2 interstitial onInterstitialDismissed");
                                if (listener != null) {
                                    listener.onAdClosed();
                                }
                            }
                        });
                        interstitialAd2.loadAd();
                    }
                } else if (slotItem.adType == 2) { // admob插屏广告
                    startTimeout();
                    // AdMob interstitial for adType 2. The ad unit id is set before loadAd.
                    adMobInterstitial = new com.google.android.gms.ads.InterstitialAd(context);
                    adMobInterstitial.setAdUnitId(slotId);
                    // A default request with no extra targeting.
                    com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
                    final PlacementItem pi1 = slotItem;
                    adMobInterstitial.setAdListener(new com.google.android.gms.ads.AdListener() {
                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                            Logger.log(TAG, "admob插屏 onAdOpened");

                            cancelTimeout();
                            if (listener != null) {
                                // This field is null after destroyPrimary, which only drops the
                                // reference.
                                if (adMobInterstitial != null) {
                                    if (!resultDelivered) {
                                        resultDelivered = true;
                                        AdInfo adInfo = new AdInfo();
                                        // extra holds the AdMob InterstitialAd that the caller
                                        // shows.
                                        adInfo.extra = adMobInterstitial;
                                        adInfo.adType = pi1.adType;
                                        if (!dual) {
                                            deliverAd(adInfo);
                                        } else {
                                            setAdInfo(0, adInfo);
                                        }
                                    }
                                }
                            }
                        }

                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            super.onAdFailedToLoad(errorCode);
                            Logger.log(TAG, "admob插屏 onAdFailedToLoad: " + errorCode);
                            // An AdMob interstitial can't be destroyed, so the request of a slot
                            // the timeout has already left still answers here: it is dropped.
                            if (!dual && index != slotIndex) {
                                return;
                            }
                            // Example: slot 0 times out, slotIndex becomes 1 and slot 1 is
                            // loading. A late failure from slot 0 carries index 0, so the check
                            // above returns instead of moving slotIndex to 2 while slot 1 is still
                            // pending.
                            if (!dual) {
                                cancelTimeout();
                                slotIndex++;
                                loadSlot(slotIndex, false);
                            } else {
                                // Dual failures skip the index check and always count towards the
                                // both-failed rule.
                                setMultAdInfoErrorState(0);
                            }
                        }

                        @Override
                        public void onAdOpened() {
                            super.onAdOpened();
                            Logger.log(TAG, "admob插屏 onAdOpened");
                            if (listener != null) {
                                listener.onAdShown();
                            }
                        }

                        @Override
                        public void onAdLeftApplication() {
                            super.onAdLeftApplication();
                            Logger.log(TAG, "admob插屏 onAdLeftApplication");
                            if (listener != null) {
                                AdInfo adInfo = new AdInfo();
                                adInfo.extra = adMobInterstitial;
                                adInfo.adType = pi1.adType;
                                listener.onAdClicked(adInfo);
                            }
                        }

                        @Override
                        public void onAdClosed() {
                            Logger.log(TAG, "admob插屏 onAdClosed");
                            super.onAdClosed();
                            if (listener != null) {
                                listener.onAdClosed();
                            }
                        }
                    });
                    // Requested once the listener is attached.
                    adMobInterstitial.loadAd(adRequest);
                    if (dual) {
                        // Second AdMob interstitial on slot 1's id. destroySecondary only nulls
                        // this field.
                        adMobInterstitial2 = new com.google.android.gms.ads.InterstitialAd(context);
                        adMobInterstitial2.setAdUnitId(slotId2);
                        com.google.android.gms.ads.AdRequest adRequest2 = new com.google.android.gms.ads.AdRequest.Builder().build();
                        final PlacementItem pi2 = slotItem2;
                        adMobInterstitial2.setAdListener(new com.google.android.gms.ads.AdListener() {
                            @Override
                            public void onAdLoaded() {
                                super.onAdLoaded();
                                Logger.log(TAG, "admob插屏2 onAdOpened");
                                if (listener != null) {
                                    if (adMobInterstitial2 != null) {
                                        // Dropped once either position has been reported.
                                        if (!primaryResolved) {
                                            AdInfo adInfo = new AdInfo();
                                            adInfo.extra = adMobInterstitial2;
                                            adInfo.adType = pi2.adType;
                                            setAdInfo(1, adInfo);
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onAdFailedToLoad(int errorCode) {
                                super.onAdFailedToLoad(errorCode);
                                Logger.log(TAG, "admob插屏2 onAdFailedToLoad: " + errorCode);
                                // Counts towards the both-failed rule only.
                                setMultAdInfoErrorState(1);
                            }

                            @Override
                            public void onAdOpened() {
                                super.onAdOpened();
                                Logger.log(TAG, "admob插屏2 onAdOpened");
                                if (listener != null) {
                                    listener.onAdShown();
                                }
                            }

                            @Override
                            public void onAdLeftApplication() {
                                super.onAdLeftApplication();
                                Logger.log(TAG, "admob插屏2 onAdLeftApplication");
                                if (listener != null) {
                                    AdInfo adInfo = new AdInfo();
                                    adInfo.extra = adMobInterstitial2;
                                    adInfo.adType = pi2.adType;
                                    listener.onAdClicked(adInfo);
                                }
                            }

                            @Override
                            public void onAdClosed() {
                                Logger.log(TAG, "admob插屏2 onAdClosed");
                                super.onAdClosed();
                                if (listener != null) {
                                    listener.onAdClosed();
                                }
                            }
                        });
                        adMobInterstitial2.loadAd(adRequest2);
                    }
                } else if (slotItem.adType == 1) { // admob横幅广告
                    startTimeout();
                    // AdMob banner for adType 1, built by AdUnits with the adSize given to load().
                    // extra holds the AdView for the caller to place.
                    bannerAd = AdUnits.createBannerAd(context, slotId, adSize);
                    com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
                    final PlacementItem pi1 = slotItem;
                    bannerAd.setAdListener(new com.google.android.gms.ads.AdListener() {
                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                            Logger.log(TAG, "admobBanner onAdOpened");

                            cancelTimeout();
                            if (listener != null) {
                                // bannerAd is null after destroyPrimary, so a late load is
                                // dropped.
                                if (bannerAd != null) {
                                    if (!resultDelivered) {
                                        resultDelivered = true;
                                        AdInfo adInfo = new AdInfo();
                                        adInfo.extra = bannerAd;
                                        adInfo.adType = pi1.adType;
                                        if (!dual) {
                                            deliverAd(adInfo);
                                        } else {
                                            setAdInfo(0, adInfo);
                                        }
                                    }
                                }
                            }
                        }

                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            super.onAdFailedToLoad(errorCode);
                            Logger.log(TAG, "admobBanner onAdFailedToLoad: " + errorCode);
                            // Single mode moves on the same way as the other branches.
                            if (!dual) {
                                cancelTimeout();
                                slotIndex++;
                                loadSlot(slotIndex, false);
                            } else {
                                setMultAdInfoErrorState(0);
                            }
                        }

                        @Override
                        public void onAdOpened() {
                            super.onAdOpened();
                            Logger.log(TAG, "admobBanner onAdOpened");
                            if (listener != null) {
                                listener.onAdShown();
                            }
                        }

                        @Override
                        public void onAdLeftApplication() {
                            super.onAdLeftApplication();
                            Logger.log(TAG, "admobBanner onAdLeftApplication");
                            if (listener != null) {
                                AdInfo adInfo = new AdInfo();
                                adInfo.extra = bannerAd;
                                adInfo.adType = pi1.adType;
                                listener.onAdClicked(adInfo);
                            }
                        }

                        @Override
                        public void onAdClosed() {
                            Logger.log(TAG, "admobBanner onAdClosed");
                            super.onAdClosed();
                            if (listener != null) {
                                listener.onAdClosed();
                            }
                        }
                    });
                    // The banner starts loading before it is attached to any layout.
                    bannerAd.loadAd(adRequest);
                    if (dual) {
                        // The second banner uses the same adSize as the first.
                        bannerAd2 = AdUnits.createBannerAd(context, slotId2, adSize);
                        com.google.android.gms.ads.AdRequest adRequest2 = new com.google.android.gms.ads.AdRequest.Builder().build();
                        final PlacementItem pi2 = slotItem2;
                        bannerAd2.setAdListener(new com.google.android.gms.ads.AdListener() {
                            @Override
                            public void onAdLoaded() {
                                super.onAdLoaded();
                                Logger.log(TAG, "admobBanner2 onAdOpened");
                                if (listener != null) {
                                    if (bannerAd2 != null) {
                                        // Dropped once either position has been reported.
                                        if (!primaryResolved) {
                                            AdInfo adInfo = new AdInfo();
                                            adInfo.extra = bannerAd2;
                                            adInfo.adType = pi2.adType;
                                            setAdInfo(1, adInfo);
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onAdFailedToLoad(int errorCode) {
                                super.onAdFailedToLoad(errorCode);
                                Logger.log(TAG, "admobBanner2 onAdFailedToLoad: " + errorCode);
                                // Counts towards the both-failed rule only.
                                setMultAdInfoErrorState(1);
                            }

                            @Override
                            public void onAdOpened() {
                                super.onAdOpened();
                                Logger.log(TAG, "admobBanner2 onAdOpened");
                                if (listener != null) {
                                    listener.onAdShown();
                                }
                            }

                            @Override
                            public void onAdLeftApplication() {
                                super.onAdLeftApplication();
                                Logger.log(TAG, "admobBanner2 onAdLeftApplication");
                                if (listener != null) {
                                    AdInfo adInfo = new AdInfo();
                                    adInfo.extra = bannerAd2;
                                    adInfo.adType = pi2.adType;
                                    listener.onAdClicked(adInfo);
                                }
                            }

                            @Override
                            public void onAdClosed() {
                                Logger.log(TAG, "admobBanner2 onAdClosed");
                                super.onAdClosed();
                                if (listener != null) {
                                    listener.onAdClosed();
                                }
                            }
                        });
                        bannerAd2.loadAd(adRequest2);
                    }
                } else if (slotItem.adType == 3) { // admob原生模板广告
                    startTimeout();
                    // AdMob native express view for adType 3, built like the banner with adSize.
                    // extra holds the view.
                    expressAd = AdUnits.createNativeExpressAd(context, slotId, adSize);
                    com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
                    final PlacementItem pi1 = slotItem;
                    expressAd.setAdListener(new com.google.android.gms.ads.AdListener() {
                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                            Logger.log(TAG, "admobNativeExpress onAdOpened");

                            cancelTimeout();
                            if (listener != null) {
                                // expressAd is null after destroyPrimary, so a late load is
                                // dropped.
                                if (expressAd != null) {
                                    if (!resultDelivered) {
                                        resultDelivered = true;
                                        AdInfo adInfo = new AdInfo();
                                        adInfo.extra = expressAd;
                                        adInfo.adType = pi1.adType;
                                        if (!dual) {
                                            deliverAd(adInfo);
                                        } else {
                                            setAdInfo(0, adInfo);
                                        }
                                    }
                                }
                            }
                        }

                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            super.onAdFailedToLoad(errorCode);
                            Logger.log(TAG, "admobNativeExpress onAdFailedToLoad: " + errorCode);
                            // Same single and dual split as the banner branch.
                            if (!dual) {
                                cancelTimeout();
                                slotIndex++;
                                loadSlot(slotIndex, false);
                            } else {
                                setMultAdInfoErrorState(0);
                            }
                        }

                        @Override
                        public void onAdOpened() {
                            super.onAdOpened();
                            Logger.log(TAG, "admobNativeExpress onAdOpened");
                            if (listener != null) {
                                listener.onAdShown();
                            }
                        }

                        @Override
                        public void onAdLeftApplication() {
                            super.onAdLeftApplication();
                            Logger.log(TAG, "admobNativeExpress onAdLeftApplication");
                            if (listener != null) {
                                AdInfo adInfo = new AdInfo();
                                adInfo.extra = expressAd;
                                adInfo.adType = pi1.adType;
                                listener.onAdClicked(adInfo);
                            }
                        }

                        @Override
                        public void onAdClosed() {
                            Logger.log(TAG, "admobNativeExpress onAdClosed");
                            super.onAdClosed();
                            if (listener != null) {
                                listener.onAdClosed();
                            }
                        }
                    });
                    // Requested once the listener is attached.
                    expressAd.loadAd(adRequest);
                    if (dual) {
                        // The second express view uses slot 1's id and the same adSize.
                        expressAd2 = AdUnits.createNativeExpressAd(context, slotId2, adSize);
                        com.google.android.gms.ads.AdRequest adRequest2 = new com.google.android.gms.ads.AdRequest.Builder().build();
                        final PlacementItem pi2 = slotItem2;
                        expressAd2.setAdListener(new com.google.android.gms.ads.AdListener() {
                            @Override
                            public void onAdLoaded() {
                                super.onAdLoaded();
                                Logger.log(TAG, "admobNativeExpress2 onAdOpened");
                                if (listener != null) {
                                    if (expressAd2 != null) {
                                        // Dropped once either position has been reported.
                                        if (!primaryResolved) {
                                            AdInfo adInfo = new AdInfo();
                                            adInfo.extra = expressAd2;
                                            adInfo.adType = pi2.adType;
                                            setAdInfo(1, adInfo);
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onAdFailedToLoad(int errorCode) {
                                super.onAdFailedToLoad(errorCode);
                                Logger.log(TAG, "admobNativeExpress2 onAdFailedToLoad: " + errorCode);
                                // Counts towards the both-failed rule only.
                                setMultAdInfoErrorState(1);
                            }

                            @Override
                            public void onAdOpened() {
                                super.onAdOpened();
                                Logger.log(TAG, "admobNativeExpress2 onAdOpened");
                                if (listener != null) {
                                    listener.onAdShown();
                                }
                            }

                            @Override
                            public void onAdLeftApplication() {
                                super.onAdLeftApplication();
                                Logger.log(TAG, "admobNativeExpress2 onAdLeftApplication");
                                if (listener != null) {
                                    AdInfo adInfo = new AdInfo();
                                    adInfo.extra = expressAd2;
                                    adInfo.adType = pi2.adType;
                                    listener.onAdClicked(adInfo);
                                }
                            }

                            @Override
                            public void onAdClosed() {
                                Logger.log(TAG, "admobNativeExpress2 onAdClosed");
                                super.onAdClosed();
                                if (listener != null) {
                                    listener.onAdClosed();
                                }
                            }
                        });
                        expressAd2.loadAd(adRequest2);
                    }
                } else {
                    // 其它广告
                    slotIndex++;
                    // An unhandled ad type is skipped by recursing into the next slot. Each skip
                    // nests one call, at most one per remaining slot.
                    loadSlot(slotIndex, false);
                }
            } else {
                // 广告ID为空
                slotIndex++;
                // No timeout is armed for an empty id, so the next slot is tried at once in the
                // same call chain.
                loadSlot(slotIndex, false);
            }
        } else {
            // Reached once every slot has been tried or skipped. The listener gets a different
            // message from the one load() sends when there are no placements at all.
            if (listener != null) {
                // 没有广告可以加载
                listener.onLoadFailed("没有获取到广告");
            }
        }
    }

    /**
     * Checks and sets delivered under the object lock, so the listener sees onAdLoaded at most
     * once per load(), even when several paths reach this method.
     */
    private void deliverAd(final AdInfo adInfo) {
        // delivered is reset only in load(), so after one report every later path, including the
        // timeout and a second dual position, ends here without calling the listener.
        synchronized (this) {
            if (!delivered) {
                delivered = true;
                if (listener != null) {
                    listener.onAdLoaded(adInfo);
                }
            }
        }
    }

    /**
     * Marks the current step finished and drops any pending timeout. It is called on
     * first-position loads, on single-mode failures, on both-failed dual pairs and by release().
     */
    private void cancelTimeout() {
        stepDone = true;
        handler.removeMessages(0);
    }

    /**
     * Re-arms the timeout for the slot at slotIndex. The old message is removed first so that two
     * messages are never pending together.
     */
    private void startTimeout() {
        handler.removeMessages(0);
        stepDone = false;
        // No message is posted for the last slot. With 3 slots and slotIndex 2, size - 1 equals 2,
        // so that slot waits for its provider with no deadline.
        if (slots.size() - 1 != slotIndex) {
            handler.sendEmptyMessageDelayed(0, TIMEOUT_MS);
        }
    }

    /**
     * 释放所有广告
     */
    public void release() {
        // Cancelling first keeps a pending message from acting on objects that are about to be
        // destroyed.
        cancelTimeout();
        // Success callbacks that arrive after this see null fields and drop their results.
        destroyPrimary();
        destroySecondary();
    }

    /**
     * 开始加载
     */
    public void load(int type, int adSize, FactoryListener listener) {
        // adSize is read later, when banner and express views are built.
        this.adSize = adSize;
        this.listener = listener;
        // 加载资源位
        slots = MyApplication.getInstance().getAdConfig().getPlacements(context, type);
        // A null or empty list is reported through onLoadFailed below and starts nothing.
        if (slots != null && slots.size() > 0) {
            resultDelivered = false;
            // Both reset together, so this factory can serve another load() and report one new ad.
            delivered = false;
            slotIndex = 0;
            // load() starts in single mode at slot 0.
            loadSlot(slotIndex, false);
        } else {
            // 加载资源位失败
            if (listener != null) {
                listener.onLoadFailed("没有找到广告方案");
            }
        }
    }

    /**
     * 注册对象
     */
    public void registerView(View view, List<View> clickViewList, AdInfo adInfo) {
        // Only adType 0 and adType 7 bind a view here; other types are ignored. For adType 0,
        // extra must hold the Campaign that onAdLoaded stored.
        if (adInfo.adType == 0) {
            // Each existing loader is given the view and the campaign. secondaryLoader is set only
            // by a dual load.
            if (primaryLoader != null) {
                // extra must be the Campaign stored by the Mobvista success callback, or the cast
                // fails.
                primaryLoader.registerView(view, clickViewList, (Campaign) adInfo.extra);
            }
            if (secondaryLoader != null) {
                secondaryLoader.registerView(view, clickViewList, (Campaign) adInfo.extra);
            }
        } else if (adInfo.adType == 7) {
            if (nativeAd != null) {
                // unregisterView clears an earlier binding so the same ad can be bound to a new
                // view.
                nativeAd.unregisterView();
                nativeAd.registerViewForInteraction(view, clickViewList);
            }
            if (nativeAd2 != null) {
                nativeAd2.unregisterView();
                nativeAd2.registerViewForInteraction(view, clickViewList);
            }
        }
    }

    /**
     * 销毁主广告
     */
    public void destroyPrimary() {
        // Frees each first-position object that exists and nulls its field. Those nulls are what
        // make late success callbacks for this position drop their results.
        if (primaryLoader != null) {
            primaryLoader.release();
            primaryLoader = null;
        }
        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
        }
        if (interstitialAd != null) {
            interstitialAd.destroy();
            interstitialAd = null;
        }
        if (bannerAd != null) {
            bannerAd.destroy();
            bannerAd = null;
        }
        if (expressAd != null) {
            expressAd.destroy();
            expressAd = null;
        }
        if (adMobInterstitial != null) {
            // No destroy call is made for the AdMob interstitial. Dropping the reference is the
            // only release.
            adMobInterstitial = null;
        }
    }

    /**
     * 销毁副广告
     */
    public void destroySecondary() {
        // Mirror of destroyPrimary for the second position. setAdInfo and the timeout handler call
        // it when the first position wins.
        if (secondaryLoader != null) {
            secondaryLoader.release();
            secondaryLoader = null;
        }
        if (nativeAd2 != null) {
            nativeAd2.destroy();
            nativeAd2 = null;
        }
        if (interstitialAd2 != null) {
            interstitialAd2.destroy();
            interstitialAd2 = null;
        }
        if (bannerAd2 != null) {
            bannerAd2.destroy();
            bannerAd2 = null;
        }
        if (expressAd2 != null) {
            expressAd2.destroy();
            expressAd2 = null;
        }
        if (adMobInterstitial2 != null) {
            // As with the first position, the AdMob interstitial is only dereferenced.
            adMobInterstitial2 = null;
        }
    }

    /**
     * Callbacks raised on the caller. onLoadFailed fires when there are no placements or every
     * slot has been passed. onAdLoaded fires at most once per load(). onAdShown and onAdClosed
     * fire when an AdMob ad opens or closes, or when a Facebook interstitial is displayed or
     * dismissed. onAdClicked carries only extra and adType, plus isDownloaded for Facebook ads.
     */
    public interface FactoryListener {
        void onLoadFailed(String error);

        void onAdLoaded(AdInfo adInfo);

        void onAdShown();

        void onAdClosed();

        void onAdClicked(AdInfo adInfo);
    }
}
