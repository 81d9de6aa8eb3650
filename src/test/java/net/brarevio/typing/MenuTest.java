/*
 * Opens the typing menu with K and checks three of its behaviours. Escape must close the menu back
 * to the game. The text size must be saved to the client config file and change how far the
 * question panel reaches. The sound switch is checked by the sounds the client prints while keys
 * are typed.
 */
package net.brarevio.typing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** J1 open the menu, J11 text size, J12 sound effects. */
class MenuTest {
    @Test
    void kOpensTheMenuAndEscReturnsToTheGame() {
        // openMenu returns whatever screen is open after K and one tick.
        assertInstanceOf(TypingSetupScreen.class, StandIn.openMenu());
        assertTrue(StandIn.screen().contains("BrareVio Typing"));
        StandIn.press(GLFW.GLFW_KEY_ESCAPE);
        assertNull(StandIn.MC.screen);
    }

    @Test
    void textSizeIsSavedAndScalesTheQuestionPanel() throws Exception {
        StandIn.openMenu();
        // The size is set directly and the menu reopened, so the first pixel is sampled at SMALL.
        TypingClientSettings.get().setTextSize(TypingTextSize.SMALL);
        StandIn.openMenu();
        int small = panelPixel();
        StandIn.openMenu();
        // The label names the current size, and each click moves up one step, from SMALL to MEDIUM
        // to LARGE.
        StandIn.click("文字サイズ 小");
        StandIn.click("文字サイズ 中");
        assertEquals(TypingTextSize.LARGE, TypingClientSettings.get().textSize());
        Path file = FabricLoader.getInstance().getConfigDir().resolve("brarevio-typing-client.json");
        assertTrue(Files.readString(file).contains("LARGE"));
        // The panel is 100 x scale high: at LARGE it reaches a row that SMALL leaves uncovered.
        assertFalse(small == panelPixel());
    }

    /**
     * Starts an EASY round, samples one pixel of a rendered frame and leaves the round with
     * Escape.
     */
    private static int panelPixel() {
        StandIn.click("EASY");
        int pixel = StandIn.MC.render().getRGB(400, 2 * (67 + 150));
        StandIn.press(GLFW.GLFW_KEY_ESCAPE);
        return pixel;
    }

    @Test
    void soundEffectsFollowTheMenuSwitch() {
        StandIn.openMenu();
        StandIn.click("EASY");
        String romaji = StandIn.romaji();
        // "v" is a wrong key and the first romaji letter is a right one, so one sound of each kind
        // is expected.
        String played = StandIn.printed(() -> StandIn.type("v" + romaji.charAt(0)));
        assertTrue(played.contains("minecraft:entity.villager.no pitch 1.2"), played);
        assertTrue(played.contains("minecraft:ui.button.click pitch 1.8"), played);

        StandIn.openMenu();
        // Clicking the ON label switches sounds off, so the same two keys must then print nothing.
        StandIn.click("効果音 ON");
        StandIn.click("EASY");
        String silent = StandIn.romaji();
        assertEquals("", StandIn.printed(() -> StandIn.type("v" + silent.charAt(0))));
        StandIn.openMenu();
        // Sounds are switched back on for the tests that follow.
        StandIn.click("効果音 OFF");
    }
}
