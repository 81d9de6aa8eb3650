/*
 * Builds the menu that launches each mode: a three-column grid of buttons below a title and
 * experience line, above per-difficulty statistics. The first row starts a game for each
 * difficulty. The next two rows open the free, skill-test, word-book, statistics, playlist and
 * background screens. The last row toggles sound and cycles the text size. Launch buttons pass the
 * current sound flag and the text size from TypingClientSettings to the new screen. Each frame
 * reads TypingProgress afresh, so totals show a recorded game at once.
 */
package net.brarevio.typing;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Kで開くメニュー。各モードと設定はここから始まる。 */
final class TypingSetupScreen extends Screen {
    private static final int WHITE = 0xFFF2F2F2;
    private static final int GRAY = 0xFFAAAAAA;
    private static final int ORANGE = 0xFFFFAE57;
    private static final int BLUE = 0xFF52A8FF;

    // クライアントを起動している間だけ保持する。
    private static boolean soundEnabled = true;

    TypingSetupScreen() {
        super(Component.literal("BrareVio Typing"));
    }

    @Override
    protected void init() {
        final int top = this.top();
        // The column is the ordinal, so this row fits three difficulties; a fourth would land in
        // column 3, at x = center + 160.
        for (final TypingDifficulty difficulty : TypingDifficulty.values()) {
            // soundEnabled and textSize() are read when the button is pressed, not when it is
            // built.
            this.addButton(difficulty.ordinal(), top, difficulty.label(), button -> this.minecraft.setScreen(
                    new TypingGameScreen(difficulty, soundEnabled, this.textSize())));
        }
        this.addButton(0, top + 26, "フリーモード",
                button -> this.minecraft.setScreen(TypingGameScreen.free(soundEnabled, this.textSize())));
        this.addButton(1, top + 26, "腕試し",
                button -> this.minecraft.setScreen(TypingGameScreen.skillTest(soundEnabled, this.textSize())));
        this.addButton(2, top + 26, "単語帳プラクティス",
                button -> this.minecraft.setScreen(new WordBookScreen(this, soundEnabled, this.textSize())));
        this.addButton(0, top + 52, "追加モード統計",
                button -> this.minecraft.setScreen(new ModeStatisticsScreen(this)));
        this.addButton(1, top + 52, "曲一覧・プレイリスト",
                button -> this.minecraft.setScreen(new MusicPlaylistScreen(this)));
        this.addButton(2, top + 52, "背景画像設定",
                button -> this.minecraft.setScreen(new BackgroundSettingsScreen(this)));
        this.addButton(0, top + 78, this.soundLabel(), button -> {
            soundEnabled = !soundEnabled;
            button.setMessage(Component.literal(this.soundLabel()));
        });
        this.addButton(1, top + 78, this.textSizeLabel(), button -> {
            final TypingTextSize[] sizes = TypingTextSize.values();
            // Cycles by ordinal modulo the count: LARGE (2) gives 3 % 3 = 0, back to SMALL.
            TypingClientSettings.get().setTextSize(sizes[(this.textSize().ordinal() + 1) % sizes.length]);
            button.setMessage(Component.literal(this.textSizeLabel()));
        });
    }

    private void addButton(final int column, final int y, final String label, final Button.OnPress onPress) {
        // Columns start at center − 155 and step 105. With width 480, x = 85, 190 and 295, so
        // three 100-wide buttons with 5-unit gaps span 310 units centred on 240.
        this.addRenderableWidget(Button.builder(Component.literal(label), onPress)
                .bounds(this.width / 2 - 155 + column * 105, y, 100, 20)
                .build());
    }

    private int top() {
        // At least 60, so the title drawn at top − 44 stays 16 or more below the edge; a height of
        // 540 gives 90.
        return Math.max(60, this.height / 6);
    }

    private TypingTextSize textSize() {
        return TypingClientSettings.get().textSize();
    }

    private String soundLabel() {
        return "効果音 " + (soundEnabled ? "ON" : "OFF");
    }

    private String textSizeLabel() {
        return "文字サイズ " + this.textSize().label();
    }

    @Override
    public void extractRenderState(
            final GuiGraphicsExtractor graphics,
            final int mouseX,
            final int mouseY,
            final float delta
    ) {
        graphics.fill(0, 0, this.width, this.height, 0xF0202630);
        final int center = this.width / 2;
        final int top = this.top();
        graphics.centeredText(this.font, "BrareVio Typing", center, top - 44, ORANGE);
        graphics.centeredText(this.font, TypingGameScreen.experienceProgressText(), center, top - 26, WHITE);

        // Statistics start at top + 114, below the last button row, which ends at top + 98. Each
        // difficulty takes a 16-unit line.
        graphics.centeredText(this.font, "標準モード統計", center, top + 114, ORANGE);
        int y = top + 132;
        for (final TypingDifficulty difficulty : TypingDifficulty.values()) {
            final TypingProgress.GameStatistics statistics = TypingProgress.get().gameStatistics(difficulty);
            graphics.centeredText(this.font, String.format(
                    "%s  プレイ %,d回    最高スコア %,d    平均KPM %.1f    正確率 %.1f%%",
                    difficulty.label(),
                    statistics.plays(),
                    statistics.bestScore(),
                    statistics.averageKpm(),
                    statistics.accuracy()
            ), center, y, BLUE);
            y += 16;
        }
        graphics.centeredText(this.font, "Escでゲームに戻る", center, this.height - 20, GRAY);
        super.extractRenderState(graphics, mouseX, mouseY, delta);
    }
}
