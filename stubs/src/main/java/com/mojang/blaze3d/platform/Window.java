// Stand-in for Minecraft's Blaze3D's com.mojang.blaze3d.platform.Window: only what CopainMods uses (no real window).
package com.mojang.blaze3d.platform;

public class Window {
    private final int width;
    private final int height;
    private double guiScale = 2;
    private String title = "";

    public Window(int width, int height) { this.width = width; this.height = height; }

    /**
     * Only stored here; Minecraft's Window sets the GLFW window title.
     */
    public void setTitle(String title) { this.title = title; }
    public String getTitle() { return title; }
    public void setGuiScale(double scale) { guiScale = scale; }
    public int getGuiScaledWidth() { return (int) Math.ceil(width / guiScale); }
    public int getGuiScaledHeight() { return (int) Math.ceil(height / guiScale); }
}
