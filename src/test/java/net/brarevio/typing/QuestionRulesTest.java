/*
 * Checks the question rules without any screen. It covers the rounds QuestionBank draws for each
 * difficulty and for the skill test, the romaji spellings RomajiCandidates produces, and the level
 * curve and rewards of TypingLevelSystem.
 */
package net.brarevio.typing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** The rules J2 to J5 rest on: the idiom data, rounds, romaji spellings and levels. */
class QuestionRulesTest {
    @Test
    void everyDifficultyFillsARoundOfTenInItsBand() {
        for (TypingDifficulty difficulty : TypingDifficulty.values()) {
            List<TypingQuestion> round = QuestionBank.createRound(difficulty, 10);
            // Putting the round into a set proves that all ten questions are different.
            assertEquals(10, new HashSet<>(round).size(), difficulty.label());
            assertTrue(round.stream().allMatch(question -> difficulty.accepts(question.reading())));
        }
    }

    @Test
    void skillTestTakesFiveFromEachReadingBand() {
        List<TypingQuestion> round = QuestionBank.createSkillTestRound();
        assertEquals(20, new HashSet<>(round).size());
        // Questions must come in band order, five per band: indexes 0 to 4 have band 0, 5 to 9
        // have band 1, and so on.
        for (int index = 0; index < 20; index++) {
            // Counting code points rather than chars makes the length a count of characters.
            int length = round.get(index).reading().codePointCount(0, round.get(index).reading().length());
            assertEquals(index / 5, (length - 6) / 2, round.get(index).reading());
        }
    }

    @Test
    void everyReadingIsTypeableAndFreeModeNeverRepeats() {
        Set<TypingQuestion> all = new HashSet<>();
        for (TypingDifficulty difficulty : TypingDifficulty.values()) {
            // Asking for 1,000 questions per difficulty gathers as many distinct questions as each
            // round returns, and together they must number at least 50.
            all.addAll(QuestionBank.createRound(difficulty, 1_000));
        }
        assertTrue(all.size() >= 50);
        for (TypingQuestion question : all) {
            List<String> candidates = RomajiCandidates.forReading(question.reading());
            assertTrue(candidates.stream().allMatch(candidate -> candidate.matches("[a-z'-]+")), question.reading());
            assertTrue(QuestionBank.contains(question));
            // randomQuestion takes the previous question and must return a different one.
            assertNotEquals(question, QuestionBank.randomQuestion(question));
        }
    }

    @Test
    void romajiAcceptsEverySpellingOfShiSmallTsuAndN() {
        List<String> shinbun = RomajiCandidates.forReading("しんぶん");
        assertTrue(shinbun.containsAll(List.of("shinbunn", "sinnbunn", "cixnbun'", "shin'buxn")));
        // Spellings ending in n' or nn are accepted, as the list above shows, but a lone final n
        // is not.
        assertFalse(shinbun.contains("shinbun"), "a final ん needs nn");
        assertFalse(RomajiCandidates.forReading("きんえん").contains("kinenn"), "ん before a vowel needs nn");
        // A small tsu may be typed by doubling the next consonant or on its own as xtu or ltsu.
        assertTrue(RomajiCandidates.forReading("きって").containsAll(List.of("kitte", "kixtute", "kiltsute")));
        assertTrue(RomajiCandidates.forReading("じゅう").containsAll(List.of("juu", "zyuu", "jixyuu")));
    }

    @Test
    void levelsAndRewardsFollowTheCurve() {
        assertEquals(0, TypingLevelSystem.levelFor(99));
        // Level 1 begins at 100 and level 2 at 407, which is 100 plus the 307 needed from level 1,
        // so 412 is 5 into level 2.
        assertEquals(1, TypingLevelSystem.levelFor(100));
        assertEquals(1, TypingLevelSystem.levelFor(406));
        assertEquals(2, TypingLevelSystem.levelFor(407));
        assertEquals(307, TypingLevelSystem.requiredForNext(1));
        assertEquals(5, TypingLevelSystem.experienceInLevel(412));
        assertEquals(2_000, TypingLevelSystem.calculateReward(TypingDifficulty.EASY, 900.0, 100.0));
        assertEquals(750, TypingLevelSystem.calculateReward(TypingDifficulty.HARD, 300.0, 50.0));
    }
}
