/*
 * Draws a dark full-screen panel with free-mode and skill-test statistics, read fresh from
 * TypingProgress on every frame, plus a back button. Both the button and closing the screen reopen
 * the screen that created it. Row positions scale with the window height.
 */
package net.brarevio.typing;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** フリー/腕試し結果を分けて表示する、暖色文字と寒色数値の情報画面。 */
final class ModeStatisticsScreen extends Screen {
    private static final int WHITE = 0xFFF2F2F2;
    private static final int ORANGE = 0xFFFFAE57;
    private static final int BLUE = 0xFF52A8FF;

    /**
     * Screen restored by the back button and by onClose.
     */
    private final Screen parent;

    ModeStatisticsScreen(Screen parent) {
        super(Component.literal("追加モード統計"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.literal("戻る"), button -> minecraft.setScreen(parent))
                .bounds(width / 2 - 50, height - 38, 100, 20)
                .build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, width, height, 0xF0202630);
        TypingProgress progress = TypingProgress.get();
        int center = width / 2;
        // top is height/10 clamped to 24..38, and step is the leftover height split into seven
        // rows and clamped to 15..20. For example, height 480 gives top 38 and (480-38-72)/7 = 52,
        // so step becomes 20.
        int top = Math.max(24, Math.min(38, height / 10));
        int step = Math.max(15, Math.min(20, (height - top - 72) / 7));

        // Row 4 is left empty as a gap between the two sections, so the last row sits at top +
        // step*7.
        graphics.centeredText(font, "フリーモード統計", center, top, ORANGE);
        graphics.centeredText(font, "プレイ時間  " + duration(progress.freePlayNanos()), center, top + step, WHITE);
        graphics.centeredText(font, "タイプ時間  " + duration(progress.freeTypingNanos()), center, top + step * 2, WHITE);
        graphics.centeredText(font, String.format("累計タイプ数 %,d    平均KPM %.1f",
                progress.freeTypes(), progress.freeAverageKpm()), center, top + step * 3, BLUE);

        graphics.centeredText(font, "腕試し統計", center, top + step * 5, ORANGE);
        graphics.centeredText(font, String.format("プレイ回数 %,d    最高スコア %,d",
                progress.skillTestPlays(), progress.skillTestBestScore()), center, top + step * 6, WHITE);
        graphics.centeredText(font, String.format("平均スコア %.1f    平均KPM %.1f",
                progress.skillTestAverageScore(), progress.skillTestAverageKpm()), center, top + step * 7, BLUE);
        // Called after the background fill so the back button is drawn on top of it rather than
        // hidden beneath it.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    /** ナノ秒を時間・分・秒の表記に整形する。 */
    private String duration(long nanos) {
        // Integer division drops any partial second. For example, 3,725.9 seconds of nanos gives
        // 3725 s, which formats as 1時間 02分 05秒. Hours are not wrapped, hence the grouping
        // separator.
        long seconds = nanos / 1_000_000_000L;
        return String.format("%,d時間 %02d分 %02d秒", seconds / 3_600L, seconds % 3_600L / 60L, seconds % 60L);
    }

    @Override
    public void onClose() {
        // Escape returns to the parent screen instead of closing all screens.
        minecraft.setScreen(parent);
    }
}
