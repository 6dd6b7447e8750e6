// Stand-in for Minecraft (host program, not served by any reachable registry): only what SyvaVex calls.
package net.minecraft.network.chat;

public record Component(String getString) {
    public static Component literal(String text) { return new Component(text); }
}
