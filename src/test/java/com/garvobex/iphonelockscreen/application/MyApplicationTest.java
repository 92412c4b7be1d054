/*
 * Checks the app-wide font and the ad loader's logging under Robolectric. The font tests read
 * Typeface.SERIF, which the application rebuilds from the bundled Roboto asset. They compare it
 * with the typeface of text in Main and of text on a lock screen built through
 * IosLockServiceTest's helpers. The ad test resets the FBLoadAds singleton and reads what it logs
 * under the "LoadAds" tag.
 */
package com.garvobex.iphonelockscreen.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garvobex.iphonelockscreen.Launch;
import com.garvobex.iphonelockscreen.activity.Main;
import com.garvobex.iphonelockscreen.lock_service.IosLockService;
import com.garvobex.iphonelockscreen.lock_service.IosLockServiceTest;

import com.garvobex.iphonelockscreen.utils.FBLoadAds;
import com.zenneto.garvobex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyTypeface;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class MyApplicationTest {

    @Test
    public void appFontIsTheBundledRoboto() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        ShadowLegacyTypeface serif = Shadow.extract(Typeface.SERIF);
        // The SERIF constant itself has been rebuilt from the asset.
        assertEquals("fonts/roboto_regular.ttf", serif.getFontDescription().getFamilyName());
    }

    @Test
    public void settingsAndLockScreenTextsUseTheAppFont() {
        Launch.grantAll(RuntimeEnvironment.getApplication());
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // The first child of the theme X row is taken as its label.
        TextView label = (TextView) ((ViewGroup) main.findViewById(R.id.rl_themex)).getChildAt(0);
        // The same instance, not an equal copy, so the label uses the rebuilt SERIF constant.
        assertSame(Typeface.SERIF, label.getTypeface());
        // Grants permissions and clears any built lock view, then starts the lock service as a
        // screen-off does, so lock_view is built fresh.
        IosLockServiceTest.setUpLock();
        IosLockServiceTest.screenOff();
        TextView time = IosLockService.lock_view.findViewById(R.id.tv_time);
        assertSame(Typeface.SERIF, time.getTypeface());
    }

    @Test
    public void interstitialGoesThroughTheAdStandInWhichServesNone() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Clearing the static instance makes getInstance build a new loader for this activity.
        FBLoadAds.instance = null;
        FBLoadAds ads = FBLoadAds.getInstance(activity);
        ads.initAds(activity);
        assertFalse(ads.isInterstitalLoaded());
        ads.showInterstitial();
        List<String> logs = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LoadAds")) logs.add(item.msg);
        // Exactly two entries: one from initAds saying no ads are served, then one from
        // showInterstitial because nothing loaded.
        assertEquals(2, logs.size());
        assertTrue(logs.get(0), logs.get(0).startsWith("No ads are served"));
        assertEquals("The interstitial ad wasn't ready yet.", logs.get(1));
    }
}
