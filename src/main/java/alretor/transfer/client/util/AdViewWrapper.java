/*
 * Wraps a Google Mobile Ads banner. init builds the view with a decoded ad unit ID, adds it to the
 * given layout and requests an ad. resume, pause and release pass the host activity's lifecycle on
 * to the view. Only the ADMOB provider value creates a view; with any other value, init just logs
 * the provider and the other methods do nothing.
 */
package alretor.transfer.client.util;

import android.app.Activity;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class AdViewWrapper 
{
	public static final int ADMOB = 1;
	public static final int MOBCLIX = 2;
	private static final String TAG = AdViewWrapper.class.getName();
    private int provider = ADMOB;
	private AdView adViewADMB = null;
		
	public AdViewWrapper(int provider)
	{
		this.provider = provider;
	}
	
	public void init(Activity ctx, LinearLayout parentLayout)
	{
		LogHelper.d(TAG, "Provider: "+provider);
		if (parentLayout != null && ctx != null)
		{
			try
			{
				if (provider == ADMOB)
				{
			    	Conf cfg = new Conf(null);
			    	String adID = cfg.decodePBE("{EABE7098C6041B4BE71516A0E1E0C91886BDC4DF9EE3D7F99D59589CE4C60FDA0924236B35712D29}");
					adViewADMB = new AdView(ctx);
					adViewADMB.setAdUnitId(adID);
					adViewADMB.setAdSize(AdSize.SMART_BANNER);
					parentLayout.addView(adViewADMB);
					
					
					// Request for Ads
					AdRequest adReq = new AdRequest.Builder().build();
					adViewADMB.loadAd(adReq);
				}
			}
			catch(Exception e)
			{
				// Any failure while building or loading the banner is logged and swallowed, so the
				// activity keeps running without an ad.
				LogHelper.e(TAG, e.getMessage(), e);
			}
		}
	}
	
	public void resume()
	{
		// The null check lets resume, pause and release run safely before init, or after init was
		// skipped or failed early.
		if (provider == ADMOB && adViewADMB != null)
		{
			adViewADMB.resume();
		}
	}

	public void pause()
	{
		if (provider == ADMOB && adViewADMB != null)
		{
			adViewADMB.pause();
		}
	}

	
	public void release(LinearLayout parentLayout)
	{
		if (provider == ADMOB && adViewADMB != null)
		{
			adViewADMB.destroy();
		}
	}
}
