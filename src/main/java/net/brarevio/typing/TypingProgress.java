/*
 * Holds the player's progress in one instance: total experience, discovered words in order,
 * per-question presentation counts, per-difficulty game totals, and free-mode and skill-test
 * totals. It mirrors them as pretty-printed JSON in the Fabric config folder. load() builds that
 * instance when the class initializes and gives an empty record when the file is missing, empty or
 * unreadable. Each mutating method changes its fields and then rewrites the whole file; discover
 * writes only for a new word. The readers compute averages from the stored sums.
 */
package net.brarevio.typing;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

/** 経験値、単語帳、出題回数、各モードの統計を永続化する。 */
final class TypingProgress {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path FILE = FabricLoader.getInstance().getConfigDir()
            .resolve("brarevio-typing-progress.json");
    /**
     * Declared after GSON and FILE because load() uses both during static initialization; placed
     * above them, it would run while they are still null.
     */
    private static final TypingProgress INSTANCE = load();

    /**
     * Gson skips static fields, so only these instance fields are written, each under its own
     * name; renaming one makes old files load it as zero or empty.
     */
    private long totalExperience;
    private List<DiscoveredWord> discoveredWords = new ArrayList<>();
    private Map<String, Long> presentationCounts = new HashMap<>();
    /**
     * Keyed by TypingDifficulty.name(), so renaming a constant leaves its old totals unread.
     */
    private Map<String, GameStatistics> gameStatistics = new HashMap<>();
    private long freePlayNanos;
    private long freeTypingNanos;
    private long freeTypes;
    private long skillTestPlays;
    private long skillTestBestScore;
    private long skillTestTotalScore;
    private double skillTestTotalKpm;

    private TypingProgress() {
    }

    static TypingProgress get() {
        return INSTANCE;
    }

    long totalExperience() {
        return totalExperience;
    }

    long level() {
        return TypingLevelSystem.levelFor(totalExperience);
    }

    void addExperience(long experience) {
        totalExperience += experience;
        save();
    }

    void discover(TypingQuestion question) {
        DiscoveredWord word = new DiscoveredWord(question.sentence(), question.reading());
        if (!discoveredWords.contains(word)) {
            discoveredWords.add(word);
            save();
        }
    }

    /** 発見順の単語のうち、現在の問題データにあるもの。 */
    List<DiscoveredWord> discoveredWords() {
        // Words whose question QuestionBank no longer holds are only hidden; they stay in the list
        // and in the file. The returned list cannot be modified.
        return discoveredWords.stream().filter(word -> QuestionBank.contains(word.toQuestion())).toList();
    }

    void recordQuestionPresented(TypingQuestion question) {
        // merge stores 1 for a new key and adds 1 to an existing count, so 2 becomes 3.
        presentationCounts.merge(key(question.sentence(), question.reading()), 1L, Long::sum);
        save();
    }

    long questionPresentationCount(DiscoveredWord word) {
        return presentationCounts.getOrDefault(key(word.sentence(), word.reading()), 0L);
    }

    void recordCompletedGame(TypingDifficulty difficulty, int correctKeys, int misses, long activeNanos, long score,
            double kpm) {
        GameStatistics statistics = gameStatistics.computeIfAbsent(difficulty.name(), name -> new GameStatistics());
        statistics.plays++;
        statistics.bestScore = Math.max(statistics.bestScore, score);
        statistics.totalKpm += kpm;
        statistics.correctKeys += correctKeys;
        statistics.misses += misses;
        statistics.typingNanos += activeNanos;
        save();
    }

    GameStatistics gameStatistics(TypingDifficulty difficulty) {
        // An unplayed difficulty gets a fresh zeroed object that is not stored, so it reads as 0
        // plays and 100% accuracy.
        return gameStatistics.getOrDefault(difficulty.name(), new GameStatistics());
    }

    void recordFreeSession(long playNanos, long typingNanos, int types) {
        freePlayNanos += playNanos;
        freeTypingNanos += typingNanos;
        freeTypes += types;
        save();
    }

    long freePlayNanos() {
        return freePlayNanos;
    }

    long freeTypingNanos() {
        return freeTypingNanos;
    }

    long freeTypes() {
        return freeTypes;
    }

    /** タイプ時間1分あたりのタイプ数。 */
    double freeAverageKpm() {
        // Divides by typing time, not play time. 300 types over 60 s of typing (6e10 ns) give 300
        // × 6e10 / 6e10 = 300 per minute; zero typing time gives 0.
        return freeTypingNanos <= 0 ? 0.0 : freeTypes * 60_000_000_000.0 / freeTypingNanos;
    }

    void recordSkillTest(long score, double kpm) {
        skillTestPlays++;
        skillTestBestScore = Math.max(skillTestBestScore, score);
        skillTestTotalScore += score;
        skillTestTotalKpm += kpm;
        save();
    }

    long skillTestPlays() {
        return skillTestPlays;
    }

    long skillTestBestScore() {
        return skillTestBestScore;
    }

    double skillTestAverageScore() {
        return skillTestPlays == 0 ? 0.0 : (double) skillTestTotalScore / skillTestPlays;
    }

    double skillTestAverageKpm() {
        return skillTestPlays == 0 ? 0.0 : skillTestTotalKpm / skillTestPlays;
    }

    private static String key(String sentence, String reading) {
        return sentence + "\t" + reading;
    }

    private static TypingProgress load() {
        if (!Files.isRegularFile(FILE)) {
            return new TypingProgress();
        }
        try {
            TypingProgress progress = GSON.fromJson(Files.readString(FILE, StandardCharsets.UTF_8),
                    TypingProgress.class);
            if (progress == null) {
                return new TypingProgress();
            }
            if (progress.discoveredWords == null) {
                progress.discoveredWords = new ArrayList<>();
            }
            // Collections that come back null are replaced, so later add, merge and
            // computeIfAbsent calls always have a list or map to work on.
            if (progress.presentationCounts == null) {
                progress.presentationCounts = new HashMap<>();
            }
            if (progress.gameStatistics == null) {
                progress.gameStatistics = new HashMap<>();
            }
            return progress;
        } catch (IOException | RuntimeException exception) {
            System.err.println("BrareVio Typingの進捗を読み込めませんでした: " + exception.getMessage());
            return new TypingProgress();
        }
    }

    private void save() {
        try {
            Files.createDirectories(FILE.getParent());
            Files.writeString(FILE, GSON.toJson(this), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            // A failed write is only printed; the in-memory values remain and are written again
            // with the next change.
            System.err.println("BrareVio Typingの進捗を保存できませんでした: " + exception.getMessage());
        }
    }

    /** 標準モードの難易度ごとの累計。 */
    static final class GameStatistics {
        private long plays;
        private long bestScore;
        private double totalKpm;
        private long correctKeys;
        private long misses;
        private long typingNanos;

        long plays() {
            return plays;
        }

        long bestScore() {
            return bestScore;
        }

        double averageKpm() {
            return plays == 0 ? 0.0 : totalKpm / plays;
        }

        double accuracy() {
            long total = correctKeys + misses;
            // With no keys yet this reports 100.0; 90 correct and 10 misses give 9000 / 100 =
            // 90.0.
            return total == 0 ? 100.0 : correctKeys * 100.0 / total;
        }
    }
}
