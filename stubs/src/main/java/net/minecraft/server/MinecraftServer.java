// Stand-in for the host class net.minecraft.server.MinecraftServer.
package net.minecraft.server;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A server: its levels (overworld, nether, end), world folder, players and commands. It runs on the
 * thread that ticks it; tasks from other threads wait for the next {@link #tick}.
 */
public class MinecraftServer implements CommandSource, Executor {
    private static final Logger LOGGER = LoggerFactory.getLogger(MinecraftServer.class);

    private final RegistryAccess registryAccess = RegistryAccess.withDefaults();
    private final Path worldFolder;
    private final boolean dedicated;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands;
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final long[] tickTimes = new long[100];
    private final long seed;
    private volatile Thread serverThread = Thread.currentThread();
    private volatile boolean running = true;
    private int tickCount;
    private long averageTickTimeNanos;

    /** A server on the world folder, with its overworld, nether and end; a new world gets a random seed. */
    public MinecraftServer(Path worldFolder, boolean dedicated) {
        this.worldFolder = worldFolder;
        this.dedicated = dedicated;
        this.seed = readSeed().orElseGet(() -> new Random().nextLong());
        this.commands = new Commands(dedicated ? Commands.CommandSelection.DEDICATED : Commands.CommandSelection.INTEGRATED);
        for (ResourceKey<Level> key : List.of(Level.OVERWORLD, Level.NETHER, Level.END)) {
            levels.put(key, new ServerLevel(this, key));
        }
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    /** The world's seed, kept in level.dat as Data.seed. */
    public long getWorldSeed() {
        return seed;
    }

    private Optional<Long> readSeed() {
        Path file = worldFolder.resolve("level.dat");
        if (!Files.isRegularFile(file)) return Optional.empty();
        try {
            return NbtIo.readCompressed(file, NbtAccounter.create(Long.MAX_VALUE)).getCompound("Data")
                    .flatMap(data -> data.getLong("seed"));
        } catch (IOException e) {
            LOGGER.warn("Couldn't read {}", file, e);
            return Optional.empty();
        }
    }

    public Path getWorldPath(LevelResource resource) {
        return worldFolder.resolve(resource.getId()).normalize();
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public @Nullable ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public java.util.Set<ResourceKey<Level>> levelKeys() {
        return levels.keySet();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    public boolean isDedicatedServer() {
        return dedicated;
    }

    public boolean isRunning() {
        return running;
    }

    /** The ticks run so far. */
    public int getTickCount() {
        return tickCount;
    }

    /** The mean time of the last hundred ticks. */
    public long getAverageTickTimeNanos() {
        return averageTickTimeNanos;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    /** Runs the task now on the server thread, else at the next tick. */
    @Override
    public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else tasks.add(task);
    }

    public CompletableFuture<Void> submit(Runnable task) {
        return submit(() -> {
            task.run();
            return null;
        });
    }

    public <V> CompletableFuture<V> submit(Supplier<V> task) {
        CompletableFuture<V> result = new CompletableFuture<>();
        execute(() -> {
            try {
                result.complete(task.get());
            } catch (RuntimeException | Error e) {
                result.completeExceptionally(e);
                throw e;
            }
        });
        return result;
    }

    /** One tick on the calling thread, which becomes the server thread: the waiting tasks run. */
    public void tick() {
        long start = System.nanoTime();
        serverThread = Thread.currentThread();
        runAllTasks();
        for (ServerLevel level : levels.values()) level.tick();
        long took = System.nanoTime() - start;
        tickTimes[tickCount % tickTimes.length] = took;
        tickCount++;
        long sum = 0;
        int n = Math.min(tickCount, tickTimes.length);
        for (int i = 0; i < n; i++) sum += tickTimes[i];
        averageTickTimeNanos = sum / n;
    }

    /** Runs the waiting tasks now; the server does so between ticks too. */
    public void runAllTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            try {
                task.run();
            } catch (RuntimeException e) {
                LOGGER.error("A server task failed", e);
            }
        }
    }

    /** Writes level.dat and every level's chunks to its region files. */
    public boolean saveAllChunks(boolean flush) {
        CompoundTag data = new CompoundTag();
        data.putLong("seed", seed);
        CompoundTag root = new CompoundTag();
        root.put("Data", data);
        try {
            Files.createDirectories(worldFolder);
            NbtIo.writeCompressed(root, worldFolder.resolve("level.dat"));
        } catch (IOException e) {
            LOGGER.warn("Couldn't write level.dat", e);
            return false;
        }
        for (ServerLevel level : levels.values()) level.save(flush);
        return true;
    }

    /** Sends the players away, runs the waiting tasks and saves; then it no longer runs. */
    public void stopServer() {
        if (!running) return;
        LOGGER.info("Stopping server");
        running = false;
        for (var player : List.copyOf(playerList.getPlayers())) playerList.remove(player);
        runAllTasks();
        saveAllChunks(true);
    }

    /** A source with the console's full permission, in the overworld. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, Vec3.ZERO, overworld(), Commands.LEVEL_OWNERS, "Server", this, null);
    }

    @Override
    public void sendSystemMessage(Component message) {
        LOGGER.info("{}", message.getString());
    }
}
