/*
 * Checks how InterstitialAdManager paces its ads and when it runs the step that follows, under
 * Robolectric, with the test fill switch deciding whether an ad is ready. turns() calls showAd
 * once per turn and closes any shown ad at once, so the queued runnable runs before the next turn.
 * The @After reset keeps a filled ad from carrying into the next test.
 */
package app.video.status.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.ads.InterstitialAd;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InterstitialAdManagerTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final Intent next = new Intent("next");

    @After
    public void noAds() {
        InterstitialAd.setFillForTest(false);
    }

    /** Which of the calls show an ad, as a string of 'A' (ad, then closed) and '-' (none). */
    private static String turns(InterstitialAdManager manager, int calls) {
        StringBuilder turns = new StringBuilder();
        for (int i = 0; i < calls; i++) {
            // An array so the anonymous Runnable can count; asserting 1 after the close shows next
            // ran exactly once, whether at once or after the ad.
            final int[] ran = {0};
            manager.showAd(new Runnable() {
                @Override
                public void run() {
                    ran[0]++;
                }
            });
            turns.append(InterstitialAd.closeForTest() ? 'A' : '-');
            assertEquals(1, ran[0]);
        }
        return turns.toString();
    }

    @Test
    public void withoutAdStartsAtOnce() {
        new InterstitialAdManager(activity, 0).showAdThenStart(next);
        assertSame(next, shadowOf(activity).getNextStartedActivity());
        // Without fill no call shows an ad, even though 0 calls between would allow one every
        // time.
        assertEquals("---", turns(new InterstitialAdManager(activity, 0), 3));
    }

    @Test
    public void showsAdOnItsTurns() {
        InterstitialAd.setFillForTest(true);
        assertEquals("AAA", turns(new InterstitialAdManager(activity, 0), 3));
        // With 2 between, the counter starts at 2, so call 1 shows an ad and resets it to 0; calls
        // 2 and 3 raise it to 1 and 2, and call 4 shows again, giving A--A--A.
        assertEquals("A--A--A", turns(new InterstitialAdManager(activity, 2), 7));
    }

    @Test
    public void startsIntentOnlyAfterAdCloses() {
        InterstitialAd.setFillForTest(true);
        new InterstitialAdManager(activity, 0).showAdThenStart(next);
        // Null shows the intent waits in afterAd until onAdClosed runs it.
        assertNull(shadowOf(activity).getNextStartedActivity());
        InterstitialAd.closeForTest();
        assertSame(next, shadowOf(activity).getNextStartedActivity());
    }
}
