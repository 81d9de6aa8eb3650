/*
 * Plays one EASY round from the menu: a wrong first key, ten questions answered in different
 * spellings, the results screen, a retry, and the play count back on the menu. Experience and
 * plays are read before the round and compared as differences.
 */
package net.brarevio.typing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** J2: a standard round from the menu to its results, retry, and the totals back on the menu. */
class StandardRoundTest {
    @Test
    void easyRoundCountsAMissAwardsExperienceAndRecordsTheRound() {
        StandIn.openMenu();
        TypingProgress progress = TypingProgress.get();
        long experience = progress.totalExperience();
        long plays = progress.gameStatistics(TypingDifficulty.EASY).plays();
        StandIn.click("EASY");
        assertTrue(StandIn.screen().contains("タイピング  EASY  1 / 10"));

        String romaji = StandIn.romaji();
        // The test relies on "v" being wrong for the first letter, so the hint names the first
        // romaji character and one miss is counted.
        StandIn.type("v");
        assertTrue(StandIn.screen().contains("入力「v」は違います　次は「" + romaji.charAt(0) + "」です"));
        // The wrong key did not advance the input, so the full romaji still completes the first
        // question.
        StandIn.type(romaji);
        // Any spelling RomajiCandidates gives is accepted: the second question in its last spelling.
        List<String> texts = StandIn.screen();
        // The reading sits two lines below the counter, after the idiom.
        String reading = texts.get(texts.indexOf("タイピング  EASY  2 / 10") + 2);
        assertTrue(TypingDifficulty.EASY.accepts(reading), reading);
        StandIn.type(RomajiCandidates.forReading(reading).getLast());
        StandIn.typeQuestions(8);

        String results = StandIn.screenText();
        long earned = progress.totalExperience() - experience;
        assertTrue(earned > 0);
        assertTrue(results.contains("10問終了  タイピング  EASY"), results);
        assertTrue(results.contains("ミス 1"), results);
        // The XP shown must equal the amount by which totalExperience grew during the round.
        assertTrue(results.contains("+" + earned + " XP    タイピングレベル " + progress.level()), results);
        assertTrue(results.contains(TypingGameScreen.experienceProgressText()), results);
        assertTrue(results.contains("難易度を変えて挑戦"), "the results draw their button: " + results);
        assertEquals(plays + 1, progress.gameStatistics(TypingDifficulty.EASY).plays());

        // R retries the round, which waits for Space before showing question 1 again.
        StandIn.press(GLFW.GLFW_KEY_R);
        assertTrue(StandIn.screen().contains("Spaceを押して開始"));
        StandIn.press(GLFW.GLFW_KEY_SPACE);
        assertTrue(StandIn.screen().contains("タイピング  EASY  1 / 10"));
        StandIn.press(GLFW.GLFW_KEY_ESCAPE);
        assertInstanceOf(TypingSetupScreen.class, StandIn.MC.screen);
        // The menu line for EASY must report the new play count.
        assertTrue(StandIn.screen().stream().anyMatch(line -> line.startsWith("EASY  プレイ " + (plays + 1) + "回")));
    }
}
