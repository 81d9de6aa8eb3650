/*
 * Plays the two extra modes through the menu and checks what each records in TypingProgress. The
 * free-mode test snapshots the counters, types two questions, leaves with Escape and compares the
 * differences. The skill-test test answers twenty questions and tallies their reading lengths by
 * band. It then checks that one play is recorded and no experience is gained. Both tests finish on
 * the extra-mode statistics screen, whose lines must match the same getters.
 */
package net.brarevio.typing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** J3 free mode, J4 skill test and J6 their statistics. */
class ExtraModesTest {
    private final TypingProgress progress = TypingProgress.get();

    @Test
    void freeSessionIsRecordedOnEscAndShownInModeStatistics() {
        StandIn.openMenu();
        // Progress persists across tests, so the totals are read before the session and only their
        // differences are asserted.
        long types = this.progress.freeTypes();
        long experience = this.progress.totalExperience();
        long typing = this.progress.freeTypingNanos();
        long play = this.progress.freePlayNanos();
        StandIn.click("フリーモード");
        assertTrue(StandIn.screen().contains("フリーモード  1"));
        String first = StandIn.romaji();
        StandIn.type(first);
        String second = StandIn.romaji();
        StandIn.type(second);
        // The counter shows the question being answered, so after two are typed it reads 3.
        assertTrue(StandIn.screen().contains("フリーモード  3"));
        assertTrue(StandIn.screenText().contains("獲得XP 300"));

        StandIn.press(GLFW.GLFW_KEY_ESCAPE);
        assertInstanceOf(TypingSetupScreen.class, StandIn.MC.screen);
        // Each typed character counts once, so the lengths of both romaji strings are added.
        assertEquals(types + first.length() + second.length(), this.progress.freeTypes());
        assertEquals(experience + 300, this.progress.totalExperience());
        assertTrue(this.progress.freeTypingNanos() > typing);
        // Play time includes the time spent typing, so it must grow at least as much as the typing
        // time.
        assertTrue(this.progress.freePlayNanos() - play >= this.progress.freeTypingNanos() - typing);

        StandIn.click("追加モード統計");
        assertTrue(StandIn.screen().contains(String.format("累計タイプ数 %,d    平均KPM %.1f",
                this.progress.freeTypes(), this.progress.freeAverageKpm())));
    }

    @Test
    void skillTestShowsTwentyReadingsByBandAndRecordsWithoutExperience() {
        StandIn.openMenu();
        long plays = this.progress.skillTestPlays();
        long experience = this.progress.totalExperience();
        StandIn.click("腕試し");
        Map<Integer, Integer> bands = new TreeMap<>();
        for (int question = 1; question <= 20; question++) {
            List<String> texts = StandIn.screen();
            int counter = texts.indexOf("腕試し  " + question + " / 20");
            String reading = texts.get(counter + 1);
            // The entry two lines below the counter must be empty, so no romaji is drawn under the
            // reading.
            assertEquals("", texts.get(counter + 2), "the reading is shown alone");
            // Bands group reading lengths in pairs: 6 or 7 characters give band 0 and 8 or 9 give
            // band 1; for example, a 9-character reading gives (9 - 6) / 2 = 1.
            bands.merge((reading.length() - 6) / 2, 1, Integer::sum);
            StandIn.type(StandIn.romaji());
        }
        // Five readings must fall in each of the four bands, 0 to 3.
        assertEquals(Map.of(0, 5, 1, 5, 2, 5, 3, 5), bands);
        String results = StandIn.screenText();
        assertTrue(results.contains("20問終了  腕試し") && results.contains("腕試しの記録を保存しました"), results);
        assertEquals(plays + 1, this.progress.skillTestPlays());
        // A skill test must leave the experience total unchanged.
        assertEquals(experience, this.progress.totalExperience());

        StandIn.click("メニューに戻る");
        StandIn.click("追加モード統計");
        assertTrue(StandIn.screen().contains(String.format("プレイ回数 %,d    最高スコア %,d",
                this.progress.skillTestPlays(), this.progress.skillTestBestScore())));
    }
}
