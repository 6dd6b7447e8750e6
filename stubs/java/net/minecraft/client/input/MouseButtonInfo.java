// Stand-in for Minecraft (host program, not served by any reachable registry): only what SyvaVex calls.
package net.minecraft.client.input;

public record MouseButtonInfo(int button, int modifiers) {}
