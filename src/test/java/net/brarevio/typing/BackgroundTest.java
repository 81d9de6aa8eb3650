/*
 * Drives the background settings screen from end to end through StandIn. It clears the list,
 * registers two generated images through TypingMediaSettings, and checks the preview's pixels and
 * counter. It then reorders the images, switches stretching off and starts an EASY round to see
 * the image drawn with its ratio kept. Last, it deletes one image and then all of them. The menu
 * and the settings object share state, so each click is checked against a getter of the settings.
 */
package net.brarevio.typing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/** J10: background images chosen, previewed, ordered and removed, and drawn behind the game. */
class BackgroundTest {
    private final TypingMediaSettings settings = TypingMediaSettings.get();

    @Test
    void imagesArePreviewedOrderedDrawnAndRemoved(@TempDir Path folder) throws Exception {
        StandIn.openMenu();
        StandIn.click("背景画像設定");
        StandIn.click("すべて削除");
        // Clearing first makes the counts below exact, whatever earlier tests registered.
        assertTrue(StandIn.screen().contains("登録画像なし"));
        // The file dialog's choice goes to this call.
        this.settings.addBackgrounds(List.of(image(folder, "red.png", Color.RED), image(folder, "blue.jpg", Color.BLUE)));
        // The menu is reopened so that the background screen is built again and lists the newly
        // added images.
        StandIn.openMenu();
        StandIn.click("背景画像設定");
        assertTrue(StandIn.screen().containsAll(List.of("1 / 2", "red.png")));
        assertEquals(Color.RED.getRGB(), StandIn.MC.render().getRGB(960, 266));
        StandIn.click("次の画像");
        assertTrue(StandIn.screen().containsAll(List.of("2 / 2", "blue.jpg")));
        // The second image is a JPEG, and JPEG is lossy, so only its blue channel is checked
        // instead of the exact RGB.
        assertTrue(new Color(StandIn.MC.render().getRGB(960, 266)).getBlue() > 200);
        StandIn.click("順番を前へ");
        assertTrue(this.settings.backgroundPaths().getFirst().endsWith("blue.jpg"));

        // The label shows the current order, so it is clicked only when random order is on, which
        // leaves registration order either way.
        if (this.settings.randomBackground()) {
            StandIn.click("順番  ランダム");
        }
        assertTrue(StandIn.screen().contains("順番  登録順"));
        StandIn.click("画像  引き伸ばし");
        assertFalse(this.settings.stretchBackground());
        StandIn.click("戻る");
        StandIn.click("EASY");
        BufferedImage frame = StandIn.MC.render();
        Color drawn = new Color(frame.getRGB(1400, 800));
        assertTrue(drawn.getRed() > 100 || drawn.getBlue() > 100, drawn.toString());
        Color bar = new Color(frame.getRGB(200, 800));
        // With stretching off, this pixel falls outside the image and must be near black, with the
        // three channels summing to under 30.
        assertTrue(bar.getRed() + bar.getGreen() + bar.getBlue() < 30, "the ratio is kept: " + bar);
        StandIn.press(GLFW.GLFW_KEY_ESCAPE);

        StandIn.click("背景画像設定");
        // Stretching is switched back on so the shared settings are left as they were.
        StandIn.click("画像  比率維持");
        StandIn.click("この画像を削除");
        assertEquals(1, this.settings.backgroundPaths().size());
        StandIn.click("すべて削除");
        assertTrue(this.settings.backgroundPaths().isEmpty());
    }

    /**
     * Writes a 16 by 16 image of one colour, as PNG when the name ends in .png and as JPEG
     * otherwise, and returns its path as a string.
     */
    private static String image(Path folder, String name, Color color) throws Exception {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        Path file = folder.resolve(name);
        ImageIO.write(image, name.endsWith(".png") ? "png" : "jpg", file.toFile());
        return file.toString();
    }
}
