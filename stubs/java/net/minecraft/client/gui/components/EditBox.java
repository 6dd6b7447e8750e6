// Stand-in for Minecraft (host program, not served by any reachable registry): only what SyvaVex calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/** A one-line text field: typing, Backspace, Ctrl+V, hint while empty and unfocused. */
public class EditBox {
    private final Font font;
    private int x, y, width;
    private final int height;
    private String value = "";
    private int maxLength = 32;
    private Component hint;
    private boolean bordered = true, visible = true, focused;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        this.font = font; this.x = x; this.y = y; this.width = width; this.height = height;
    }

    public void setMaxLength(int max) { maxLength = max; if (value.length() > max) value = value.substring(0, max); }
    public void setHint(Component hint) { this.hint = hint; }
    public void setBordered(boolean bordered) { this.bordered = bordered; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public void setValue(String v) { value = v.length() > maxLength ? v.substring(0, maxLength) : v; }
    public String getValue() { return value; }
    public void setX(int x) { this.x = x; }
    public void setY(int y) { this.y = y; }
    public void setWidth(int width) { this.width = width; }
    public boolean isFocused() { return focused; }
    public void setFocused(boolean focused) { this.focused = focused; }

    public boolean mouseClicked(MouseButtonEvent ev, boolean doubleClick) {
        return visible && ev.x() >= x && ev.x() < x + width && ev.y() >= y && ev.y() < y + height;
    }

    /**
     * Unlike the game's EditBox, which keeps a cursor and a selection, this stub edits only at the
     * end: Backspace drops the last character, and typing and Ctrl+V paste both append.
     */
    public boolean keyPressed(KeyEvent ev) {
        if (!visible || !focused) return false;
        if (ev.key() == GLFW.GLFW_KEY_BACKSPACE) {
            if (!value.isEmpty()) value = value.substring(0, value.length() - 1);
            return true;
        }
        if (ev.key() == GLFW.GLFW_KEY_V && (ev.modifiers() & GLFW.GLFW_MOD_CONTROL) != 0) {
            String clip = GLFW.glfwGetClipboardString(GLFW.glfwGetCurrentContext());
            if (clip != null) setValue(value + clip.replaceAll("[\\r\\n]", ""));
            return true;
        }
        return false;
    }

    public boolean charTyped(char c) {
        if (!visible || !focused || c < ' ') return false;
        if (value.length() < maxLength) value += c;
        return true;
    }

    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float partialTick) {
        if (!visible) return;
        if (bordered) {
            g.fill(x - 1, y - 1, x + width + 1, y + height + 1, focused ? 0xFFFFFFFF : 0xFFA0A0A0);
            g.fill(x, y, x + width, y + height, 0xFF000000);
        }
        int ty = y + (height - 8) / 2;
        if (value.isEmpty() && !focused && hint != null) g.text(font, hint.getString(), x + 4, ty, 0xFF707070, false);
        else g.text(font, value + (focused ? "_" : ""), x + 4, ty, 0xFFE0E0E0, false);
    }
}
