/*
 * Lists every radar category from RadarCategories.all() on pages sized to the screen height. Each
 * row holds a checkbox for the entry's shown flag, a grey summary of what the entry changes, and
 * an edit button that opens RadarCategoryScreen. init builds the rows of the current page and
 * fills summaries in the same order. extractRenderState draws summaries[i] beside row i, so the
 * two must stay in step. The page buttons and the new-category button change page and then rebuild
 * the screen or open the editor.
 */
package dev.selvevel;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.MultiLineTextWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * The radar categories, one paged row each: a toggle, a short summary of what the category
 * changes, and a button to its {@link RadarCategoryScreen}.
 */
public final class RadarCategoriesScreen extends Screen {

   private static final int WIDTH = 300;
   private static final int ROW = 24;
   private static final int TOP = 62;
   /**
    * Smallest width of the edit button; the width actually used is kept in edit.
    */
   private static final int EDIT = 50;

   private static final int SUMMARY = 0xFFA0A0A0;

   private final Screen parent;
   /**
    * One summary per row of the current page, in row order; init fills it and extractRenderState
    * reads it.
    */
   private final List<Component> summaries = new ArrayList<>();
   /**
    * Kept across rebuilds and across visits to an edit screen, and clamped in init.
    */
   private int page;

   /**
    * Set in init and reused by extractRenderState, so the summaries end just left of the edit
    * buttons.
    */
   private int edit = EDIT;

   public RadarCategoriesScreen(Screen parent) {
      super(Component.translatable("selvevel.radar_categories.title"));
      this.parent = parent;
   }

   /** What the radar tab shows to the right of the category switch. */
   public static Component summary() {
      // Only the number of entries, written as plain digits.
      return Component.literal(Integer.toString(RadarCategories.all().size()));
   }

   private int rowsPerPage() {
      // Rows fit between TOP and a 36 px bottom margin, e.g. height 240 gives (240 - 62 - 36) / 24
      // = 5; a tiny screen still gets 1.
      return Math.max(1, (this.height - TOP - 36) / ROW);
   }

   @Override
   protected void init() {
      int left = this.width / 2 - WIDTH / 2;

      // The edit button grows with the width of its translated label.
      this.edit = Math.max(EDIT, this.font.width(Component.translatable("selvevel.radar_categories.edit"))
            + 10);

      // After setMaxWidth the widget's own width is known, so it can be centred on the screen.
      MultiLineTextWidget about = new MultiLineTextWidget(
            Component.translatable("selvevel.radar_categories.about").withStyle(ChatFormatting.GRAY), this.font);
      about.setMaxWidth(WIDTH);
      about.setCentered(true);
      about.setPosition(this.width / 2 - about.getWidth() / 2, 30);
      this.addRenderableWidget(about);

      List<RadarCategories.Entry> entries = RadarCategories.all();
      int per = this.rowsPerPage();
      // Ceiling division: 11 entries at 5 per page give (11 + 4) / 5 = 3 pages; an empty list
      // still counts as 1 page.
      int pages = Math.max(1, (entries.size() + per - 1) / per);
      // Pulls the page back after deletions or a smaller screen, e.g. page 2 with only 2 pages
      // left becomes 1.
      this.page = Math.min(this.page, pages - 1);
      // init can run again on the same screen, so old summaries are dropped first.
      this.summaries.clear();

      int from = this.page * per;
      for (int i = from; i < Math.min(entries.size(), from + per); i++) {
         RadarCategories.Entry entry = entries.get(i);
         int y = TOP + (i - from) * ROW;

         // Built before the checkbox because its width narrows the checkbox.
         Component summary = summary(entry);
         // Leaves room for the summary and the edit button, e.g. edit 50 and summary 40 px give
         // 300 - 50 - 12 - 40 = 198; entry::shown is handed over as the change callback.
         Checkbox toggle = SettingsScreen.checkbox(entry.name(), this.font, entry.shown(),
               WIDTH - this.edit - 12 - this.font.width(summary), entry::shown);
         toggle.setPosition(left, y);
         this.addRenderableWidget(toggle);
         this.summaries.add(summary);

         // This screen is passed as parent, so closing the editor comes back here and the rows are
         // built again.
         this.addRenderableWidget(Button.builder(Component.translatable("selvevel.radar_categories.edit"),
               button -> this.minecraft.gui.setScreen(new RadarCategoryScreen(this, entry)))
               .bounds(left + WIDTH - this.edit, y, this.edit, 20).build());
      }

      int bottom = this.height - 26;
      if (pages > 1) {
         // Page buttons at the two edges of the rows.
         Button back = Button.builder(Component.literal("<"), button -> this.turn(-1))
               .bounds(left, bottom, 20, 20).build();
         // Disabled on the first page and on the last page, so turn never steps past either end.
         back.active = this.page > 0;
         this.addRenderableWidget(back);

         Button on = Button.builder(Component.literal(">"), button -> this.turn(1))
               .bounds(left + WIDTH - 20, bottom, 20, 20).build();
         on.active = this.page < pages - 1;
         this.addRenderableWidget(on);
      }

      // New sits just left of centre and Done just right, with a 4 px gap between them.
      this.addRenderableWidget(Button.builder(Component.translatable("selvevel.radar_categories.new"),
                  button -> this.add())
            .bounds(this.width / 2 - 2 - 120, bottom, 120, 20).build());

      this.addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, button -> this.onClose())
            .bounds(this.width / 2 + 2, bottom, 120, 20).build());
   }

   /**
    * Joins the parts that apply with " · ", e.g. a category with 3 mobs at 75% gives the mob count
    * text, then "75%"; with no parts it returns an empty component.
    */
   private static Component summary(RadarCategories.Entry entry) {
      List<Component> parts = new ArrayList<>();

      // Only a Category has a mob list to count.
      if (entry instanceof RadarCategories.Category category) {
         parts.add(Component.translatable("selvevel.radar_categories.mobs_count", category.mobs.size()));
      }

      if (entry.iconScale() != 0) {
         parts.add(Component.literal(entry.iconScale() + "%"));
      }

      if (entry.hasNames() && entry.names() != Settings.NameTags.NEVER) {
         parts.add(Component.translatable("selvevel.radar_categories.names_shown"));
      }

      // A range is mentioned only when it differs from the entry's usual range.
      if (entry.range() != entry.usualRange()) {
         // The same words the edit screen's range slider shows.
         parts.add(RadarCategoryScreen.rangeValue(entry.range()));
      }

      MutableComponent line = Component.empty();
      for (int i = 0; i < parts.size(); i++) {
         if (i > 0) {
            line.append(" · ");
         }
         line.append(parts.get(i));
      }
      return line;
   }

   private void add() {
      RadarCategories.Category category = new RadarCategories.Category();
      // Inserted at index 0 so the new category heads the list, then saved.
      Settings.get().radarCategories.add(0, category);
      RadarCategories.changed();
      Settings.get().save();

      // The new category is first, so coming back shows it on the first page.
      this.page = 0;
      this.minecraft.gui.setScreen(new RadarCategoryScreen(this, category));
   }

   private void turn(int by) {
      this.page += by;
      // rebuildWidgets runs init again, which lays out the new page.
      this.rebuildWidgets();
   }

   @Override
   public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
      super.extractRenderState(graphics, mouseX, mouseY, partialTick);
      graphics.centeredText(this.font, this.title, this.width / 2, 14, 0xFFFFFFFF);

      // The same right edge init leaves free: 6 px left of the edit button.
      int right = this.width / 2 + WIDTH / 2 - this.edit - 6;
      for (int i = 0; i < this.summaries.size(); i++) {
         Component summary = this.summaries.get(i);
         // The 6 px offset places the text in the middle of a 20 px row widget.
         graphics.text(this.font, summary, right - this.font.width(summary), TOP + i * ROW + 6,
               SUMMARY, true);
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
