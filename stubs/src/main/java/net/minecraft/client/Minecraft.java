// Stand-in for Minecraft (net.minecraft), written for DalneTro from the mod's own calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.world.phys.HitResult;

public class Minecraft {
    private static Minecraft instance;

    public final Path gameDirectory;
    public final Options options = new Options();
    public final Gui gui = new Gui();
    public final MouseHandler mouseHandler = new MouseHandler();
    public final GameRenderer gameRenderer = new GameRenderer();
    public LocalPlayer player;
    public ClientLevel level;
    public MultiPlayerGameMode gameMode;
    public Screen screen;
    public HitResult hitResult;
    private final Window window = new Window();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private ClientPacketListener connection;
    private ServerData currentServer;
    private IntegratedServer singleplayerServer;

    public Minecraft(Path gameDirectory) {
        this.gameDirectory = gameDirectory;
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /**
     * This stub only swaps screens; Minecraft's own setScreen also puts up the title screen when
     * given null with no world loaded, and the death screen when the player is dead.
     */
    public void setScreen(Screen newScreen) {
        Screen old = screen;
        screen = newScreen;
        if (old != null) {
            old.removed();
        }
        if (newScreen != null) {
            newScreen.init(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    public Window getWindow() {
        return window;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public ServerData getCurrentServer() {
        return currentServer;
    }

    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    /** Sets (or with nulls clears) the connection and the world identity: a server address or a single-player world. */
    public void setConnection(ClientPacketListener connection, ServerData server, IntegratedServer integratedServer) {
        this.connection = connection;
        this.currentServer = server;
        this.singleplayerServer = integratedServer;
        this.gameMode = connection == null ? null : new MultiPlayerGameMode();
    }

    /** Queued; runs on the client thread at the start of the next tick. */
    public void execute(Runnable task) {
        // Every task is queued here. Minecraft's own execute runs the task at once when it is
        // called on the client thread outside another task, and queues it otherwise.
        tasks.add(task);
    }

    public boolean hasQueuedTasks() {
        return !tasks.isEmpty();
    }

    public void tick() {
        for (int queued = tasks.size(); queued > 0; queued--) {
            tasks.poll().run();
        }
        if (screen != null) {
            screen.tick();
        } else {
            while (options.keyInventory.consumeClick()) {
                if (player != null) {
                    setScreen(new InventoryScreen(player));
                }
            }
        }
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }
}
