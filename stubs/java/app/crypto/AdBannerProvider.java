// Stand-in for the app's ad banner (Play services ads are not served here): it shows no banner
// and fetches no ad; the screens call it as they would call the real one.
package app.crypto;

import android.app.Activity;
import android.view.ViewGroup;

public class AdBannerProvider {

	public AdBannerProvider(int provider) {
	}

	public void loadAd(Activity activity, ViewGroup parentLayout) {
	}

	public void resume() {
	}

	public void pause() {
	}

	public void destroy(ViewGroup parentLayout) {
	}
}
