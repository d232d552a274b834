package dev.selvevel;

import dev.selvevel.share.ServerLocks;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

/**
 * What the connected server asks of this map: codes hidden in its chat messages and the settings
 * it locks. All of it is forgotten on disconnect.
 */
public final class ServerRules {

   /** Formatting codes in a server message that ask for fair play. */
   static final String FAIR_PLAY = "§f§a§i§r§x§a§e§r§o";

   /** Clears everything asked through server messages so far. */
   static final String RESET = "§r§e§s§e§t§x§a§e§r§o";

   /** Lifts fair play's fog of war in the Nether. */
   static final String NETHER_ALLOWED = "§x§a§e§r§o§m§m§n§e§t§h§e§r§i§s§f§a§i§r";

   /** Turns minimaps off, whatever this client would show. */
   static final String NO_MINIMAP = "§n§o§m§i§n§i§m§a§p";

   private static boolean fairPlay;
   private static boolean netherAllowed;
   private static boolean noMinimap;

   /** What the server locks. */
   private static ServerLocks locks = ServerLocks.NONE;

   /** The last message shown for a dimension the map is off in. */
   private static String lastMapOffMessage = "";

   /** How many times that message was shown. */
   private static int mapOffMessages;

   /**
    * Read once from the JVM system property when the class loads, for example with
    * -Ddiorama.fogOfWar=true.
    */
   private static boolean alwaysFogOfWar = Boolean.getBoolean("selvevel.fogOfWar");

   private ServerRules() {}

   public static void onServerMessage(Component message) {
      String text = message.getString();

      // The reset is checked first, so one message can clear the old asks and make new ones.
      if (text.contains(RESET)) {
         fairPlay = false;
         netherAllowed = false;
         noMinimap = false;
      }

      if (text.contains(FAIR_PLAY)) {
         fairPlay = true;
         Selvevel.LOGGER.info("Server asked for fair play: cave slices show only what you've seen, and the radar is off");
      }

      if (text.contains(NETHER_ALLOWED)) {
         netherAllowed = true;
      }

      if (text.contains(NO_MINIMAP)) {
         noMinimap = true;
         Selvevel.LOGGER.info("Server disabled minimaps");
      }
   }

   /** Takes the map settings the server locks. */
   public static void onLocks(ServerLocks server) {
      locks = server;
      Selvevel.LOGGER.info("The server locks map settings: {}", server);
   }

   /** Forgets everything the server asked or locked. */
   public static void onDisconnect() {
      // alwaysFogOfWar and the map-off message record are left as they are.
      fairPlay = false;
      netherAllowed = false;
      noMinimap = false;
      locks = ServerLocks.NONE;
   }

   /** Same as {@link #fogOfWar(boolean, boolean)}, with the Nether counted as roofed. */
   public static boolean fogOfWar(boolean nether) {
      // In the overworld this is fogOfWar(false, false), so only the always flag, the lock and
      // fair play apply.
      return fogOfWar(nether, nether);
   }

   public static boolean fogOfWar(boolean nether, boolean roofed) {
      // && binds tighter than ||, so each line is one separate reason to fog.
      return alwaysFogOfWar || locks.caveFogOfWar()
            // Fair play fogs everywhere, except the Nether when the server allows it.
            || fairPlay && (!nether || !netherAllowed)
            || roofed && !locks.caveMapsAllowed();
   }

   /** Whether the server forces the fog of war, whatever the settings say. */
   public static boolean fogOfWarForced() {
      // Unlike fogOfWar, this ignores the always flag and roofs, since neither comes from the
      // server.
      ClientLevel level = Minecraft.getInstance().level;
      boolean nether = level != null && level.dimension() == Level.NETHER;
      return locks.caveFogOfWar() || fairPlay && (!nether || !netherAllowed);
   }

   /** Whether the server allows cave maps. */
   public static boolean caveMapsAllowed() {
      return locks.caveMapsAllowed();
   }

   /** The radar is off under fair play or when the server locks it. */
   public static boolean radarAllowed() {
      // Both need to allow it: fair play turns the radar off whatever the locks say.
      return !fairPlay && locks.radarAllowed();
   }

   /** Whether a minimap may show in the current dimension. */
   public static boolean minimapAllowed() {
      // noMinimap stays set until a reset message or a disconnect.
      return !noMinimap && !mapOffHere();
   }

   /** Whether the map is off in this dimension, by the server or by the player's settings. */
   public static boolean mapOff(String dimension) {
      return mapOffByServer(dimension) || Settings.get().mapOffDimensions.contains(dimension);
   }

   /** Whether the server turned the map off in this dimension. */
   public static boolean mapOffByServer(String dimension) {
      return locks.mapOffDimensions().contains(dimension);
   }

   /** Whether the map is off in the dimension the player is in. */
   public static boolean mapOffHere() {
      ClientLevel level = Minecraft.getInstance().level;
      // Without a level, as in menus, the map counts as on.
      return level != null && mapOff(level.dimension().identifier().toString());
   }

   /** The last map-off message, after how many times one was shown. */
   public static String lastMapOffMessage() {
      // For example "3: " followed by the last text.
      return mapOffMessages + ": " + lastMapOffMessage;
   }

   /**
    * Shows why the map is off in the current dimension, if it is.
    *
    * @return whether a message was shown
    */
   public static boolean sayMapOffHere(Minecraft mc) {
      if (mc.level != null && mapOffHere()) {
         String here = mc.level.dimension().identifier().toString();

         // Says whether the player, the world file or the server turned the map off.
         Component message = Component.translatable(!mapOffByServer(here) ? "selvevel.map_off.here"
               : mc.hasSingleplayerServer() ? "selvevel.map_off.here_file" : "selvevel.map_off.here_server");
         // Kept as plain text together with a count for lastMapOffMessage().
         lastMapOffMessage = message.getString();
         mapOffMessages++;
         mc.gui.hud.setOverlayMessage(message, false);
         return true;
      }
      return false;
   }

   public static void setAlwaysFogOfWar(boolean value) {
      alwaysFogOfWar = value;
   }

   public static boolean alwaysFogOfWar() {
      return alwaysFogOfWar;
   }
}
