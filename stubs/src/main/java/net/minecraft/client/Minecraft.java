// Stand-in for the game client (Minecraft): the members the mod calls, plus runTasks for the host loop.
package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;

public class Minecraft {

    private static Minecraft instance;

    public final Font font = new Font();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    /** The session user. The game has no setter for it. */
    private final User user;
    public Screen screen;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public Minecraft(User user) {
        this.user = user;
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public User getUser() {
        return user;
    }

    /** Shows a screen; null shows the title screen. Fires ScreenEvents.AFTER_INIT after its init. */
    public void setScreen(Screen next) {
        if (next == null) next = new TitleScreen();
        screen = next;
        next.init(this, 427, 240);
        ScreenEvents.AFTER_INIT.invoker().afterInit(this, next, next.width, next.height);
    }

    /** Queues work for the client thread. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs the queued work; the host calls it on the client thread. */
    public void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }
}
