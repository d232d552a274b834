// Stand-in for Waystones' mod: waystones placed and broken by command, each activated for the player who placed
// it, and the client told of them through Balm's events, in process.
package net.blay09.mods.waystones;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.blay09.mods.balm.api.Balm;
import net.blay09.mods.waystones.api.Waystone;
import net.blay09.mods.waystones.api.event.WaystoneRemoveReceivedEvent;
import net.blay09.mods.waystones.api.event.WaystonesListReceivedEvent;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** Commands: {@code /waystones place NAME} where the player stands, and {@code /waystones break NAME}. */
@Mod("waystones")
public final class Waystones {
    private static final Identifier WAYSTONE = Identifier.fromNamespaceAndPath("waystones", "waystone");
    /**
     * Both maps live only in memory while the process runs, and nothing is saved with a world;
     * PLACED keeps placement order, which destroy relies on.
     */
    private static final Map<UUID, Placed> PLACED = new LinkedHashMap<>(); // the server's waystones
    private static final Map<UUID, Set<UUID>> ACTIVATED = new HashMap<>(); // by player

    public Waystones() {
        NeoForge.EVENT_BUS.addListener(RegisterCommandsEvent.class, event -> register(event.getDispatcher()));
        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerLoggedInEvent.class, event -> sendList(event.getEntity().getUUID()));
    }

    /** The Fabric entrypoint. */
    public static final class Fabric implements ModInitializer {
        @Override
        public void onInitialize() {
            CommandRegistrationCallback.EVENT.register((dispatcher, context, selection) -> register(dispatcher));
            ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> sendList(handler.player.getUUID()));
        }
    }

    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("waystones")
                .then(Commands.literal("place").then(Commands.argument("name", StringArgumentType.greedyString()).executes(Waystones::place)))
                .then(Commands.literal("break").then(Commands.argument("name", StringArgumentType.greedyString()).executes(Waystones::destroy))));
    }

    private static int place(CommandContext<CommandSourceStack> context) {
        ServerPlayer player = context.getSource().getPlayer();
        if (player == null) return 0;
        String name = StringArgumentType.getString(context, "name");
        Placed placed = new Placed(UUID.randomUUID(), name, player.blockPosition(), player.level().dimension());
        synchronized (Waystones.class) {
            PLACED.put(placed.getWaystoneUid(), placed);
            // Placing is the only way a waystone gets activated here, and it is activated only for
            // the player who placed it.
            ACTIVATED.computeIfAbsent(player.getUUID(), _ -> new HashSet<>()).add(placed.getWaystoneUid());
        }
        sendList(player.getUUID());
        context.getSource().sendSuccess(() -> Component.literal("Placed waystone " + name + " at " + placed.getPos().getX() + " " + placed.getPos().getY() + " " + placed.getPos().getZ()), false);
        return 1;
    }

    private static int destroy(CommandContext<CommandSourceStack> context) {
        String name = StringArgumentType.getString(context, "name");
        Placed gone;
        synchronized (Waystones.class) {
            // With duplicate names, the first match in placement order (the oldest) is broken, and
            // the others stay.
            gone = PLACED.values().stream().filter(w -> w.name.equals(name)).findFirst().orElse(null);
            if (gone != null) {
                PLACED.remove(gone.getWaystoneUid());
                for (Set<UUID> known : ACTIVATED.values()) known.remove(gone.getWaystoneUid());
            }
        }
        if (gone == null) {
            context.getSource().sendFailure(Component.literal("No waystone " + name));
            return 0;
        }
        // The in-process client gets this event whether or not its player had the waystone
        // activated.
        onClient(() -> Balm.getEvents().fireEvent(new WaystoneRemoveReceivedEvent(gone.getWaystoneUid(), true)));
        context.getSource().sendSuccess(() -> Component.literal("Broke waystone " + name), false);
        return 1;
    }

    public static synchronized List<Waystone> activated(UUID player) {
        List<Waystone> out = new ArrayList<>();
        for (UUID id : ACTIVATED.getOrDefault(player, Set.of())) if (PLACED.containsKey(id)) out.add(PLACED.get(id));
        return out;
    }

    // Sends the player's activated waystones to the client (in process, on its thread).
    private static void sendList(UUID player) {
        List<Waystone> list = activated(player);
        onClient(() -> Balm.getEvents().fireEvent(new WaystonesListReceivedEvent(WAYSTONE, list)));
    }

    private static void onClient(Runnable task) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.isSameThread()) task.run();
        else mc.execute(task);
    }

    private record Placed(UUID getWaystoneUid, String name, BlockPos getPos, ResourceKey<Level> getDimension) implements Waystone {
        @Override
        public Identifier getWaystoneType() {
            return WAYSTONE;
        }

        @Override
        public boolean isTransient() {
            return false;
        }

        @Override
        public boolean hasName() {
            return !name.isEmpty();
        }

        @Override
        public Component getName() {
            return Component.literal(name);
        }
    }
}
