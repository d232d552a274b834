package dev.selvevel.share;

import dev.selvevel.Selvevel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Properties;

import org.jspecify.annotations.Nullable;

/// How Selvevel maps are shared on a server: whether players with Selvevel see
/// one another's land, which land is shared, and how much may be sent to each
/// player for it each second. Read from `selvevel-server.properties`.
public record ShareSettings(boolean share, Land land, int kilobytesPerSecond) {
  public static final String FILE = "selvevel-server.properties";

  public static final ShareSettings DEFAULTS = new ShareSettings(true, Land.VISITED, 500);

  /// Which land is shared.
  public enum Land {
    /// The chunks players have spent some time near.
    VISITED,

    /// Every finished chunk in the world, explored or not: the setting for a
    /// world pre-generated with a tool like Chunky.
    GENERATED;

    String key() {
      return name().toLowerCase(Locale.ROOT);
    }

    static @Nullable Land of(String key) {
      for (Land land : values())
        if (land.key().equals(key.trim().toLowerCase(Locale.ROOT)))
          return land;
      return null;
    }
  }

  /// Reads the settings from the given config folder, writing the file with
  /// the defaults when it is absent. An unreadable file is reported and the
  /// defaults are used; unrecognised values are reported and replaced.
  public static ShareSettings load(Path configFolder) {
    var file = configFolder.resolve(FILE);
    if (!Files.exists(file)) {
      try {
        Files.createDirectories(configFolder);
        Files.writeString(file, DEFAULTS.text());
      } catch (IOException e) {
        Selvevel.LOGGER.warn("Couldn't write the default map sharing settings to {}", file, e);
      }

      // The defaults apply even when writing the file failed.
      return DEFAULTS;
    }

    var properties = new Properties();
    try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
      properties.load(reader);
    } catch (IOException | IllegalArgumentException e) {
      Selvevel.LOGGER.warn("Couldn't read the map sharing settings in {}; using the defaults", file, e);
      return DEFAULTS;
    }

    var shareText = properties.getProperty("share-map", "true").trim();
    // Only "false", in any case, turns sharing off; "no" or "0" still shares and is reported
    // below.
    var share = !shareText.equalsIgnoreCase("false");
    if (share && !shareText.equalsIgnoreCase("true"))
      Selvevel.LOGGER.warn("share-map in {} is {}, which is neither true nor false; sharing", file, shareText);

    var landText = properties.getProperty("share-land", Land.VISITED.key());
    var land = Land.of(landText);
    if (land == null) {
      Selvevel.LOGGER.warn("share-land in {} is {}, which is neither visited nor generated; using visited", file, landText);
      land = Land.VISITED;
    }

    var kilobytes = DEFAULTS.kilobytesPerSecond();
    var rate = properties.getProperty("share-kilobytes-per-second");
    if (rate != null) {
      try {
        // Zero and negative rates become 1, so "0" or "-5" gives 1 kilobyte a second. A value
        // beyond int range, such as 9999999999, fails to parse and keeps the default of 500.
        kilobytes = Math.max(1, Integer.parseInt(rate.trim()));
      } catch (NumberFormatException e) {
        Selvevel.LOGGER.warn("share-kilobytes-per-second in {} is {}, which isn't a number; using {}", file, rate, kilobytes);
      }
    }

    return new ShareSettings(share, land, kilobytes);
  }

  String text() {
    return """
        # Selvevel on this server: which part of the map players with Selvevel share.
        # Players without Selvevel, and servers without it, are unaffected.
        
        # true: players with Selvevel see land other players explored on their map, drawn with
        # their own resource pack. Only the view from the sky; caves stay what each player found.
        share-map=%s
        
        # Which land is shared:
        #   visited   - chunks players have spent time near (default)
        #   generated - every finished chunk in the world, for worlds pre-generated with Chunky and the like
        share-land=%s
        
        # The most this server sends each player for the shared map, in kilobytes a second.
        share-kilobytes-per-second=%d
        """.formatted(share, land.key(), kilobytesPerSecond);
  }

  /// The payload bytes: a header byte of 0, an unsigned 16-bit format version
  /// (2), then the share flag, the land ordinal and the rate.
  byte[] encode() {
    var bytes = new ByteArrayOutputStream();
    try (var out = new DataOutputStream(bytes)) {
      out.writeByte(0);
      // This must match the version that decode accepts; either side rejects any other value, so a
      // layout change needs both bumped together.
      out.writeShort(2);
      out.writeBoolean(share);
      // The wire format carries the enum ordinal, so reordering or inserting Land constants
      // changes what an existing payload means on the other side.
      out.writeByte(land.ordinal());
      out.writeInt(kilobytesPerSecond);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return bytes.toByteArray();
  }

  /// What the given payload bytes mean, or `null` when the header or the
  /// format version is unknown or the bytes run out. An unknown land ordinal
  /// falls back to visited.
  public static @Nullable ShareSettings decode(byte[] data) {
    try (var in = new DataInputStream(new ByteArrayInputStream(data))) {
      if (in.readUnsignedByte() != 0)
        return null;

      var version = in.readUnsignedShort();
      if (version != 2) {
        Selvevel.LOGGER.info("The server's Selvevel shares its map in another way (version {}, this one {}); not sharing", version, 2);
        return null;
      }

      var share = in.readBoolean();
      var ownLand = in.readUnsignedByte();
      // Ordinals from a newer Land list that this side lacks fall back to visited rather than
      // failing the whole payload.
      var land = ownLand < Land.values().length ? Land.values()[ownLand] : Land.VISITED;
      return new ShareSettings(share, land, in.readInt());
    } catch (IOException e) {
      // A payload cut short raises EOFException, an IOException, so truncated data also yields
      // null.
      return null;
    }
  }
}
