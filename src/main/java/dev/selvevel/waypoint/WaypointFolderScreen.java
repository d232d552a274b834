/*
 * Asks for a folder name, either for a new folder (existing null) or to rename one. Each keystroke
 * runs validate, which sets the clash message and whether Save is enabled. Save calls addFolder or
 * renameFolder; only when that returns true does it point the parent list at the saved folder and
 * go back to it.
 */
package dev.selvevel.waypoint;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * New-folder / rename-folder for the waypoint tree: a name, and a clash with an
 * existing folder says so before Save is offered.
 */
public final class WaypointFolderScreen extends Screen {
  private static final int WIDTH = 200, LABEL = 0xFFA0A0A0, RED = 0xFFFF5555;

  private final WaypointListScreen parent;
  /** Null when creating — what a rename's own name is allowed not to clash with. */
  private final @Nullable String existing;

  private @Nullable EditBox name;
  private @Nullable Button save;
  private @Nullable Component problem;

  public WaypointFolderScreen(WaypointListScreen parent, @Nullable String existing) {
    super(Component.translatable(existing == null ? "selvevel.folder.new" : "selvevel.folder.rename_title"));
    this.parent = parent;
    this.existing = existing;
  }

  /**
   * Half of WIDTH left of centre, so the 200-wide column is centred; a screen 400 wide gives 100.
   */
  private int left() {
    return width / 2 - 100;
  }

  private int top() {
    return height / 2 - 40;
  }

  @Override
  protected void init() {
    int left = left(), top = top();
    // On a re-init, such as after a resize, the box already exists, so the typed text is kept;
    // otherwise a rename starts from its current name.
    String typed = name != null ? name.getValue() : existing != null ? existing : "";
    EditBox box = new EditBox(font, left, top + 16, WIDTH, 20, Component.translatable("selvevel.folder.name"));
    box.setMaxLength(32);
    box.setValue(typed);
    box.setHint(Component.translatable("selvevel.folder.name_hint"));
    box.setResponder(text -> validate());
    name = addRenderableWidget(box);

    // (200 - 4) / 2 = 98, so Save and Cancel are 98 wide with a 4-pixel gap, Cancel starting at
    // left + 102.
    int half = (WIDTH - 4) / 2;
    save = addRenderableWidget(Button.builder(Component.translatable("selvevel.waypoint.save"), b -> save())
        .bounds(left, top + 64, half, 20).build());
    addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, b -> onClose())
        .bounds(left + WIDTH - half, top + 64, half, 20).build());

    // Runs after save is assigned, because validate only sets save.active when save isn't null.
    validate();
    setInitialFocus(box);
  }

  /**
   * Warns, as the name is typed, when it's already another folder's — this
   * folder's own name is allowed, so a save that changes nothing isn't a clash
   * with itself.
   */
  private void validate() {
    WaypointStore store = WaypointStore.get();
    String typed = name == null ? "" : name.getValue().trim();
    // A name already in the store is a clash unless it equals existing, so renaming a folder to
    // its own name passes.
    String clash = store == null ? null : store.folderName(typed);
    if (typed.isEmpty()) problem = null;
    else if (clash != null && !clash.equals(existing)) problem = Component.translatable("selvevel.folder.taken");
    else problem = null;
    if (save != null) save.active = store != null && !typed.isEmpty() && problem == null;
  }

  private void save() {
    WaypointStore store = WaypointStore.get();
    if (store == null || name == null) return;
    String typed = name.getValue().trim();
    boolean done = existing == null ? store.addFolder(typed) : store.renameFolder(existing, typed);
    // When the store refuses the add or rename, the screen stays open with the name as typed.
    if (done) {
      // The folder is looked up again through the store, and the parent is then shown it.
      parent.showFolder(WaypointStore.customKey(store.folderName(typed))); // show the folder just saved
      onClose();
    }
  }

  @Override
  public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    int left = left(), top = top();
    graphics.centeredText(font, title, width / 2, top - 12, 0xFFFFFFFF);
    graphics.text(font, Component.translatable("selvevel.folder.name"), left, top + 5, LABEL, true);
    if (problem != null) graphics.text(font, problem, left, top + 42, RED, true);
    else graphics.text(font, Component.translatable("selvevel.folder.hint"), left, top + 42, LABEL, true);
  }

  @Override
  public void onClose() {
    // Closing returns to the waypoint list rather than leaving the screen empty.
    minecraft.gui.setScreen(parent);
  }

  @Override
  public boolean isPauseScreen() {
    return false;
  }
}
