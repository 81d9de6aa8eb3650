// Stand-in for Minecraft's net.minecraft.client.renderer.texture.TextureManager: textures by Identifier.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/**
 * Maps identifiers to textures; an unregistered identifier gives null here, where Minecraft loads
 * the texture from resources.
 */
public final class TextureManager {
    private final Map<Identifier, DynamicTexture> textures = new HashMap<>();

    public void register(Identifier identifier, DynamicTexture texture) {
        this.textures.put(identifier, texture);
    }

    public void release(Identifier identifier) {
        this.textures.remove(identifier);
    }

    public DynamicTexture getTexture(Identifier identifier) {
        return this.textures.get(identifier);
    }
}
