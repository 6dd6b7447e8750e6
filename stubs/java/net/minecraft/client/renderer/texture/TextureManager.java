// Stand-in for Minecraft (host program, not served by any reachable registry): only what SyvaVex calls.
package net.minecraft.client.renderer.texture;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

public class TextureManager {
    private final Map<Identifier, DynamicTexture> textures = new ConcurrentHashMap<>();

    public void register(Identifier id, DynamicTexture texture) { textures.put(id, texture); }
    /**
     * The game's release also closes the texture; this only forgets it.
     */
    public void release(Identifier id) { textures.remove(id); }
    public DynamicTexture getTexture(Identifier id) { return textures.get(id); }
}
