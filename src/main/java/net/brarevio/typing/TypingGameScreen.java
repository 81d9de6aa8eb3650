/*
 * Runs a romaji typing game on a Minecraft client screen in four modes: fixed standard rounds,
 * endless free play, a skill test and single-question practice. Each typed letter is checked
 * against the romaji spellings still possible for the current question's reading, and that list
 * narrows with every accepted key. Finishing a spelling calls nextQuestion, which either loops
 * (free, practice) or moves through the round into a results view. Typing time runs from a
 * question's first key to its completion and adds into activeNanos, from which KPM, accuracy and
 * score are derived. The constructor's call to restart fills every piece of game state before the
 * first frame, and a retry holds the screen in a waiting state until Space is pressed.
 */
package net.brarevio.typing;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import org.lwjgl.glfw.GLFW;

final class TypingGameScreen extends Screen {
    /**
     * Round length for standard mode only; the other modes get their question lists from
     * QuestionBank or from the practice question.
     */
    private static final int QUESTION_COUNT = 10;
    /**
     * Colours are ARGB ints with a fully opaque alpha byte.
     */
    private static final int WHITE = 0xFFF2F2F2;
    private static final int GRAY = 0xFFAAAAAA;
    private static final int ORANGE = 0xFFFFAE57;
    private static final int BLUE = 0xFF52A8FF;
    private static final int RED = 0xFFFF5555;

    private final TypingDifficulty difficulty;
    private final TypingMode mode;
    private final TypingQuestion practiceQuestion;
    private final boolean soundEnabled;
    private final TypingTextSize textSize;
    /**
     * Free and practice modes hold exactly one question here, replaced or reused after each
     * completion.
     */
    private List<TypingQuestion> questions;
    /**
     * Romaji spellings of the current reading that still start with typed; the first one is shown
     * as the target, so the list is read as non-empty.
     */
    private List<String> candidates;
    private String typed;
    private int questionIndex;
    private int correctKeys;
    private int misses;
    /**
     * Sum of finished per-question typing intervals, in nanoseconds; the question in progress is
     * added live by activeSeconds.
     */
    private long activeNanos;
    /**
     * Zero means no question timer is running; it is set by the first key of a question, not when
     * the question appears.
     */
    private long questionStartedAt;
    /**
     * An empty string means no error message is drawn.
     */
    private String mistake;
    private boolean results;
    private int earnedExperience;
    private long levelBeforeReward;
    private long levelAfterReward;
    /**
     * Set after a retry so nothing is timed, recorded or played until Space.
     */
    private boolean waitingForStart;
    private final LocalImageTexture backgroundTexture;
    private long sessionStartedAt;
    private boolean freeSessionRecorded;
    private int completedQuestions;
    /**
     * Wall-clock length of a finished free session; it stays zero until the session is closed.
     */
    private long finishedPlayNanos;
    private boolean musicLaunched;
    private boolean restartMusicOnNextStart = true;
    private boolean currentQuestionPresentationRecorded;
    /**
     * Set by the M key so removed() leaves the music playing while the setup screen opens.
     */
    private boolean keepMusicOnExit;

    TypingGameScreen(final TypingDifficulty difficulty, final boolean soundEnabled, final TypingTextSize textSize) {
        this(TypingMode.STANDARD, difficulty, soundEnabled, textSize, null);
    }

    /**
     * Every public entry point goes through here; difficulty is null for every mode except
     * standard, and only the standard paths read it.
     */
    private TypingGameScreen(
        final TypingMode mode,
        final TypingDifficulty difficulty,
        final boolean soundEnabled,
        final TypingTextSize textSize,
        final TypingQuestion practiceQuestion
    ) {
        super(Component.literal("BrareVio Typing"));
        // The texture must exist before restart runs, because restart calls selectBackground,
        // which releases and loads it.
        this.backgroundTexture = new LocalImageTexture("selected_background");
        this.mode = mode;
        this.difficulty = difficulty;
        this.soundEnabled = soundEnabled;
        this.textSize = textSize;
        this.practiceQuestion = practiceQuestion;
        // Runs last, after mode and practiceQuestion are assigned, since restart's switch reads
        // both; passing false records the first question at once.
        this.restart(false);
    }

    static TypingGameScreen free(final boolean soundEnabled, final TypingTextSize textSize) {
        return new TypingGameScreen(TypingMode.FREE, null, soundEnabled, textSize, null);
    }

    static TypingGameScreen skillTest(final boolean soundEnabled, final TypingTextSize textSize) {
        return new TypingGameScreen(TypingMode.SKILL_TEST, null, soundEnabled, textSize, null);
    }

    static TypingGameScreen practice(
        final TypingQuestion question,
        final boolean soundEnabled,
        final TypingTextSize textSize
    ) {
        return new TypingGameScreen(TypingMode.PRACTICE, null, soundEnabled, textSize, question);
    }

    /**
     * The base screen runs init when the screen opens and again on resize, so the results button
     * is re-added here; launchSelectedMusic ignores repeat calls through musicLaunched.
     */
    @Override
    protected void init() {
        if (this.results) {
            this.addChangeDifficultyButton();
        } else if (!this.waitingForStart) {
            this.launchSelectedMusic();
        }
    }

    @Override
    public boolean charTyped(final CharacterEvent event) {
        // Returning true consumes the character even when it is ignored, so no other handler sees
        // it.
        if (this.results || this.waitingForStart || this.isQuestionComplete()) {
            return true;
        }

        // Lowercasing lets shifted letters count; a codepoint outside the basic plane becomes two
        // chars and is rejected by the length check.
        final String value = event.codepointAsString().toLowerCase();
        if (value.length() != 1 || !this.isRomajiInputCharacter(value.charAt(0))) {
            return true;
        }

        // The timer starts before the match check, so a wrong first key also starts timing.
        if (this.questionStartedAt == 0L) {
            this.questionStartedAt = System.nanoTime();
        }
        // Example: candidates ["shi", "si"] with typed "s" and key "h" give proposed "sh", leaving
        // ["shi"]; key "x" would leave nothing and count as a miss.
        final String proposed = this.typed + value;
        final List<String> remaining = this.candidates.stream()
            .filter(candidate -> candidate.startsWith(proposed))
            .toList();

        // On a miss, typed and candidates stay unchanged, so the player retries the same position.
        if (remaining.isEmpty()) {
            this.misses++;
            this.mistake = "入力「%s」は違います　次は「%s」です".formatted(value, this.expectedCharacter());
            if (this.soundEnabled) {
                this.minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.VILLAGER_NO, 1.2F));
            }
        } else {
            this.typed = proposed;
            this.candidates = remaining;
            this.correctKeys++;
            this.mistake = "";
            if (this.soundEnabled) {
                this.minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.8F));
            }
            // Completion means an exact match with any candidate, so a shorter spelling can finish
            // while longer ones remain; the timer is stopped first because nextQuestion's reset
            // zeroes questionStartedAt and would otherwise drop the elapsed time.
            if (this.isQuestionComplete()) {
                this.stopQuestionTimer();
                this.nextQuestion();
            }
        }
        return true;
    }

    @Override
    public boolean keyPressed(final KeyEvent event) {
        // Only the results view reacts to M and R; in every other state these letters reach
        // charTyped as input.
        if (this.results && event.key() == GLFW.GLFW_KEY_M) {
            this.keepMusicOnExit = true;
            this.minecraft.setScreen(new TypingSetupScreen());
            return true;
        }
        if (this.results && event.key() == GLFW.GLFW_KEY_R) {
            // Passing true rebuilds the round but waits for Space before recording the question or
            // starting music.
            this.restart(true);
            return true;
        }
        if (this.waitingForStart && event.key() == GLFW.GLFW_KEY_SPACE) {
            this.waitingForStart = false;
            this.recordCurrentQuestionPresentation();
            this.launchSelectedMusic();
            return true;
        }
        // Escape and other keys go to the base screen, whose Escape handling ends in onClose.
        return super.keyPressed(event);
    }

    @Override
    public void extractRenderState(
        final GuiGraphicsExtractor graphics,
        final int mouseX,
        final int mouseY,
        final float delta
    ) {
        // A loaded picture gets light dark overlays; without one, nearly opaque fills stand in for
        // it.
        if (this.backgroundTexture.loaded()) {
            this.backgroundTexture.draw(
                graphics,
                0,
                0,
                this.width,
                this.height,
                TypingMediaSettings.get().stretchBackground()
            );
            graphics.fill(0, 0, this.width, this.height, 0x68000000);
            // Darkens the upper area, at least 110 pixels tall, for example 160 pixels on a
            // 240-pixel-high screen.
            graphics.fill(0, 0, this.width, Math.max(110, this.height * 2 / 3), 0x3012151B);
        } else {
            graphics.fill(0, 0, this.width, this.height, 0xD0202630);
            graphics.fill(0, 0, this.width, Math.max(110, this.height * 2 / 3), 0xB012151B);
        }

        // The waiting prompt replaces the whole game view and returns before the base render, so
        // no widgets are drawn here.
        if (this.waitingForStart) {
            final int center = this.width / 2;
            final int middle = this.height / 2;
            graphics.fill(center - 145, middle - 38, center + 145, middle + 38, 0xD0000000);
            graphics.outline(center - 145, middle - 38, 290, 76, 0x66FFFFFF);
            graphics.centeredText(this.font, "リトライ準備", this.width / 2, this.height / 2 - 15, ORANGE);
            graphics.centeredText(this.font, "Spaceを押して開始", this.width / 2, this.height / 2 + 10, WHITE);
            graphics.text(
                this.font,
                "Escでメニューに戻る",
                this.width - Math.max(24, this.width / 10) - this.font.width("Escでメニューに戻る"),
                12,
                WHITE,
                true
            );
            this.renderMusicOverlay(graphics);
            return;
        }

        // Only this branch calls the base render, which draws the results button added by
        // addChangeDifficultyButton.
        if (this.results || this.waitingForStart) {
            this.renderResults(graphics);
            this.renderMusicOverlay(graphics);
            super.extractRenderState(graphics, mouseX, mouseY, delta);
            return;
        }

        final var question = this.questions.get(this.questionIndex);
        final int left = Math.max(24, this.width / 10);
        final int top = Math.max(25, this.height / 8);

        // Semi-transparent panel keeps the problem text readable over the background.
        final int problemPanelRight = Math.min(this.width - 18, left + Math.max(360, this.width / 2));
        // The panel grows with the text scale but stops 58 pixels above the bottom; at scale 1.0
        // and height 240, top is 30 and the bottom is min(182, 130) = 130.
        final int problemPanelBottom = Math.min(this.height - 58, top + Math.round(100 * this.textSize.scale()));
        graphics.fill(left - 12, top - 30, problemPanelRight, problemPanelBottom, 0xB8000000);
        graphics.outline(
            left - 12,
            top - 30,
            problemPanelRight - (left - 12),
            problemPanelBottom - (top - 30),
            0x55FFFFFF
        );

        // Endless modes show the running count, such as "4"; fixed rounds show the position, such
        // as "3 / 10".
        final String counter = this.mode == TypingMode.FREE || this.mode == TypingMode.PRACTICE
            ? String.valueOf(this.completedQuestions + 1)
            : (this.questionIndex + 1) + " / " + this.questions.size();
        graphics.text(
            this.font,
            this.modeLabel() + "  " + counter,
            left,
            top - 22,
            BLUE,
            true
        );
        this.renderProblem(graphics, question, left, top);
        // Sits below the typed line, which is drawn at 38 scaled units, so the message keeps clear
        // of it at any text size.
        final int messageY = top + Math.round(82 * this.textSize.scale());
        if (!this.mistake.isEmpty()) {
            graphics.text(this.font, this.mistake, left, messageY, RED, true);
        }

        final int bottom = this.height - 38;
        graphics.fill(0, bottom - 14, this.width, this.height, 0xA0101116);
        graphics.text(
            this.font,
            String.format("Attack Speed  %.1f KPM", this.kpm()),
            left,
            bottom,
            ORANGE,
            true
        );
        final String accuracy = String.format("Accuracy  %.1f%%", this.accuracy());
        graphics.text(this.font, accuracy, this.width - left - this.font.width(accuracy), bottom, BLUE, true);
        // Free mode has no score, so the XP earned so far is shown instead.
        final String details = this.mode == TypingMode.FREE
            ? String.format(
                "獲得XP %d    入力時間 %.1f秒    ミス %d",
                this.earnedExperience,
                this.activeSeconds(),
                this.misses
            )
            : String.format(
                "Score %d    入力時間 %.1f秒    ミス %d",
                this.score(),
                this.activeSeconds(),
                this.misses
            );
        graphics.centeredText(this.font, details, this.width / 2, bottom, WHITE);

        final String menuHint = "Escでメニューに戻る";
        graphics.text(this.font, menuHint, this.width - left - this.font.width(menuHint), 12, GRAY, true);
        this.renderMusicOverlay(graphics);
    }

    private void renderMusicOverlay(final GuiGraphicsExtractor graphics) {
        if (!TypingMediaSettings.get().showMusicOverlay()) {
            return;
        }
        // A null status means nothing is playing, and no panel is drawn.
        final var status = LocalMusicPlayer.playbackStatus();
        if (status == null) {
            return;
        }

        // Width is clamped between 170 and 250; a 480-pixel screen gives 160, which is raised to
        // 170.
        final int panelWidth = Math.min(250, Math.max(170, this.width / 3));
        final int right = this.width - 12;
        final int left = right - panelWidth;
        final int top = 28;
        final int bottom = top + 48;
        graphics.fill(left, top, right, bottom, 0xC8000000);
        graphics.outline(left, top, panelWidth, bottom - top, 0x66FFFFFF);

        final String trackName = this.shortenToWidth(status.trackName(), panelWidth - 16);
        graphics.text(this.font, trackName, left + 8, top + 6, WHITE, true);

        final String time = this.formatMediaTime(status.positionMillis())
            + " / "
            + (status.durationMillis() > 0L ? this.formatMediaTime(status.durationMillis()) : "--:--");
        graphics.text(this.font, time, right - 8 - this.font.width(time), top + 19, GRAY, true);

        final int barLeft = left + 8;
        final int barRight = right - 8;
        final int barTop = top + 35;
        graphics.fill(barLeft, barTop, barRight, barTop + 5, 0xFF555555);
        // An unknown duration leaves only the grey track; the clamp keeps a position past the end
        // from drawing beyond it.
        if (status.durationMillis() > 0L) {
            final double progress = Math.clamp(
                status.positionMillis() / (double) status.durationMillis(),
                0.0,
                1.0
            );
            // Example: a 154-pixel bar at 30 s of 120 s gives 0.25, and 38.5 rounds to 39 pixels
            // of fill.
            final int progressRight = barLeft + (int) Math.round((barRight - barLeft) * progress);
            graphics.fill(barLeft, barTop, progressRight, barTop + 5, BLUE);
        }
    }

    /**
     * Drops characters from the end until the text plus "..." fits; if nothing fits, only "..." is
     * returned.
     */
    private String shortenToWidth(final String value, final int maximumWidth) {
        if (this.font.width(value) <= maximumWidth) {
            return value;
        }
        final String suffix = "...";
        int end = value.length();
        while (end > 0 && this.font.width(value.substring(0, end) + suffix) > maximumWidth) {
            end--;
        }
        return value.substring(0, end) + suffix;
    }

    /**
     * Negative times show as zero; 3,725,000 ms gives 1:02:05 and 65,000 ms gives 1:05.
     */
    private String formatMediaTime(final long milliseconds) {
        final long totalSeconds = Math.max(0L, milliseconds) / 1000L;
        final long hours = totalSeconds / 3600L;
        final long minutes = totalSeconds % 3600L / 60L;
        final long seconds = totalSeconds % 60L;
        return hours > 0L
            ? String.format("%d:%02d:%02d", hours, minutes, seconds)
            : String.format("%d:%02d", minutes, seconds);
    }

    private void renderProblem(
        final GuiGraphicsExtractor graphics,
        final TypingQuestion question,
        final int left,
        final int top
    ) {
        // The pose is scaled, so the offsets 17 and 38 below are in unscaled units and grow with
        // the text size.
        final float scale = this.textSize.scale();
        final String target = this.displayCandidate();
        graphics.pose().pushMatrix();
        graphics.pose().translate(left, top);
        graphics.pose().scale(scale, scale);
        // Skill test shows only the reading on the first line and leaves the second empty.
        graphics.text(
            this.font,
            this.mode == TypingMode.SKILL_TEST ? question.reading() : question.sentence(),
            0,
            0,
            WHITE,
            true
        );
        graphics.text(
            this.font,
            this.mode == TypingMode.SKILL_TEST ? "" : question.reading(),
            0,
            17,
            GRAY,
            true
        );
        graphics.text(this.font, this.typed, 0, 38, ORANGE, true);
        final int typedWidth = this.font.width(this.typed);
        // Every remaining candidate starts with typed, so the displayed target does too, and
        // slicing it at typed's length lines up. Example: target "konnichiha" with typed "ko"
        // draws "n" white and "nichiha" grey.
        if (this.typed.length() < target.length()) {
            final String current = target.substring(this.typed.length(), this.typed.length() + 1);
            graphics.text(this.font, current, typedWidth, 38, WHITE, true);
            graphics.text(
                this.font,
                target.substring(this.typed.length() + 1),
                typedWidth + this.font.width(current),
                38,
                GRAY,
                true
            );
        }
        graphics.pose().popMatrix();
    }

    private void renderResults(final GuiGraphicsExtractor graphics) {
        final int center = this.width / 2;
        final int top = Math.max(35, this.height / 5);
        final int panelLeft = Math.max(12, center - 190);
        final int panelRight = Math.min(this.width - 12, center + 190);
        graphics.fill(panelLeft, top - 18, panelRight, top + 175, 0xC8000000);
        graphics.outline(panelLeft, top - 18, panelRight - panelLeft, 193, 0x66FFFFFF);
        // Free results use their own layout, drawn inside the same panel.
        if (this.mode == TypingMode.FREE) {
            this.renderFreeResults(graphics, center, top);
            return;
        }
        graphics.centeredText(
            this.font,
            this.questions.size() + "問終了  " + this.modeLabel(),
            center,
            top,
            ORANGE
        );
        graphics.centeredText(this.font, "SCORE  " + this.score(), center, top + 20, ORANGE);
        graphics.centeredText(
            this.font,
            String.format("Attack Speed  %.1f KPM", this.kpm()),
            center,
            top + 35,
            WHITE
        );
        graphics.centeredText(
            this.font,
            String.format("Accuracy  %.1f%%", this.accuracy()),
            center,
            top + 55,
            BLUE
        );
        graphics.centeredText(
            this.font,
            String.format("入力時間  %.2f秒    タイプ数 %d    ミス %d", this.activeSeconds(), this.correctKeys, this.misses),
            center,
            top + 75,
            WHITE
        );
        // Skill tests store a record instead of awarding XP; standard mode shows the reward and
        // adds LEVEL UP when the level rose.
        final String experienceText = this.mode == TypingMode.SKILL_TEST
            ? "腕試しの記録を保存しました"
            : "+" + this.earnedExperience + " XP    タイピングレベル " + this.levelAfterReward
                + (this.levelAfterReward > this.levelBeforeReward ? "  LEVEL UP!" : "");
        graphics.centeredText(this.font, experienceText, center, top + 95, ORANGE);
        graphics.centeredText(this.font, this.experienceProgressText(), center, top + 115, WHITE);
        graphics.centeredText(
            this.font,
            "Rでリトライ    Mで曲を流したままメニューへ    Escでメニューへ",
            center,
            top + 135,
            WHITE
        );
    }

    private void renderFreeResults(final GuiGraphicsExtractor graphics, final int center, final int top) {
        graphics.centeredText(this.font, "フリーモード終了", center, top, ORANGE);
        graphics.centeredText(this.font, String.format("タイプ数  %,d", this.correctKeys), center, top + 22, WHITE);
        graphics.centeredText(this.font, String.format("タイプ時間  %.2f秒", this.activeSeconds()), center, top + 42, WHITE);
        // Play time is wall-clock time since the session started, while the type time above counts
        // only active typing.
        graphics.centeredText(this.font, String.format("プレイ時間  %.2f秒", this.finishedPlayNanos / 1_000_000_000.0), center, top + 62, WHITE);
        graphics.centeredText(
            this.font,
            String.format("正解問題数  %,d    獲得経験値  %,d XP", this.completedQuestions, this.earnedExperience),
            center,
            top + 82,
            ORANGE
        );
        graphics.centeredText(this.font, this.experienceProgressText(), center, top + 105, WHITE);
        graphics.centeredText(
            this.font,
            "Rでリスタート    Mで曲を流したままメニューへ    Escでメニューへ",
            center,
            top + 135,
            WHITE
        );
    }

    /**
     * Static, reading the global progress: XP gained inside the current level against the amount
     * needed to reach the next.
     */
    static String experienceProgressText() {
        final var progress = TypingProgress.get();
        final long level = progress.level();
        return String.format(
            "レベル %d XP進捗  %,d / %,d",
            level,
            TypingLevelSystem.experienceInLevel(progress.totalExperience()),
            TypingLevelSystem.requiredForNext(level)
        );
    }

    private void nextQuestion() {
        final var completed = this.questions.get(this.questionIndex);
        // Each completed question is reported as discovered before any mode-specific step.
        TypingProgress.get().discover(completed);
        this.completedQuestions++;

        if (this.mode == TypingMode.FREE) {
            // Free mode pays a flat 150 XP per question at once and draws a fresh random question,
            // passing the one just finished.
            TypingProgress.get().addExperience(150);
            this.earnedExperience += 150;
            this.questions = List.of(QuestionBank.randomQuestion(completed));
            this.questionIndex = 0;
            this.resetQuestionInput();
            this.recordCurrentQuestionPresentation();
            return;
        }

        // Practice repeats the same question forever; only the input and the presentation record
        // reset.
        if (this.mode == TypingMode.PRACTICE) {
            this.questionIndex = 0;
            this.resetQuestionInput();
            this.recordCurrentQuestionPresentation();
            return;
        }

        this.questionIndex++;
        // Past the last question the round ends: the skill test records score and KPM with equal
        // before and after levels, so no level-up shows; standard mode awards XP.
        if (this.questionIndex >= this.questions.size()) {
            this.results = true;
            if (this.mode == TypingMode.SKILL_TEST) {
                TypingProgress.get().recordSkillTest(this.score(), this.kpm());
                this.levelBeforeReward = TypingProgress.get().level();
                this.levelAfterReward = this.levelBeforeReward;
            } else {
                this.awardExperience();
            }
            this.addChangeDifficultyButton();
            return;
        }
        this.resetQuestionInput();
        this.recordCurrentQuestionPresentation();
    }

    /**
     * Counters and activeNanos are left alone; only the per-question input, the timer mark and the
     * candidates for the new reading are reset.
     */
    private void resetQuestionInput() {
        this.typed = "";
        this.mistake = "";
        this.questionStartedAt = 0L;
        this.candidates = RomajiCandidates.forReading(this.questions.get(this.questionIndex).reading());
        this.currentQuestionPresentationRecorded = false;
    }

    private void restart(final boolean waitForStart) {
        // Removes the results button left from a finished round.
        this.clearWidgets();
        this.selectBackground();
        this.questions = switch (this.mode) {
            case STANDARD -> QuestionBank.createRound(this.difficulty, QUESTION_COUNT);
            case FREE -> List.of(QuestionBank.randomQuestion(null));
            case SKILL_TEST -> QuestionBank.createSkillTestRound();
            case PRACTICE -> List.of(this.practiceQuestion);
        };
        this.questionIndex = 0;
        this.typed = "";
        this.correctKeys = 0;
        this.misses = 0;
        this.activeNanos = 0L;
        this.questionStartedAt = 0L;
        this.mistake = "";
        this.results = false;
        this.waitingForStart = waitForStart;
        this.earnedExperience = 0;
        this.levelBeforeReward = TypingProgress.get().level();
        this.levelAfterReward = this.levelBeforeReward;
        this.completedQuestions = 0;
        this.sessionStartedAt = System.nanoTime();
        this.freeSessionRecorded = false;
        this.finishedPlayNanos = 0L;
        this.keepMusicOnExit = false;
        // On retry the music setting decides whether the track is stopped now and restarted on
        // Space; on first open, music that is already playing is passed on without a restart.
        if (waitForStart) {
            this.restartMusicOnNextStart = TypingMediaSettings.get().restartMusicOnRetry();
            if (this.restartMusicOnNextStart) {
                LocalMusicPlayer.stop();
            }
        } else {
            // Music that is already playing keeps going instead of being restarted.
            this.restartMusicOnNextStart = !LocalMusicPlayer.isPlaying();
        }
        this.musicLaunched = false;
        // Candidates come from the first question, so every question source must yield at least
        // one entry.
        this.candidates = RomajiCandidates.forReading(this.questions.getFirst().reading());
        this.currentQuestionPresentationRecorded = false;
        // On retry this is deferred to the Space key, so a question is counted only once it is
        // actually shown.
        if (!waitForStart) {
            this.recordCurrentQuestionPresentation();
        }
    }

    /**
     * Records the current question as presented once it is actually shown.
     * Nothing is recorded while the screen is still waiting for the start key.
     */
    private void recordCurrentQuestionPresentation() {
        // The flag makes repeat calls harmless, and the results check keeps anything from being
        // recorded after a round ends.
        if (this.currentQuestionPresentationRecorded || this.results || this.questions.isEmpty()) {
            return;
        }
        TypingProgress.get().recordQuestionPresented(this.questions.get(this.questionIndex));
        this.currentQuestionPresentationRecorded = true;
    }

    private void launchSelectedMusic() {
        // Guards against a second launch when init runs again on resize after Space or first open
        // already started music.
        if (this.musicLaunched) {
            return;
        }
        this.musicLaunched = true;
        LocalMusicPlayer.playSelected(this.restartMusicOnNextStart);
        // Later launches default to restarting; restart sets this again before each new session.
        this.restartMusicOnNextStart = true;
    }

    private void selectBackground() {
        // The old texture is released first, so a null selection leaves none loaded and rendering
        // falls back to plain fills.
        this.backgroundTexture.release();
        final String selected = TypingMediaSettings.get().selectBackground();
        if (selected == null) {
            return;
        }
        this.backgroundTexture.load(selected);
    }

    private void awardExperience() {
        final var progress = TypingProgress.get();
        // The level is read before and after adding XP so the results can show a level-up; kpm and
        // accuracy use the timer already stopped by charTyped.
        this.levelBeforeReward = progress.level();
        this.earnedExperience = TypingLevelSystem.calculateReward(this.difficulty, this.kpm(), this.accuracy());
        progress.addExperience(this.earnedExperience);
        progress.recordCompletedGame(this.difficulty, this.correctKeys, this.misses, this.activeNanos, this.score(), this.kpm());
        this.levelAfterReward = progress.level();
    }

    private void addChangeDifficultyButton() {
        final int top = Math.max(35, this.height / 5);
        // Placed at top + 155, under the results text; only standard mode offers a difficulty
        // change, but both labels open the setup screen.
        final String label = this.mode == TypingMode.STANDARD ? "難易度を変えて挑戦" : "メニューに戻る";
        this.addRenderableWidget(Button.builder(
            Component.literal(label),
            button -> this.minecraft.setScreen(new TypingSetupScreen())
        ).bounds(this.width / 2 - 75, top + 155, 150, 20).build());
    }

    private void stopQuestionTimer() {
        // Does nothing when no timer runs, so a second call adds no time.
        if (this.questionStartedAt != 0L) {
            this.activeNanos += System.nanoTime() - this.questionStartedAt;
            this.questionStartedAt = 0L;
        }
    }

    private boolean isQuestionComplete() {
        return this.candidates.stream().anyMatch(candidate -> candidate.equals(this.typed));
    }

    private String displayCandidate() {
        return this.candidates.getFirst();
    }

    /**
     * Shows the next letter of the displayed spelling, or "Enter" when typed is already as long as
     * it.
     */
    private String expectedCharacter() {
        final String target = this.displayCandidate();
        return this.typed.length() < target.length() ? target.substring(this.typed.length(), this.typed.length() + 1) : "Enter";
    }

    private double activeSeconds() {
        long nanos = this.activeNanos;
        // Adds the running question's time so the HUD's speed and time update every frame.
        if (this.questionStartedAt != 0L) {
            nanos += System.nanoTime() - this.questionStartedAt;
        }
        return nanos / 1_000_000_000.0;
    }

    private double kpm() {
        final double seconds = this.activeSeconds();
        // Example: 300 correct keys in 75 seconds gives 240 KPM; zero time gives 0 rather than
        // dividing by zero.
        return seconds <= 0.0 ? 0.0 : this.correctKeys * 60.0 / seconds;
    }

    private double accuracy() {
        final int total = this.correctKeys + this.misses;
        // With no keys yet, accuracy shows 100; 90 correct and 10 misses give 90.0.
        return total == 0 ? 100.0 : this.correctKeys * 100.0 / total;
    }

    private long score() {
        // Speed weighted by accuracy: 240 KPM at 90 percent gives 216.
        return Math.round(this.kpm() * this.accuracy() / 100.0);
    }

    private String modeLabel() {
        return switch (this.mode) {
            case STANDARD -> "タイピング  " + this.difficulty.label();
            case FREE -> "フリーモード";
            case SKILL_TEST -> "腕試し";
            case PRACTICE -> "単語帳プラクティス";
        };
    }

    private void recordFreeSession() {
        // Records at most once per session, and only in free mode.
        if (this.mode != TypingMode.FREE || this.freeSessionRecorded) {
            return;
        }
        // Keeps a play length already set by onClose instead of measuring again.
        if (this.finishedPlayNanos == 0L) {
            this.finishedPlayNanos = System.nanoTime() - this.sessionStartedAt;
        }
        TypingProgress.get().recordFreeSession(this.finishedPlayNanos, this.activeNanos, this.correctKeys);
        this.freeSessionRecorded = true;
    }

    private boolean isRomajiInputCharacter(final char value) {
        // Lowercase letters, apostrophe and hyphen are the only accepted keys; anything else is
        // dropped without counting as a miss.
        return value >= 'a' && value <= 'z' || value == '\'' || value == '-';
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running behind this screen instead of pausing it.
        return false;
    }

    @Override
    public void onClose() {
        // Free mode has no fixed end, so leaving a running session records it.
        if (this.mode == TypingMode.FREE && !this.waitingForStart && !this.results) {
            // The open question's time is added before the session length and totals are recorded.
            this.stopQuestionTimer();
            this.finishedPlayNanos = System.nanoTime() - this.sessionStartedAt;
            this.recordFreeSession();
        }
        // Escape leads back to the setup screen; removing this screen then runs removed(), which
        // stops the music because keepMusicOnExit is false.
        this.minecraft.setScreen(new TypingSetupScreen());
    }

    @Override
    public void removed() {
        // The music keeps playing only when M set keepMusicOnExit; the background texture is
        // released on every exit.
        if (!this.keepMusicOnExit) {
            LocalMusicPlayer.stop();
        }
        this.backgroundTexture.release();
        super.removed();
    }
}
