/*
 * Loads a tab-separated idiom list from a bundled resource once, at class initialisation. Each
 * line is validated and exact duplicates are dropped, so any format problem fails class loading
 * with IllegalStateException. The loaded questions then serve three uses: a shuffled round
 * filtered by a difficulty, a single random question that differs from the previous one, and a
 * 20-question skill test built from four reading-length bands with five questions each.
 */
package net.brarevio.typing;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

/** 難易度に合う問題を抽出し、腕試しは読みの長さ帯ごとに均等抽出する。 */
final class QuestionBank {
    private static final String QUESTION_RESOURCE = "/assets/brarevio_typing/questions/idioms.tsv";
    private static final List<TypingQuestion> QUESTIONS = loadQuestions();
    /**
     * Must come after QUESTIONS, because static fields initialise top to bottom. It gives contains
     * a hash lookup over the same questions.
     */
    private static final Set<TypingQuestion> QUESTION_SET = Set.copyOf(QUESTIONS);

    private QuestionBank() {
    }

    private static List<TypingQuestion> loadQuestions() {
        InputStream input = QuestionBank.class.getResourceAsStream(QUESTION_RESOURCE);
        if (input == null) {
            throw new IllegalStateException("慣用句問題データが見つかりません: " + QUESTION_RESOURCE);
        }
        // Keeps file order while discarding repeated question/reading pairs.
        LinkedHashSet<TypingQuestion> questions = new LinkedHashSet<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
            String line;
            int lineNumber = 0;
            while ((line = reader.readLine()) != null) {
                // Counts every physical line, including skipped comments and blanks, so error
                // messages name the real file line.
                lineNumber++;
                if (line.isBlank() || line.startsWith("#")) {
                    continue;
                }
                // The -1 limit keeps trailing empty fields, so a line such as "a\tb\t" yields
                // three columns and is rejected instead of passing as two.
                String[] columns = line.split("\t", -1);
                if (columns.length != 2 || columns[0].isBlank() || columns[1].isBlank()) {
                    throw new IllegalStateException("慣用句問題データの形式が不正です: " + lineNumber + "行目");
                }
                // 読みは平仮名と長音だけを受け付ける。
                if (!columns[1].matches("[ぁ-ゖー]+")) {
                    throw new IllegalStateException("読みへ未対応の文字が含まれています: " + lineNumber + "行目");
                }
                questions.add(new TypingQuestion(columns[0], columns[1]));
            }
        } catch (IOException exception) {
            throw new IllegalStateException("慣用句問題データを読み込めませんでした", exception);
        }
        // A non-empty list is also what keeps nextInt in randomQuestion from receiving zero.
        if (questions.isEmpty()) {
            throw new IllegalStateException("慣用句問題データが空です");
        }
        return List.copyOf(questions);
    }

    static boolean contains(TypingQuestion question) {
        return QUESTION_SET.contains(question);
    }

    static List<TypingQuestion> createRound(TypingDifficulty difficulty, int count) {
        List<TypingQuestion> shuffled = new ArrayList<>(QUESTIONS.stream()
                .filter(question -> difficulty.accepts(question.reading()))
                .toList());
        Collections.shuffle(shuffled);
        // Returns fewer than count questions when too few readings fit the difficulty, and an
        // empty list when none fit.
        return List.copyOf(shuffled.subList(0, Math.min(count, shuffled.size())));
    }

    static TypingQuestion randomQuestion(TypingQuestion previous) {
        TypingQuestion selected;
        do {
            selected = QUESTIONS.get(ThreadLocalRandom.current().nextInt(QUESTIONS.size()));
        } while (QUESTIONS.size() > 1 && selected.equals(previous));
        return selected;
    }

    static List<TypingQuestion> createSkillTestRound() {
        // Four bands of five questions each, covering readings of 6 to 13 code points.
        List<TypingQuestion> result = new ArrayList<>(20);
        addLengthGroup(result, 6, 7);
        addLengthGroup(result, 8, 9);
        addLengthGroup(result, 10, 11);
        addLengthGroup(result, 12, 13);
        return List.copyOf(result);
    }

    private static void addLengthGroup(List<TypingQuestion> result, int minimum, int maximum) {
        List<TypingQuestion> candidates = new ArrayList<>(QUESTIONS.stream()
                .filter(question -> {
                    int length = question.reading().codePointCount(0, question.reading().length());
                    return length >= minimum && length <= maximum;
                })
                .toList());
        Collections.shuffle(candidates);
        // Any band with fewer than five candidates aborts the whole round, so a returned round
        // holds exactly 20 questions.
        if (candidates.size() < 5) {
            throw new IllegalStateException("腕試し問題が不足しています");
        }
        result.addAll(candidates.subList(0, 5));
    }
}
