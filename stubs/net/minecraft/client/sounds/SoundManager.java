// Stand-in for Minecraft's net.minecraft.client.sounds.SoundManager: plays nothing, prints the sound played.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SimpleSoundInstance;

public final class SoundManager {
    public void play(SimpleSoundInstance sound) {
        System.out.printf("[sound] %s pitch %.1f%n", sound.sound().location(), sound.pitch());
    }
}
