/*
 * Edits one radar entry as a column of ROW-high rows: shown, icon size, name tags and range. A
 * Category also gets a name box above them, a mob-list row, and a delete button that asks twice.
 * top() centres the column from rows(), and extractRenderState uses it as well to place the title
 * and the name label. Every control writes straight into the entry; the name box, the name-tag
 * button and delete also save Settings. init can run again when delete is armed, so the typed name
 * is carried over from the old box.
 */
package dev.selvevel;

import java.util.Locale;
import java.util.function.IntUnaryOperator;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * The settings of one radar category. A user-made category also gets a name box, its mob list
 * and a delete button.
 */
public final class RadarCategoryScreen extends Screen {

   private static final int WIDTH = 260;
   private static final int ROW = 24;
   private static final int LABEL = 0xFFA0A0A0;

   private final Screen parent;
   private final RadarCategories.Entry entry;
   /**
    * Non-null exactly when the entry is a Category; it gates the name, mob and delete rows.
    */
   private final RadarCategories.@Nullable Category own;

   /**
    * The last name box built, so a rebuild keeps what is typed in it.
    */
   private @Nullable EditBox name;

   /**
    * Set by the first delete click; the next rebuild then shows the confirm label.
    */
   private boolean armed;

   public RadarCategoryScreen(Screen parent, RadarCategories.Entry entry) {
      super(entry.name());
      this.parent = parent;
      this.entry = entry;
      this.own = entry instanceof RadarCategories.Category category ? category : null;
   }

   /** The number of rows, used to centre the form vertically. */
   private int rows() {
      // Four rows always, because the name-tag row keeps its place even when unused; a Category
      // adds its name and mob rows.
      return 4 + (this.own != null ? 2 : 0);
   }

   private int top() {
      // E.g. height 240 with a Category: 120 - (6 * 24 + 30) / 2 = 33, raised to 34 to leave room
      // for the title 20 px above.
      return Math.max(34, this.height / 2 - (this.rows() * ROW + 30) / 2);
   }

   @Override
   protected void init() {
      Settings settings = Settings.get();
      int left = this.width / 2 - WIDTH / 2;
      int y = this.top();

      if (this.own != null) {
         // Text from a previous box comes first, then the stored name, and a null name becomes "".
         String typed = this.name != null ? this.name.getValue()
               : this.own.name == null ? "" : this.own.name;

         EditBox box = new EditBox(this.font, left + 60, y, 200, 20, Component.translatable("selvevel.waypoint.name"));
         box.setMaxLength(32);
         box.setValue(typed);
         // The entry's displayed name shows in dark grey while the box is empty.
         box.setHint(this.own.name().copy().withStyle(ChatFormatting.DARK_GRAY));
         box.setResponder(value -> {
            // A blank value clears the name to null; any other value is trimmed. Each change
            // saves.
            this.own.name = value.isBlank() ? null : value.trim();
            settings.save();
         });
         this.name = this.addRenderableWidget(box);
         this.setInitialFocus(box);
         y += ROW;
      }

      Checkbox shown = SettingsScreen.checkbox(Component.translatable("selvevel.radar_category.shown"),
            this.font, this.entry.shown(), WIDTH, this.entry::shown);
      shown.setPosition(left, y);
      shown.setTooltip(Tooltip.create(Component.translatable("selvevel.radar_category.shown.tooltip")));
      this.addRenderableWidget(shown);
      y += ROW;

      // Step 0 follows the radar's own icon size; the others run from 50% up in 25% steps.
      int steps = 7;
      int scale = this.entry.iconScale();
      // Step 0 means scale 0. Otherwise the snapped scale maps as 1 + (s - 50) / 25, e.g. 100
      // gives step 3 and 200 gives step 7, the last of 8 positions.
      int i = scale == 0 ? 0 : 1 + (Settings.snapScale(scale) - 50) / 25;

      // The step-to-scale lambda reverses the mapping above, e.g. step 3 gives 50 + 2 * 25 = 100.
      SettingsScreen.StepSlider size = new SettingsScreen.StepSlider(
            Component.translatable("selvevel.settings.icon_size"), i, steps + 1,
            step -> this.entry.iconScale(step == 0 ? 0 : 50 + (step - 1) * 25),
            step -> step == 0
                  ? Component.translatable("selvevel.radar_category.same_size", settings.radarIconScale + "%")
                  : Component.literal(50 + (step - 1) * 25 + "%"));
      size.setPosition(left, y);
      size.setWidth(WIDTH);
      size.setTooltip(Tooltip.create(Component.translatable("selvevel.radar_category.icon_size.tooltip")));
      this.addRenderableWidget(size);
      y += ROW;

      // Cycles through the name tag modes; the row is left empty for entries without names.
      if (this.entry.hasNames()) {
         Settings.NameTags[] values = Settings.NameTags.values();
         Component labelName = Component.translatable("selvevel.radar_category.names");
         this.addRenderableWidget(Button.builder(SettingsScreen.label(labelName, namesValue(this.entry.names())),
                     button -> {
                        // Takes the next mode in declaration order and wraps from the last back to
                        // the first.
                        Settings.NameTags next = values[(this.entry.names().ordinal() + 1) % values.length];
                        this.entry.names(next);
                        settings.save();
                        // The label changes in place, so nothing needs rebuilding.
                        button.setMessage(SettingsScreen.label(labelName, namesValue(next)));
                     })
               .bounds(left, y, WIDTH, 20)
               .tooltip(Tooltip.create(Component.translatable("selvevel.radar_category.names.tooltip")))
               .build());
      }
      // Advances even when no button was added, matching the four fixed rows in rows().
      y += ROW;

      // Step 0 follows the radar's range, the middle steps are the fixed ranges, the last is any range.
      int[] ranges = Settings.RANGES;
      int range = this.entry.range();
      // Range 0 maps to step 0 and -1 to the last step, ranges.length + 1; a fixed range maps to
      // its index plus 1, e.g. index 2 gives step 3.
      int step = range == 0 ? 0 : range == -1 ? ranges.length + 1
            : 1 + SettingsScreen.indexOf(ranges, range);

      // The reverse of the mapping above, so the slider has ranges.length + 2 positions.
      IntUnaryOperator reach = moved -> moved == 0 ? 0 : moved > ranges.length ? -1 : ranges[moved - 1];
      SettingsScreen.StepSlider rangeSlider = new SettingsScreen.StepSlider(
            Component.translatable("selvevel.settings.range"), step, ranges.length + 2,
            moved -> this.entry.range(reach.applyAsInt(moved)),
            moved -> rangeValue(reach.applyAsInt(moved)));
      rangeSlider.setPosition(left, y);
      rangeSlider.setWidth(WIDTH);
      rangeSlider.setTooltip(Tooltip.create(Component.translatable("selvevel.radar_category.range.tooltip")));
      this.addRenderableWidget(rangeSlider);
      y += ROW;

      if (this.own != null) {
         // The count is read when init runs, so it shows the current list when RadarMobsScreen
         // returns here.
         this.addRenderableWidget(Button.builder(SettingsScreen.label(
                     Component.translatable("selvevel.radar_category.mobs"),
                     Component.literal(Integer.toString(this.own.mobs.size()))),
                     button -> this.minecraft.gui.setScreen(new RadarMobsScreen(this, this.own)))
               .bounds(left, y, WIDTH, 20)
               .tooltip(Tooltip.create(Component.translatable("selvevel.radar_category.mobs.tooltip"))).build());
         y += ROW;
      }
      // Extra 10 px gap before the bottom buttons.
      y += 10;

      if (this.own != null) {
         // The first click arms the delete button, the second deletes.
         Component delete = Component.translatable(this.armed ? "selvevel.menu.delete_confirm"
               : "selvevel.waypoint.delete").withStyle(ChatFormatting.RED);
         // The label depends on armed and is set on each rebuild.
         this.addRenderableWidget(Button.builder(delete, button -> this.delete())
               .bounds(left, y, 128, 20).build());
         // Two buttons of 128 px with a 4 px gap fill close to the 260 px column.
         this.addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, button -> this.onClose())
               .bounds(left + 130 + 2, y, 128, 20).build());
      } else {
         this.addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, button -> this.onClose())
               .bounds(this.width / 2 - 100, y, 200, 20).build());
      }
   }

   private static Component namesValue(Settings.NameTags value) {
      // Built from the lower-cased constant name, e.g. NEVER gives "...player_names.never";
      // Locale.ROOT keeps the key the same in every locale.
      return Component.translatable("selvevel.settings.player_names."
            + value.name().toLowerCase(Locale.ROOT));
   }

   /** How a range reads: any range, the radar's own range, or a number of metres. */
   static Component rangeValue(int range) {
      if (range == -1) {
         return Component.translatable("selvevel.radar_category.any_range");
      }
      if (range == 0) {
         // Uses the radar's current range, so the text follows later changes to that setting.
         return Component.translatable("selvevel.radar_category.same_size", Settings.get().radarRange + " m");
      }
      return Component.literal(range + " m");
   }

   private void delete() {
      // The first click only arms the button and rebuilds to relabel it.
      if (!this.armed) {
         this.armed = true;
         this.rebuildWidgets();
         return;
      }

      // Removes the category, tells RadarCategories, saves, and goes back to the parent.
      Settings.get().radarCategories.remove(this.own);
      RadarCategories.changed();
      Settings.get().save();
      this.onClose();
   }

   @Override
   public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
      super.extractRenderState(graphics, mouseX, mouseY, partialTick);

      // Placed by the same top() as init, so the title sits 20 px above the first row.
      graphics.centeredText(this.font, this.entry.name(), this.width / 2, this.top() - 20, 0xFFFFFFFF);
      if (this.own != null) {
         // Drawn in the 60 px left of the name box, level with its text.
         graphics.text(this.font, Component.translatable("selvevel.waypoint.name"),
               this.width / 2 - WIDTH / 2, this.top() + 6, LABEL, true);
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
