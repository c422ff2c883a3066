// Stand-in for Minecraft's net.minecraft.client.Minecraft: only what CopainMods uses (the one local client).
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;

/**
 * Tasks posted from other threads wait until tick runs them; the owning thread is whichever thread
 * first loaded this class.
 */
public class Minecraft implements Executor {
    private static final Minecraft INSTANCE = new Minecraft();
    private final Thread thread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Window window = new Window(1920, 1080);
    public final Font font = new Font();
    public final Options options = new Options();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public LocalPlayer player;
    public ClientLevel level;
    public MultiPlayerGameMode gameMode;
    public Screen screen;

    private Minecraft() { window.setTitle("Minecraft* 1.21.1"); }

    public static Minecraft getInstance() { return INSTANCE; }
    public Window getWindow() { return window; }
    public ClientPacketListener getConnection() { return player == null ? null : player.connection; }

    /**
     * Unlike Minecraft, the old screen is not told it is removed.
     */
    public void setScreen(Screen next) {
        screen = next;
        if (next != null) next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    @Override
    public void execute(Runnable task) {
        if (Thread.currentThread() == thread) task.run();
        else tasks.add(task);
    }

    public void tick() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        if (screen != null) screen.tick();
    }
}
