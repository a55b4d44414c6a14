/*
 * Abstract RelativeLayout base for ad views. It keeps the Context given at construction for the
 * logo click and dialog helpers, and leaves to subclasses how they find their parent and detach.
 * It also offers a bottom-left watermark logo and a progress dialog that is created lazily and
 * cleared when dismissed.
 */
package com.tnkfactory.ad.rwd;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.tnkfactory.ad.R;
import com.tnkfactory.ad.TnkStyle;

abstract public class AdLayout extends RelativeLayout {
    
    protected Context context = null;
    protected Dialog progressDialog = null;
    
    public AdLayout(Context context) {
        super(context);
        this.context = context;
    }
    
    /**
     * Subclasses report their enclosing ad layout and remove themselves; InterstitialAdView calls
     * removeFromParent once a click flow completes.
     */
    abstract public AdLayout parentLayout();
    abstract public void removeFromParent();
    
    protected View getChildView(int tag) {
        return findViewById(tag);
    }

    /**
     * w and h arrive unscaled, and nothing is added when the interstitial style turns the logo
     * off; if scaleSize returns 50 and 20, the logo is 70 by 28.
     */
    protected void addTnkLogo(int w, int h) {
        
        if (!TnkStyle.AdInterstitial.showTnkLogo) {
            return;
        }
        
        // logo is drawn 1.4 times the scaled size
        int[] wh = AdUtils.scaleSize(w, h);
        w = (int)(wh[0] * 1.4f);
        h = (int)(wh[1] * 1.4f);
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(w, h);
        param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        
        ImageButton logo = new ImageButton(context);
        logo.setLayoutParams(param);
        logo.setBackgroundResource(R.drawable.com_tnk_logo_watermark);
        logo.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                AdUtils.openLogoLink(context);
            }
        });
        
        addView(logo);
    }
    
    protected void initDialog(Context context) {
        // The guard keeps repeated calls from building a second dialog while one is still held.
        if (progressDialog == null) {
            progressDialog = AdUtils.createProgressDialog(context);
        }
    }
    
    protected void dismissDialog() {
        AdUtils.dismissDialog(progressDialog);
        // Clearing the field lets the next initDialog create a fresh dialog.
        progressDialog = null;
    }
    
    public static interface OnCompleteListener {
        
        public void onComplete();
        
        public void onCancel();
    }
}
