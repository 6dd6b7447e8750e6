// Stand-in for Fabric API (host program, not served by any reachable registry): only what SyvaVex calls.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

/** The stand-in world has no vanilla HUD layers, so "before CHAT" is simply registration order. */
public final class HudElementRegistry {
    private HudElementRegistry() {}
    public interface HudElement { void render(GuiGraphicsExtractor graphics, float tickDelta); }

    private static final List<HudElement> ELEMENTS = new CopyOnWriteArrayList<>();

    public static void attachElementBefore(Identifier before, Identifier id, HudElement element) { ELEMENTS.add(element); }
    public static List<HudElement> elements() { return ELEMENTS; }
}
