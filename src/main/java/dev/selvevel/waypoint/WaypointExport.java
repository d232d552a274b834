package dev.selvevel.waypoint;

import dev.selvevel.Selvevel;
import dev.selvevel.Maps;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * Writes every kept waypoint in Xaero's Minimap format, into a time-stamped
 * folder under `selvevel/exports/`.
 */
public final class WaypointExport {
  private static final DateTimeFormatter NAME = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH.mm.ss");
  /** Xaero's default set ({@code gui.xaero_default}), for waypoints in no custom folder. */
  static final String DEFAULT_SET = "gui.xaero_default";
  // Xaero's own header
  private static final String HEADER = "#\n#waypoint:name:initials:x:y:z:color:disabled:type:set:rotate_on_tp:tp_yaw:visibility_type:destination\n#\n";
  // waypoint types
  static final int NORMAL = 0, DEATH = 1, OLD_DEATH = 2;
  // visibility types
  static final int LOCAL = 0, GLOBAL = 1, MAP_ONLY = 2;
  private static final String OTHER_MAPS = "Other maps"; // the folder for maps other than a dimension's active one

  /** A finished export. {@code count} is waypoints written. */
  public record Result(Path folder, int count) {}

  /** An export's telling: the line for the toast/screen, and whether it worked. */
  public record Told(Component message, boolean done) {}

  private WaypointExport() {}

  /** Whether there's anything to export. */
  public static boolean available() {
    WaypointStore store = WaypointStore.get();
    return store != null && !store.kept().isEmpty();
  }

  /**
   * Exports and says where: a game message the player can click to open the
   * folder, and the same name, relative to {@code .minecraft}, for the toast and
   * the screen, which can't be clicked.
   */
  public static Told run() {
    // Single player here means an integrated server is running.
    return run(null, Minecraft.getInstance().getSingleplayerServer() != null);
  }

  /**
   * [#run()] for a named world folder, or, when {@code world} is null, the one
   * found for the current world.
   */
  public static Told run(@Nullable String world, boolean singleplayer) {
    Minecraft mc = Minecraft.getInstance();
    Component chat, screen;
    boolean done = false;
    try {
      Result result = export(world, singleplayer);
      Component count = count(result.count());
      Path absolute = result.folder().toAbsolutePath();
      // as a clickable link that opens the folder
      Component link = Component.literal(absolute.getFileName().toString())
          .withStyle(ChatFormatting.UNDERLINE)
          .withStyle(style -> style.withClickEvent(new ClickEvent.OpenFile(absolute.toString())));
      chat = Component.translatable("selvevel.waypoints.exported", count, link);
      // the toast and the screen can't be clicked, so they say where instead, relative to the game directory
      String shown = mc.gameDirectory.toPath().toAbsolutePath().relativize(absolute).toString().replace('\\', '/');
      screen = Component.translatable("selvevel.waypoints.exported", count, shown);
      Selvevel.LOGGER.info("Exported {} waypoints to {}", result.count(), absolute);
      done = true;
    } catch (IOException | RuntimeException e) {
      Selvevel.LOGGER.error("Couldn't export waypoints", e);
      // String.valueOf turns a null message into "null" rather than failing.
      chat = Component.translatable("selvevel.waypoints.export_failed", String.valueOf(e.getMessage()));
      screen = chat; // no path to show, so the message is all either has
    }
    // Posted whether the export worked or not.
    mc.gui.hud.getChat().addClientSystemMessage(chat);
    return new Told(screen, done);
  }

  /** "3 waypoints". */
  private static Component count(int count) {
    return count == 1 ? Component.translatable("selvevel.xaero.count_one")
        : Component.translatable("selvevel.xaero.count", count);
  }

  private static Result export(@Nullable String world, boolean singleplayer) throws IOException {
    Minecraft mc = Minecraft.getInstance();
    WaypointStore store = WaypointStore.get();
    Maps maps = Maps.get();
    if (store == null || maps == null) throw new IOException("not in a world");
    if (world == null) {
      List<String> names = XaeroImport.worldFolders(mc);
      // The first Xaero world folder if any are found, otherwise the map's own world key.
      world = names != null ? names.get(0) : maps.worldKey();
    }
    Path exports = mc.gameDirectory.toPath().resolve("selvevel").resolve("exports");
    Files.createDirectories(exports);
    String stamp = LocalDateTime.now().format(NAME);
    // Tries waypoints_<stamp>, then waypoints_<stamp>_1, _2, and so on, until a name is free both
    // as a finished folder and as a partial one.
    for (int n = 0; ; n++) {
      Path folder = exports.resolve("waypoints_" + stamp + (n == 0 ? "" : "_" + n));
      Path partial = partial(folder); // built here, moved into place only once complete
      if (Files.exists(folder)) continue;
      try {
        Files.createDirectory(partial); // atomic: two exports in the same second can't build into the same folder
      } catch (FileAlreadyExistsException clash) {
        continue;
      }
      try {
        Result written = write(store, maps, partial.resolve(world), singleplayer);
        // If the move can't be atomic it throws, and the partial folder is removed like any other
        // failure.
        Files.move(partial, folder, StandardCopyOption.ATOMIC_MOVE);
        return new Result(folder, written.count());
      } catch (IOException | RuntimeException e) {
        // a half-written export is removed rather than left behind
        deleteQuietly(partial);
        throw e;
      }
    }
  }

  // `.partial`, beside the folder, not inside it
  private static Path partial(Path folder) {
    // For example, waypoints_<stamp> becomes waypoints_<stamp>.partial.
    return folder.resolveSibling(folder.getFileName() + ".partial");
  }

  private static void deleteQuietly(Path folder) {
    if (!Files.exists(folder)) return;
    // Failures are logged, not thrown, so the caller still sees the error that stopped the export.
    try (Stream<Path> files = Files.walk(folder)) { // reverse order deletes children before their parents
      for (Path file : files.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(file);
    } catch (IOException | RuntimeException e) {
      Selvevel.LOGGER.warn("Couldn't delete the unfinished export {}", folder, e);
    }
  }

  /**
   * The path a written file would be, kept inside its world folder: exactly two
   * components below it, so a "../" or a path separator in either name can't
   * climb out of the folder.
   */
  public static Path within(Path world, String folder, String file) throws IOException {
    Path root = world.toAbsolutePath().normalize();
    Path target = root.resolve(folder).resolve(file);
    // For example, a folder of "../x" fails the normalize check. A folder of "a/b" adds three
    // components, not two.
    if (target.getNameCount() == root.getNameCount() + 2 && target.normalize().equals(target)
        && target.startsWith(root)) {
      return target;
    }
    throw new IOException(folder + "/" + file + " would be outside the export's folder");
  }

  /**
   * Writes the waypoints into {@code world}, one file per dimension and map. Outside
   * single player each map gets a {@code cm$<map>_<name>.txt}; in single player the
   * dimension's active map gets {@code waypoints.txt}, and every other map goes
   * into its own sub-folder of "Other maps".
   */
  public static Result write(WaypointStore store, Maps maps, Path world, boolean singleplayer) throws IOException {
    // Linked maps keep the store's order, so files and lines come out in a stable order.
    Map<String, Map<String, List<Waypoint>>> files = new LinkedHashMap<>(); // dimension, map id -> waypoints
    for (Waypoint w : store.kept()) files.computeIfAbsent(w.dimension, d -> new LinkedHashMap<>())
        .computeIfAbsent(Maps.id(w.map), id -> new ArrayList<>()).add(w);

    List<String> sets = store.customFolders().stream().map(WaypointExport::setName).toList();

    int count = 0;
    Set<String> taken = new HashSet<>(); // so two other maps in one world never share a folder
    for (var byMap : files.entrySet()) {
      String dimension = dimensionFolder(byMap.getKey());
      for (var maped : byMap.getValue().entrySet()) {
        String map = maps.name(byMap.getKey(), maped.getKey());

        Path target;
        if (!singleplayer) {
          target = within(world, dimension,
              "cm$" + (maped.getKey().isEmpty() ? "main" : maped.getKey()) + "_" + fileName(map) + ".txt");
        } else if (maped.getKey().equals(maps.active(byMap.getKey()))) { // the dimension's active map
          target = within(world, dimension, "waypoints.txt");
        } else { // another map: a sub-folder of its own
          String folder = unused(plain(Waypoints.dimensionName(byMap.getKey()).getString() + " - " + map), taken);
          // Lays out as <export>/Other maps/<dimension - map>/<world>/<dim folder>/waypoints.txt.
          // Each name passes through within().
          target = within(within(world.resolveSibling(OTHER_MAPS), folder, world.getFileName().toString()), dimension, "waypoints.txt");
        }
        String list = text(store, maped.getValue(), sets);
        Files.createDirectories(target.getParent());
        Files.writeString(target, list, StandardCharsets.UTF_8,
            StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE); // every path is this export's own: one that exists is an error, not overwritten
        count += maped.getValue().size();
      }
    }
    // The world folder's parent is the partial folder; export() reports the final folder instead.
    return new Result(world.getParent(), count);
  }

  /** Claims {@code name} in the set, appending " (2)", " (3)", ... where another map already has it. */
  private static String unused(String name, Set<String> taken) {
    String candidate = name;
    // Claimed in lower case, so "Map" and "map" clash. The candidate keeps the original case, e.g.
    // "map (2)".
    for (int n = 2; !taken.add(candidate.toLowerCase(Locale.ROOT)); n++) candidate = name + " (" + n + ")";
    return candidate;
  }

  /**
   * Renders {@code ws} as one Xaero file, its header declaring {@code sets}. Of the
   * death points, only the newest keeps the death type; the older ones write as
   * old death points.
   */
  static String text(WaypointStore store, List<Waypoint> ws, List<String> sets) {
    StringBuilder out = new StringBuilder("sets:").append(DEFAULT_SET);
    for (String set : sets) out.append(':').append(set);
    out.append('\n').append(HEADER);
    // Null when the file has no deaths. The comparison below is by identity.
    Waypoint latest = ws.stream().filter(w -> w.kind == Waypoint.Kind.DEATH)
        .max(Comparator.comparingLong(w -> w.created)).orElse(null);
    for (Waypoint waypoint : ws) {
      int type = waypoint.kind == Waypoint.Kind.DEATH
          ? waypoint == latest ? DEATH : OLD_DEATH : NORMAL;
      String folder = store.folderName(waypoint.folder);
      // A waypoint with no named folder goes in Xaero's default set.
      out.append(line(waypoint, type, folder == null ? DEFAULT_SET : setName(folder),
          !store.shown(waypoint))).append('\n');
    }
    return out.toString();
  }

  /** One Xaero line — reimport reads {@code set} back and puts the waypoint in that folder. */
  static String line(Waypoint w, int type, String set, boolean disabled) {
    // A name that is empty after trimming is written as "Waypoint".
    String name = WaypointShare.chatSafe(w.shownName()).trim();
    // deaths, beds and temporary waypoints are written as global
    boolean global = w.kind == Waypoint.Kind.DEATH || w.kind == Waypoint.Kind.BED || w.kind == Waypoint.Kind.TEMPORARY;
    // Map-only when the waypoint shows on the map and nowhere else, otherwise local. Global adds
    // 1, so the result is 0 to 3, e.g. map-only and global gives 3.
    int visibility = (w.showInWorld || w.showOnMinimap || !w.showOnMap ? LOCAL : MAP_ONLY) + (global ? GLOBAL : LOCAL);
    return "waypoint:" + safe(name.isEmpty() ? "Waypoint" : name) + ":" + safe(WaypointShare.chatSafe(w.label())) + ":"
        + w.x + ":" + w.y + ":" + w.z + ":" + colorIndex(w.color) + ":" + disabled + ":" + type + ":" + set
        + ":false:0:" + visibility + ":false";
  }

  /** Fields are separated by colons, so a colon inside one is written as "§§". */
  private static String safe(String text) {
    return text.replace(":", "§§");
  }

  /** Colons separate the sets, so a folder's colons become dashes. */
  static String setName(String folder) {
    return WaypointShare.chatSafe(folder).replace(':', '-');
  }

  /**
   * The index of the Xaero colour a waypoint exports as: preferring one that maps
   * back to the same palette colour, then the closest.
   */
  static int colorIndex(int argb) {
    // Alpha is dropped for the palette match. distance() ignores alpha anyway.
    int rgb = argb & 0xFFFFFF;
    int palette = WaypointShare.nearestPaletteColor(rgb), best = 0;
    boolean bestExact = false;
    long bestDistance = Long.MAX_VALUE;
    for (int i = 0; i < XaeroImport.COLORS; i++) {
      int color = XaeroImport.color(i);
      boolean exact = WaypointShare.nearestPaletteColor(color) == palette;
      long distance = distance(argb, color);
      // An exact palette match beats any distance. Within the same exactness, the nearer colour
      // wins, and on a tie the lower index stays. The first index is always taken, since
      // bestDistance starts at the maximum.
      if ((exact && !bestExact) || exact == bestExact && distance < bestDistance) {
        best = i;
        bestExact = exact;
        bestDistance = distance;
      }
    }
    return best;
  }

  private static long distance(int a, int b) {
    long dr = ((a >> 16) & 0xFF) - ((b >> 16) & 0xFF);
    long dg = ((a >> 8) & 0xFF) - ((b >> 8) & 0xFF);
    long db = (a & 0xFF) - (b & 0xFF);
    // Squared RGB distance, e.g. 0xFF0000 against 0x00FF00 gives 255² + 255² = 130050. It is at
    // most 195075.
    return dr * dr + dg * dg + db * db;
  }

  /**
   * The folder name Xaero files a dimension under:
   * {@code dim%0}, {@code dim%-1}, {@code dim%1} for the vanilla trio, and for
   * another dimension the id with {@code :} as {@code $} and {@code /} as {@code %}.
   * A trailing period is replaced by a comma.
   */
  static String dimensionFolder(String dimension) {
    return switch (dimension) {
      case "minecraft:overworld" -> "dim%0";
      case "minecraft:the_nether" -> "dim%-1";
      case "minecraft:the_end" -> "dim%1";
      default -> {
        String path = "dim%" + dimension.replace(':', '$').replace('/', '%');
        // Only one trailing period is replaced, e.g. "mod:a." becomes "dim%mod$a,".
        yield path.endsWith(".") ? path.substring(0, path.length() - 1) + "," : path;
      }
    };
  }

  /**
   * A map's name as it goes into a {@code cm$<map>_<name>.txt} file name:
   * underscores escaped as {@code %us%}, characters file names can't hold dropped,
   * colons written as "§§".
   */
  static String fileName(String name) {
    // Underscores are escaped first, so a name's own "_" stays apart from the one after the map
    // id. Colons survive the drop and become "§§".
    return ending(WaypointShare.chatSafe(name).replace("_", "%us%")
        .replaceAll("[\\\\/*?\"<>|]", "")
        .replace(":", "§§"));
  }

  /** A name with the characters file names can't hold dropped. */
  static String plain(String name) {
    // Unlike fileName(), colons are dropped here, not escaped.
    return ending(WaypointShare.chatSafe(name).replaceAll("[\\\\/*?\"<>|:]", ""));
  }

  /** Trimmed, trailing periods dropped; "Map" when nothing is left. */
  private static String ending(String name) {
    String cleaned = name.trim();
    while (cleaned.endsWith(".")) cleaned = cleaned.substring(0, cleaned.length() - 1).trim();
    return cleaned.isEmpty() ? "Map" : cleaned;
  }
}
