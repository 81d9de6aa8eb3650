// Stand-in for Minecraft's com.mojang.blaze3d.platform.InputConstants: only the key type the mod names.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    private InputConstants() {
    }

    public enum Type {
        KEYSYM
    }
}
