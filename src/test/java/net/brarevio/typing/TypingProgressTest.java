/*
 * Calls TypingProgress directly to check the word book and the averages and counts derived from
 * recorded sessions. It also checks that the JSON file saved in the config directory reads back
 * through Gson into equal figures. Progress is one shared object that persists between tests, so
 * each check takes a snapshot first and asserts only on differences.
 */
package net.brarevio.typing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;

import java.nio.file.Files;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.Test;

/** J13: progress, its derived figures, and the file it is read back from at the next start. */
class TypingProgressTest {
    private final TypingProgress progress = TypingProgress.get();

    @Test
    void wordBookKeepsDiscoveryOrderAndOnlyIdiomsOfTheBank() {
        // Picks a HARD idiom that is not yet in the word book, so discovering it must add exactly
        // one entry.
        TypingQuestion fresh = QuestionBank.createRound(TypingDifficulty.HARD, 100).stream()
                .filter(question -> !this.progress.discoveredWords().contains(word(question)))
                .findFirst().orElseThrow();
        List<DiscoveredWord> before = this.progress.discoveredWords();
        this.progress.discover(fresh);
        // An idiom that is not in the bank must be ignored.
        this.progress.discover(new TypingQuestion("架空の句", "かくうのく"));
        // Rediscovering a known word must not duplicate it; this step is skipped when the book is
        // empty.
        if (!before.isEmpty()) {
            this.progress.discover(before.getFirst().toQuestion());
        }
        List<DiscoveredWord> after = this.progress.discoveredWords();
        assertEquals(before.size() + 1, after.size());
        // Earlier entries keep their order and the new entry comes last.
        assertEquals(before, after.subList(0, before.size()));
        assertEquals(word(fresh), after.getLast());
    }

    @Test
    void averagesAndShowCountsFollowTheRecords() {
        long plays = this.progress.skillTestPlays();
        // Multiplying each average by the play count rebuilds the totals, so the two new records
        // can be added to them. From zero plays, the averages would become (100 + 200) / 2 = 150
        // and (300 + 100) / 2 = 200.
        double totalScore = this.progress.skillTestAverageScore() * plays;
        double totalKpm = this.progress.skillTestAverageKpm() * plays;
        this.progress.recordSkillTest(100, 300.0);
        this.progress.recordSkillTest(200, 100.0);
        assertEquals((totalScore + 300) / (plays + 2), this.progress.skillTestAverageScore(), 1e-6);
        assertEquals((totalKpm + 400.0) / (plays + 2), this.progress.skillTestAverageKpm(), 1e-6);
        assertTrue(this.progress.skillTestBestScore() >= 200);

        long types = this.progress.freeTypes();
        long typing = this.progress.freeTypingNanos();
        // The 30-second argument is the one added to the typing time. KPM is characters per minute
        // of typing, so 150 characters over 30 seconds gives 150 × 60 / 30 = 300.
        this.progress.recordFreeSession(90_000_000_000L, 30_000_000_000L, 150);
        assertEquals((types + 150) * 60.0 / ((typing + 30_000_000_000L) / 1e9), this.progress.freeAverageKpm(), 1e-6);

        TypingQuestion question = new TypingQuestion("腕が鳴る", "うでがなる");
        long shown = this.progress.questionPresentationCount(word(question));
        this.progress.recordQuestionPresented(question);
        this.progress.recordQuestionPresented(question);
        assertEquals(shown + 2, this.progress.questionPresentationCount(word(question)));

        TypingProgress.GameStatistics hard = this.progress.gameStatistics(TypingDifficulty.HARD);
        long hardPlays = hard.plays();
        // Recording these figures must pull the HARD accuracy below 100.
        this.progress.recordCompletedGame(TypingDifficulty.HARD, 0, 50, 1_000_000_000L, 0, 0.0);
        hard = this.progress.gameStatistics(TypingDifficulty.HARD);
        assertEquals(hardPlays + 1, hard.plays());
        assertTrue(hard.accuracy() < 100.0);
    }

    @Test
    void everythingIsSavedAndReadBack() throws Exception {
        // The file is read right after this call, which the test expects to have written it; the
        // level must match TypingLevelSystem.levelFor of the total.
        this.progress.addExperience(407);
        assertEquals(TypingLevelSystem.levelFor(this.progress.totalExperience()), this.progress.level());
        // Reads the saved file with a plain Gson into a new TypingProgress and compares it field
        // by field with the live object.
        TypingProgress read = new Gson().fromJson(Files.readString(FabricLoader.getInstance().getConfigDir()
                .resolve("brarevio-typing-progress.json")), TypingProgress.class);
        assertEquals(this.progress.totalExperience(), read.totalExperience());
        assertEquals(this.progress.level(), read.level());
        assertEquals(this.progress.discoveredWords(), read.discoveredWords());
        for (DiscoveredWord word : this.progress.discoveredWords()) {
            assertEquals(this.progress.questionPresentationCount(word), read.questionPresentationCount(word));
        }
        assertEquals(this.progress.freeTypes(), read.freeTypes());
        assertEquals(this.progress.freePlayNanos(), read.freePlayNanos());
        assertEquals(this.progress.skillTestPlays(), read.skillTestPlays());
        assertEquals(this.progress.skillTestAverageKpm(), read.skillTestAverageKpm());
        for (TypingDifficulty difficulty : TypingDifficulty.values()) {
            assertEquals(this.progress.gameStatistics(difficulty).plays(), read.gameStatistics(difficulty).plays());
            assertEquals(this.progress.gameStatistics(difficulty).accuracy(), read.gameStatistics(difficulty).accuracy());
        }
        // The invented idiom discovered in the word-book test must not have reached the file.
        assertFalse(read.discoveredWords().contains(new DiscoveredWord("架空の句", "かくうのく")));
    }

    /**
     * Builds the word-book key from a question's idiom and reading.
     */
    private static DiscoveredWord word(TypingQuestion question) {
        return new DiscoveredWord(question.sentence(), question.reading());
    }
}
