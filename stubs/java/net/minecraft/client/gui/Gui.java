// Stand-in for Minecraft (host program, not served by any reachable registry): only what SyvaVex calls.
package net.minecraft.client.gui;

import com.mojang.blaze3d.platform.Window;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public class Gui {
    private final Minecraft minecraft;
    private volatile Screen screen;

    public Gui(Minecraft minecraft) { this.minecraft = minecraft; }

    public Screen screen() { return screen; }

    /** null goes back to the world. */
    public void setScreen(Screen next) {
        // The old screen gets no removed() call here, unlike the game.
        screen = next;
        if (next == null) return;
        Window w = minecraft.getWindow();
        next.init(minecraft, w.getGuiScaledWidth(), w.getGuiScaledHeight());
        for (ScreenEvents.AfterInit l : ScreenEvents.AFTER_INIT.listeners())
            l.afterInit(minecraft, next, w.getGuiScaledWidth(), w.getGuiScaledHeight());
    }
}
