// Stand-in for Minecraft (host program, not served by any reachable registry): only what SyvaVex calls.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/** The way into the world: the "Singleplayer" button or Enter. */
public class TitleScreen extends Screen {
    public TitleScreen() { super(Component.literal("Minecraft")); }

    private boolean overPlay(double mx, double my) {
        return mx >= width / 2 - 100 && mx < width / 2 + 100 && my >= height / 2 && my < height / 2 + 20;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float partialTick) {
        g.fill(0, 0, width, height, 0xFF1E2A38);
        String t = "MINECRAFT (host stand-in)";
        g.text(font, t, (width - font.width(t)) / 2, height / 4, 0xFFFFFFFF, true);
        g.fill(width / 2 - 100, height / 2, width / 2 + 100, height / 2 + 20, overPlay(mx, my) ? 0xFF8080A0 : 0xFF606070);
        g.text(font, "Singleplayer", (width - font.width("Singleplayer")) / 2, height / 2 + 6, 0xFFFFFFFF, true);
        super.extractRenderState(g, mx, my, partialTick);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent ev, boolean doubleClick) {
        // In the game, Singleplayer opens the world list; here a click on it, or Enter, just
        // closes the screen and goes straight to the world.
        if (overPlay(ev.x(), ev.y())) { onClose(); return true; }
        return super.mouseClicked(ev, doubleClick);
    }

    @Override
    public boolean keyPressed(KeyEvent ev) {
        if (ev.key() == GLFW.GLFW_KEY_ENTER) { onClose(); return true; }
        return false;
    }
}
