/*
 * Builds a server with a 3 by 3 block of stone chunks around the origin, saves them, and plays a
 * client against ShareServer by passing it raw ask messages and catching every outgoing message
 * through ShareProtocol.sender. The order is started, then listening, which sends the settings
 * first, then asks of kind 1, 2 and 3, and finally stopped in the finally block. Each message is a
 * kind byte, then the dimension as UTF, then a body; ask builds messages this way, and answer
 * takes them apart the same way.
 */
package dev.selvevel.share;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.InflaterInputStream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;

import org.junit.jupiter.api.Test;

/** A dedicated server shares its saved land: region list, region tables and packed chunks. */
class ShareServerTest {
    private static final String OVERWORLD = "minecraft:overworld";

    @Test
    void aDedicatedServerAnswersAsksForRegionsTablesAndChunks() throws Exception {
        Path dir = Files.createTempDirectory("selvevel-share");
        Files.createDirectories(dir.resolve("config"));
        // The first message sent back must carry share-land=generated.
        Files.writeString(dir.resolve("config/" + ShareSettings.FILE), "share-land=generated\nfar-players=off\n");
        MinecraftServer server = new MinecraftServer(dir.resolve("world"), true);
        ServerLevel level = server.overworld();
        // Chunks -1 to 1 on both axes are filled with stone from y 0 to 63.
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                LevelChunk chunk = level.createChunk(x, z);
                for (int bx = 0; bx < 16; bx++) for (int bz = 0; bz < 16; bz++) for (int y = 0; y < 64; y++)
                    chunk.setBlock(bx, y, bz, Blocks.STONE.defaultBlockState());
                level.addChunk(chunk);
            }
        }
        // The chunks are saved before the sharing starts.
        server.saveAllChunks(true);
        // A CopyOnWriteArrayList lets answer remove entries while it loops over the list without a
        // ConcurrentModificationException, even while the sender adds more.
        List<byte[]> sent = new CopyOnWriteArrayList<>();
        ShareProtocol.sender((to, data) -> sent.add(data));
        ServerPlayer player = new ServerPlayer(server, level, "Player");
        server.getPlayerList().placeNewPlayer(player);
        ShareServer.started(server, dir.resolve("config"));
        try {
            ShareServer.listening(player);
            // The first message after listening is the settings.
            assertEquals(ShareSettings.Land.GENERATED, ShareSettings.decode(sent.getFirst()).land());

            // A kind 1 ask has an empty body.
            ShareServer.receive(player, ask(1, out -> { }));
            DataInputStream regions = answer(server, sent, 1);
            // A long comes before the region count and is skipped here.
            regions.readLong();
            // With 32 chunks to a region, chunk -1 is in region -1 and chunks 0 and 1 are in
            // region 0, which gives 2 by 2 regions.
            assertEquals(4, regions.readInt()); // regions -1..0 on both axes

            // The 7 written first comes back as the first int of a kind 4 message.
            ShareServer.receive(player, ask(2, out -> {
                out.writeInt(7);
                out.writeBoolean(true);
                out.writeShort(1);
                out.writeInt(0);
                out.writeInt(0);
                out.writeInt(0);
            }));
            DataInputStream table = answer(server, sent, 2);
            // The table answer begins with region 0, 0.
            assertEquals(0, table.readInt());
            assertEquals(0, table.readInt());
            // Four bytes are skipped, and what follows is a deflate stream whose first int is
            // nonzero for chunk 0, 0.
            DataInputStream shared = new DataInputStream(new InflaterInputStream(skip(table, 4)));
            assertTrue(shared.readInt() != 0, "chunk 0, 0 is shared");
            // The kind 4 message echoes the 7 from the ask.
            assertEquals(7, answer(server, sent, 4).readInt());

            ShareServer.receive(player, ask(3, out -> {
                out.writeBoolean(true);
                out.writeShort(1);
                out.writeInt(0);
                out.writeInt(0);
            }));
            DataInputStream chunk = answer(server, sent, 3);
            // The chunk answer gives chunk 0, 0, then a nonzero int, then a length and that many
            // bytes of deflated NBT.
            assertEquals(0, chunk.readInt());
            assertEquals(0, chunk.readInt());
            assertTrue(chunk.readInt() != 0);
            byte[] packed = new byte[chunk.readInt()];
            chunk.readFully(packed);
            // Reading is capped at 1 << 24 bytes, which is 16 MiB.
            CompoundTag tag = NbtIo.read(new DataInputStream(new InflaterInputStream(new ByteArrayInputStream(packed))),
                    NbtAccounter.create(1 << 24));
            // The chunk arrives in its saved form, with a "full" status and a non-empty list of
            // sections.
            assertEquals("minecraft:full", tag.getStringOr("Status", ""));
            assertTrue(!tag.getListOrEmpty("sections").isEmpty(), tag.toString());
        } finally {
            // ShareServer is stopped even when an assertion has failed.
            ShareServer.stopped(server);
        }
    }

    private interface Body {
        void write(DataOutputStream out) throws Exception;
    }

    /**
     * This builds one ask: the kind byte, the overworld as UTF, and then whatever the body writes.
     */
    private static byte[] ask(int kind, Body body) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(kind);
        out.writeUTF(OVERWORLD);
        body.write(out);
        return bytes.toByteArray();
    }

    /** Ticks the server until a message of that kind for the overworld is sent; its body after the dimension. */
    private static DataInputStream answer(MinecraftServer server, List<byte[]> sent, int kind) throws Exception {
        for (int i = 0; i < 500; i++) {
            for (byte[] data : sent) {
                // Messages of other kinds are left in the list for later calls.
                if (data[0] != kind) continue;
                // The match is removed so that a later call for the same kind waits for a new
                // message.
                sent.remove(data);
                // The stream starts past the kind byte, at the dimension.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, 1, data.length - 1));
                assertEquals(OVERWORLD, in.readUTF());
                return in;
            }
            // The server is ticked only when nothing matches, for up to 500 rounds with 10 ms
            // sleeps before giving up.
            server.tick();
            Thread.sleep(10);
        }
        throw new AssertionError("no message of kind " + kind);
    }

    private static DataInputStream skip(DataInputStream in, int bytes) throws Exception {
        // skipNBytes throws EOFException if fewer bytes are left.
        in.skipNBytes(bytes);
        return in;
    }
}
