/*
 * Checks that a profile whose overallStats is null gives the same recommendations and memory skill
 * stats as a new profile, so null reads as no data.
 */
package ir.aldalin.game.managers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import ir.aldalin.game.models.UserProfile;

import org.junit.Test;

public class AnalyticsManagerTest {
    @Test
    public void profileWithoutOverallStatsGetsTheNoDataLabels() {
        UserProfile p = new UserProfile();
        p.overallStats = null;
        assertEquals(AnalyticsManager.getSmartRecommendations(new UserProfile()), AnalyticsManager.getSmartRecommendations(p));
        assertArrayEquals(AnalyticsManager.getSkillStats(new UserProfile(), "memory", true, null), AnalyticsManager.getSkillStats(p, "memory", true, null));
    }
}
