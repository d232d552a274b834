package dev.selvevel;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Optional;

import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

class ClaimsTest {
    /** An owner as one claim add-on reports it. */
    private record Colony(String name) implements Claims.Owner {
        @Override
        public Optional<Claims.Claim> look() {
            return Optional.of(new Claims.Claim(this, 0x00FF00, name, false, false));
        }
    }

    /** An owner of another add-on. */
    private record Team(String name) implements Claims.Owner {
        @Override
        public Optional<Claims.Claim> look() {
            return Optional.of(new Claims.Claim(this, 0x0000FF, name, false, true));
        }
    }

    /** An owner that can't say yet what it looks like. */
    private record Unsure() implements Claims.Owner {
        @Override
        public Optional<Claims.Claim> look() {
            return null;
        }
    }

    @Test
    void aChunkKeepsItsOwnerUntilTheSourceThatClaimedItLetsGo() {
        Claims.clear();
        var dim = Level.OVERWORLD;
        Colony rome = new Colony("Rome");
        Team blue = new Team("Blue");
        Claims.updated(dim, -1, 40, Colony.class, rome, false);
        Claims.updated(dim, 3, 3, Team.class, blue, true);
        assertSame(rome, Claims.owner(dim, -1, 40));
        assertNull(Claims.owner(dim, 31, 40)); // the same slot column one region east
        // Another add-on's clear leaves the chunk; the claiming one's clears it.
        Claims.updated(dim, -1, 40, Team.class, null, false);
        assertSame(rome, Claims.owner(dim, -1, 40));
        Claims.updated(dim, -1, 40, Colony.class, null, false);
        assertNull(Claims.owner(dim, -1, 40));
        Claims.updated(dim, 5, 5, Unsure.class, new Unsure(), false);
        assertNull(Claims.owner(dim, 5, 5));
        // Forgetting a source clears its chunks alone.
        Claims.updated(dim, 1, 1, Colony.class, rome, false);
        Claims.forget(dim, Colony.class);
        assertNull(Claims.owner(dim, 1, 1));
        assertSame(blue, Claims.owner(dim, 3, 3));
        assertNull(Claims.owner(Level.NETHER, 3, 3));
        assertEquals(1023, Claims.index(-1, -1));
        assertEquals(33, Claims.index(33, 1));
    }
}
