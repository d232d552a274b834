/*
 * Builds a fixed list of rows in the constructor. Unknown listed entries come first, then one ":*"
 * pattern row per mod from mobMods, then each mob. init adds the search box. list() then rebuilds
 * only the widgets kept in listed: it filters rows by the search text and lays the current page
 * out in two columns. Ticking a row edits category.mobs directly and calls
 * RadarCategories.changed(). typed and page live in fields, so a rebuild keeps both.
 */
package dev.selvevel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * Which mobs one category shows, as a searchable, paged two-column list of ticks. Listed ids the
 * game doesn't have are kept as rows of their own.
 */
public final class RadarMobsScreen extends Screen {

   private static final int WIDTH = 300;
   private static final int COLUMN_GAP = 8;
   private static final int ROW = 22;
   private static final int TOP = 58;

   private final Screen parent;
   private final RadarCategories.Category category;
   /**
    * Taken once, when the screen is created.
    */
   private final List<RadarCategories.Mob> mobs = RadarCategories.mobs();

   /**
    * entry is the string stored in category.mobs; label is what the row shows and tooltip is the
    * raw id.
    */
   private record Row(String entry, Component label, Component tooltip) {}

   private final List<Row> rows = new ArrayList<>();
   /**
    * Widgets owned by list(), removed before each relisting; the search box is not among them.
    */
   private final List<AbstractWidget> listed = new ArrayList<>();

   private @Nullable EditBox search;

   private String typed = "";
   private int page;

   public RadarMobsScreen(Screen parent, RadarCategories.Category category) {
      super(Component.translatable("selvevel.radar_mobs.title", category.name()));
      this.parent = parent;
      this.category = category;

      // Listed ids the game doesn't know, and patterns of mods that aren't present, come first.
      Set<String> known = new HashSet<>();
      // The ids of all mobs, used to spot listed entries that match no mob.
      this.mobs.forEach(mob -> known.add(mob.id()));
      for (String entry : category.mobs) {
         // A "foo:*" entry gives the mod "foo"; a plain id gives null.
         String mod = entry.endsWith(":*") ? entry.substring(0, entry.length() - 2) : null;
         // Keeps unknown ids and patterns for mods not in mobMods; patterns for mods that are
         // present get their own row below.
         if (!known.contains(entry) && (mod == null || !RadarCategories.mobMods(this.mobs).contains(mod))) {
            this.rows.add(new Row(entry, Component.literal(entry), Component.literal(entry)));
         }
      }

      for (String mod : RadarCategories.mobMods(this.mobs)) {
         this.rows.add(new Row(mod + ":*",
               Component.translatable("selvevel.radar_mobs.every", RadarCategories.modName(mod)),
               Component.literal(mod + ":*")));
      }

      for (RadarCategories.Mob mob : this.mobs) {
         this.rows.add(new Row(mob.id(), mob.name(), Component.literal(mob.id())));
      }
   }

   private int rowsPerPage() {
      return Math.max(1, (this.height - TOP - 36) / ROW);
   }

   @Override
   protected void init() {
      int left = this.width / 2 - WIDTH / 2;

      EditBox box = new EditBox(this.font, left, 32, WIDTH, 20, Component.translatable("selvevel.radar_mobs.search"));
      box.setMaxLength(64);
      box.setValue(this.typed);
      box.setResponder(value -> {
         // Only a real change resets to page 0 and relists.
         if (!value.equals(this.typed)) {
            this.typed = value;
            this.page = 0;
            this.list();
         }
      });
      this.search = this.addRenderableWidget(box);
      this.setInitialFocus(box);

      // The old widgets are already gone after a rebuild, so their references are dropped rather
      // than removed again.
      this.listed.clear();
      this.list();
   }

   private List<Row> found() {
      // Empty after trimming returns the full row list itself.
      String wanted = this.typed.trim().toLowerCase(Locale.ROOT);
      if (wanted.isEmpty()) {
         return this.rows;
      }

      // Matches either the shown name or the id.
      List<Row> found = new ArrayList<>();
      for (Row row : this.rows) {
         // The label is compared in lower case; the entry string is compared as stored.
         if (row.label().getString().toLowerCase(Locale.ROOT).contains(wanted)
               || row.entry().contains(wanted)) {
            found.add(row);
         }
      }
      return found;
   }

   private void list() {
      this.listed.forEach(this::removeWidget);
      this.listed.clear();

      int left = this.width / 2 - WIDTH / 2;
      // Each column is (300 - 8) / 2 = 146 px wide.
      int column = (WIDTH - COLUMN_GAP) / 2;
      List<Row> found = this.found();

      // Two rows per line, e.g. height 240 gives (240 - 58 - 36) / 22 = 6 lines, so 12 per page.
      int per = this.rowsPerPage() * 2;
      int pages = Math.max(1, (found.size() + per - 1) / per);
      // Clamped at both ends because a narrower search can leave fewer pages.
      this.page = Math.max(0, Math.min(this.page, pages - 1));

      for (int i = this.page * per; i < Math.min(found.size(), (this.page + 1) * per); i++) {
         Row row = found.get(i);
         boolean own = this.category.mobs.contains(row.entry());

         // A row another listed pattern already covers shows ticked and can't be changed here.
         boolean byPattern = false;
         for (String pattern : this.category.mobs) {
            // True when any other listed entry matches this row according to
            // RadarCategories.matches.
            byPattern |= !pattern.equals(row.entry()) && RadarCategories.matches(pattern, row.entry());
         }

         // Removes before adding, so ticking never stores the entry twice.
         Checkbox checkbox = SettingsScreen.checkbox(row.label(), this.font, own || byPattern, column, ticked -> {
            this.category.mobs.remove(row.entry());
            if (ticked) {
               this.category.mobs.add(row.entry());
            }
            RadarCategories.changed();
            // A pattern changes which other rows are covered, so those are redrawn.
            if (row.entry().endsWith("*")) {
               // Patterns end in "*", so only they change which rows are covered.
               this.list();
            }
         });

         int slot = i - this.page * per;
         // Even slots go left and odd slots right, e.g. slot 5 lands at x left + 154, y 58 + 2 *
         // 22 = 102.
         checkbox.setPosition(left + slot % 2 * (column + COLUMN_GAP), TOP + slot / 2 * ROW);
         checkbox.setTooltip(Tooltip.create(row.tooltip()));
         if (byPattern) {
            checkbox.active = false;
            // A covered row is drawn half transparent and can't be clicked.
            checkbox.setAlpha(0.5F);
         }
         this.listed.add(this.addRenderableWidget(checkbox));
      }

      int bottom = this.height - 26;
      if (pages > 1) {
         // Page buttons at the two edges of the columns.
         Button back = Button.builder(Component.literal("<"), button -> this.turn(-1))
               .bounds(left, bottom, 20, 20).build();
         back.active = this.page > 0;
         this.listed.add(this.addRenderableWidget(back));

         Button on = Button.builder(Component.literal(">"), button -> this.turn(1))
               .bounds(left + WIDTH - 20, bottom, 20, 20).build();
         on.active = this.page < pages - 1;
         this.listed.add(this.addRenderableWidget(on));
      }
      // Done is in listed as well, because each list() adds it again.
      this.listed.add(this.addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, button -> this.onClose())
            .bounds(this.width / 2 - 100, bottom, 200, 20).build()));
   }

   private void turn(int by) {
      this.page += by;
      this.list();
   }

   @Override
   public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
      super.extractRenderState(graphics, mouseX, mouseY, partialTick);
      graphics.centeredText(this.font, this.title, this.width / 2, 14, 0xFFFFFFFF);

      // Shown only while the box is empty, as a grey placeholder.
      if (this.search != null && this.search.getValue().isEmpty()) {
         graphics.text(this.font, Component.translatable("selvevel.radar_mobs.search"),
               this.search.getX() + 4, this.search.getY() + 6, 0xFF707070, false);
      }
   }

   @Override
   public void onClose() {
      this.minecraft.gui.setScreen(this.parent);
   }

   @Override
   public boolean isPauseScreen() {
      return false;
   }
}
