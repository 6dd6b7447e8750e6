// Stand-in for Minecraft (host program, not served by any reachable registry): only what SyvaVex calls.
package net.minecraft.client.gui;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/** Text through java.awt; "§x" colour codes work as in the game and take no width. */
public class Font {
    private static final int[] CODES = {0x000000, 0x0000AA, 0x00AA00, 0x00AAAA, 0xAA0000, 0xAA00AA, 0xFFAA00, 0xAAAAAA,
                                        0x555555, 0x5555FF, 0x55FF55, 0x55FFFF, 0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF};
    public final int lineHeight = 9;
    private final java.awt.Font awt = new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 8);
    private final FontMetrics metrics;

    public Font() {
        Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        metrics = g.getFontMetrics(awt);
        g.dispose();
    }

    public int width(String s) { return metrics.stringWidth(strip(s)); }

    /** The text without its "§x" codes. */
    static String strip(String s) { return s.replaceAll("§.", ""); }

    void draw(Graphics2D g, String s, int x, int y, int argb) {
        g.setFont(awt);
        int alpha = argb & 0xFF000000, cx = x;
        Color color = new Color(argb, true);
        for (String part : s.split("(?=§)")) {
            if (part.startsWith("§") && part.length() > 1) {
                int code = Character.digit(part.charAt(1), 16);
                // Non-hex codes such as §l restore the base colour here; the game keeps the colour
                // and styles instead.
                color = new Color(alpha | (code >= 0 ? CODES[code] : argb & 0xFFFFFF), true);
                part = part.substring(2);
            }
            g.setColor(color);
            g.drawString(part, cx, y + metrics.getAscent() - 1);
            cx += metrics.stringWidth(part);
        }
    }
}
