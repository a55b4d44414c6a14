/*
 * Turns a click on an interstitial ad into its action. A click counts only after the item's click
 * delay and only once. For click type 1, the link URL is loaded on a worker thread while a
 * progress dialog shows, and a WeakHandler brings control back to open that URL or fall back to
 * the item's own click handling. Other click types go straight to that handling, and when it
 * completes the view removes itself from its parent.
 */
package com.tnkfactory.ad.rwd;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

abstract public class InterstitialAdView extends BaseAdLayout implements View.OnClickListener {
    
    protected ImageAdItem adItem = null;
    protected Bitmap adImage = null;
    
    InterstitialAdView(Context ctx) {
        super(ctx);
    }
    
    private void showAd() {
        
    	// On completion the ad view detaches itself; a cancel leaves it where it is.
    	adItem.handleClick(context, this, new OnCompleteListener() {
			
			@Override
			public void onComplete() {
				removeFromParent();
			}
			
			@Override
			public void onCancel() {
			
			}
		});
    }
    
    private void handleAdAction() {
        
        // Closes the dialog opened by loadAdInBackground before either branch runs.
        dismissDialog();

        // A null URL after the background load leaves the click to the item's own handling.
        String url = adItem.getLinkUrl();
        if (url != null) {
            AdUtils.openUrl(context, url);
        }
        else {
            adItem.handleClick(context, this, new OnCompleteListener() {

                @Override
                public void onComplete() {
                    removeFromParent();
                }

                @Override
                public void onCancel() {

                }
            });
        }
    }

    private void loadAdInBackground() {
        initDialog(context);
        // The handler is built here on the calling thread, so handleMessage runs on that thread's
        // looper. It holds the view only weakly, so a pending message does not keep a discarded
        // view alive.
        final Handler handler = new WeakHandler(this);
        new Thread() {
            public void run() {
                adItem.loadLinkUrl(context, adItem.linkType, adItem.linkParam, adItem.linkOption);
                // The message carries nothing; any message triggers handleAdAction.
                handler.sendEmptyMessage(0);
            }
        }.start();
    }
    
    @Override
    protected void releaseImage() {
        
        // Tag 2 is the child that setAdImage fills; clearing it before recycle stops the ImageView
        // from drawing a recycled bitmap.
        ImageView iv = (ImageView) getChildView(2);
        if (iv != null) {
            iv.setImageBitmap(null);
        }
        
        if (adImage != null) {
            adImage.recycle();
            adImage = null;
        }
    }
    
    public void openAdTarget () {
        // Does nothing when no item is set or its adId is 0.
        if (adItem != null && adItem.adId != 0L) {
            new Thread() {
                public void run() {
                    // A non-empty targetUrl takes priority over the item's default target; both
                    // run off the main thread.
                    if (!AdUtils.isEmpty(adItem.targetUrl)) {
                        adItem.openTargetUrl(context, adItem.targetUrl);
                    }
                    else {
                        adItem.openDefaultTarget(context);
                    }
                }
            }.start();
        }
    }
    
    protected void startAdAction() {
        
        if (adItem.clickType == 1) {
            loadAdInBackground();
        }
        else {
            showAd();
        }
    }
    
    public String getLogicName(){
    	return adItem.logicName;
    }
    
    @Override
    public void onClick(View v) {
        
        // ignore clicks until the item's click delay has passed
        if (System.currentTimeMillis() - this.shownTime < adItem.clickDelay) {
            return;
        }
        
        // Once set to 1, clickState blocks every later click, so the action starts only once.
        if(this.clickState == 1) {
            return;
        }
        
        this.clickState = 1;
        startAdAction();
    }
    
    public void setAdImage(Bitmap adImage) {
        ImageView iv = (ImageView) getChildView(2);
        if (iv != null) {
            iv.setImageBitmap(adImage);
        }
        this.adImage = adImage;
    }
    
    public void setAdItem(InterstitialAdItem adItem) {
        this.adItem = adItem;
    }
    
    private static class WeakHandler extends Handler {

        private final WeakReference<InterstitialAdView> owner;

        public WeakHandler(InterstitialAdView owner) {
                this.owner = new WeakReference<InterstitialAdView>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            // get returns null once the view has been collected, and the message is then dropped.
            InterstitialAdView parent = owner.get();
            if (parent != null) {
                parent.handleAdAction();
            }
        }
    }
}
