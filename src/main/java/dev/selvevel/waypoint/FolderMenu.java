package dev.selvevel.waypoint;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.CommonComponents;

import org.jspecify.annotations.Nullable;

/** A drop-down list of folder entries, each labelled with an optional count. It scrolls when there are
 more entries than rows that fit, and is kept on-screen beside the element it opens from. */
public final class FolderMenu {

	private static final int ROW = 12;
	private static final int PAD = 3;
	private static final int TEXT = 0xFFFFFFFF, COUNT = 0xFF9BA3AE, HIDDEN = 0xFF808080, CURRENT = 0xFFFFFF55;
	private static final int SCROLLBAR = 4, HANDLE_MIN = 8;
	private static final int MAX_WIDTH = 240;

	/** One row: the key clicking it hands back, the label drawn, the right-hand count (negative meaning no
	 count at all), and whether it is drawn faded. */
	public record Entry(String key, String name, int count, boolean hidden) {}

	private final Font font;
	private final List<Entry> entries;
	private final @Nullable String current;
	private final int x, y, width, shown;
	private int scroll;
	private int cursor = -1;
	private double held = -1;

	/** {@code top} and {@code bottom} are the screen rows the element it opens from runs between; the menu
	 opens below it, or above it when the entries do not fit below and there is more room above. */
	public FolderMenu(Font font, List<Entry> entries, @Nullable String current,
			int x, int top, int bottom, int width, int screenWidth, int screenHeight) {
		this.font = font;
		this.entries = List.copyOf(entries);
		this.current = current;
		// Rows that fit below and above the opener, each leaving a five-pixel margin: screenHeight
		// 240 and bottom 200 give (240 - 200 - 5) / 12 = 2 rows. shown must be set before y and
		// the width, because height() and scrolls() read it.
		int below = (screenHeight - bottom - 5) / ROW, above = (top - 5) / ROW;
		// Opens upward only when the entries overflow below and above has strictly more rows.
		boolean up = below < this.entries.size() && above > below;
		// Never fewer than one row; the scrollbar turns on once there are more entries than rows.
		this.shown = Math.max(1, Math.min(this.entries.size(), up ? above : below));
		// Two pixels off the opener, above or below it.
		this.y = up ? top - 2 - height() : bottom + 2;
		int contentWidth = 0;
		for (Entry entry : this.entries)
			contentWidth = Math.max(contentWidth, font.width(entry.name()) + countWidth(font, entry));
		// PAD each side, a gap before the count, and the scrollbar's slice when there is one. Never narrower
		// than the opener, and otherwise no wider than MAX_WIDTH or the screen allows.
		contentWidth += 2 * PAD + 4 + (scrolls() ? SCROLLBAR + 1 : 0);
		this.width = Math.max(width, Math.min(contentWidth, Math.min(MAX_WIDTH, screenWidth - 4)));
		// Kept inside a two-pixel margin of the screen where it fits.
		this.x = Math.max(2, Math.min(x, screenWidth - 2 - this.width));
		// Open scrolled so the current entry sits near the middle.
		for (int i = 0; i < this.entries.size(); ++i)
			if (this.entries.get(i).key().equals(current))
				this.scroll = Math.max(0, Math.min(i - shown / 2, this.entries.size() - shown));
	}

	private int height() { return shown * ROW + 2; }
	private boolean scrolls() { return entries.size() > shown; }

	/** The width the count takes with its gap, or nothing when there is no count. */
	private static int countWidth(Font font, Entry entry) { return entry.count() < 0 ? 0 : font.width(Integer.toString(entry.count())) + 6; }

	/** The width a row's text may take, less the scrollbar's slice when there is one. */
	private int room() { return width - 2 * PAD - 4 - (scrolls() ? SCROLLBAR + 1 : 0); }

	/** The scrollbar's handle: its height, and where from the top of the track it stands. */
	private int[] handle() {
		int track = height() - 2;
		int size = Math.max(HANDLE_MIN, track * shown / entries.size());
		// Divides by the number of hidden rows, so this is only called while scrolls() holds. With
		// 5 shown of 20, track 60 and handle 15, scroll 15 puts the top at 45, flush with the
		// track's end.
		int top = (track - size) * scroll / (entries.size() - shown);
		return new int[] { size, top };
	}

	private boolean overScrollbar(double mouseX, double mouseY) {
		// The hit zone starts at x + width - 10, five pixels left of the drawn bar at x + width -
		// 5, so a press just beside the bar still takes it.
		return scrolls() && contains(mouseX, mouseY) && mouseX >= x + width - 3 - 2 - SCROLLBAR - 1;
	}

	private void scrollTo(int line) {
		this.scroll = Math.max(0, Math.min(line, entries.size() - shown));
		// A cursor scrolled out of view is dropped, so Enter cannot take a row that is not drawn.
		if (this.cursor < this.scroll || this.cursor >= this.scroll + shown)
			this.cursor = -1;
	}

	/** Takes the bar while the press lands on it. */
	public boolean press(double mouseX, double mouseY) {
		if (!overScrollbar(mouseX, mouseY))
			return false;
		int[] handle = handle();
		// Offset of the press from the handle's top; y + 1 is the track's top, inside the border.
		double at = mouseY - (y + 1 + handle[1]);
		if (at >= 0 && at < handle[0])
			this.held = at;
		else {
			// Jump under the cursor first, then hold the middle of it there.
			this.held = handle[0] / 2.0;
			drag(mouseY);
		}
		return true;
	}

	/** Follows the cursor while {@link #press} holds it. */
	public boolean drag(double mouseY) {
		if (this.held < 0 || !scrolls())
			return false;
		int free = (height() - 2) - handle()[0];
		int span = entries.size() - shown;
		// free is zero or less when the handle fills the track, so the fraction is pinned at 0.
		// Otherwise, with free 45 and span 15, a pointer 22.5 pixels down gives 0.5, which rounds
		// to row 8.
		double at = free <= 0 ? 0 : (mouseY - this.held - (y + 1)) / (double)free;
		scrollTo((int)Math.max(0, Math.min(Math.round(at * span), span)));
		return true;
	}

	public void release() { this.held = -1; }

	public boolean contains(double mouseX, double mouseY) {
		return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height();
	}

	/** The entry beneath the pointer, or null off the menu, over the scrollbar, or while the bar is held. */
	public @Nullable Entry under(double mouseX, double mouseY) {
		if (!contains(mouseX, mouseY) || overScrollbar(mouseX, mouseY) || this.held >= 0)
			return null;
		// floor, not a cast, so the top border pixel gives row -1 rather than 0.
		int row = (int)Math.floor((mouseY - y - 1.0) / ROW);
		return row < 0 || row >= shown ? null : entries.get(scroll + row);
	}

	/** For the keyboard. The arrows walk the rows and scroll to keep the cursor on them; Enter takes whatever
	 row it is on. */
	public @Nullable Entry keyPressed(int key) {
		if (key == InputConstants.KEY_UP || key == InputConstants.KEY_DOWN) {
			int from = this.cursor;
			// With no cursor yet, the walk starts from the current entry. With none of those, 82
			// lands on the last row and 81 on the first.
			for (int i = 0; from < 0 && i < entries.size(); ++i)
				if (entries.get(i).key().equals(this.current))
					from = i;
			int step = key == InputConstants.KEY_UP ? -1 : 1;
			// Clamped at both ends; it never wraps.
			this.cursor = from < 0 ? (step > 0 ? 0 : entries.size() - 1) : Math.max(0, Math.min(from + step, entries.size() - 1));
			// Scrolls the least needed to show the cursor: with shown 5, scroll 0 and cursor 6,
			// scroll becomes 2.
			this.scroll = Math.max(this.cursor - shown + 1, Math.min(this.scroll, this.cursor));
			return null;
		}
		boolean enter = key == InputConstants.KEY_RETURN || key == InputConstants.KEY_NUMPADENTER;
		return enter && this.cursor >= 0 ? entries.get(this.cursor) : null;
	}

	/** One wheel notch along the list, never past either end. */
	public void scroll(double amount) { scrollTo(this.scroll - (int)Math.signum(amount)); }

	public void draw(GuiGraphicsExtractor g, int mouseX, int mouseY) {
		int height = height();
		g.fill(x - 1, y - 1, x + width + 1, y + height + 1, 0xFF3A4048);
		g.fill(x, y, x + width, y + height, 0xF0101418);
		boolean scrolls = scrolls();
		int right = x + width - PAD - 2 - (scrolls ? SCROLLBAR + 1 : 0);
		Entry hovered = under(mouseX, mouseY);
		for (int i = 0; i < shown; ++i) {
			Entry entry = entries.get(scroll + i);
			int rowY = y + 1 + i * ROW;
			if (entry == hovered || scroll + i == cursor)
				g.fill(x + 1, rowY, x + width - 1, rowY + ROW, 0xFF2D3A4E);
			int room = room() - countWidth(font, entry);
			if (entry.count() >= 0) {
				String count = Integer.toString(entry.count());
				g.text(font, count, right - font.width(count), rowY + 2, COUNT, false);
			}
			int colour = entry.key().equals(this.current) ? CURRENT : entry.hidden() ? HIDDEN : TEXT;
			g.text(font, fit(entry.name(), room), x + PAD + 2, rowY + 2, colour, false);
		}
		if (scrolls) {
			int[] handle = handle();
			int barX = x + width - 1 - SCROLLBAR;
			// Lit while the pointer is over the bar or the handle is held.
			boolean lit = this.held >= 0 || overScrollbar(mouseX, mouseY);
			g.fill(barX, y + 1, barX + SCROLLBAR, y + height - 1, 0xFF24292F);
			g.fill(barX, y + 1 + handle[1], barX + SCROLLBAR, y + 1 + handle[1] + handle[0],
					lit ? 0xFFC8CED6 : 0xFF808890);
		}
	}

	private String fit(String text, int room) {
		if (font.width(text) <= room)
			return text;
		var ellipsis = CommonComponents.ELLIPSIS.getString();
		// Clamped at zero for a row narrower than the ellipsis.
		return font.plainSubstrByWidth(text, Math.max(0, room - font.width(ellipsis))) + ellipsis;
	}

	/** Screen position of the named row's centre among the visible rows; null while it sits scrolled out of
	 view. */
	public float @Nullable [] centreOf(String name) {
		// Matches by name and returns the first visible match.
		for (int i = 0; i < shown; ++i)
			if (entries.get(scroll + i).name().equals(name))
				return new float[] { x + width / 2f, y + 1 + i * ROW + ROW / 2f };
		return null;
	}

	/** The labels with their counts, where they have one. */
	public List<String> labels() {
		return entries.stream().map(entry -> entry.count() < 0 ? entry.name() : entry.name() + " " + entry.count()).toList();
	}

	public List<String> names() { return entries.stream().map(Entry::name).toList(); }

	/** The names that get cut off at the width they actually have, once the scrollbar and the count have
	 taken their share of the menu's width. */
	public List<String> cutNames() {
		return entries.stream().filter(entry -> font.width(entry.name()) > room() - countWidth(font, entry))
				.map(Entry::name).toList();
	}

	/** The menu's frame: its left edge, top, width and height. */
	public int[] bounds() { return new int[] { x - 1, y - 1, width + 2, height() + 2 }; }

	/** The handle's centre, for dragging it. */
	public float @Nullable [] handleCentre() {
		if (!scrolls())
			return null;
		int[] handle = handle();
		return new float[] { x + width - 1 - SCROLLBAR / 2.0f, y + 1 + handle[1] + handle[0] / 2.0f };
	}

	/** Where the list stands and how many rows it shows. */
	public int scrolled() {
		return scroll;
	}
	public int shown() {
		return shown;
	}

}
