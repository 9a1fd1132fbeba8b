/*
 * Checks tracking. Navigated URLs carrying adjustId or partyTrackId send their ids, logged under
 * sendMatchedEvent as token and event lines and also to FirebaseAnalytics. A new push token is
 * stored in adjust_preferences. Values in the old MainActivity preference file are copied across
 * on the first start.
 */
package jp.pelleria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import jp.pelleria.support.FirebaseIIdService;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    /**
     * Collects the messages logged under sendMatchedEvent in order; ShadowLog.clear between steps
     * keeps each check to its own navigation.
     */
    private static List<String> tracked() {
        List<String> tracked = new ArrayList<>();
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("sendMatchedEvent")) tracked.add(log.msg);
        return tracked;
    }

    @Test
    public void aNavigatedUrlSendsItsTrackingEvent() {
        AppRun.prefs().edit().putString("userId", "42").commit();
        AppRun run = new AppRun().unity("ChangeNextViewController", "");
        run.navigate("https://game.example/tutorial/end?adjustId=ab12cd");
        // An adjustId sends only a token line.
        assertEquals(List.of("token: ab12cd"), tracked());

        ShadowLog.clear();
        run.navigate("https://game.example/quest/clear?partyTrackId=qclr01");
        // A six-letter partyTrackId sends a token line and an event line, and also logs the event
        // to FirebaseAnalytics. quest_clear is longer than six letters and sends only the event.
        assertEquals(List.of("token: qclr01", "event: qclr01"), tracked());
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.startsWith("logEvent qclr01")));

        ShadowLog.clear();
        run.navigate("https://game.example/quest/clear?partyTrackId=quest_clear");
        assertEquals("only a six-letter id goes to Adjust", List.of("event: quest_clear"), tracked());
    }

    @Test
    public void aNewPushTokenIsHandedToAdjust() {
        new AppRun();
        // The service is set up on its own, outside the activity, and still writes its new token
        // to the push_token preference.
        Robolectric.setupService(FirebaseIIdService.class).onNewToken("push-token-1");
        SharedPreferences adjust = RuntimeEnvironment.getApplication()
                .getSharedPreferences("adjust_preferences", Context.MODE_PRIVATE);
        assertEquals("push-token-1", adjust.getString("push_token", null));
    }

    @Test
    public void oldPreferencesAreMigratedOnce() {
        SharedPreferences old = RuntimeEnvironment.getApplication()
                .getSharedPreferences("activities.MainActivity", Context.MODE_PRIVATE);
        // One value of each stored type (String, boolean, int, long and float), so each type has
        // to come across as itself.
        old.edit().putString("appToken", "tok").putBoolean("playBGM", false).putInt("bonusId", 3)
                .putLong("since", 9L).putFloat("volume", 0.5f).commit();
        AppRun run = new AppRun();
        SharedPreferences prefs = AppRun.prefs();
        assertEquals("tok", prefs.getString("appToken", null));
        assertFalse(prefs.getBoolean("playBGM", true));
        assertEquals(3, prefs.getInt("bonusId", 0));
        assertEquals(9L, prefs.getLong("since", 0));
        assertEquals(0.5f, prefs.getFloat("volume", 0), 0);

        // A later change in the old file is not copied by a second start, so the first migrated
        // value is kept.
        old.edit().putString("appToken", "old").commit();
        run.controller.pause().stop().destroy();
        new AppRun();
        assertEquals("tok", AppRun.prefs().getString("appToken", null));
    }
}
