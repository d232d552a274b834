// Stand-in for the host class net.minecraft.client.Minecraft.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;
import java.io.File;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.chat.ChatListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.PacketProcessor;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import org.jspecify.annotations.Nullable;

/**
 * The client: one instance, made by the host with a game folder. The host sets the level, player,
 * connection and server as the game starts and ticks it; tasks handed to it run on its thread.
 */
public class Minecraft implements Executor {
    private static @Nullable Minecraft instance;

    public final File gameDirectory;
    public final Options options = new Options();
    public final Gui gui = new Gui();
    public final Font font = new Font();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public final DebugEntries debugEntries = new DebugEntries();
    public @Nullable ClientLevel level;
    public @Nullable LocalPlayer player;

    // Set by the host as the game starts.
    public @Nullable ClientPacketListener connection;
    public @Nullable IntegratedServer singleplayerServer;
    public @Nullable ServerData currentServer;
    // Made here; the host may put others in their place.
    public Window window = new Window(854, 480);
    public ResourceManager resourceManager =
        ResourceManager.classpath(PackType.CLIENT_RESOURCES, Minecraft.class.getClassLoader());
    public PackRepository resourcePackRepository = new PackRepository(List.of());
    public TextureManager textureManager = new TextureManager();
    public BlockColors blockColors = BlockColors.createDefault();
    public ModelManager modelManager = new ModelManager(textureManager, blockColors);
    public EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    public RenderBuffers renderBuffers = new RenderBuffers();
    public PacketProcessor packetProcessor = new PacketProcessor(Thread.currentThread());
    public InputType lastInputType = InputType.NONE;
    public @Nullable Entity cameraEntity;

    private final DeltaTracker.Timer deltaTracker = new DeltaTracker.Timer();
    private final SoundManager soundManager = new SoundManager();
    private final ChatListener chatListener = new ChatListener(this);
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private Thread thread = Thread.currentThread();
    private volatile boolean running = true;

    public Minecraft(File gameDirectory) {
        this.gameDirectory = gameDirectory;
        window.setGuiScale(2);
        instance = this;
    }

    public static Minecraft getInstance() {
        if (instance == null) throw new IllegalStateException("no client has been made");
        return instance;
    }

    /** One client tick: queued tasks and packets run, the open screen ticks and the level's time moves on. */
    public void tick() {
        thread = Thread.currentThread();
        runAllTasks();
        packetProcessor.processQueuedPackets();
        gui.tick();
        if (level != null) level.tick();
    }

    public void runAllTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }

    /** Runs now on the client thread, else at the next tick. */
    @Override
    public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else tasks.add(task);
    }

    /** Runs at the next tick, whichever thread asks. */
    public void schedule(Runnable task) {
        tasks.add(task);
    }

    public boolean isSameThread() { return Thread.currentThread() == thread; }
    public boolean isRunning() { return running; }
    public void stop() { running = false; }

    /** Paused while a world of its own runs and the open screen pauses the game. */
    public boolean isPaused() {
        return singleplayerServer != null && gui.screen() != null && gui.screen().isPauseScreen();
    }

    public boolean hasShiftDown() {
        return InputConstants.isKeyDown(window, InputConstants.KEY_LSHIFT) || InputConstants.isKeyDown(window, InputConstants.KEY_RSHIFT);
    }

    public boolean hasControlDown() {
        return InputConstants.isKeyDown(window, InputConstants.KEY_LCONTROL) || InputConstants.isKeyDown(window, InputConstants.KEY_RCONTROL);
    }

    /** The entity the view follows: the one set, else the player. */
    public @Nullable Entity getCameraEntity() { return cameraEntity != null ? cameraEntity : player; }

    public @Nullable ClientPacketListener getConnection() { return connection; }
    public @Nullable ServerData getCurrentServer() { return currentServer; }
    public @Nullable IntegratedServer getSingleplayerServer() { return singleplayerServer; }
    public boolean hasSingleplayerServer() { return singleplayerServer != null; }
    public DeltaTracker.Timer getDeltaTracker() { return deltaTracker; }
    public SoundManager getSoundManager() { return soundManager; }
    public ChatListener getChatListener() { return chatListener; }
    public InputType getLastInputType() { return lastInputType; }
    public Window getWindow() { return window; }
    public ResourceManager getResourceManager() { return resourceManager; }
    public PackRepository getResourcePackRepository() { return resourcePackRepository; }
    public TextureManager getTextureManager() { return textureManager; }
    public ModelManager getModelManager() { return modelManager; }
    public BlockColors getBlockColors() { return blockColors; }
    public EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }
    public RenderBuffers renderBuffers() { return renderBuffers; }
    public PacketProcessor packetProcessor() { return packetProcessor; }
}
