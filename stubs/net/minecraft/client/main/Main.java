// Stand-in for Minecraft's net.minecraft.client.main.Main: opens a Swing window, loads the mods through their
// fabric.mod.json as Fabric does, and runs the client loop at 20 ticks a second until the window closes.
package net.minecraft.client.main;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

import org.lwjgl.glfw.GLFW;

/**
 * Swing listeners queue input that the loop runs on its own thread before each tick, so the client
 * sees events only between ticks; each tick's render is shown as an image stretched to the panel.
 */
public final class Main {
    private static volatile BufferedImage shown;

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        FabricLoader.getInstance().loadClientMods();
        Minecraft minecraft = Minecraft.getInstance();
        // Input from the window runs on the client thread, between ticks.
        Queue<Runnable> input = new ConcurrentLinkedQueue<>();
        JPanel panel = new JPanel() {
            @Override
            protected void paintComponent(Graphics graphics) {
                graphics.drawImage(shown, 0, 0, getWidth(), getHeight(), null);
            }
        };
        panel.setPreferredSize(new Dimension(Minecraft.WINDOW_WIDTH, Minecraft.WINDOW_HEIGHT));
        panel.setFocusable(true);
        panel.setFocusTraversalKeysEnabled(false);
        panel.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent event) {
                int key = glfwKey(event.getKeyCode());
                input.add(() -> minecraft.pressKey(key));
            }

            @Override
            public void keyTyped(KeyEvent event) {
                char typed = event.getKeyChar();
                if (typed != KeyEvent.CHAR_UNDEFINED && !Character.isISOControl(typed)) {
                    input.add(() -> minecraft.typeCharacter(typed));
                }
            }
        });
        MouseAdapter mouse = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent event) {
                panel.requestFocusInWindow();
                // Only the left button is forwarded, with no release, drag or scroll events,
                // unlike Minecraft's GLFW input.
                if (event.getButton() == MouseEvent.BUTTON1) {
                    double x = guiX(panel, event), y = guiY(panel, event);
                    input.add(() -> minecraft.click(x, y));
                }
            }

            @Override
            public void mouseMoved(MouseEvent event) {
                double x = guiX(panel, event), y = guiY(panel, event);
                input.add(() -> minecraft.moveMouse(x, y));
            }
        };
        panel.addMouseListener(mouse);
        panel.addMouseMotionListener(mouse);
        JFrame frame = new JFrame("Minecraft (BrareVio Typing stand-in)");
        SwingUtilities.invokeAndWait(() -> {
            frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            frame.add(panel);
            frame.pack();
            frame.setVisible(true);
            panel.requestFocusInWindow();
        });
        while (frame.isDisplayable()) {
            long next = System.nanoTime() + 50_000_000L;
            for (Runnable event; (event = input.poll()) != null; ) {
                event.run();
            }
            minecraft.tick();
            shown = minecraft.render();
            panel.repaint();
            Thread.sleep(Math.max(0L, (next - System.nanoTime()) / 1_000_000L));
        }
        System.exit(0);
    }

    private static double guiX(JPanel panel, MouseEvent event) {
        return event.getX() * (double) Minecraft.WINDOW_WIDTH / panel.getWidth() / Minecraft.GUI_SCALE;
    }

    private static double guiY(JPanel panel, MouseEvent event) {
        return event.getY() * (double) Minecraft.WINDOW_HEIGHT / panel.getHeight() / Minecraft.GUI_SCALE;
    }

    private static int glfwKey(int awtKey) {
        // Keys other than these four keep their AWT codes, so the arrow keys, for example, do not
        // arrive with their GLFW codes.
        return switch (awtKey) {
            case KeyEvent.VK_ESCAPE -> GLFW.GLFW_KEY_ESCAPE;
            case KeyEvent.VK_ENTER -> GLFW.GLFW_KEY_ENTER;
            case KeyEvent.VK_BACK_SPACE -> GLFW.GLFW_KEY_BACKSPACE;
            case KeyEvent.VK_TAB -> GLFW.GLFW_KEY_TAB;
            default -> awtKey; // letters, digits and space share their codes
        };
    }
}
