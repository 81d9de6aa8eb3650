// Stand-in for Minecraft's net.minecraft.sounds.SoundEvents: the two sounds the mod plays.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

public final class SoundEvents {
    public static final SoundEvent VILLAGER_NO = create("entity.villager.no");
    public static final SoundEvent UI_BUTTON_CLICK = create("ui.button.click");

    private SoundEvents() {
    }

    private static SoundEvent create(String name) {
        return new SoundEvent(Identifier.fromNamespaceAndPath("minecraft", name));
    }
}
