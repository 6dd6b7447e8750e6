// Stand-in for Minecraft (host program, not served by any reachable registry): only what SyvaVex calls.
package net.minecraft.client.gui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2fStack;

/**
 * Paints one GUI frame onto a BufferedImage of the GUI-scaled size (fills, text, clip, textures
 * through the pose), so that a frame can be saved as PNG. Not a renderer: no OpenGL.
 */
public class GuiGraphicsExtractor {
    /** Text drawn in this frame, where it was drawn: lets a caller find a label on screen. */
    public record DrawnText(String text, int x, int y, int width) {}

    private final Graphics2D g;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final Deque<Rectangle> scissor = new ArrayDeque<>();
    private final List<DrawnText> texts = new ArrayList<>();

    public GuiGraphicsExtractor(BufferedImage target) { g = target.createGraphics(); }

    public Matrix3x2fStack pose() { return pose; }
    public List<DrawnText> texts() { return texts; }

    private void applyPose() {
        g.setTransform(new AffineTransform(pose.m00(), pose.m01(), pose.m10(), pose.m11(), pose.m20(), pose.m21()));
    }

    public void fill(int x1, int y1, int x2, int y2, int argb) {
        applyPose();
        g.setColor(new Color(argb, true));
        g.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    public void text(Font font, String s, int x, int y, int argb, boolean shadow) {
        // As in the game, fully transparent text is not drawn
        if ((argb >>> 24) == 0 || s == null) return;
        applyPose();
        if (shadow) font.draw(g, s, x + 1, y + 1, (argb & 0xFF000000) | ((argb & 0xFCFCFC) >> 2));
        font.draw(g, s, x, y, argb);
        texts.add(new DrawnText(Font.strip(s), x, y, font.width(s)));
    }

    public void textWithWordWrap(Font font, Component text, int x, int y, int width, int argb) {
        String line = "";
        for (String word : text.getString().split(" ")) {
            String next = line.isEmpty() ? word : line + " " + word;
            if (!line.isEmpty() && font.width(next) > width) {
                text(font, line, x, y, argb, false);
                y += font.lineHeight;
                next = word;
            }
            line = next;
        }
        text(font, line, x, y, argb, false);
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
        Rectangle r = new Rectangle(x1, y1, Math.max(0, x2 - x1), Math.max(0, y2 - y1));
        if (!scissor.isEmpty()) r = r.intersection(scissor.peek());
        scissor.push(r);
        // Unlike the game, the clip ignores the current pose.
        g.setTransform(new AffineTransform());
        g.setClip(r);
    }

    public void disableScissor() {
        // An unmatched pop throws NoSuchElementException here; the game throws
        // IllegalStateException.
        scissor.pop();
        g.setTransform(new AffineTransform());
        g.setClip(scissor.peek());
    }

    public void blit(String pipeline, Identifier texture, int x, int y, float u, float v,
                     int w, int h, int texW, int texH) {
        DynamicTexture t = Minecraft.getInstance().getTextureManager().getTexture(texture);
        if (t == null || t.image() == null) return;
        applyPose();
        // Pipeline, texW and texH are ignored; u and v are pixels of the image itself.
        g.drawImage(t.image(), x, y, x + w, y + h, (int) u, (int) v, (int) u + w, (int) v + h, null);
    }
}
