/*
 * Plays the first EASY question so it enters the word book, then finds it by its label on the
 * word-book practice screen, practises it twice and checks the show count. A second test switches
 * the sort order and checks that the listed readings rise in length.
 */
package net.brarevio.typing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.client.gui.components.AbstractWidget;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** J5: an idiom typed to the end joins the word book, which lists it with its show count and practises it. */
class WordBookTest {
    @Test
    void typedIdiomIsListedAndPractisedInALoop() {
        StandIn.openMenu();
        StandIn.click("EASY");
        List<String> texts = StandIn.screen();
        int counter = texts.indexOf("タイピング  EASY  1 / 10");
        String sentence = texts.get(counter + 1);
        String reading = texts.get(counter + 2);
        StandIn.type(StandIn.romaji());
        StandIn.press(GLFW.GLFW_KEY_ESCAPE);
        StandIn.click("単語帳プラクティス");

        // The count is read after the round, so the label built from it matches what the list
        // shows.
        long shown = TypingProgress.get().questionPresentationCount(new DiscoveredWord(sentence, reading));
        String label = "[" + shown + "回] " + sentence + "  [" + reading + "]";
        // The idiom may be on a later page, so up to five pages are turned until its label
        // appears; if it never does, StandIn.click fails the test.
        for (int page = 0; page < 5 && StandIn.MC.screen.children().stream()
                .noneMatch(widget -> label.equals(widget.getMessage().getString())); page++) {
            StandIn.click("次ページ");
        }
        StandIn.click(label);
        for (int loop = 1; loop <= 2; loop++) {
            List<String> practice = StandIn.screen();
            assertEquals(sentence, practice.get(practice.indexOf("単語帳プラクティス  " + loop) + 1));
            StandIn.type(StandIn.romaji());
        }
        // Each loop shows the idiom again, and after the second is typed a third showing has been
        // counted.
        assertEquals(shown + 3, TypingProgress.get().questionPresentationCount(new DiscoveredWord(sentence, reading)));
    }

    @Test
    void sortByLengthOrdersTheBook() {
        StandIn.openMenu();
        StandIn.click("単語帳プラクティス");
        // The label names the current order, and clicking it switches to length order, as the
        // label checked below shows.
        StandIn.click("並び順 発見順");
        // Takes the reading between the last '[' and the closing ']'; for example, "[うでがなる]" gives
        // length 5.
        List<Integer> lengths = StandIn.MC.screen.children().stream()
                .map(AbstractWidget::getMessage)
                .map(message -> message.getString())
                .filter(label -> label.endsWith("]"))
                .map(label -> label.substring(label.lastIndexOf('[') + 1, label.length() - 1).length())
                .toList();
        assertTrue(StandIn.screen().contains("並び順 文字数↑"));
        // The list must equal its own sorted copy, so the book is in ascending reading length.
        assertEquals(lengths.stream().sorted().toList(), lengths);
    }
}
