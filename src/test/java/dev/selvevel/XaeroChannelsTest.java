/*
 * Checks how XaeroChannels frames messages: what write puts in a buffer, read gives back with the
 * same kind and body. A level id is taken only from LEVEL_ID bodies. peek reads a channel's kind
 * without consuming the payload, and only while that channel is left to another mod.
 */
package dev.selvevel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import net.minecraft.network.FriendlyByteBuf;

import org.junit.jupiter.api.Test;

class XaeroChannelsTest {
    @Test
    void messagesReadBackAsWrittenAndCarryTheLevelId() {
        var buf = new FriendlyByteBuf(Unpooled.buffer());
        XaeroChannels.write(buf, new XaeroChannels.Message(XaeroChannels.MINIMAP, XaeroChannels.LEVEL_ID, new byte[] {0, 0, 1, 2, 9}));
        // This reads on a different channel than the one the message was written with, and the
        // kind and body still come back as written.
        var read = XaeroChannels.read(XaeroChannels.WORLD_MAP, buf);
        assertEquals(XaeroChannels.LEVEL_ID, read.kind());
        assertArrayEquals(new byte[] {0, 0, 1, 2, 9}, read.body());
        // 258 is the first four body bytes, 0, 0, 1, 2, taken as a big-endian int: 1×256 + 2.
        assertEquals(258, read.levelId());
        assertEquals(-1, XaeroChannels.read(XaeroChannels.MINIMAP, new FriendlyByteBuf(Unpooled.buffer())).kind());
        // A body shorter than four bytes gives no level id, and neither does any other kind.
        assertNull(new XaeroChannels.Message(XaeroChannels.MINIMAP, XaeroChannels.LEVEL_ID, new byte[3]).levelId());
        assertNull(new XaeroChannels.Message(XaeroChannels.MINIMAP, XaeroChannels.HANDSHAKE, new byte[4]).levelId());
    }

    @Test
    void onlyChannelsLeftToAnotherModArePeekedAtAndThePayloadIsLeftUnread() {
        ByteBuf body = Unpooled.wrappedBuffer(new byte[] {XaeroChannels.TRACKER_RESET, 7});
        assertNull(XaeroChannels.peek(XaeroChannels.MINIMAP.id(), body));
        XaeroChannels.leaveToAnotherModForTests(true);
        try {
            var peeked = XaeroChannels.peek(XaeroChannels.MINIMAP.id(), body);
            assertEquals(XaeroChannels.MINIMAP, peeked.type());
            assertEquals(XaeroChannels.TRACKER_RESET, peeked.kind());
            assertEquals(0, body.readerIndex());
        } finally {
            XaeroChannels.leaveToAnotherModForTests(false);
        }
    }
}
