/*
 * Client entry point: it registers one key mapping, default K, in the mod's own category. At the
 * end of every client tick it drains that key's pending presses and opens TypingSetupScreen only
 * when no other screen is showing.
 */
package net.brarevio.typing;

import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.resources.Identifier;

import org.lwjgl.glfw.GLFW;

public final class BrarevioTypingClient implements ClientModInitializer {
    /**
     * The category is registered once, when the class loads.
     */
    private static final KeyMapping.Category CATEGORY = KeyMapping.Category.register(
            Identifier.fromNamespaceAndPath("brarevio_typing", "main")
    );

    @Override
    public void onInitializeClient() {
        final KeyMapping openKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.brarevio_typing.open",
                InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_K,
                CATEGORY
        ));
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Looping drains every press queued this tick; presses made while a screen is open are
            // discarded.
            while (openKey.consumeClick()) {
                if (client.screen == null) {
                    client.setScreen(new TypingSetupScreen());
                }
            }
        });
    }
}
