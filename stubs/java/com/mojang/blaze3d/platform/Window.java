// Stand-in for Minecraft (host program, not served by any reachable registry): only what SyvaVex calls.
package com.mojang.blaze3d.platform;

public class Window {
    /** The GLFW window; the mod reads it by reflection when no GL context is current. */
    public final long handle;
    /**
     * Size and scale are fixed here, while the game's window follows resizes.
     */
    private final int width, height;
    private final double guiScale;

    public Window(long handle, int width, int height, double guiScale) {
        this.handle = handle; this.width = width; this.height = height; this.guiScale = guiScale;
    }

    public int getGuiScaledWidth()  { return (int) Math.ceil(width / guiScale); }
    public int getGuiScaledHeight() { return (int) Math.ceil(height / guiScale); }
    public double getGuiScale()     { return guiScale; }
}
