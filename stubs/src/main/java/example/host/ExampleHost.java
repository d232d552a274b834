// Example host: does the loader's and the game's part in starting the mod, then takes commands on stdin.
package example.host;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.terraformersmc.modmenu.api.ModMenuApi;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.locks.LockSupport;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ClientboundRespawnPacket;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.AbstractBedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.GameShuttingDownEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforgespi.language.IModInfo;
import net.neoforged.neoforgespi.language.ModFileScanData;

import org.objectweb.asm.Type;

/**
 * Starts the mod as its loader would (Fabric, or NeoForge with {@code --loader neoforge}), then a game:
 * a client, an integrated server with three levels of plain terrain and a player. Then each stdin line
 * is a command, answered in plain text; {@code help} lists them. No mod logic lives here.
 */
public final class ExampleHost {
    private static final int VIEW = 4; // chunks loaded around the player, each way
    private static final List<EntityType<? extends LivingEntity>> MOBS = List.of(EntityTypes.COW, EntityTypes.ZOMBIE); // an animal and a monster

    private final Path gameDir;
    private final boolean neoForge;
    private final List<String> standIns; // the other mods' stand-ins to install, as if in the mods folder
    private final boolean dedicated; // --server: a dedicated server in its own folder, joined as a remote server
    private final List<String> serverStandIns; // --server-mods: stand-ins in the dedicated server's mods folder alone
    private final IEventBus modBus = BusBuilder.builder().build();
    private final CommandDispatcher<FabricClientCommandSource> fabricClientCommands = new CommandDispatcher<>();
    private final CommandDispatcher<CommandSourceStack> neoClientCommands = new CommandDispatcher<>();
    private final List<KeyMapping> keys = new ArrayList<>();
    private final List<PreparableReloadListener> neoReloadListeners = new ArrayList<>();
    private final GameRenderer gameRenderer = new GameRenderer();
    private Minecraft mc;
    private MinecraftServer server;
    private ServerPlayer serverPlayer;
    private final Map<String, ServerPlayer> others = new LinkedHashMap<>(); // other people's players, by name
    private ClientPacketListener connection;
    private double mouseX;
    private double mouseY;

    private ExampleHost(Path gameDir, boolean neoForge, List<String> standIns, boolean dedicated, List<String> serverStandIns) {
        this.gameDir = gameDir;
        this.neoForge = neoForge;
        this.standIns = standIns;
        this.dedicated = dedicated;
        this.serverStandIns = dedicated ? serverStandIns : List.of();
    }

    public static void main(String[] args) throws Throwable {
        // As the loader does: the game and the mods run inside a class loader that applies the mods' mixins.
        if (!(ExampleHost.class.getClassLoader() instanceof MixinLoader)) {
            MixinLoader.launch(ExampleHost.class.getName(), args);
            return;
        }
        boolean neo = false;
        List<String> standIns = List.of();
        boolean dedicated = false;
        List<String> serverStandIns = List.of();
        Path dir = Path.of("run");
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--loader") && i + 1 < args.length) neo = args[++i].equals("neoforge");
            else if (args[i].equals("--mods") && i + 1 < args.length) standIns = List.of(args[++i].split(","));
            else if (args[i].equals("--server-mods") && i + 1 < args.length) serverStandIns = List.of(args[++i].split(","));
            else if (args[i].equals("--server")) dedicated = true;
            else dir = Path.of(args[i]);
        }
        ExampleHost host = new ExampleHost(dir.toAbsolutePath().normalize(), neo, standIns, dedicated, serverStandIns);
        host.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.strip();
            if (line.isEmpty()) continue;
            String answer;
            try {
                answer = host.answer(line);
            } catch (RuntimeException | LinkageError | CommandSyntaxException e) {
                e.printStackTrace();
                answer = "error: " + e;
            }
            if (answer == null) break;
            System.out.println(answer.isEmpty() ? "ok" : answer);
            System.out.println(".");
            System.out.flush();
        }
        host.quit();
        System.out.println("bye");
        System.exit(0); // as the game exits once its client has stopped, whatever threads still run
    }

    // ---- the start ----

    private void start() throws Exception {
        Files.createDirectories(gameDir);
        mc = new Minecraft(gameDir.toFile());
        for (EntityType<? extends LivingEntity> type : MOBS) { // each a plain renderer: a bare model and a texture
            mc.getEntityRenderDispatcher().register(type, new LivingEntityRenderer<LivingEntity, LivingEntityRenderState, EntityModel<LivingEntityRenderState>>(
                    new EntityModel<>(new ModelPart(List.of(), Map.of())),
                    Identifier.withDefaultNamespace("textures/entity/" + EntityType.getKey(type).getPath() + ".png"), LivingEntityRenderState::new));
        }
        if (neoForge) startNeoForge();
        else startFabric();
        // Client resources come straight from the class path here, with no resource packs to pick
        // or stack as the game allows.
        if (mc.resourceManager == null) mc.resourceManager = ResourceManager.classpath(PackType.CLIENT_RESOURCES, ExampleHost.class.getClassLoader());
        reloadResources();

        Path world = Files.createDirectories(dedicated ? gameDir.resolve("server").resolve("world") : gameDir.resolve("saves").resolve("world"));
        // The dedicated server is built here inside the client's process and ticked on the same
        // thread. The game's dedicated server runs as a program of its own, which the client
        // reaches over the network.
        server = dedicated ? new MinecraftServer(world, true) : new IntegratedServer(world);
        for (ServerLevel level : server.getAllLevels()) generate(level, 0, 0);
        spawnMobs(server.overworld());
        CommandDispatcher<CommandSourceStack> serverCommands = server.getCommands().getDispatcher();
        if (neoForge) {
            NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(serverCommands));
            NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(neoClientCommands));
        } else {
            CommandBuildContext context = CommandBuildContext.simple(server.registryAccess());
            CommandRegistrationCallback.EVENT.invoker().register(serverCommands, context, server.getCommands().selection());
            ClientCommandRegistrationCallback.EVENT.invoker().register(fabricClientCommands, context);
        }
        if (dedicated) mc.currentServer = new ServerData("Minecraft Server", "localhost", ServerData.Type.OTHER); // as the server list keeps it
        else mc.singleplayerServer = (IntegratedServer) server;
        if (neoForge) NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        else {
            ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(mc);
            ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        }
        join();
        say("started " + (neoForge ? "neoforge" : "fabric") + " in " + gameDir + (dedicated ? " on a dedicated server at "
                + mc.currentServer.ip + " (world in server/world)" : "") + "; mods: " + mods()
                + (serverStandIns.isEmpty() ? "" : "; on the server alone: " + String.join(", ", serverStandIns)));
    }

    private void startFabric() {
        FabricLoader loader = FabricLoader.start(gameDir, standIns, serverStandIns);
        FMLPaths.setGameDir(gameDir);
        for (var main : loader.getEntrypointContainers("main", ModInitializer.class)) { // the payload types of mods the client doesn't list are the server's
            PayloadTypeRegistry.serverAlone(!loader.isModLoaded(main.getProvider().getMetadata().getId()));
            main.getEntrypoint().onInitialize();
        }
        PayloadTypeRegistry.serverAlone(true);
        // Fabric runs "server" entrypoints only in a dedicated server program and "client"
        // entrypoints only in a client, never both in one process. With --server, both kinds run
        // here, the server's first.
        if (dedicated) { // the dedicated server's side, in this same process
            for (DedicatedServerModInitializer side : loader.getEntrypoints("server", DedicatedServerModInitializer.class)) side.onInitializeServer();
        }
        PayloadTypeRegistry.serverAlone(false);
        for (ClientModInitializer client : loader.getEntrypoints("client", ClientModInitializer.class)) client.onInitializeClient();
        keys.addAll(KeyMappingHelper.registered());
        for (var element : HudElementRegistry.elements()) mc.gui.hud.addLayer(element.getValue()::extractRenderState);
    }

    // Constructs each @Mod class of the mods in neoforge.mods.toml that runs on a client (the ones for both
    // sides first), and with --server the dedicated server's too (of the mods on the server alone, only those),
    // handing it the mod bus, its container and the dist; then posts the mod-bus events.
    private void startNeoForge() throws Exception {
        FMLPaths.setGameDir(gameDir);
        FabricLoader.start(gameDir, standIns, serverStandIns);
        ModList mods = ModList.start(standIns, serverStandIns);
        Type modType = Type.getType(Mod.class);
        List<ModFileScanData.AnnotationData> found = new ArrayList<>();
        for (ModFileScanData scan : mods.getAllScanData()) {
            for (ModFileScanData.AnnotationData a : scan.getAnnotations()) if (a.annotationType().equals(modType)) found.add(a);
        }
        // Mods are constructed here in a fixed order: those for both sides first, then by class
        // name. NeoForge's own loader orders mods by their declared dependencies.
        found.sort(Comparator.comparing((ModFileScanData.AnnotationData a) -> a.annotationData().get("dist") != null)
                .thenComparing(a -> a.clazz().getClassName()));
        for (ModFileScanData.AnnotationData a : found) {
            String id = (String) a.annotationData().get("value");
            List<?> dists = a.annotationData().get("dist") instanceof List<?> named ? named : List.of(Dist.CLIENT.name(), Dist.DEDICATED_SERVER.name());
            boolean serverSide = serverStandIns.contains(id) || !dists.contains(Dist.CLIENT.name());
            // With --server, the dedicated server's mods are constructed in this client process
            // too, each handed Dist.DEDICATED_SERVER. NeoForge loads only the mods for the one
            // dist it actually runs as.
            if (serverSide && !(dedicated && dists.contains(Dist.DEDICATED_SERVER.name()))) continue;
            IModInfo info = mods.getAllScanData().stream().flatMap(scan -> scan.getIModInfoData().stream())
                    .flatMap(file -> file.getMods().stream()).filter(m -> m.getModId().equals(id)).findFirst().orElse(null);
            if (info == null) continue;
            ModContainer container = mods.getModContainerById(id).orElseGet(() -> new ModContainer(info));
            mods.addContainer(container);
            // This takes whichever public constructor comes first. NeoForge's loader requires a
            // mod class to have exactly one public constructor and fails the mod otherwise.
            Constructor<?> make = Class.forName(a.clazz().getClassName()).getConstructors()[0];
            Object[] args = new Object[make.getParameterCount()];
            Class<?>[] types = make.getParameterTypes();
            for (int i = 0; i < args.length; i++) {
                // A constructor parameter of any other type gets null here. NeoForge refuses to
                // construct a mod that asks for an argument type it does not support.
                args[i] = types[i] == IEventBus.class ? modBus : types[i] == ModContainer.class ? container
                        : types[i] == Dist.class ? (serverSide ? Dist.DEDICATED_SERVER : Dist.CLIENT) : null;
            }
            PayloadTypeRegistry.serverAlone(serverSide);
            make.newInstance(args);
        }
        PayloadTypeRegistry.serverAlone(false);
        modBus.post(new RegisterPayloadHandlersEvent());
        RegisterKeyMappingsEvent keyEvent = modBus.post(new RegisterKeyMappingsEvent());
        keys.addAll(keyEvent.mappings());
        modBus.post(new RegisterRenderPipelinesEvent());
        RegisterGuiLayersEvent layers = modBus.post(new RegisterGuiLayersEvent());
        for (var layer : layers.layers()) mc.gui.hud.addLayer(layer.getValue()::render);
        AddClientReloadListenersEvent reload = modBus.post(new AddClientReloadListenersEvent());
        neoReloadListeners.addAll(reload.listeners().values());
        // FMLClientSetupEvent is posted here once, on this thread. NeoForge dispatches it to mods
        // in parallel, which is why mods hand thread-bound work to enqueueWork there.
        modBus.post(new FMLClientSetupEvent());
    }

    // Runs the client resource reload listeners the mod added (only the plain kind, which needs no executor).
    private void reloadResources() {
        List<PreparableReloadListener> all = new ArrayList<>(neoReloadListeners);
        all.addAll(ResourceLoader.get(PackType.CLIENT_RESOURCES).listeners().values());
        for (PreparableReloadListener listener : all) {
            if (listener instanceof ResourceManagerReloadListener plain && mc.getResourceManager() != null) {
                plain.onResourceManagerReload(mc.getResourceManager());
            }
        }
    }

    private String mods() {
        if (neoForge) return String.join(", ", ModList.get().getMods().stream().map(m -> m.getModId() + " " + m.getVersion()).toList());
        return String.join(", ", FabricLoader.getInstance().getAllMods().stream().map(m -> m.getMetadata().getId()
                + " " + m.getMetadata().getVersion()).toList());
    }

    // ---- the world ----

    // Plain terrain around a chunk, for the server level: rolling stone with dirt and grass, sand and water
    // below sea level; netherrack and lava in the nether; end stone in the end.
    private void generate(Level level, int centerX, int centerZ) {
        for (int cx = centerX - VIEW - 1; cx <= centerX + VIEW + 1; cx++) {
            for (int cz = centerZ - VIEW - 1; cz <= centerZ + VIEW + 1; cz++) {
                if (level.hasChunk(cx, cz)) continue;
                LevelChunk chunk = level.createChunk(cx, cz);
                fill(level, chunk);
                level.addChunk(chunk);
            }
        }
    }

    private static void fill(Level level, LevelChunk chunk) {
        ChunkPos pos = chunk.getPos();
        boolean nether = level.dimension() == Level.NETHER;
        boolean end = level.dimension() == Level.END;
        int bottom = level.getMinY();
        int sea = nether ? 32 : 62;
        int[] surface = new int[256];
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                int wx = pos.getMinBlockX() + x;
                int wz = pos.getMinBlockZ() + z;
                int top = (int) Math.round(64 + 6 * Math.sin(wx / 23.0) + 5 * Math.cos(wz / 17.0) + 3 * Math.sin((wx + wz) / 9.0));
                if (nether) top -= 24;
                if (end) top = 56 + (int) Math.round(2 * Math.sin(wx / 11.0));
                BlockState deep = (nether ? Blocks.NETHERRACK : end ? Blocks.END_STONE : Blocks.STONE).defaultBlockState();
                chunk.setBlock(x, bottom, z, Blocks.BEDROCK.defaultBlockState());
                for (int y = bottom + 1; y <= top; y++) {
                    BlockState state = deep;
                    if (!nether && !end && y > top - 4) {
                        state = top < sea + 1 ? Blocks.SAND.defaultBlockState()
                                : (y == top ? Blocks.GRASS_BLOCK : Blocks.DIRT).defaultBlockState();
                    }
                    chunk.setBlock(x, y, z, state);
                }
                if (!end) {
                    BlockState liquid = (nether ? Blocks.LAVA : Blocks.WATER).defaultBlockState();
                    for (int y = top + 1; y <= sea; y++) chunk.setBlock(x, y, z, liquid);
                }
                surface[z << 4 | x] = end ? top : Math.max(top, sea);
            }
        }
        // Sky light, where the level has a sky: 15 in the open air, 0 in the ground and the water, one layer a section.
        if (!level.dimensionType().hasSkyLight()) return;
        for (int i = 0; i < chunk.getSections().length; i++) {
            int minY = bottom + 16 * i;
            DataLayer sky = new DataLayer(15);
            for (int n = 0; n < 256; n++) for (int y = 0; y < 16 && minY + y <= surface[n]; y++) sky.set(n & 15, y, n >> 4, 0);
            level.getLightEngine().queueSectionData(LightLayer.SKY, SectionPos.of(pos, SectionPos.blockToSectionCoord(minY)), sky);
        }
    }

    // A few mobs near the spawn, on the ground: one of each kind in MOBS, the first at 6 4, each next 11 blocks on.
    private static void spawnMobs(ServerLevel level) {
        for (int i = 0; i < MOBS.size(); i++) {
            int x = 6 - 11 * i;
            int z = 4 - 11 * i;
            Entity mob = MOBS.get(i).create(level);
            mob.setPos(x + 0.5, level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z), z + 0.5);
            level.addFreshEntity(mob);
        }
    }

    // The client's copy of the chunks around the player: the server's chunks, each announced as loaded.
    private void loadClientChunks() {
        ClientLevel level = mc.level;
        ServerLevel from = server.getLevel(level.dimension());
        int px = mc.player.getBlockX() >> 4;
        int pz = mc.player.getBlockZ() >> 4;
        generate(from, px, pz);
        // The client gets a fixed square of chunks around its player: with VIEW at 4, that is
        // chunks px-4 to px+4 and pz-4 to pz+4, 9 by 9. It does not follow the game's view
        // distance setting. Chunks the client already holds are kept and never unloaded when the
        // player moves away, unlike the game, which forgets chunks that leave its range.
        for (int cx = px - VIEW; cx <= px + VIEW; cx++) {
            for (int cz = pz - VIEW; cz <= pz + VIEW; cz++) {
                if (level.hasChunk(cx, cz)) continue;
                LevelChunk chunk = level.createChunk(cx, cz);
                LevelChunk source = from.getChunk(cx, cz);
                for (int i = 0; i < chunk.getSections().length; i++) {
                    // Sections and sky light are copied across object by object rather than
                    // written into the chunk packets the game's server sends.
                    chunk.getSections()[i] = source.getSections()[i].copy();
                    SectionPos at = SectionPos.of(cx, SectionPos.blockToSectionCoord(level.getMinY()) + i, cz);
                    DataLayer sky = from.getLightEngine().getLayerListener(LightLayer.SKY).getDataLayerData(at);
                    level.getLightEngine().queueSectionData(LightLayer.SKY, at, sky == null ? null : sky.copy());
                }
                for (BlockEntity entity : source.getBlockEntities().values()) { // sent with the chunk: each one's update tag
                    BlockEntity copy = entity.getBlockState().getBlock() instanceof EntityBlock block ? block.newBlockEntity(entity.getBlockPos(), entity.getBlockState()) : null;
                    if (copy == null) continue;
                    copy.loadWithComponents(entity.getUpdateTag());
                    copy.setLevel(level);
                    chunk.setBlockEntity(copy);
                }
                level.addChunk(chunk);
                if (neoForge) NeoForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, level));
                else ClientChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(level, chunk);
            }
        }
        for (ServerPlayer other : others.values()) showOther(other);
    }

    private void join() {
        ServerLevel overworld = server.overworld();
        serverPlayer = new ServerPlayer(server, overworld, "Player");
        serverPlayer.setPermissionLevel(Commands.LEVEL_OWNERS); // the world's owner
        serverPlayer.setPos(0.5, overworld.getHeight(Heightmap.Types.MOTION_BLOCKING, 0, 0) + 1, 0.5);
        ServerGamePacketListenerImpl handler = serverPlayer.connection;

        connection = new ClientPacketListener();
        connection.setLevels(server.levelKeys());
        connection.addPlayer(new PlayerInfo(serverPlayer.getGameProfile())); // the tab list the server sends
        connection.setToServer(new ClientPacketListener.ToServer() {
            @Override
            public void chat(String message) { // a player's chat line: the server hands it to every player
                server.getPlayerList().broadcastChatMessage(Component.literal(message), serverPlayer);
            }

            @Override
            public void command(String command) {
                server.getCommands().performPrefixedCommand(serverPlayer.createCommandSourceStack(), command);
            }

            @Override
            public void send(Object packet) {
                // Only custom payloads go on to the server here; any other packet the client hands
                // over is dropped. The game sends every serverbound packet to its server.
                if (packet instanceof CustomPacketPayload payload) ClientPlayNetworking.send(payload);
            }
        });
        ServerGamePacketListenerImpl.messageHook = (to, message, overlay) -> {
            if (to == serverPlayer) receive(message, overlay);
        };
        ServerGamePacketListenerImpl.chatHook = (to, message, type) -> {
            if (to == serverPlayer) connection.handleDisguisedChat(message, type);
        };
        ServerGamePacketListenerImpl.packetHook = (to, packet) -> {
            if (to == serverPlayer) clientbound(packet);
        };
        mc.connection = connection;
        server.getPlayerList().placeNewPlayer(serverPlayer);
        enterLevel(overworld.dimension());
        ServerPlayNetworking.connect(serverPlayer);

        if (neoForge) {
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(serverPlayer));
        } else {
            ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(connection, ClientPlayNetworking::send, mc);
            ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(handler, payload -> ServerPlayNetworking.send(serverPlayer, payload), server);
        }
        loadClientChunks();
    }

    // A fresh client level for the dimension the player is in, with the local player placed as on the server.
    private void enterLevel(ResourceKey<Level> dimension) {
        ServerLevel from = server.getLevel(dimension);
        mc.level = new ClientLevel(connection, dimension, from.dimensionType());
        mc.player = new LocalPlayer(mc, mc.level, serverPlayer.getGameProfile());
        mc.player.setId(serverPlayer.getId());
        mc.player.setPos(serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ());
        mc.level.addEntity(mc.player);
        addEntities(from);
    }

    private void addEntities(ServerLevel from) {
        for (Entity entity : from.getAllEntities()) { // the server's other entities, as it announces them
            if (!(entity instanceof Player)) connection.handleAddEntity(entity.getAddEntityPacket());
        }
    }

    // A game packet reaching the client: its listener handles it; a new level gets the server's entities and a
    // new place the chunks around it, as the server sends them.
    @SuppressWarnings("unchecked")
    private void clientbound(Packet<?> packet) {
        ((Packet<ClientPacketListener>) packet).handle(connection);
        if (packet instanceof ClientboundRespawnPacket respawn) addEntities(server.getLevel(respawn.dimension()));
        // The client is given fresh chunks only when a position packet arrives, as on a teleport.
        // The game's server also sends new chunks while the player walks across chunk borders,
        // which never happens here.
        if (packet instanceof ClientboundPlayerPositionPacket) loadClientChunks();
    }

    // A system message reaching the client: the loaders' events see it first; NeoForge's may cancel it.
    private void receive(Component message, boolean overlay) {
        if (neoForge) {
            ClientChatReceivedEvent event = NeoForge.EVENT_BUS.post(new ClientChatReceivedEvent.System(message, overlay));
            if (event.isCanceled()) return;
            message = event.getMessage();
        } else {
            ClientReceiveMessageEvents.GAME.invoker().onReceiveGameMessage(message, overlay);
        }
        connection.handleSystemChat(message, overlay); // the packet's way to the chat or the overlay
    }

    // Another person's client on the server: it joins at a place (its loaders' join events fire, and the
    // client's tab list gets it), moves there if already on, or leaves with "leave".
    private String otherPlayer(String[] w) {
        ServerPlayer other = others.get(w[1]);
        if (w.length == 3 && w[2].equals("leave")) {
            if (other == null) return "no player " + w[1];
            others.remove(w[1]);
            server.getPlayerList().remove(other);
            connection.removePlayer(other.getUUID());
            showOther(other);
            return w[1] + " left";
        }
        ServerLevel level = dimension(w.length > 5 ? w[5] : "overworld");
        if (other == null) {
            ServerPlayer joining = new ServerPlayer(server, level, w[1]);
            joining.setPos(Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]));
            others.put(w[1], joining);
            server.getPlayerList().placeNewPlayer(joining);
            connection.addPlayer(new PlayerInfo(joining.getGameProfile()));
            if (neoForge) NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(joining));
            else ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(joining.connection, payload -> ServerPlayNetworking.send(joining, payload), server);
            other = joining;
        }
        other.changeLevel(level);
        other.setPos(Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]));
        showOther(other);
        return w[1] + " at " + other.getX() + " " + other.getY() + " " + other.getZ() + " in " + level.dimension().location()
                + (mc.level.getEntity(other.getUUID()) != null ? "; near, in the client's level" : "; not in the client's level");
    }

    // The server's level by a host line's name for it: overworld, nether or end.
    private ServerLevel dimension(String name) {
        return server.getLevel(switch (name) {
            case "nether" -> Level.NETHER;
            case "end" -> Level.END;
            default -> Level.OVERWORLD;
        });
    }

    // The client's entity for another player: there while they are on, in its level and within the chunks
    // the client is sent around its player.
    private void showOther(ServerPlayer other) {
        Entity seen = mc.level.getEntity(other.getUUID());
        boolean near = others.containsValue(other) && other.level().dimension() == mc.level.dimension()
                && Math.abs((other.getBlockX() >> 4) - (mc.player.getBlockX() >> 4)) <= VIEW
                && Math.abs((other.getBlockZ() >> 4) - (mc.player.getBlockZ() >> 4)) <= VIEW;
        if (seen != null && !near) mc.level.removeEntity(seen);
        if (!near) return;
        if (seen == null) mc.level.addEntity(seen = new RemotePlayer(mc.level, other.getGameProfile()));
        seen.setPos(other.getX(), other.getY(), other.getZ());
    }

    // ---- the commands ----

    private String answer(String line) throws CommandSyntaxException {
        int chat = mc.gui.getChat().getMessages().size();
        String[] w = line.split("\\s+");
        String rest = line.indexOf(' ') < 0 ? "" : line.substring(line.indexOf(' ') + 1);
        Screen screen = mc.gui.screen();
        StringBuilder out = new StringBuilder();
        switch (w[0]) {
            case "help" -> out.append("""
                    tick [N] | key NAME | keys | screen | click TEXT | type TEXT | enter | escape
                    mouse move X Y | mouse click X Y [BUTTON] [shift] [ctrl] [alt] | mouse drag X1 Y1 X2 Y2 | mouse scroll X Y AMOUNT
                    hud | passes | chat TEXT | /COMMAND | move X Y Z | dim overworld|nether|end | where | quit
                    respawn | sleep | wake | link TEXT (click the first link in the latest chat line holding TEXT)
                    press [shift+][ctrl+][alt+]KEY | hold KEY | release KEY | bind MAPPING KEY | modconfig MODID
                      (KEY: a name such as a, 1, space, backspace, page.up, shift, ctrl, or a code)
                    player NAME X Y Z [overworld|nether|end] (another player joins or moves) | player NAME leave | players
                    start options: [--loader neoforge] [--server (a dedicated server at localhost, joined as a remote one)]
                      [--mods ID,ID (stand-ins of other mods)] [--server-mods ID,ID (with --server: on the server alone)] [game folder]""");
            case "tick" -> tick(w.length > 1 ? Integer.parseInt(w[1]) : 1);
            case "keys" -> keys.forEach(k -> out.append(k.getName()).append(k.isUnbound() ? "" : " (" + k.getKey() + ")").append('\n'));
            case "key" -> {
                KeyMapping key = keys.stream().filter(k -> k.getName().equals(rest)).findFirst().orElse(null);
                if (key == null) return "no key mapping " + rest;
                if (screen != null && !key.isUnbound()) screen.pressKey(key.getKey(), 0);
                else key.press();
                tick(1);
                key.release();
                out.append(showScreen());
            }
            case "press" -> { // a key as typed, the modifiers named before it held with it: press ctrl+z
                List<InputConstants.Key> held = new ArrayList<>();
                for (String name : rest.split("\\+")) held.add(keyNamed(name));
                if (held.contains(InputConstants.UNKNOWN)) return "no key " + rest;
                held.forEach(k -> keyInput(k, true));
                if (mc.gui.screen() == null) tick(1);
                held.reversed().forEach(k -> keyInput(k, false));
                out.append(showScreen());
            }
            case "hold", "release" -> { // a key held down across ticks, then let go
                InputConstants.Key key = keyNamed(rest);
                if (key == InputConstants.UNKNOWN) return "no key " + rest;
                keyInput(key, w[0].equals("hold"));
                out.append(showScreen());
            }
            case "bind" -> { // as the controls screen does
                KeyMapping mapping = w.length > 2 ? KeyMapping.byName(w[1]) : null;
                InputConstants.Key key = w.length > 2 ? keyNamed(w[2]) : InputConstants.UNKNOWN;
                if (mapping == null || key == InputConstants.UNKNOWN) return "bind MAPPING KEY";
                mapping.setKey(key.getValue(), key.getType() == InputConstants.Type.MOUSE);
                out.append(mapping.getName()).append(": ").append(mapping.getTranslatedKeyMessage().getString());
            }
            case "modconfig" -> { // the mod list's config button: Mod Menu's on Fabric, NeoForge's own mod list
                Screen made = neoForge
                        ? ModList.get().getModContainerById(rest).flatMap(c -> c.getExtensionPoint(IConfigScreenFactory.class)
                                .map(f -> f.createScreen(c, screen))).orElse(null)
                        : FabricLoader.getInstance().getEntrypointContainers("modmenu", ModMenuApi.class).stream()
                                .filter(e -> e.getProvider().getMetadata().getId().equals(rest)).findFirst()
                                .map(e -> (Screen) e.getEntrypoint().getModConfigScreenFactory().create(screen)).orElse(null);
                if (made == null) return "no config screen for " + rest;
                mc.gui.setScreen(made);
                out.append(showScreen());
            }
            case "screen" -> out.append(showScreen());
            case "click" -> {
                if (screen == null) return "no screen open";
                out.append(screen.clickWidget(rest) ? "" : "no widget " + rest + "\n").append(showScreen());
            }
            case "type" -> {
                if (screen == null) return "no screen open";
                screen.typeText(rest);
                out.append(showScreen());
            }
            case "enter" -> {
                if (screen == null) return "no screen open";
                screen.pressKey(InputConstants.KEY_RETURN, 0);
                out.append(showScreen());
            }
            case "escape" -> {
                if (screen == null) return "no screen open";
                screen.pressKey(InputConstants.KEY_ESCAPE, 0);
                out.append(showScreen());
            }
            case "mouse" -> {
                if (screen == null) return "no screen open";
                double x = Double.parseDouble(w[2]);
                double y = Double.parseDouble(w[3]);
                switch (w[1]) {
                    case "move" -> screen.mouseMoved(x, y);
                    case "click" -> { // with shift, ctrl or alt after the point held through the click
                        int button = InputConstants.MOUSE_BUTTON_LEFT;
                        List<InputConstants.Key> held = new ArrayList<>();
                        for (int i = 4; i < w.length; i++) {
                            if (w[i].matches("\\d+")) button = Integer.parseInt(w[i]);
                            else held.add(keyNamed(w[i]));
                        }
                        held.forEach(k -> keyInput(k, true));
                        screen.clickAt(x, y, button, modifiers());
                        held.reversed().forEach(k -> keyInput(k, false));
                    }
                    case "drag" -> {
                        screen.dragMouse(x, y, Double.parseDouble(w[4]), Double.parseDouble(w[5]), InputConstants.MOUSE_BUTTON_LEFT, 8);
                        x = Double.parseDouble(w[4]);
                        y = Double.parseDouble(w[5]);
                    }
                    case "scroll" -> screen.scrollAt(x, y, Double.parseDouble(w[4]));
                    default -> {
                        return "mouse move|click|drag|scroll";
                    }
                }
                mouseX = x;
                mouseY = y;
                out.append(showScreen());
            }
            case "hud" -> out.append(frame().print());
            case "passes" -> RenderSystem.getDevice().recentPasses().forEach(pass -> out.append(pass).append('\n')); // the GPU's last render passes
            case "chat" -> connection.sendChat(rest);
            case "link" -> { // a click on the first link of the latest chat line holding TEXT, as the chat screen takes it
                ClickEvent link = mc.gui.getChat().getMessages().reversed().stream().filter(m -> m.getString().contains(rest)).findFirst()
                        .flatMap(m -> m.visit((style, _) -> Optional.ofNullable(style.getClickEvent()), Style.EMPTY)).orElse(null);
                if (link == null) return "no link in a chat line with " + rest;
                if (link instanceof ClickEvent.RunCommand run) command(run.command().startsWith("/") ? run.command().substring(1) : run.command());
                else out.append(link.getAction().name().toLowerCase(Locale.ROOT)).append(' ').append(link.getValue()); // what the game would open
            }
            case "move" -> { // the server moves the player; its client follows the packets it is sent
                serverPlayer.teleportTo(serverPlayer.level(), Double.parseDouble(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3]),
                        serverPlayer.getYRot(), serverPlayer.getXRot());
                out.append(where());
            }
            case "dim" -> {
                serverPlayer.teleportTo(dimension(rest), serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ(),
                        serverPlayer.getYRot(), serverPlayer.getXRot());
                out.append(where());
            }
            case "where" -> out.append(where());
            case "respawn" -> { // the death screen's button
                if (serverPlayer.isAlive()) return "not dead";
                server.getPlayerList().respawn(serverPlayer);
                out.append(where());
            }
            case "sleep" -> out.append(sleep());
            case "wake" -> serverPlayer.stopSleepInBed();
            case "player" -> {
                if (w.length != 3 && w.length < 5) return "player NAME X Y Z [overworld|nether|end] | player NAME leave";
                out.append(otherPlayer(w));
            }
            case "players" -> server.getPlayerList().getPlayers().forEach(p -> out.append(p.getScoreboardName()).append(" at ").append(p.getBlockX())
                    .append(' ').append(p.getBlockY()).append(' ').append(p.getBlockZ()).append(" in ").append(p.level().dimension().location()).append('\n'));
            case "quit" -> {
                return null;
            }
            default -> {
                if (!line.startsWith("/")) return "unknown command; try help";
                command(line.substring(1));
            }
        }
        List<Component> messages = mc.gui.getChat().getMessages();
        for (int i = chat; i < messages.size(); i++) out.append("\nchat: ").append(messages.get(i).getString());
        return out.toString().strip();
    }

    // Client commands first (if the client's tree knows the first word), then the server's.
    private void command(String command) throws CommandSyntaxException {
        String first = command.split(" ", 2)[0];
        if (!neoForge && fabricClientCommands.getRoot().getChild(first) != null) {
            // The Fabric client command source here is an empty anonymous implementation. Fabric's
            // own source is backed by the running client, its player and its level.
            fabricClientCommands.execute(command, new FabricClientCommandSource() {
            });
        } else if (neoForge && neoClientCommands.getRoot().getChild(first) != null) {
            // NeoForge client commands run here with the server player's command source. NeoForge
            // gives client commands a source built on the local client player.
            neoClientCommands.execute(command, serverPlayer.createCommandSourceStack());
        } else {
            connection.sendCommand(command);
        }
    }

    // A key by its name ("a", "1", "page.up", "left.shift", or shift, ctrl and alt; in full "key.keyboard.a",
    // "key.mouse.right") or its code; UNKNOWN if none.
    private static InputConstants.Key keyNamed(String name) {
        String n = switch (name.toLowerCase(Locale.ROOT)) {
            case "shift" -> "left.shift";
            case "ctrl" -> "left.control";
            case "alt" -> "left.alt";
            default -> name.toLowerCase(Locale.ROOT);
        };
        InputConstants.Key key = InputConstants.getKey(n.startsWith("key.") ? n : "key.keyboard." + n);
        return key != InputConstants.UNKNOWN || !n.matches("\\d+") ? key : InputConstants.Type.KEYBOARD.getOrCreate(Integer.parseInt(n));
    }

    // A keyboard key going down or up, as the game's keyboard handler takes it: the window keeps it held; the
    // open screen gets it (and going down, the character it types without Ctrl or Alt), else the key mappings
    // bound to it. Going up, the key mappings let go of it in any case.
    private void keyInput(InputConstants.Key key, boolean down) {
        // Mouse keys are dropped here, so "hold" or "press" with a key.mouse name does nothing. In
        // the game, the mouse handler presses the key mappings bound to a mouse button.
        if (key.getType() != InputConstants.Type.KEYBOARD || key == InputConstants.UNKNOWN) return;
        int code = key.getValue();
        mc.getWindow().setKeyDown(code, down);
        Screen screen = mc.gui.screen();
        KeyEvent event = new KeyEvent(code, code, modifiers());
        if (!down) {
            KeyMapping.set(key, false);
            if (screen != null) screen.keyReleased(event);
        } else if (screen == null) {
            KeyMapping.set(key, true);
            KeyMapping.click(key);
        } else {
            screen.keyPressed(event);
            String name = key.getName().substring("key.keyboard.".length());
            if (mc.gui.screen() == screen && (event.modifiers() & (InputConstants.MOD_CONTROL | InputConstants.MOD_ALT)) == 0
                    && (name.length() == 1 || name.equals("space"))) {
                // The typed character is worked out from the key's name. Only one-character names
                // and space type anything, and Shift only upper-cases, so shift+1 types '1'. The
                // game takes characters from the window system, which follows the keyboard layout
                // and gives '!' there on a US layout.
                char c = name.equals("space") ? ' ' : event.hasShiftDown() ? Character.toUpperCase(name.charAt(0)) : name.charAt(0);
                screen.charTyped(new CharacterEvent(c, event.modifiers()));
            }
        }
    }

    // The modifier bits of the keys held now.
    private int modifiers() {
        var window = mc.getWindow();
        return (mc.hasShiftDown() ? InputConstants.MOD_SHIFT : 0) | (mc.hasControlDown() ? InputConstants.MOD_CONTROL : 0)
                | (InputConstants.isKeyDown(window, InputConstants.KEY_LALT) || InputConstants.isKeyDown(window, InputConstants.KEY_RALT)
                        ? InputConstants.MOD_ALT : 0);
    }

    // Game ticks at the game's pace (20 a second; the mod times some work by the clock), each: the server with
    // the loaders' end-of-tick events, then the client with theirs, then a frame.
    private void tick(int n) {
        long next = System.nanoTime();
        for (int i = 0; i < n; i++) {
            // The server and the client tick in turn on this one thread, and one frame is drawn
            // per tick. In the game, the integrated server ticks on its own thread, and the client
            // draws frames at its own rate, apart from ticks.
            server.tick();
            if (neoForge) NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
            else ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
            mc.tick();
            if (neoForge) NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
            else ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(mc);
            frame();
            next += 50_000_000L;
            while (System.nanoTime() < next) { // the server runs the tasks handed to it while it waits for the next tick
                server.runAllTasks();
                LockSupport.parkNanos(Math.min(1_000_000L, next - System.nanoTime()));
            }
        }
    }

    // A frame of the game: the world (when there is one), then the HUD and the open screen, as drawn.
    private GuiGraphicsExtractor frame() {
        gameRenderer.render(mc.getDeltaTracker(), mc.level != null);
        return mc.gui.frame((int) mouseX, (int) mouseY, mc.getDeltaTracker());
    }

    private String showScreen() {
        Screen screen = mc.gui.screen();
        if (screen == null) return "no screen open";
        StringBuilder out = new StringBuilder(String.join("\n", screen.describeWidgets()));
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(mc.gui.guiWidth(), mc.gui.guiHeight());
        screen.extractFullFrame(graphics, (int) mouseX, (int) mouseY, 0);
        graphics.finishFrame();
        for (GuiGraphicsExtractor.Drawn d : graphics.drawn()) {
            if (d.kind().equals("text") || d.kind().equals("tooltip")) out.append("\n  ").append(d);
        }
        return out.toString();
    }

    // As a player puts a bed down where it stands (unless one is there) and uses it.
    private String sleep() {
        BlockPos bed = serverPlayer.blockPosition();
        if (!(serverPlayer.level().getBlockState(bed).getBlock() instanceof AbstractBedBlock)) {
            // Only this one block state is set, a single bed block. A bed a player places in the
            // game fills two blocks, foot and head.
            serverPlayer.level().setBlock(bed, Blocks.RED_BED.defaultBlockState(), 3);
        }
        return serverPlayer.startSleepInBed(bed) ? "sleeping in the bed at " + bed.getX() + " " + bed.getY() + " " + bed.getZ() : "can't sleep here";
    }

    private String where() {
        return "at " + serverPlayer.getX() + " " + serverPlayer.getY() + " " + serverPlayer.getZ() + " in "
                + serverPlayer.level().dimension().location() + "; client chunks " + mc.level.getChunkSource().getLoadedChunksCount();
    }

    // Leave, stop the server, stop the client, each with the loaders' events.
    private void quit() {
        if (neoForge) NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        else ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(connection, mc);
        ServerPlayNetworking.disconnect();
        mc.connection = null;
        mc.level = null;
        mc.player = null;
        if (neoForge) NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        else ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
        server.stopServer();
        if (neoForge) NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        else ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server);
        mc.singleplayerServer = null;
        mc.currentServer = null;
        if (neoForge) NeoForge.EVENT_BUS.post(new GameShuttingDownEvent());
        else ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(mc);
        mc.stop();
    }

    private static void say(String text) {
        System.out.println(text);
        System.out.flush();
    }
}
