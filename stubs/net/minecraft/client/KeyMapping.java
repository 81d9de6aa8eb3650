// Stand-in for Minecraft's net.minecraft.client.KeyMapping: counts presses of its key while no screen is open.
package net.minecraft.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.resources.Identifier;

public class KeyMapping {
    /** The mappings registered through KeyMappingHelper. */
    public static final List<KeyMapping> REGISTERED = new CopyOnWriteArrayList<>();

    private final int key;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int key, Category category) {
        // Name, type and category are dropped here; Minecraft's constructor also registers the
        // mapping by its name.
        this.key = key;
    }

    public boolean consumeClick() {
        if (this.clickCount == 0) {
            return false;
        }
        this.clickCount--;
        return true;
    }

    static void click(int key) {
        for (KeyMapping mapping : REGISTERED) {
            if (mapping.key == key) {
                mapping.clickCount++;
            }
        }
    }

    public record Category(Identifier id) {
        public static Category register(Identifier id) {
            return new Category(id);
        }
    }
}
