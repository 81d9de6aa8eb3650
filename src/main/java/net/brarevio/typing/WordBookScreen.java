/*
 * Shows the player's discovered words from TypingProgress as a paged grid of buttons, and clicking
 * one opens a practice TypingGameScreen for that single word. The page index and sort mode are
 * kept in fields. Each change to them calls rebuildWidgets, which runs init again, re-sorts the
 * words and lays out only the current page. Rendering reads the word count again each frame for
 * the header.
 */
package net.brarevio.typing;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class WordBookScreen extends Screen {
    private static final int WHITE = 0xFFF2F2F2;
    private static final int ORANGE = 0xFFFFAE57;

    private final Screen parent;
    private final boolean soundEnabled;
    private final TypingTextSize textSize;
    /**
     * Zero-based page index, shown to the player as page + 1.
     */
    private int page;
    private WordSort sort = WordSort.DISCOVERED;

    WordBookScreen(Screen parent, boolean soundEnabled, TypingTextSize textSize) {
        super(Component.literal("単語帳プラクティス"));
        this.parent = parent;
        this.soundEnabled = soundEnabled;
        this.textSize = textSize;
    }

    @Override
    protected void init() {
        List<DiscoveredWord> words = sortedWords();
        int columns = columns();
        int pageSize = pageSize();
        int start = page * pageSize;
        // With width 500 there are two columns, each min(200, 215) = 200 wide, so totalWidth is
        // 410 and baseX is 250 - 205 = 45.
        int buttonWidth = columns == 1 ? Math.min(300, width - 40) : Math.min(200, (width - 70) / 2);
        int gap = 10;
        int totalWidth = columns * buttonWidth + (columns - 1) * gap;
        int baseX = width / 2 - totalWidth / 2;
        // At least 48 so the first row sits below the title at y 18 and the count line at y 35.
        int baseY = Math.max(48, height / 7);

        // Stops at the page size or at the end of the list, whichever comes first, so the last
        // page can be partly filled.
        for (int index = 0; index < pageSize && start + index < words.size(); index++) {
            DiscoveredWord word = words.get(start + index);
            long presentationCount = TypingProgress.get().questionPresentationCount(word);
            int column = index % columns;
            int row = index / columns;
            int x = baseX + column * (buttonWidth + gap);
            int y = baseY + row * 24;
            // Two-column buttons are narrower, so their labels are cut to 24 characters instead of
            // 34.
            String label = shorten(
                    "[" + presentationCount + "回] " + word.sentence() + "  [" + word.reading() + "]",
                    columns == 1 ? 34 : 24
            );
            addRenderableWidget(Button.builder(
                    Component.literal(label),
                    button -> minecraft.setScreen(
                            TypingGameScreen.practice(word.toQuestion(), soundEnabled, textSize)
                    )
            ).bounds(x, y, buttonWidth, 20).build());
        }

        addRenderableWidget(Button.builder(Component.literal("前ページ"), button -> {
            changePage(-1);
        }).bounds(width / 2 - 155, height - 38, 100, 20).build());
        addRenderableWidget(Button.builder(Component.literal("戻る"), button -> {
            minecraft.setScreen(parent);
        }).bounds(width / 2 - 50, height - 38, 100, 20).build());
        addRenderableWidget(Button.builder(Component.literal("次ページ"), button -> {
            changePage(1);
        }).bounds(width / 2 + 55, height - 38, 100, 20).build());
        addRenderableWidget(Button.builder(
                Component.literal("並び順 " + sort.label),
                button -> cycleSort()
        ).bounds(width / 2 - 70, height - 62, 140, 20).build());
    }

    private void changePage(int direction) {
        // Rounds up, so 17 words with a page size of 6 give (17 + 5) / 6 = 3 pages. Math.max keeps
        // the count at 1 when no words exist, which keeps floorMod's divisor nonzero. floorMod
        // wraps from the first page back to the last.
        int pageCount = Math.max(1, (sortedWords().size() + pageSize() - 1) / pageSize());
        page = Math.floorMod(page + direction, pageCount);
        rebuildWidgets();
    }

    private void cycleSort() {
        sort = sort.next();
        // Starts again at the first page because the new order puts different words on each page.
        page = 0;
        rebuildWidgets();
    }

    private List<DiscoveredWord> sortedWords() {
        TypingProgress progress = TypingProgress.get();
        // Sorts a copy, so the DISCOVERED case returns the words in the order progress supplies
        // them.
        List<DiscoveredWord> words = new ArrayList<>(progress.discoveredWords());
        // Counts code points so a surrogate pair counts as one character, and equal lengths fall
        // back to reading order.
        Comparator<DiscoveredWord> byLength = Comparator
                .comparingInt((DiscoveredWord word) ->
                        word.reading().codePointCount(0, word.reading().length())
                )
                .thenComparing(DiscoveredWord::reading);
        // Equal counts fall back to reading order; reversed() reverses that tie-break too.
        Comparator<DiscoveredWord> byPresentations = Comparator
                .comparingLong(progress::questionPresentationCount)
                .thenComparing(DiscoveredWord::reading);

        switch (sort) {
            case LENGTH_ASC -> words.sort(byLength);
            case LENGTH_DESC -> words.sort(byLength.reversed());
            case READING -> words.sort(Comparator.comparing(DiscoveredWord::reading));
            case PRESENTATIONS_ASC -> words.sort(byPresentations);
            case PRESENTATIONS_DESC -> words.sort(byPresentations.reversed());
            case DISCOVERED -> {
            }
        }
        return words;
    }

    @Override
    public void extractRenderState(
            GuiGraphicsExtractor graphics,
            int mouseX,
            int mouseY,
            float delta
    ) {
        // Drawn before super so the widgets appear on top of the background.
        graphics.fill(0, 0, width, height, 0xF0202630);
        int count = TypingProgress.get().discoveredWords().size();
        int pageCount = Math.max(1, (count + pageSize() - 1) / pageSize());
        graphics.centeredText(font, "単語帳プラクティス", width / 2, 18, ORANGE);
        graphics.centeredText(
                font,
                "発見済み " + count + "語    " + (page + 1) + " / " + pageCount,
                width / 2,
                35,
                WHITE
        );
        super.extractRenderState(graphics, mouseX, mouseY, delta);
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    private int columns() {
        return width >= 430 ? 2 : 1;
    }

    private int rows() {
        // Clamped to 3..8 rows. For example, height 240 gives (240 - 116) / 24 = 5 rows.
        return Math.max(3, Math.min(8, (height - 116) / 24));
    }

    private int pageSize() {
        return columns() * rows();
    }

    private String shorten(String value, int max) {
        // With max 24, a longer label keeps 21 characters plus "...", 24 in total.
        return value.length() <= max ? value : value.substring(0, Math.max(0, max - 3)) + "...";
    }

    private enum WordSort {
        DISCOVERED("発見順"),
        LENGTH_ASC("文字数↑"),
        LENGTH_DESC("文字数↓"),
        READING("読み順"),
        PRESENTATIONS_ASC("出題回数↑"),
        PRESENTATIONS_DESC("出題回数↓");

        private final String label;

        WordSort(String label) {
            this.label = label;
        }

        private WordSort next() {
            WordSort[] values = WordSort.values();
            // Wraps from PRESENTATIONS_DESC back to DISCOVERED.
            return values[(ordinal() + 1) % values.length];
        }
    }
}
