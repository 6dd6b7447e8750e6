// Stand-in for Fabric API (host program, not served by any reachable registry): only what SyvaVex calls.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import net.minecraft.resources.Identifier;

public final class VanillaHudElements {
    private VanillaHudElements() {}
    public static final Identifier CHAT = Identifier.fromNamespaceAndPath("minecraft", "chat");
}
