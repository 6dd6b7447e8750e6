// Stand-in for Minecraft (host program, not served by any reachable registry): only what SyvaVex calls.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/** Default behaviour: widgets drawn, a click focuses the box under it, keys and typing go to it, Esc closes. */
public abstract class Screen {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width, height;
    private final List<EditBox> widgets = new ArrayList<>();
    private EditBox focused;

    protected Screen(Component title) { this.title = title; }

    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft; this.font = minecraft.font; this.width = width; this.height = height;
        widgets.clear(); focused = null;
        init();
    }

    protected void init() {}
    public void tick() {}
    public boolean isPauseScreen() { return true; }

    protected <T extends EditBox> T addRenderableWidget(T widget) { widgets.add(widget); return widget; }

    public void setFocused(EditBox box) {
        if (focused != null) focused.setFocused(false);
        focused = box;
        if (box != null) box.setFocused(true);
    }

    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float partialTick) {
        for (EditBox w : widgets) w.extractRenderState(g, mx, my, partialTick);
    }

    public boolean mouseClicked(MouseButtonEvent ev, boolean doubleClick) {
        for (EditBox w : widgets) if (w.mouseClicked(ev, doubleClick)) { setFocused(w); return true; }
        return false;
    }

    /**
     * These do nothing in this stub, while the game's Screen passes releases, drags and scrolls on
     * to its child widgets.
     */
    public boolean mouseReleased(MouseButtonEvent ev) { return false; }
    public boolean mouseDragged(MouseButtonEvent ev, double dx, double dy) { return false; }
    public boolean mouseScrolled(double mx, double my, double dx, double dy) { return false; }

    /**
     * Escape always closes here, whereas the game's Screen first checks shouldCloseOnEsc and also
     * moves focus with Tab and the arrow keys.
     */
    public boolean keyPressed(KeyEvent ev) {
        if (ev.key() == GLFW.GLFW_KEY_ESCAPE) { onClose(); return true; }
        return focused != null && focused.keyPressed(ev);
    }

    public boolean charTyped(char c) { return focused != null && focused.charTyped(c); }

    public void onClose() { minecraft.gui.setScreen(null); }
}
