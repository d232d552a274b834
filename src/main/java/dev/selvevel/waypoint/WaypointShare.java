package dev.selvevel.waypoint;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;

import org.jspecify.annotations.Nullable;

/**
 * Speaking Xaero's waypoint line. Both directions: a waypoint out as a chat line, and a shared line
 * read in chat gets a link that opens Selvevel's own add form with every field filled. The link
 * saves nothing by itself; the add form has to be confirmed.
 */
public final class WaypointShare {
	/**
	 * Groups: 1 encoded name, 2 encoded initials, 3 x, 4 y or "~", 5 z, 6 colour index, 7 the
	 * whole dimension field. The boolean and the signed number after the colour are matched but
	 * not captured. Digit limits keep Integer.parseInt in range: nine digits reach at most
	 * 999,999,999. find() is used, so the line may sit anywhere in a message.
	 */
	private static final Pattern SHARED = Pattern.compile(
			"xaero-waypoint:([^:]{1,160}):([^:]{0,20}):(-?\\d{1,9}):(~|-?\\d{1,5}):(-?\\d{1,9}):"
					+ "(\\d{1,2}):(?:true|false):-?\\d{1,5}:(Internal-[^\\s]{1,200}-waypoints)");
	private static final int MAX_HORIZONTAL = 30_000_000;
	private static final int MAX_VERTICAL = 4096;
	/**
	 * Longest chat line format will produce; the tail is counted too, not only the name.
	 */
	private static final int MAX_CHAT = 256;
	/**
	 * Applies to names read from a shared line and to names given to the add command.
	 */
	private static final int MAX_NAME = 32;
	/** Storable dimension ID only -- no punctuation that embeds into a chat command. */
	private static final Pattern DIMENSION_ID = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");
	private static final String ADD_COMMAND = "/selvevel waypoint add ";

	/**
	 * y is null when the line carried "~" for its height.
	 */
	public record Shared(String name, String initials, int x, Integer y, int z, int colorIndex, String dimension) {
	}

	private WaypointShare() {
	}

	/** This waypoint as one Xaero waypoint line, with the name shortened to fit the chat limit;
	 * empty when even a one-character name does not fit. */
	public static Optional<String> format(Waypoint w) {
		// The initials are never shortened; only the name gives way to the length limit.
		String initials = encode(chatSafe(w.label()));
		String tail = ":" + initials + ":" + w.x + ":" + w.y + ":" + w.z + ":" + colorIndex(w.color)
				+ ":false:0:Internal-" + xaeroDimension(w.dimension) + "-waypoints";
		String name = chatSafe(w.shownName()).trim();
		if (name.isEmpty())
			name = "Waypoint";
		String encoded = encode(name);
		// Re-encode after each cut because escaping grows the text: every "-" becomes the five
		// characters "^min^". The loop stops at one character even if the line is still too long.
		while ("xaero-waypoint:".length() + encoded.length() + tail.length() > MAX_CHAT && name.length() > 1) {
			name = cut(name, name.length() - 1);
			encoded = encode(name);
		}
		String line = "xaero-waypoint:" + encoded + tail;
		// Still over the limit when the tail alone is too long, as with a long custom dimension
		// ID.
		return line.length() > MAX_CHAT ? Optional.empty() : Optional.of(line);
	}

	/** Sends this waypoint to chat as a shared line. Returns false, after telling the player, when
	 * the line cannot fit the chat limit. */
	public static boolean send(Waypoint w) {
		Minecraft mc = Minecraft.getInstance();
		Optional<String> line = format(w);
		if (line.isEmpty()) {
			mc.gui.hud.getChat().addClientSystemMessage(Component.translatable("selvevel.share.too_long"));
			return false;
		}
		if (mc.player != null)
			mc.player.connection.sendChat(line.get());
		return true;
	}

	/** Escapes the characters the line format reserves: colons delimit fields. */
	static String encode(String text) {
		// Order matters: "-" is escaped before "_" turns into "-". Example: "a_b-c" becomes
		// "a_b^min^c", then "a-b^min^c".
		return text.replace("-", "^min^").replace("_", "-").replace(":", "^col^").replace("*", "^ast^");
	}

	/** Inverse of {@link #encode}. */
	static String decode(String text) {
		// Reverse order of encode. "a-b^min^c" becomes "a_b^min^c", then "a_b-c".
		return text.replace("^ast^", "*").replace("^col^", ":").replace("-", "_").replace("^min^", "-");
	}

	/** Removes control characters, DEL and the section sign used for formatting codes. */
	static String chatSafe(String text) {
		StringBuilder out = new StringBuilder();
		// Filters whole code points, so surrogate pairs pass through intact.
		text.codePoints().filter(c -> c >= 0x20 && c != 167 && c != 127).forEach(out::appendCodePoint);
		return out.toString();
	}

	/** The shared waypoint in this text, or empty. */
	public static Optional<Shared> parse(String text) {
		Matcher m = SHARED.matcher(text);
		if (!m.find())
			return Optional.empty();
		// Xaero's encoded name cannot contain an actual colon; literal wire colons are delimiters.
		String name = cut(chatSafe(decode(m.group(1))).trim(), MAX_NAME).trim();
		StringBuilder initials = new StringBuilder();
		// Only letters and digits, at most four code points. No quote or space can reach the
		// quoted initials argument of the command.
		decode(m.group(2)).codePoints().filter(Character::isLetterOrDigit).limit(4)
				.forEach(initials::appendCodePoint);
		// Cannot throw: each group is at most nine digits plus a sign.
		int x = Integer.parseInt(m.group(3));
		int z = Integer.parseInt(m.group(5));
		Integer y = "~".equals(m.group(4)) ? null : Integer.parseInt(m.group(4));
		int color = Integer.parseInt(m.group(6));
		// Strips the "Internal-" prefix and the "-waypoints" suffix; the pattern guarantees at
		// least one character between them.
		String xaero = m.group(7).substring("Internal-".length(),
				m.group(7).length() - "-waypoints".length());
		String dimension = ourDimension(xaero);
		// A shared line is arbitrary foreign input. It may only produce the exact command this build
		// can validate; malformed coordinates/colours/identifiers stay ordinary chat text and never
		// reach a link.
		if (name.isEmpty() || Math.abs(x) > MAX_HORIZONTAL || Math.abs(z) > MAX_HORIZONTAL
				|| y != null && Math.abs(y) > MAX_VERTICAL || color > 15
				|| dimension == null)
			return Optional.empty();
		return Optional.of(new Shared(name, initials.toString(), x, y, z, color, dimension));
	}

	/** At most max chars, without splitting a surrogate pair. */
	static String cut(String text, int max) {
		if (text.length() <= max)
			return text;
		// If the last kept char would be a high surrogate, stop one earlier. Example: "ab"
		// followed by an emoji, cut to 3, gives "ab". Needs max of at least 1 whenever text is
		// longer than max.
		int end = Character.isHighSurrogate(text.charAt(max - 1)) ? max - 1 : max;
		return text.substring(0, end);
	}

	/** Appends the add link to a message that carries a shared waypoint and has none yet;
	 * otherwise hands the message back. Without a shared height the player's own is used. */
	public static Component withAddLink(Component message) {
		Optional<Shared> shared = parse(message.getString());
		// Skips messages that already carry the link, so a message handled twice gets only one.
		if (shared.isEmpty() || hasAddLink(message))
			return message;
		Minecraft mc = Minecraft.getInstance();
		int y = shared.get().y() != null ? shared.get().y()
				: (mc.player != null ? mc.player.getBlockY() : 64);
		return message.copy().append(" ").append(addLink(shared.get(), y));
	}

	/**
	 * Adds the link to incoming chat only when no Xaero minimap mod is installed; with one, the
	 * message is left as it is.
	 */
	public static Component withAddLinkOnArrival(Component message) {
		return XaeroInstalled.YES ? message : withAddLink(message);
	}

	/**
	 * Holder class: YES is computed once, on first use, from the loaded mod list.
	 */
	private static final class XaeroInstalled {
		static final boolean YES = modLoaded("xaerominimap") || modLoaded("xaerominimapfair")
				|| modLoaded("xaerobetterpvp") || modLoaded("xaerobetterpvpfair");

		private static boolean modLoaded(String id) {
			return FabricLoader.getInstance().isModLoaded(id);
		}
	}

	private static boolean hasAddLink(Component message) {
		// visit stops at the first non-empty result. One segment whose click runs the add command
		// is enough.
		return message.visit((style, text) -> {
			String command = style.getClickEvent() instanceof ClickEvent.RunCommand run
					? run.command()
					: null;
			return command != null && command.startsWith(ADD_COMMAND)
					? Optional.of(true)
					: Optional.empty();
		}, Style.EMPTY).isPresent();
	}

	/** The add command a shared link runs; dimension and initials are quoted, the name comes last. */
	public static String addCommand(Shared shared, int y) {
		// Must follow the argument order in register: x y z colour dimension initials name. The
		// name goes last because greedyString takes the rest of the input. The dimension and
		// initials never contain a quote, so quoting them holds.
		return ADD_COMMAND + shared.x() + " " + y + " " + shared.z() + " "
				+ shared.colorIndex() + " \"" + shared.dimension() + "\" \""
				+ shared.initials() + "\" " + shared.name();
	}

	private static Component addLink(Shared shared, int y) {
		String command = addCommand(shared, y);
		return Component.translatable("selvevel.share.add").withStyle(style -> style
				.withColor(ChatFormatting.GREEN)
				.withClickEvent(new ClickEvent.RunCommand(command))
				.withHoverEvent(new HoverEvent.ShowText(Component.translatable(
						"selvevel.share.add_hover", shared.name(), shared.x(), y, shared.z()))));
	}

	/* ---- /selvevel waypoint: list and filled add ---- */

	public static <S> void register(CommandDispatcher<S> dispatcher) {
		dispatcher.register(LiteralArgumentBuilder.<S>literal("selvevel").then(
				LiteralArgumentBuilder.<S>literal("waypoint")
						.then(LiteralArgumentBuilder.<S>literal("list").executes(WaypointShare::list))
						.then(LiteralArgumentBuilder.<S>literal("add")
								.then(RequiredArgumentBuilder.<S, Integer>argument("x", IntegerArgumentType.integer())
										.then(RequiredArgumentBuilder.<S, Integer>argument("y",
												IntegerArgumentType.integer())
												.then(RequiredArgumentBuilder.<S, Integer>argument("z",
														IntegerArgumentType.integer())
														.then(RequiredArgumentBuilder.<S, Integer>argument(
																"colour",
																IntegerArgumentType.integer(0, 15))
																.then(RequiredArgumentBuilder.<S, String>argument(
																		"dimension",
																		StringArgumentType.string())
																		.then(RequiredArgumentBuilder.<S, String>argument(
																				"initials",
																				StringArgumentType.string())
																				.then(RequiredArgumentBuilder
																						.<S, String>argument("name",
																								StringArgumentType
																										.greedyString())
																						.executes(WaypointShare::add)))))))))));
	}

	private static <S> int list(CommandContext<S> context) {
		Minecraft mc = Minecraft.getInstance();
		// Queued on the client so the screen changes outside command execution.
		mc.schedule(() -> mc.gui.setScreen(new WaypointListScreen(null)));
		return 1;
	}

	/** Opens the add form with every field pre-filled (what a shared link runs). Nothing is saved
	 * until the confirming form is accepted. */
	private static <S> int add(CommandContext<S> context) {
		String name = StringArgumentType.getString(context, "name");
		// Cut again here because a typed command never passes through parse.
		Waypoint waypoint = new Waypoint(cut(name, MAX_NAME),
				IntegerArgumentType.getInteger(context, "x"),
				IntegerArgumentType.getInteger(context, "y"),
				IntegerArgumentType.getInteger(context, "z"),
				StringArgumentType.getString(context, "dimension"),
				paletteColor(IntegerArgumentType.getInteger(context, "colour")));
		String initials = StringArgumentType.getString(context, "initials");
		// Empty initials keep the ones the new waypoint already has.
		if (!initials.isEmpty())
			waypoint.initials = cut(initials, 4);
		Minecraft mc = Minecraft.getInstance();
		mc.schedule(() -> mc.gui.setScreen(new WaypointEditScreen(null, waypoint, true)));
		return 1;
	}

	/** The index of the nearest of the sixteen chat colours. */
	static int colorIndex(int argb) {
		// Squared RGB distance with alpha masked off. The largest distance, 3 * 255 * 255 =
		// 195,075, fits easily. Strict < keeps the lower index on ties.
		int best = 15;
		long bestDistance = Long.MAX_VALUE;
		for (int i = 0; i < 16; i++) {
			// Relies on the first sixteen ChatFormatting constants being the colour codes.
			int chat = TextColor.fromLegacyFormat(ChatFormatting.values()[i]).getValue();
			long dr = ((argb >> 16) & 0xff) - ((chat >> 16) & 0xff);
			long dg = ((argb >> 8) & 0xff) - ((chat >> 8) & 0xff);
			long db = (argb & 0xff) - (chat & 0xff);
			long distance = dr * dr + dg * dg + db * db;
			if (distance < bestDistance) {
				bestDistance = distance;
				best = i;
			}
		}
		return best;
	}

	static int paletteColor(int colorIndex) {
		// Index to chat RGB to nearest palette entry, so an added waypoint always gets a palette
		// colour.
		return nearestPaletteColor(chatColor(colorIndex));
	}

	// The chat colour for an index, clamped to the sixteen colour codes.
	static int chatColor(int colorIndex) {
		// Example: -3 becomes index 0 and 20 becomes index 15.
		return TextColor.fromLegacyFormat(ChatFormatting.values()[Math.max(0, Math.min(15, colorIndex))])
				.getValue();
	}

	static int nearestPaletteColor(int rgb) {
		// Waypoint.PALETTE must not be empty.
		int best = Waypoint.PALETTE[0];
		long bestDistance = Long.MAX_VALUE;
		for (int color : Waypoint.PALETTE) {
			long dr = ((color >> 16) & 0xff) - ((rgb >> 16) & 0xff);
			long dg = ((color >> 8) & 0xff) - ((rgb >> 8) & 0xff);
			long db = (color & 0xff) - (rgb & 0xff);
			long distance = dr * dr + dg * dg + db * db;
			if (distance < bestDistance) {
				bestDistance = distance;
				best = color;
			}
		}
		return best;
	}

	/** Xaero's name for a dimension ID: the three vanilla dimensions by name, anything else with
	 * its ID transliterated. */
	static String xaeroDimension(String id) {
		// Example: "mymod:deep/cave" becomes "dim%mymod$deep%cave".
		return switch (id) {
			case "minecraft:overworld" -> "overworld";
			case "minecraft:the_nether" -> "the-nether";
			case "minecraft:the_end" -> "the-end";
			// Colons and slashes are transliterated; ourDimension reads this form back.
			default -> "dim%" + id.replace(':', '$').replace('/', '%');
		};
	}

	static @Nullable String ourDimension(String xaero) {
		// Only the vanilla names are matched case-insensitively. The "dim%" branch keeps the
		// original case, so an uppercase custom ID fails DIMENSION_ID and yields null.
		String id = switch (xaero.toLowerCase(Locale.ROOT)) {
			case "overworld" -> "minecraft:overworld";
			case "the-nether" -> "minecraft:the_nether";
			case "the-end" -> "minecraft:the_end";
			// DIMENSION_ID allows neither '$' nor '%', so reading them back as ':' and '/' cannot
			// be ambiguous.
			default -> xaero.startsWith("dim%")
					? xaero.substring(4).replace('$', ':').replace('%', '/')
					: null;
		};
		// Hostile text must never become a command. Accept only the grammar Selvevel can execute.
		return id != null && DIMENSION_ID.matcher(id).matches() ? id : null;
	}
}
