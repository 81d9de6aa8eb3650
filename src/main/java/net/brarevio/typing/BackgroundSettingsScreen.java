/*
 * A settings screen for background images: the player picks local PNG or JPEG files through a
 * native dialog, steps through and reorders the registered list, removes entries, and switches the
 * order mode and scaling mode kept in TypingMediaSettings. selectedIndex is the shared cursor into
 * the settings' background list. Each action that changes the list or the cursor then calls
 * loadPreview, which releases the single preview texture and loads the selected file. Layout
 * helpers derive positions from the current screen size, so init and rendering place things the
 * same way. Leaving the screen releases the preview texture.
 */
package net.brarevio.typing;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.lwjgl.util.tinyfd.TinyFileDialogs;

final class BackgroundSettingsScreen extends Screen {
    /**
     * Colors are ARGB ints with a fully opaque alpha byte.
     */
    private static final int WHITE = 0xFFF2F2F2;
    private static final int GRAY = 0xFFAAAAAA;
    private static final int ORANGE = 0xFFFFAE57;

    private final Screen parent;
    /**
     * One texture under a fixed identifier; each load replaces the previous image.
     */
    private final LocalImageTexture preview = new LocalImageTexture("background_preview");
    /**
     * Index into TypingMediaSettings.backgroundPaths(); forced to 0 when that list is empty.
     */
    private int selectedIndex;
    /**
     * Status line drawn at the bottom; it stays empty until an action sets it.
     */
    private String message = "";

    BackgroundSettingsScreen(final Screen parent) {
        super(Component.literal("背景画像設定"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        final int center = this.width / 2;
        final int top = this.topButtonY();
        final int previewBottom = this.previewY() + this.previewHeight();
        // Rows sit 24 px below the preview but are capped near the bottom edge. For example, at
        // height 240: top 36, preview 72..132, actionTop = min(182, 156) = 156, and lowerTop =
        // min(208, 180) = 180.
        final int actionTop = Math.min(this.height - 58, previewBottom + 24);
        final int lowerTop = Math.min(this.height - 32, actionTop + 24);

        this.addRenderableWidget(Button.builder(Component.literal("画像を選択"), button -> this.selectFiles())
                .bounds(center - 155, top, 100, 20)
                .build());
        // A button's text is fixed when it is built, so the label is recomputed after each toggle.
        this.addRenderableWidget(Button.builder(this.modeLabel(), button -> {
            TypingMediaSettings.get().toggleBackgroundMode();
            button.setMessage(this.modeLabel());
        }).bounds(center - 50, top, 100, 20)
                .build());
        this.addRenderableWidget(Button.builder(this.scaleLabel(), button -> {
            TypingMediaSettings.get().toggleStretchBackground();
            button.setMessage(this.scaleLabel());
        }).bounds(center + 55, top, 100, 20)
                .build());

        this.addRenderableWidget(Button.builder(Component.literal("前の画像"), button -> this.select(-1))
                .bounds(center - 155, actionTop, 75, 20)
                .build());
        this.addRenderableWidget(Button.builder(Component.literal("次の画像"), button -> this.select(1))
                .bounds(center - 76, actionTop, 75, 20)
                .build());
        this.addRenderableWidget(Button.builder(Component.literal("順番を前へ"), button -> this.move(-1))
                .bounds(center + 3, actionTop, 75, 20)
                .build());
        this.addRenderableWidget(Button.builder(Component.literal("順番を後へ"), button -> this.move(1))
                .bounds(center + 82, actionTop, 75, 20)
                .build());

        this.addRenderableWidget(Button.builder(Component.literal("この画像を削除"), button -> this.removeSelected())
                .bounds(center - 155, lowerTop, 100, 20)
                .build());
        this.addRenderableWidget(Button.builder(Component.literal("すべて削除"), button -> this.clearAll())
                .bounds(center - 50, lowerTop, 100, 20)
                .build());
        this.addRenderableWidget(
                Button.builder(Component.literal("戻る"), button -> this.minecraft.setScreen(this.parent))
                        .bounds(center + 55, lowerTop, 100, 20)
                        .build());

        // Init also runs again on resize, so the cursor is clamped to the current list before
        // paths.get is used in loadPreview.
        this.normalizeSelection();
        this.loadPreview();
    }

    private int topButtonY() {
        // One eighth of the height, clamped to 36..52; for example, height 480 gives 60, which
        // becomes 52.
        return Math.max(36, Math.min(52, this.height / 8));
    }

    private int previewY() {
        return this.topButtonY() + 36;
    }

    private int previewWidth() {
        // Screen width minus a 40 px margin, clamped to 120..240.
        return Math.min(240, Math.max(120, this.width - 40));
    }

    private int previewHeight() {
        return Math.min(90, Math.max(44, this.height / 4));
    }

    private void selectFiles() {
        // Multiple selection is on; the dialog returns null on cancel and joins several chosen
        // paths with '|'.
        final String selected = TinyFileDialogs.tinyfd_openFileDialog("背景画像を選択", "", null, "画像ファイル", true);
        if (selected == null || selected.isBlank()) {
            return;
        }

        // The pipe is escaped because split takes a regex; only names ending in .png, .jpg or
        // .jpeg survive.
        final List<String> paths = Arrays.stream(selected.split("\\|")).filter(this::isSupportedImage).toList();
        final TypingMediaSettings settings = TypingMediaSettings.get();
        settings.addBackgrounds(paths);
        // The cursor jumps to the last entry of the updated list; an empty list gives 0.
        this.selectedIndex = Math.max(0, settings.backgroundPaths().size() - 1);
        this.loadPreview();
        // The count reported is the number of accepted paths from this dialog, not the list size.
        this.message = paths.isEmpty() ? "PNGまたはJPGを選択してください" : paths.size() + "枚追加しました";
    }

    private void select(final int direction) {
        final int size = TypingMediaSettings.get().backgroundPaths().size();
        if (size == 0) {
            return;
        }
        // floorMod wraps both ways: index 0 with direction -1 and size 3 gives 2.
        this.selectedIndex = Math.floorMod(this.selectedIndex + direction, size);
        this.loadPreview();
    }

    private void move(final int direction) {
        // The cursor takes whatever index moveBackground returns.
        this.selectedIndex = TypingMediaSettings.get().moveBackground(this.selectedIndex, direction);
        this.loadPreview();
    }

    private void removeSelected() {
        TypingMediaSettings.get().removeBackground(this.selectedIndex);
        // Removing the last entry can leave the cursor one past the end. For example, removing
        // index 2 of 3 leaves size 2, and the cursor clamps to 1.
        this.normalizeSelection();
        this.loadPreview();
    }

    private void clearAll() {
        TypingMediaSettings.get().clearBackgrounds();
        this.selectedIndex = 0;
        this.loadPreview();
        this.message = "背景画像をすべて削除しました";
    }

    private void normalizeSelection() {
        final int size = TypingMediaSettings.get().backgroundPaths().size();
        this.selectedIndex = size == 0 ? 0 : Math.clamp(this.selectedIndex, 0, size - 1);
    }

    private void loadPreview() {
        // Released first, so an empty list or a failed load leaves the placeholder showing.
        this.preview.release();
        final List<String> paths = TypingMediaSettings.get().backgroundPaths();
        if (paths.isEmpty()) {
            return;
        }
        this.preview.load(paths.get(this.selectedIndex));
    }

    private boolean isSupportedImage(final String path) {
        final String lower = path.toLowerCase();
        return lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg");
    }

    private Component modeLabel() {
        return Component.literal("順番  "
                + (TypingMediaSettings.get().randomBackground() ? "ランダム" : "登録順"));
    }

    private Component scaleLabel() {
        return Component.literal(TypingMediaSettings.get().stretchBackground() ? "画像  引き伸ばし" : "画像  比率維持");
    }

    @Override
    public void extractRenderState(final GuiGraphicsExtractor graphics, final int mouseX,
            final int mouseY, final float delta) {
        // The translucent backdrop and text are drawn before super, so the buttons end up on top.
        graphics.fill(0, 0, this.width, this.height, 0xE0202630);
        graphics.centeredText(this.font, "背景画像設定", this.width / 2, 15, ORANGE);

        final List<String> paths = TypingMediaSettings.get().backgroundPaths();
        // Shown 1-based, for example "1 / 3" when the cursor is 0.
        final String count = paths.isEmpty() ? "登録画像なし" : this.selectedIndex + 1 + " / " + paths.size();
        graphics.centeredText(this.font, count, this.width / 2, 31, WHITE);

        final int previewWidth = this.previewWidth();
        final int previewHeight = this.previewHeight();
        final int previewX = this.width / 2 - previewWidth / 2;
        final int previewY = this.previewY();
        if (this.preview.loaded()) {
            this.preview.draw(graphics, previewX, previewY, previewWidth, previewHeight,
                    TypingMediaSettings.get().stretchBackground());

            // loaded() is true only after a successful load of the selected entry, so the list is
            // non-empty here.
            final String name = Path.of(paths.get(this.selectedIndex)).getFileName().toString();
            graphics.centeredText(this.font, name, this.width / 2, previewY + previewHeight + 7, WHITE);
        } else {
            graphics.fill(previewX, previewY, previewX + previewWidth, previewY + previewHeight, 0xFF111318);
            graphics.centeredText(this.font, "プレビューなし", this.width / 2, previewY + previewHeight / 2 - 4, GRAY);
        }
        graphics.centeredText(this.font, this.message, this.width / 2, this.height - 14, GRAY);
        super.extractRenderState(graphics, mouseX, mouseY, delta);
    }

    @Override
    public void onClose() {
        // Escape returns to the parent screen instead of closing the menu stack.
        this.minecraft.setScreen(this.parent);
    }

    @Override
    public void removed() {
        // Frees the registered preview texture when this screen is replaced.
        this.preview.release();
        super.removed();
    }
}
