package dev.selvevel.bake;

import dev.selvevel.Selvevel;
import dev.selvevel.data.ChunkSnapshot;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.util.BitStorage;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * Reads block ids and solidity masks out of {@link ChunkSnapshot}s, decoding
 * each section lazily (as a flat {@code int[4096]} or as word-major bit masks)
 * and caching the results per chunk.
 */
public final class VoxelReader
{
  public static final int UNKNOWN = -1;
  static final int AIR_ID = Block.BLOCK_STATE_REGISTRY.getId(Blocks.AIR.defaultBlockState());

  /**
   * ids() returns this directly for air and out-of-range sections, so callers must not write to
   * it.
   */
  private static final int[]   AIR_IDS     = new int[4096];
  private static final Section AIR_SECTION = new Section(AIR_ID, null, null, null, null);
  private static final Section BY_BLOCK    = new Section(UNKNOWN, null, null, null, null);

  // Shared masks, compared by identity and never written. One long covers a
  // 64-block word, so `mask[i >> 6] >>> i` tests block i of a section.
  private static final long[] NOTHING_SOLID = new long[64];
  private static final long[] ALL_SOLID    = new long[64];
  /**
   * This block must come after the AIR_IDS and ALL_SOLID declarations, since static initialisers
   * run in textual order.
   */
  static
  {
    Arrays.fill(ALL_SOLID, -1L);
    Arrays.fill(AIR_IDS, AIR_ID);
  }
  /**
   * All zero like NOTHING_SOLID, but a separate array, so a uniform non-solid section is not
   * reported by nothingSolid().
   */
  private static final long[] NONE_OF_ONE  = new long[64];

  private static final int TABLE_BITS = 5;
  private static final int TABLE_MASK = (1 << TABLE_BITS) - 1;

  private final ChunkSource source;
  private final @Nullable Looks looks;
  private final byte @Nullable [] kinds;
  // Per-id shape flags; null unless requested in the constructor.
  private final int @Nullable [] shapes;
  private final int minY;
  private final int maxY;

  private final Long2ObjectOpenHashMap<@Nullable Decoded> cache = new Long2ObjectOpenHashMap<>();

  // Direct-mapped 32x32 table of recently used chunks in front of the cache,
  // plus the last section resolved by state() and by solid().
  private final int[]       tableX            = new int[1 << (TABLE_BITS * 2)];
  private final int[]       tableZ            = new int[1 << (TABLE_BITS * 2)];
  private final @Nullable Decoded[] tableChunk = new Decoded[1 << (TABLE_BITS * 2)];
  /**
   * MIN_VALUE never equals x >> 4 for an int x, so the first state() or solid() call always
   * resolves its section.
   */
  private int              sectionX          = Integer.MIN_VALUE;
  private int              sectionY          = Integer.MIN_VALUE;
  private int              sectionZ          = Integer.MIN_VALUE;

  private int @Nullable [] sectionIds;
  private int              solidX            = Integer.MIN_VALUE;
  private int              solidY            = Integer.MIN_VALUE;
  private int              solidZ            = Integer.MIN_VALUE;
  private long @Nullable [] solidMask;

  private long @Nullable [] partialMask;

  // Scratch buffer for unpacking packed section storage.
  private final int[] unpacked = new int[4096];

  static final boolean DEBUG   = Selvevel.DEBUG;
  /**
   * Null unless DEBUG, and only touched under DEBUG.
   */
  final Set<Long>      missing = DEBUG ? new HashSet<>() : null;

  // Height of the band above a lid that counts as directly under the ceiling.
  static final int CEILING_UNDERSIDE = 2;

  // The x == 0 bit of each of the four rows in a mask word.
  private static final long WEST_EDGE      = 0x0001000100010001L;

  public static boolean SHARED = true;

  VoxelReader(ChunkSource source) { this(source, null); }

  public VoxelReader(ChunkSource source, @Nullable Looks looks) { this(source, looks, false); }

  public VoxelReader(ChunkSource source, @Nullable Looks looks, boolean shapes)
  {
    this.source = source;
    this.looks  = looks;
    this.kinds  = looks == null ? null : looks.kind;
    this.shapes = looks == null || !shapes ? null : looks.shape;
    this.minY   = source.minY();
    this.maxY   = source.maxY();
    // Integer.MIN_VALUE equals no x >> 4 chunk coordinate, so every slot starts empty. tableZ
    // needs no fill because the X test fails first.
    Arrays.fill(tableX, Integer.MIN_VALUE);
  }

  /** Block id at a world position, or {@link #UNKNOWN} if its chunk is absent. */
  public int state(int x, int y, int z)
  {
    // Outside the world height reads as air, never as UNKNOWN.
    if (y < minY || y >= maxY) return AIR_ID;
    // Hot path: reuse the resolved section while consecutive reads stay in it.
    int sx = x >> 4, sy = y >> 4, sz = z >> 4;
    if (sx != sectionX || sy != sectionY || sz != sectionZ) enterSection(sx, sy, sz);
    int[] ids = sectionIds;
    return ids == null ? UNKNOWN : ids[((y & 0xF) << 8) | ((z & 0xF) << 4) | (x & 0xF)];
  }

  private void enterSection(int sx, int sy, int sz)
  {
    var chunk = chunk(sx, sz);
    if (chunk == null)
    {
      if (DEBUG) missing.add(ChunkSnapshot.key(sx, sz));
      sectionIds = null;
    }
    else
    {
      // The returned array is never the unpacked scratch buffer, so it stays valid across later
      // decodes.
      sectionIds = chunk.ids(sy - chunk.snapshot.minSectionY, unpacked);
    }
    sectionX = sx; sectionY = sy; sectionZ = sz;
  }

  /**
   * Solidity at a world position: 0 when not solid or outside the world
   * height, 1 for a full cube, 2 for a solid block with a non-cube shape,
   * {@link #UNKNOWN} if its chunk is absent.
   */
  public int solid(int x, int y, int z)
  {
    if (y < minY || y >= maxY) return 0;
    int sx = x >> 4, sy = y >> 4, sz = z >> 4;
    if (sx != solidX || sy != solidY || sz != solidZ) enterSolidSection(sx, sy, sz);
    long[] mask = solidMask;
    if (mask == null) return UNKNOWN;
    int i = ((y & 0xF) << 8) | ((z & 0xF) << 4) | (x & 0xF);
    // solidMask and partialMask are set together, so partialMask is non-null whenever solidMask
    // is.
    if (((mask[i >> 6] >>> i) & 1L) == 0L) return 0;
    // Low value = full cube, high value = other shape.
    return 1 + (int) ((partialMask[i >> 6] >>> i) & 1L);
  }

  /** A cell with solid blocks directly above and below it. */
  boolean pocket(int x, int y, int z)
  {
    // UNKNOWN above or below means no pocket.
    return solid(x, y + 1, z) > 0 && solid(x, y - 1, z) > 0;
  }

  /**
   * Bottom of the run of solid cells (and, below the first one, pockets)
   * directly below {@code startY}, scanning no lower than {@code floor};
   * {@code startY} itself if the cell below is open.
   */
  int lid(int x, int z, int startY, int floor)
  {
    // The first cell below startY must be solid; deeper down, an open cell between two solid ones
    // also extends the run. UNKNOWN is not > 0, so an absent chunk ends the run.
    int y = startY - 1;
    while (y >= floor && (solid(x, y, z) > 0 || (y + 1 < startY && pocket(x, y, z)))) y--;
    return y + 1;
  }

  /**
   * Whether the cell lies within {@link #CEILING_UNDERSIDE} blocks above the
   * lid, the lid is above {@code floor} and the cell just below the lid is
   * open.
   */
  boolean ceilingUnderside(int x, int y, int z, int lid, int floor)
  {
    // An absent chunk below the lid gives UNKNOWN, not 0, so the result is false there.
    return y >= lid && y < lid + CEILING_UNDERSIDE && lid > floor
        && solid(x, lid - 1, z) == 0;
  }

  private void enterSolidSection(int sx, int sy, int sz)
  {
    var chunk = chunk(sx, sz);
    if (chunk == null)
    {
      if (DEBUG) missing.add(ChunkSnapshot.key(sx, sz));
      solidMask = null;
    }
    else
    {
      int idx     = sy - chunk.snapshot.minSectionY;
      // partial() only has data once solid() has run for the section, so this order is required.
      solidMask   = chunk.solid(idx, kinds, shapes, unpacked);
      partialMask = chunk.partial(idx);
    }
    solidX = sx; solidY = sy; solidZ = sz;
  }

  long @Nullable [] solidSection(int sx, int sy, int sz)
  {
    var chunk = chunk(sx, sz);
    return chunk == null ? null : chunk.solid(sy - chunk.snapshot.minSectionY, kinds, shapes, unpacked);
  }

  long @Nullable [] partialSection(int sx, int sy, int sz)
  {
    var chunk = chunk(sx, sz);
    if (chunk == null) return null;
    int idx = sy - chunk.snapshot.minSectionY;
    // The partial mask is filled in together with the solid one.
    chunk.solid(idx, kinds, shapes, unpacked);
    return chunk.partial(idx);
  }

  /**
   * Solid blocks of a section that may cast: every solid block except full
   * cubes whose neighbours above, to the west and to the south are full cubes
   * too. Cached per section.
   */
  public long @Nullable [] casterSection(int sx, int sy, int sz)
  {
    var chunk = chunk(sx, sz);
    if (chunk == null) return null;
    int idx = sy - chunk.snapshot.minSectionY;
    if (idx < 0 || idx >= chunk.solid.length) return null;
    long[] out = chunk.casters[idx];
    if (out == null)
    {
      long[] solid   = chunk.solid(idx, kinds, shapes, unpacked);
      long[] partial = chunk.partial(idx);
      // The highest section has no section above it.
      int    upIdx   = idx + 1 < chunk.solid.length ? idx + 1 : -1;
      long[] up      = upIdx < 0 ? null : chunk.solid(upIdx, kinds, shapes, unpacked);
      long[] upPartial = upIdx < 0 ? null : chunk.partial(upIdx);

      // Neighbour sections across the west and south borders.
      Decoded neighbourX  = peek(sx - 1, sz);
      int     neighbourXIdx = neighbourX == null ? -1 : sy - neighbourX.snapshot.minSectionY;
      boolean xCross      = neighbourXIdx >= 0 && neighbourXIdx < neighbourX.solid.length;
      long[]  solidX      = xCross ? neighbourX.solid(neighbourXIdx, kinds, shapes, unpacked) : null;
      long[]  partialX    = xCross ? neighbourX.partial(neighbourXIdx) : null;
      Decoded neighbourZ  = peek(sx, sz + 1);
      int     neighbourZIdx = neighbourZ == null ? -1 : sy - neighbourZ.snapshot.minSectionY;
      boolean zCross      = neighbourZIdx >= 0 && neighbourZIdx < neighbourZ.solid.length;
      long[]  solidZ      = zCross ? neighbourZ.solid(neighbourZIdx, kinds, shapes, unpacked) : null;
      long[]  partialZ    = zCross ? neighbourZ.partial(neighbourZIdx) : null;

      out = new long[64];
      for (int w = 0; w < 64; w++)
      {
        long fullHere   = solid[w] & ~partial[w];
        // Word w + 4 is the layer above. The top layer (w >= 60) reads word w - 60 of the section
        // above, or nothing in the chunk's highest section.
        long aboveStack = w < 60 ? solid[w + 4] & ~partial[w + 4]
                        : (up == null ? 0L : up[w - 60] & ~upPartial[w - 60]);
        long westStack  = solidX == null ? 0L : solidX[w] & ~partialX[w];
        // Bit i takes bit i - 1, the block at x - 1 in the same row. The x == 0 bits are cleared
        // and refilled from bit 15 of the west neighbour's matching row, since >>> 15 moves bits
        // 15, 31, 47 and 63 onto 0, 16, 32 and 48. A missing neighbour reads as not full, so
        // border blocks stay casters.
        long negX  = ((fullHere << 1) & ~WEST_EDGE) | ((westStack >>> 15) & WEST_EDGE);
        // Four words make one y layer, each holding four z rows. Words with (w & 3) < 3 are
        // followed by the next four rows of the same layer. The last word of a layer continues
        // into word w - 3 of the south neighbour, which holds its z = 0..3 rows.
        long negZ  = (w & 3) < 3 ? solid[w + 1] & ~partial[w + 1]
                   : (solidZ == null ? 0L : solidZ[w - 3] & ~partialZ[w - 3]);
        // Bit i takes bit i + 16, the block at z + 1 in the same word. The top row (bits 48..63)
        // gets the first row of the next four z rows from negZ.
        long negY  = fullHere >>> 16 | (negZ << 48);
        // A solid block is dropped only when it and its up, west and south neighbours are all full
        // cubes. Shaped blocks always stay.
        out[w] = solid[w] & ~(fullHere & aboveStack & negX & negY);
      }
      chunk.casters[idx] = out;
    }
    return out;
  }

  /**
   * Caster faces of one chunk down to {@code bottom}, built once and kept in
   * the chunk's shared data while the west and south neighbours it looked at
   * stay the same.
   */
  ChunkBakeData.@Nullable CasterChunk casterChunk(int cx, int cz, int bottom)
  {
    var chunk = chunk(cx, cz);
    // Without shared shape data there is no caster data.
    if (chunk == null || chunk.shared == null || chunk.shared.shapes == null) return null;
    ChunkBakeData.CasterChunk built = chunk.shared.casters;
    // Reused only when it reaches deep enough and each neighbour it probed still has the same
    // blocks token. A null token means that side was never probed.
    if (built != null && built.downTo() <= bottom
        && (built.west() == null || built.west() == blocksToken(cx - 1, cz))
        && (built.south() == null || built.south() == blocksToken(cx, cz + 1)))
    {
      return built;
    }
    // A rebuild keeps the earlier depth when that already covered bottom, and otherwise goes 16
    // below it. With minY 0, bottom 40 gives downTo 24 and bottom 10 gives 0.
    int downTo = built != null && built.downTo() <= bottom ? built.downTo()
               : Math.max(minY, bottom - 16);

    // Column c's entries run from packed[segment[c]] up to packed[segment[c + 1]], with column = z
    // << 4 | x inside the chunk.
    int[] segment = new int[257];
    // (y - minY) << 4 | face bits (1 up, 2 west, 4 south); 8 = shaped block, followed by its id
    int[] packed  = new int[1024];
    int   count   = 0;
    boolean hasWest = false, hasSouth = false;
    for (int column = 0; column < 256; column++)
    {
      segment[column] = count;
      int x = (cx << 4) | (column & 15);
      int z = (cz << 4) | (column >> 4);
      long[] locked = null;
      int    lockedSection = Integer.MIN_VALUE;
      // Scanning starts one above the column's surface height.
      for (int y = chunk.snapshot.surface(column & 15, column >> 4) + 1; y >= downTo; y--)
      {
        // The caster mask is fetched once per section crossed, and blocks it rules out are skipped
        // without probing neighbours. A null mask skips nothing.
        if ((y >> 4) != lockedSection)
        {
          lockedSection = y >> 4;
          locked = casterSection(cx, lockedSection, cz);
        }
        int bit = ((y & 15) << 8) | column;
        if (locked != null && ((locked[bit >> 6] >>> bit) & 1L) == 0L) continue;
        int solidity = solid(x, y, z);
        int id = 0;
        int shadedDirs;
        if (solidity == 2)
        {
          id = state(x, y, z);
          // An absent chunk gives UNKNOWN, and ids with a zero shape flag are not emitted.
          if (id < 0 || shapes[id] == 0) continue;
          shadedDirs = 8;
        }
        else
        {
          if (solidity != 1) continue;
          shadedDirs = 0;
          // An absent neighbour reads as UNKNOWN, not 1, so that face counts as shaded.
          if (solid(x, y + 1, z) != 1) shadedDirs |= 1;
          // A token is recorded only for sides whose neighbour chunk gets probed. That happens
          // only for full cubes on the x = 0 or z = 15 edge.
          hasWest |= (x & 15) == 0;
          if (solid(x - 1, y, z) != 1) shadedDirs |= 2;
          hasSouth |= (z & 15) == 15;
          if (solid(x, y, z + 1) != 1) shadedDirs |= 4;
          if (shadedDirs == 0) continue;
        }
        // Leaves room for two ints: the entry and, for a shaped block, its id.
        if (count + 2 > packed.length)
        {
          packed = Arrays.copyOf(packed, packed.length * 2);
        }
        packed[count++] = ((y - minY) << 4) | shadedDirs;
        if (shadedDirs == 8) packed[count++] = id;
      }
    }
    segment[256] = count;
    built = new ChunkBakeData.CasterChunk(downTo, segment, Arrays.copyOf(packed, count),
        hasWest ? blocksToken(cx - 1, cz) : null,
        hasSouth ? blocksToken(cx, cz + 1) : null);
    chunk.shared.casters = built;
    return built;
  }

  int @Nullable [] openFrom(int cx, int cz)
  {
    var chunk = chunk(cx, cz);
    // Shared data exists only when looks and kinds are set, so kinds below is non-null.
    if (chunk == null || chunk.shared == null) return null;
    // Per column: one above the highest block of a non-zero kind, or minY; cached in the shared data.
    int[] open = chunk.shared.openFrom;
    if (open == null)
    {
    open = new int[256];
    Arrays.fill(open, Integer.MIN_VALUE);
    int found = 256;
    byte[] kinds = this.kinds;
    // Sections are scanned top down, and the scan stops once all 256 columns are found. Air
    // sections are skipped without decoding.
    for (int idx = chunk.sections.length - 1; idx >= 0 && found > 0; idx--)
    {
      Section section = chunk.section(idx);
      if (section == AIR_SECTION) continue;
      int base = (chunk.snapshot.minSectionY + idx) << 4;
      int[] ids = chunk.ids(idx, unpacked);
      for (int column = 0; column < 256; column++)
      {
        if (open[column] != Integer.MIN_VALUE) continue;
        for (int y = 15; y >= 0; y--)
        {
          if (kinds[ids[(y << 8) | column]] != 0)
          {
            open[column] = base + y + 1;
            found--;
            break;
          }
        }
      }
    }
    for (int column = 0; column < 256; column++)
      if (open[column] == Integer.MIN_VALUE) open[column] = minY;
    chunk.shared.openFrom = open;
    }
    return open;
  }

  /** Identity token of a chunk's blocks, or {@link ChunkBakeData#MISSING} if the chunk is absent. */
  private Object blocksToken(int cx, int cz)
  {
    var c = chunk(cx, cz);
    return c == null ? ChunkBakeData.MISSING : c.snapshot.blocksToken();
  }

  int minY() { return minY; }

  private @Nullable Decoded peek(int cx, int cz)
  {
    int slot = ((cx & TABLE_MASK) << TABLE_BITS) | (cz & TABLE_MASK);
    if (tableX[slot] == cx && tableZ[slot] == cz) return tableChunk[slot];
    return cache.get(ChunkSnapshot.key(cx, cz));
  }

  /**
   * Tests identity, not content: NONE_OF_ONE and freshly decoded all-zero masks do not count.
   */
  static boolean nothingSolid(long[] mask) { return mask == NOTHING_SOLID; }

  /**
   * Highest solid block top (world Y, i.e. last solid y + 1) across a
   * chunk square, or MAX_VALUE if any of those chunks has not been read by
   * this reader yet. Absent chunks are skipped.
   */
  int solidTop(int cx0, int cz0, int cx1, int cz1)
  {
    int top = Integer.MIN_VALUE;
    for (int cx = cx0; cx <= cx1; cx++)
    for (int cz = cz0; cz <= cz1; cz++)
    {
      int     slot = ((cx & TABLE_MASK) << TABLE_BITS) | (cz & TABLE_MASK);
      Decoded chunk;
      if (tableX[slot] == cx && tableZ[slot] == cz)
      {
        chunk = tableChunk[slot];
      }
      else
      {
        long key = ChunkSnapshot.key(cx, cz);
        // Only chunks this reader already looked up count, and none is loaded here. If every chunk
        // is absent the result stays MIN_VALUE.
        if (!cache.containsKey(key)) return Integer.MAX_VALUE;
        chunk = cache.get(key);
      }
      if (chunk == null) continue;
      top = Math.max(top, chunk.solidTop(kinds, shapes, unpacked));
    }
    return top;
  }

  int blockLight(int x, int y, int z)
  {
    if (y < minY || y >= maxY) return 0;
    var chunk = chunk(x >> 4, z >> 4);
    if (chunk == null) return 0;
    return chunk.held().blockLight((y >> 4) - chunk.snapshot.minSectionY, x & 15, y & 15, z & 15);
  }

  int skyLight(int x, int y, int z)
  {
    // An absent chunk reads as full sky light, like above the world; below the world reads 0.
    if (y < minY) return 0;
    if (y >= maxY) return 15;
    var chunk = chunk(x >> 4, z >> 4);
    if (chunk == null) return 15;
    return chunk.held().skyLight((y >> 4) - chunk.snapshot.minSectionY, x & 15, y & 15, z & 15);
  }

  @Nullable ChunkSnapshot snapshot(int x, int z)
  {
    var chunk = chunk(x >> 4, z >> 4);
    return chunk == null ? null : chunk.snapshot;
  }

  private @Nullable Decoded chunk(int cx, int cz)
  {
    // The slot packs the low five bits of cx and cz: cx = 33, cz = -1 gives (1 << 5) | 31 = 63. A
    // miss overwrites the slot.
    int     slot = ((cx & TABLE_MASK) << TABLE_BITS) | (cz & TABLE_MASK);
    if (tableX[slot] == cx && tableZ[slot] == cz) return tableChunk[slot];
    long    key = ChunkSnapshot.key(cx, cz);
    Decoded out = cache.get(key);
    // Absent chunks are cached as null, so containsKey tells an absent chunk from one not yet
    // requested, and the source is asked once per chunk.
    if (out == null && !cache.containsKey(key))
    {
      ChunkSnapshot snap = source.chunk(cx, cz);
      // Shared bake data is built only when both looks and kinds are set.
      out = snap == null ? null : new Decoded(snap, looks, looks != null
          && kinds != null ? ChunkBakeData.of(snap, looks, kinds, shapes) : null);
      cache.put(key, out);
    }
    tableX[slot] = cx;
    tableZ[slot] = cz;
    tableChunk[slot] = out;
    return out;
  }

  /**
   * One section's source form: a single id, a flat id array, or packed
   * storage with its palette ids and column order.
   */
  private static final class Section
  {
    final int                    single;
    final int @Nullable []       ids;
    final @Nullable BitStorage   storage;
    final int @Nullable []       palette;
    final int @Nullable []       columns;

    Section(int single, int @Nullable [] ids, @Nullable BitStorage storage, int @Nullable [] palette, int @Nullable [] columns)
    {
      this.single  = single;
      this.ids     = ids;
      this.storage = storage;
      this.palette = palette;
      this.columns = columns;
    }
  }

  /** One chunk's lazily decoded sections, ids and masks. */
  private static final class Decoded
  {
    final ChunkSnapshot                  snapshot;
    final @Nullable Looks                looks;
    final @Nullable Section[]            sections;
    final int[][]                        ids;
    final long[][]                       solid;
    final long[][]                       partial;
    final long[][]                       casters;
    /** World Y (last solid y + 1) of the chunk's highest solid block; MAX_VALUE until computed. */
    int                                  solidTop  = Integer.MAX_VALUE;
    final @Nullable ChunkBakeData        shared;
    private @Nullable Object             held;

    ChunkSnapshot held()
    {
      // The hold is taken on the first need for states or light, and this Decoded keeps it.
      if (held == null) held = snapshot.hold();
      return snapshot;
    }

    Decoded(ChunkSnapshot snapshot, @Nullable Looks looks, @Nullable ChunkBakeData shared)
    {
      this.snapshot = snapshot;
      this.looks    = looks;
      this.shared   = shared;
      this.sections = new Section[snapshot.sectionCount()];
      this.ids      = new int[snapshot.sectionCount()][];
      this.solid    = new long[snapshot.sectionCount()][];
      this.partial  = new long[snapshot.sectionCount()][];
      this.casters  = new long[snapshot.sectionCount()][];
    }

    long[] solid(int idx, byte[] kinds, int @Nullable [] shapes, int[] unpacked)
    {
      // Out-of-range sections return the shared NOTHING_SOLID without caching it.
      if (idx < 0 || idx >= solid.length) return NOTHING_SOLID;
      long[] out = solid[idx];
      if (out == null && shared != null)
      {
        // Solid and partial masks are only taken over together.
        long[] read = shared.solid.get(idx);
        long[] part = read == null ? null : shared.partial.get(idx);
        if (part != null) { solid[idx] = out = read; partial[idx] = part; }
      }
      if (out == null)
      {
        long[] partial = NOTHING_SOLID;
        Section section = section(idx);
        if (section == AIR_SECTION)
        {
          out = NOTHING_SOLID;
        }
        else if (section.single >= 0)
        {
          int id = section.single;
          out = kinds[id] == 1 ? ALL_SOLID : NONE_OF_ONE;
          // A uniform shaped section is partial everywhere.
          if (out == ALL_SOLID && shapes != null && shapes[id] != 0) partial = ALL_SOLID;
        }
        else if (section == BY_BLOCK && ids[idx] == null)
        {
          // No palette: read the states block by block, deciding once per run of equal states.
          ChunkSnapshot.Blocks blocks = held().section(idx);
          out = new long[64];
          int last = 0;
          BlockState lastState = null;
          for (int block = 0; block < 4096; block++)
          {
            // The layout is y << 8 | z << 4 | x, so block & 15 is x, block >> 8 is y and (block >>
            // 4) & 15 is z.
            BlockState state = held().state(blocks, block & 15, block >> 8, (block >> 4) & 15);
            if (state != lastState) { last = solidFlags(id(lastState = state), kinds, shapes); }
            out[block >> 6] |= (long) (last & 1) << block;
            if (last > 1)
            {
              // partial stays the shared NOTHING_SOLID until a shaped block appears.
              if (partial == NOTHING_SOLID) partial = new long[64];
              partial[block >> 6] |= 1L << block;
            }
          }
        }
        else
        {
          // These are either BY_BLOCK ids already decoded or the flat ids of a copycat section;
          // null means packed storage.
          int[] ids    = section == BY_BLOCK ? this.ids[idx] : section.ids;
          int[] column = section.columns;
          byte[] flags = null;
          if (ids == null)
          {
            // Packed storage: decide the flags once per palette entry.
            section.storage.unpack(unpacked);
            int[] palette = section.palette;
            flags = new byte[palette.length];
            for (int entry = 0; entry < palette.length; entry++) flags[entry] = solidFlags(palette[entry], kinds, shapes);
          }
          out = new long[64];
          for (int word = 0; word < 64; word++)
          {
            long solid = 0L, leaning = 0L;
            for (int plane = 0; plane < 64; plane++)
            {
              int idx2 = (word << 6) | plane;
              // columns permutes the 256 positions within a layer and keeps y (bits 0xF00).
              int flag = flags == null ? solidFlags(ids[idx2], kinds, shapes)
                       : flags[unpacked[column == null ? idx2 : (idx2 & 0xF00) | column[idx2 & 0xFF]]];
              // Solidity rides the low bit.
              solid |= (long) (flag & 1) << plane;
              // Shape rides the next one.
              leaning |= (long) (flag >> 1) << plane;
            }
            out[word] = solid;
            if (leaning != 0L)
            {
              if (partial == NOTHING_SOLID) partial = new long[64];
              partial[word] = leaning;
            }
          }
        }
        // Partial is stored before solid. This matches the lookup above, which takes a solid mask
        // only when its partial one is present too.
        this.partial[idx] = partial;
        solid[idx] = out;
        if (shared != null)
        {
          shared.partial.set(idx, partial);
          shared.solid.set(idx, out);
        }
      }
      return out;
    }

    /** Bit 0: solid kind; bit 1: solid with a non-cube shape. */
    private static byte solidFlags(int ref, byte[] kinds, int @Nullable [] shapes)
    {
      // Bit 1 is only set together with bit 0, so the result is 0, 0b01 or 0b11.
      if (kinds[ref] != 1) return 0;
      return shapes != null && shapes[ref] != 0 ? (byte) 0b11 : (byte) 0b01;
    }

    long[] partial(int idx)
    {
      // Reads NOTHING_SOLID until solid(idx) has run for the section, so that must be called
      // first.
      return idx < 0 || idx >= partial.length || partial[idx] == null ? NOTHING_SOLID : partial[idx];
    }

    int solidTop(byte[] kinds, int @Nullable [] shapes, int[] unpacked)
    {
      // MAX_VALUE marks not yet computed. A chunk with no solid block stores MIN_VALUE and is not
      // rescanned.
      if (solidTop == Integer.MAX_VALUE)
      {
        // Top-down until the first section with a solid block.
        int top = Integer.MIN_VALUE;
        for (int idx = sections.length - 1; idx >= 0 && top == Integer.MIN_VALUE; idx--)
        {
          long[] mask = solid(idx, kinds, shapes, unpacked);
          for (int word = 63; word >= 0; word--)
          {
            if (mask[word] == 0L) continue;
            // The highest set bit b gives block (word << 6) + b, whose y is that value >> 8. For
            // example, word 63 bit 63 is block 4095, y 15, so top is the section base + 16.
            int y = ((word << 6) + 63 - Long.numberOfLeadingZeros(mask[word])) >> 8;
            top = ((snapshot.minSectionY + idx) << 4) + y + 1;
            break;
          }
        }
        solidTop = top;
      }
      return solidTop;
    }

    int[] ids(int idx, int[] unpacked)
    {
      if (idx < 0 || idx >= ids.length) return AIR_IDS;
      int[] out = ids[idx];
      if (out == null)
      {
        Section section = section(idx);
        if (section == AIR_SECTION)
        {
          out = AIR_IDS;
        }
        else if (section.ids != null)
        {
          out = section.ids;
        }
        else if (section == BY_BLOCK)
        {
          out = byBlock(idx);
        }
        else if (section.single >= 0)
        {
          out = new int[4096];
          Arrays.fill(out, section.single);
        }
        else
        {
          out = new int[4096];
          int[] palette = section.palette;
          int[] columns = section.columns;
          // Without a column order the palette indices are unpacked straight into out and mapped
          // in place. With one they go through the scratch buffer, because the permutation cannot
          // be applied in place.
          if (columns == null)
          {
            // Unpack palette indices in place, then map them to ids.
            section.storage.unpack(out);
            for (int i = 0; i < 4096; i++) out[i] = palette[out[i]];
          }
          else
          {
            section.storage.unpack(unpacked);
            for (int i = 0; i < 4096; i++)
            {
              out[i] = palette[unpacked[(i & 0xF00) | columns[i & 0xFF]]];
            }
          }
        }
        this.ids[idx] = out;
      }
      return out;
    }

    private int id(BlockState state) { return looks == null ? BlockLooks.bakeId(state) : looks.bakeLookId(state); }

    Section section(int idx)
    {
      if (idx < 0 || idx >= sections.length) return AIR_SECTION;
      Section out = sections[idx];
      if (out == null)
      {
        out = read(idx);
        sections[idx] = out;
      }
      return out;
    }

    private Section read(int idx)
    {
      BlockState uniform = snapshot.uniformSection(idx);
      // No uniform state and no blocks reads as air.
      if (uniform == null && !snapshot.hasBlocks(idx)) return AIR_SECTION;
      // Copycat positions are looked up only when looks is set.
      ChunkSnapshot.SectionCopycats copycats = looks == null ? null : snapshot.copycats(idx);
      if (copycats == null)
      {
        if (uniform != null)
        {
          return new Section(id(snapshot.turned(uniform)), null, null, null, null);
        }
        // Packed storage with a remapped palette where possible, else block by block.
        ChunkSnapshot.Packed packed = held().packed(idx);
        int[] remap = packed == null ? null : paletteIds(packed);
        // A section whose palette cannot be remapped falls back to reading block by block.
        return remap != null ? new Section(UNKNOWN, null, packed.storage(), remap, snapshot.columns()) : BY_BLOCK;
      }
      int[] out;
      if (uniform != null)
      {
        out = new int[4096];
        Arrays.fill(out, id(snapshot.turned(uniform)));
      }
      else
      {
        out = byBlock(idx);
      }
      // Copycat blocks take the id combined with their material.
      var at = copycats.at(); var material = copycats.material();
      // Each copycat position gets its id combined with the registry id of its material.
      for (int i = 0; i < at.length; i++)
      {
        int pos = at[i];
        out[pos] = looks.copycat(out[pos], Block.BLOCK_STATE_REGISTRY.getId(material[i]));
      }
      return new Section(UNKNOWN, out, null, null, null);
    }

    private int[] byBlock(int idx)
    {
      ChunkSnapshot.Blocks blocks = held().section(idx);
      int[] out = new int[4096];
      BlockState last = null;
      int id = 0;
      for (int y = 0; y < 16; y++)
      {
        for (int z = 0; z < 16; z++)
        {
          for (int x = 0; x < 16; x++)
          {
            BlockState state = held().state(blocks, x, y, z);
            if (state != last) { last = state; id = id(state); }
            out[(y << 8) | (z << 4) | x] = id;
          }
        }
      }
      return out;
    }

    // The packed palette mapped to ids once; null if the storage uses more than
    // 8 bits or the palette doesn't fit its bit width.
    private int @Nullable [] paletteIds(ChunkSnapshot.Packed packed)
    {
      int bits = packed.storage().getBits();
      int size = packed.palette().length;
      // remap has one slot per value the bit width can hold, for example 16 for 4 bits, so every
      // stored index maps to an id.
      if (bits > 8 || size > (1 << bits)) return null;
      int[] remap = new int[1 << bits];
      Arrays.fill(remap, AIR_ID); // unused and null entries read as air
      for (int i = 0; i < size; i++)
        if (packed.palette()[i] != null) remap[i] = id(snapshot.turned(packed.palette()[i]));
      return remap;
    }
  }
}
