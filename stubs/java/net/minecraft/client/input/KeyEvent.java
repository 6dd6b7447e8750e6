// Stand-in for Minecraft (host program, not served by any reachable registry): only what SyvaVex calls.
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {}
