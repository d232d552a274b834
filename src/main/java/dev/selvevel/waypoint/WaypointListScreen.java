package dev.selvevel.waypoint;

import com.mojang.blaze3d.platform.InputConstants;

import dev.selvevel.SelvevelClient;
import dev.selvevel.MapSession;
import dev.selvevel.render.Pins;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

import org.jspecify.annotations.Nullable;

/**
 * The waypoint list: folders along the top, searchable waypoints underneath.
 */
public final class WaypointListScreen extends Screen {

    private static final int LIST_WIDTH = 340;
    /**
     * A row is 24 high and rows sit 26 apart; the 2-pixel gap between them takes no clicks.
     */
    private static final int ROW = 24;
    private static final int PITCH = 26;

    private static final int FOLDER_Y = 22;
    private static final int SEARCH_Y = 46;
    private static final int LIST_TOP = 72;

    private static final int ARROW = 20;
    private static final int FOLDER_NAME_WIDTH = 160;

    private static final int TEXT_LEFT = 24;
    private static final int ACTION_GAP = 2;

    private static final long DOUBLE_CLICK_MS = 250;

    private static final int RED = 0xFFFF5555;
    private static final int DETAIL = 0xFF909090;

    private static final int HIDDEN = 0xFF808080;
    private static final int HINT = 0xFFA0A0A0;
    private static final int SEARCH_HINT = 0xFF707070;

    private final @Nullable Screen parent;

    /**
     * key is unique among folders. dimension is set only for dimension folders and custom only for
     * custom ones; the waystones folder has neither.
     */
    private record Folder(String key, Component name, @Nullable String dimension, @Nullable String custom) {}

    private final List<Folder> folders = new ArrayList<>();
    private @Nullable String folderKey;
    private @Nullable String shownDimension;

    private boolean empty;
    /** The pick-a-folder menu, or null. */
    private @Nullable FolderMenu folderMenu;
    /** Whether the open menu picks where the selection moves to. */
    private boolean menuMoves;
    /** Whether deleting the shown folder waits for its confirmation. */
    private boolean folderArmed;
    /** The buttons by the folder's name that act on the folder. */
    private final List<Button> folderActions = new ArrayList<>();
    private int folderNameWidth = FOLDER_NAME_WIDTH;

    private @Nullable Button nextFolder;

    /**
     * all holds the shown folder's waypoints, and others everything else. rows is what the search
     * leaves: the folder's own first, then the others from otherStart.
     */
    private final List<Waypoint> all = new ArrayList<>();
    private final List<Waypoint> others = new ArrayList<>();
    private final List<Waypoint> rows = new ArrayList<>();
    /** The row the first waypoint of another folder sits on, or -1. */
    private int otherStart = -1;
    private int searchWidth;

    private @Nullable Button sortOrder;
    private @Nullable Button sortDirection;

    private @Nullable EditBox search;
    private @Nullable Waypoint selected;
    /** A ctrl, cmd or shift-picked multi-selection. Empties once only one waypoint is picked. */
    private final Set<Waypoint> marked = new LinkedHashSet<>();
    /** The waypoint a shift-pick reaches to. */
    private @Nullable Waypoint anchor;
    private boolean controlClick;
    private boolean shiftClick;

    private final MapPiece piece = new MapPiece(88, 56, 12);
    /**
     * This is a spare waypoint for cross-dimension distances.
     */
    private final Waypoint spotHere = new Waypoint();
    private final Waypoint sample = new Waypoint("Home", 0, 0, 0, "",
            Waypoint.PALETTE[2]);

    private int scroll;
    private int listBottom;
    /** Where the hint line below the list sits. */
    private int hintY;
    private int visibleRows;
    private int emptyTop;

    public WaypointListScreen(@Nullable Screen parent) {
        super(Component.translatable("selvevel.waypoints.title"));
        this.parent = parent;
    }

    /** Opens one of the folders. */
    void showFolder(String key) {
        folderKey = key;
        selected = null;
        marked.clear();
        scroll = 0;
    }

    /**
     * Remembering the dimension keeps its folder listed even when it is empty and not one of the
     * three.
     */
    public void showDimension(String dimension) {
        shownDimension = dimension;
        showFolder(WaypointStore.dimensionKey(dimension));
    }

    /** Lists the dimensions, then the custom folders, then the waystones. */
    private void collectFolders(@Nullable WaypointStore store, @Nullable String here) {
        folders.clear();

        // The linked set keeps this order and drops a repeat of the current or shown dimension.
        Set<String> dimensions = new LinkedHashSet<>(List.of(
                "minecraft:overworld", "minecraft:the_nether", "minecraft:the_end"
        ));
        if (here != null) {
            dimensions.add(here);
        }
        if (shownDimension != null) {
            dimensions.add(shownDimension);
        }

        if (store != null) {
            for (Waypoint waypoint : store.all()) {
                // Waypoints whose folder has no name are filed by dimension, so their dimension
                // needs a folder even if it is none of the three.
                if (store.folderName(waypoint.folder) == null) {
                    dimensions.add(waypoint.dimension);
                }
            }
        }

        for (String dimension : dimensions) {
            folders.add(new Folder(
                    WaypointStore.dimensionKey(dimension),
                    Waypoints.dimensionName(dimension),
                    dimension,
                    null
            ));
        }

        if (store != null) {
            for (String name : store.customFolders()) {
                folders.add(new Folder(WaypointStore.customKey(name), Component.literal(name), null, name));
            }
            if (!store.waystones().isEmpty()) {
                folders.add(new Folder(
                        "waystones", Component.translatable("selvevel.folder.waystones"), null, null
                ));
            }
        }

        // A folder key that vanished, for example a deleted custom folder, falls back to the
        // current dimension, which was added above, or else to the first folder.
        if (folderKey == null || folders.stream().noneMatch(f -> f.key().equals(folderKey))) {
            folderKey = here != null ? WaypointStore.dimensionKey(here) : folders.get(0).key();
            selected = null;
            marked.clear();
        }
    }

    /**
     * This falls back to the first folder when the key is not listed. Folders must already be
     * collected.
     */
    private Folder folder() {
        for (Folder folder : folders) {
            if (folder.key().equals(folderKey)) {
                return folder;
            }
        }
        return folders.get(0);
    }

    /** Opens the list of folders to pick one from, counts in brackets. */
    private void openFolderMenu() {
        WaypointStore store = WaypointStore.get();
        Map<String, Integer> counts = new HashMap<>();
        if (store != null) {
            for (List<Waypoint> list : List.of(store.all(), store.waystones())) {
                for (Waypoint waypoint : list) {
                    counts.merge(store.folderKey(waypoint), 1, Integer::sum);
                }
            }
        }

        List<FolderMenu.Entry> entries = new ArrayList<>();
        for (Folder folder : folders) {
            entries.add(new FolderMenu.Entry(
                    folder.key(),
                    folder.name().getString(),
                    counts.getOrDefault(folder.key(), 0),
                    store != null && store.folderHidden(folder.key())
            ));
        }
        int left = folderNameLeft(width / 2 - LIST_WIDTH / 2);
        menuMoves = false;
        folderMenu = new FolderMenu(
                font, entries, folder().key(),
                left, FOLDER_Y, FOLDER_Y + ARROW,
                Math.max(160, folderNameWidth), width, height
        );
    }

    /** Picks from the open menu, or closes it when the click missed. */
    private void clickFolderMenu(double x, double y, int button) {
        FolderMenu menu = folderMenu;
        if (menu != null && button == InputConstants.MOUSE_BUTTON_LEFT && menu.press(x, y)) {
            return;
        }
        // The menu is shut before picking because picking can rebuild.
        folderMenu = null;
        pickFolder(menu != null && button == InputConstants.MOUSE_BUTTON_LEFT ? menu.under(x, y) : null);
    }

    /** Keys move the open menu and picking or leaving it shuts it. */
    private void keyFolderMenu(int key) {
        FolderMenu menu = folderMenu;
        if (menu == null || key == InputConstants.KEY_ESCAPE) {
            folderMenu = null;
            return;
        }
        FolderMenu.Entry picked = menu.keyPressed(key);
        if (picked != null) {
            folderMenu = null;
            pickFolder(picked);
        }
    }

    /** Shows a folder, or moves the selection when the menu did that. */
    private void pickFolder(FolderMenu.@Nullable Entry picked) {
        if (menuMoves) {
            if (picked != null) {
                moveTo(picked.key());
            }
            return;
        }
        if (picked != null && !picked.key().equals(folderKey)) {
            showFolder(picked.key());
            rebuildWidgets();
        }
    }

    /** The marked waypoints a move or a delete acts on: only the editable ones. */
    private List<Waypoint> movable() {
        return marked.stream().filter(Waypoint::editable).toList();
    }

    /** Opens the menu of folders the marked waypoints can move to. */
    private void openMoveMenu() {
        Button button = move;
        WaypointStore store = WaypointStore.get();
        List<Waypoint> moving = movable();
        if (button == null || store == null || moving.isEmpty()) {
            return;
        }

        Map<String, Integer> counts = new HashMap<>();
        // Unlike the folder menu, these counts leave waystones out.
        for (Waypoint waypoint : store.all()) {
            counts.merge(store.folderKey(waypoint), 1, Integer::sum);
        }

        String dimension = moving.get(0).dimension;
        boolean oneDimension = moving.stream().allMatch(w -> w.dimension.equals(dimension));
        String in = store.folderKey(moving.get(0));
        boolean oneFolder = moving.stream().allMatch(w -> store.folderKey(w).equals(in));

        List<FolderMenu.Entry> entries = new ArrayList<>();
        String current = null;
        if (oneDimension) {
            String key = WaypointStore.dimensionKey(dimension);
            entries.add(new FolderMenu.Entry("", Waypoints.dimensionName(dimension).getString(),
                    counts.getOrDefault(key, 0), store.folderHidden(key)));
            if (oneFolder && in.equals(key)) {
                current = "";
            }
        } else {
            entries.add(new FolderMenu.Entry(
                    "", Component.translatable("selvevel.folder.own_dimensions").getString(), -1, false));
        }
        for (String name : store.customFolders()) {
            String key = WaypointStore.customKey(name);
            entries.add(new FolderMenu.Entry(name, name,
                    counts.getOrDefault(key, 0), store.folderHidden(key)));
            if (oneFolder && in.equals(key)) {
                current = name;
            }
        }

        int width = 150;
        // The menu is 150 wide, kept 2 pixels inside the screen edges.
        int x = Math.max(2, Math.min(button.getX(), this.width - width - 2));
        menuMoves = true;
        folderMenu = new FolderMenu(font, entries, current,
                x, button.getY(), button.getY() + button.getHeight(), width,
                this.width, height);
    }

    /** Files every movable selected waypoint in the picked folder. */
    private void moveTo(String folder) {
        WaypointStore store = WaypointStore.get();
        if (store == null || !stillHeld(store, movable())) {
            return;
        }
        for (Waypoint waypoint : movable()) {
            waypoint.folder = folder;
        }
        store.changed();
        selected = null;
        marked.clear();
        rebuildWidgets();
    }

    /** Whether this runs on macOS, where Cmd takes the place of Ctrl. */
    private static final boolean MAC =
            System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac");

    /** Steps to the next or the previous folder, wrapping around. */
    private void stepFolder(int step) {
        int index = folders.indexOf(folder());
        showFolder(folders.get(Math.floorMod(index + step, folders.size())).key());
        rebuildWidgets();
    }

    /** Where the folder's name begins, past its arrow and a small gap. */
    private static int folderNameLeft(int left) {
        return left + ARROW + ACTION_GAP;
    }

    /**
     * The matching waypoint as it is now: the same one, or the waystone a fresh scan
     * copied out of the remembered one, so picks survive a rebuild.
     */
    private static @Nullable Waypoint again(Waypoint waypoint, Set<Waypoint> listed, Map<UUID, Waypoint> waystones) {
        if (listed.contains(waypoint)) {
            return waypoint;
        }
        return waypoint.kind == Waypoint.Kind.WAYSTONE ? waystones.get(waypoint.id) : null;
    }

    /** What a delete would act on now. */
    private List<Waypoint> deleting() {
        return marked.size() > 1 ? movable() : selected == null ? List.of() : List.of(selected);
    }

    private static boolean sameWaypoints(List<Waypoint> one, List<Waypoint> two) {
        if (one.size() != two.size()) {
            return false;
        }
        // The comparison is by identity, not equals. Equal sizes plus containment decide it.
        Set<Waypoint> set = Collections.newSetFromMap(new IdentityHashMap<>());
        set.addAll(one);
        return set.containsAll(two);
    }

    @Override
    protected void init() {
        // This is captured before anything is reloaded, because the rest of init reshuffles the
        // selection and marks that deleting() reads.
        List<Waypoint> armedFor = armed ? deleting() : null;

        all.clear();
        others.clear();
        WaypointStore store = WaypointStore.get();
        Entity viewer = MapSession.viewer();
        String here = minecraft.level == null ? null : minecraft.level.dimension().identifier().toString();

        collectFolders(store, here);

        // Without a store, a viewer and a level, both lists stay empty.
        if (store != null && viewer != null && here != null) {
            String key = folder().key();
            for (List<Waypoint> list : List.of(store.all(), store.waystones())) {
                for (Waypoint waypoint : list) {
                    (store.folderKey(waypoint).equals(key) ? all : others).add(waypoint);
                }
            }
            resort(store);
        }
        // && binds tighter than ||, so the screen is empty with no store, or with no waypoints,
        // folders or waystones at all.
        empty = store == null || store.all().isEmpty() && store.customFolders().isEmpty()
                && store.waystones().isEmpty();
        waystoneChanges = Waystones.changes();
        hadWaystones = store != null && !store.waystones().isEmpty();
        storeRevision = store == null ? -1 : store.revision();
        folderArmed = false;
        folderActions.clear();
        folderMenu = null;

        // Picks are looked up again because the lists were just reloaded.
        if (selected != null || !marked.isEmpty()) {
            Set<Waypoint> listed = Collections.newSetFromMap(new IdentityHashMap<>());
            listed.addAll(all);
            listed.addAll(others);
            Map<UUID, Waypoint> waystones = new HashMap<>();
            for (Waypoint waypoint : listed) {
                if (waypoint.kind == Waypoint.Kind.WAYSTONE) {
                    waystones.putIfAbsent(waypoint.id, waypoint);
                }
            }
            selected = selected == null ? null : again(selected, listed, waystones);
            List<Waypoint> wasMarked = List.copyOf(marked);
            marked.clear();
            for (Waypoint waypoint : wasMarked) {
                Waypoint now = again(waypoint, listed, waystones);
                if (now != null) {
                    marked.add(now);
                }
            }
        }
        // The import lookup runs once for each screen object.
        if (!xaeroRead) {
            xaeroRead = true;
            xaero = XaeroImport.find();
        }
        canTeleport = Waypoints.canTeleport();

        int cx = width / 2;
        int left = cx - LIST_WIDTH / 2;
        int footer = height - 26;

        if (WaypointExport.available()) {
            Button export = addRenderableWidget(Button.builder(Component.translatable("selvevel.waypoints.export"),
                            b -> export())
                    .bounds(cx - 152, footer, 150, 20).build());
            export.setTooltip(Tooltip.create(Component.translatable("selvevel.waypoints.export.tooltip")));
            addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> onClose())
                    .bounds(cx + 2, footer, 150, 20).build());
        } else {
            addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> onClose())
                    .bounds(cx - 100, footer, 200, 20).build());
        }

        // The layout is worked out from the footer upward: the import button takes 24, the notice
        // 12, and the hint 12.
        int above = footer;
        Button importButton = importButton(store);
        if (importButton != null) {
            above -= 24;
            addRenderableWidget(importButton);
            importButton.setRectangle(204, 20, cx - 102, above);
        }
        if (notice() != null) {
            above -= 12;
            noticeY = above;
        }
        int list = above - 12;
        // For a window 240 high with no import or notice, the footer is at 214, the list at 202, 4
        // rows, the bottom at 196 and the hint at 202. At least one row is kept on tiny windows.
        visibleRows = Math.max(1, (list - LIST_TOP - 2) / PITCH);
        listBottom = Math.min(list, Math.max(list - 6, LIST_TOP + 2 + visibleRows * PITCH - 2));
        hintY = listBottom + 2 + (above - listBottom - 2 - 7) / 2;

        if (empty) {
            int newY = 186;
            // emptyTop is never positive. It lifts the whole empty scene until the button sits 6
            // above what is below. For example, with above at 214, 214-6-210 gives -2.
            emptyTop = Math.min(0, above - 6 - (newY + 20 + 4));
            addRenderableWidget(Button.builder(Component.translatable("selvevel.waypoint.new"),
                            b -> newWaypoint())
                    .bounds(cx - 75, newY + emptyTop, 150, 20).build());
            // These are nulled because other methods check them for null before use.
            search = null;
            sortOrder = null;
            sortDirection = null;
            actions.clear();
            marked.clear();
            armed = false;
            move = null;
            visibility = null;
            confirm = null;
            return;
        }

        // Arrows to page through the folders.
        Folder folder = folder();
        // The name's full width is used for now; placeFolderButtons moves the next arrow once the
        // buttons shrink the name.
        int nameRight = folderNameLeft(left) + FOLDER_NAME_WIDTH;
        addRenderableWidget(Button.builder(Component.literal("<"), b -> stepFolder(-1))
                .bounds(left, FOLDER_Y, ARROW, ARROW).build());
        nextFolder = addRenderableWidget(Button.builder(Component.literal(">"), b -> stepFolder(1))
                .bounds(nameRight + ACTION_GAP, FOLDER_Y, ARROW, ARROW).build());

        // Hiding, renaming and deleting work on the folder you are looking at.
        boolean hidden = store != null && store.folderHidden(folder.key());
        folderActions.add(action(
                Component.translatable(hidden ? "selvevel.waypoints.show" : "selvevel.waypoints.hide"),
                () -> {
                    // These buttons read the store and folder when pressed, not when built.
                    WaypointStore current = WaypointStore.get();
                    if (current != null) {
                        current.setFolderHidden(folder().key(), !current.folderHidden(folder().key()));
                        rebuildWidgets();
                    }
                }
        ));
        String from = folder.dimension();
        // Showing a folder here only makes sense for another dimension's folder.
        if (store != null && here != null && from != null && !from.equals(here)) {
            Button showHere = action(CommonComponents.optionStatus(
                            Component.translatable("selvevel.folder.show_here"), store.showsIn(here, from)),
                    () -> {
                        WaypointStore current = WaypointStore.get();
                        if (current != null) {
                            current.setShownIn(here, from, !current.showsIn(here, from));
                            rebuildWidgets();
                        }
                    });
            showHere.setTooltip(Tooltip.create(Component.translatable("selvevel.folder.show_here.tooltip",
                    Waypoints.dimensionName(from), Waypoints.dimensionName(here))));
            folderActions.add(showHere);
        }
        String custom = folder.custom();
        if (custom != null) {
            folderActions.add(action(Component.translatable("selvevel.folder.rename"),
                    () -> minecraft.gui.setScreen(new WaypointFolderScreen(this, custom))));
            folderActions.add(action(
                    Component.translatable("selvevel.waypoint.delete").withStyle(ChatFormatting.RED),
                    () -> {
                        folderArmed = true;
                        placeFolderButtons();
                    }
            ));
            folderActions.add(addRenderableWidget(Button.builder(
                            Component.translatable("selvevel.menu.delete_confirm").withStyle(ChatFormatting.RED),
                            b -> {
                                WaypointStore current = WaypointStore.get();
                                if (folderArmed && current != null) {
                                    current.deleteFolder(custom);
                                    rebuildWidgets();
                                }
                            }
                    ).size(20, 20).build()));
        }
        placeFolderButtons();

        // Each button as wide as its name needs.
        Component newWaypoint = Component.translatable("selvevel.waypoint.new");
        Component newFolder = Component.translatable("selvevel.folder.new");
        int newWidth = width(font.width(newWaypoint));
        int newFolderWidth = width(font.width(newFolder));

        int sortWidth = 0;
        for (WaypointSort sort : WaypointSort.values()) {
            sortWidth = Math.max(sortWidth, width(font.width(Component.translatable(sort.key()))));
        }

        // Buttons are laid right to left from the list's right edge: new waypoint, new folder,
        // direction, order. The search box takes what is left.
        int x = left + LIST_WIDTH - newWidth;
        addRenderableWidget(Button.builder(newWaypoint, b -> newWaypoint())
                .bounds(x, SEARCH_Y, newWidth, 20).build());

        x -= 4 + newFolderWidth;
        addRenderableWidget(Button.builder(newFolder,
                        b -> minecraft.gui.setScreen(new WaypointFolderScreen(this, null)))
                .bounds(x, SEARCH_Y, newFolderWidth, 20).build());

        // The direction flipper, with the order button beside it.
        x -= ARROW + 4;
        sortDirection = addRenderableWidget(Button.builder(Component.empty(), b -> changeSort(false))
                .createNarration(n -> Component.translatable(sortDirectionKey()))
                .bounds(x, SEARCH_Y, ARROW, ARROW).build());

        x -= ACTION_GAP + sortWidth;
        sortOrder = addRenderableWidget(Button.builder(Component.empty(), b -> changeSort(true))
                .bounds(x, SEARCH_Y, sortWidth, 20).build());
        labelSort(store);

        searchWidth = x - 4 - left;
        // The old box is read before it is replaced, so the query survives a rebuild.
        String query = search != null ? search.getValue() : "";
        EditBox box = new EditBox(font, left + 20, SEARCH_Y + 6, searchWidth - 24, 12,
                Component.translatable("selvevel.waypoints.search"));
        box.setBordered(false);
        box.setMaxLength(32);
        box.setValue(query);
        box.setResponder(text -> filter());
        search = addRenderableWidget(box);

        // The order of actions is the order of the lane, left to right. confirm is kept out and
        // laid over the lane.
        actions.clear();
        edit = action(Component.translatable("selvevel.waypoints.edit"), () -> edit(selected));
        actions.add(edit);
        move = action(Component.translatable("selvevel.waypoints.move"), this::openMoveMenu);
        actions.add(move);
        visibility = action(Component.translatable("selvevel.waypoints.hide"), () -> toggleVisible(selected));
        actions.add(visibility);
        teleport = null;
        if (canTeleport) {
            teleport = action(Component.translatable("selvevel.waypoint.teleport"), () -> teleport(selected));
            actions.add(teleport);
        }
        delete = action(
                Component.translatable("selvevel.waypoint.delete").withStyle(ChatFormatting.RED),
                () -> {
                    armed = true;
                    placeRowButtons();
                }
        );
        actions.add(delete);
        confirm = addRenderableWidget(Button.builder(
                        Component.translatable("selvevel.menu.delete_confirm").withStyle(ChatFormatting.RED),
                        b -> {
                            if (armed) {
                                delete(selected);
                            }
                        }
                ).size(20, 20).build());
        // This runs before the armed check below so that deleting() sees the narrowed marks.
        filter();

        // A rebuild after the last question was asked must not answer it for whatever
        // you were left with in the meantime, least of all a different waypoint.
        if (armedFor != null && armed && !sameWaypoints(armedFor, deleting())) {
            armed = false;
            placeRowButtons();
        }

        setInitialFocus(box);
    }

    /**
     * Turns the folder's waypoints around, or sorts them another way, and scrolls
     * back to the top.
     */
    private void changeSort(boolean nextOrder) {
        WaypointStore store = WaypointStore.get();
        if (store == null) {
            return;
        }
        if (nextOrder) {
            store.setSort(store.sort().next(), store.sortReversed());
        } else {
            store.setSort(store.sort(), !store.sortReversed());
        }

        labelSort(store);
        resort(store);
        scroll = 0;
        filter();
    }

    /** Sorts both lists in place by the store's sort. */
    private void resort(WaypointStore store) {
        Entity viewer = MapSession.viewer();
        if (viewer == null || minecraft.level == null) {
            return;
        }
        String here = minecraft.level.dimension().identifier().toString();
        Comparator<Waypoint> order = store.sort().comparator(
                store.sortReversed(), w -> distance(store, here, viewer, w));
        all.sort(order);
        others.sort(order);
    }

    /**
     * How far a waypoint is from the viewer, scaling another dimension's coordinates
     * onto this one's. Not a number for a dimension not shown here.
     */
    private double distance(WaypointStore store, String here, Entity viewer, Waypoint waypoint) {
        // For example, scales of 1 here and 8 there give a divider of 0.125.
        if (waypoint.dimension.equals(here)) {
            return waypoint.distanceTo(viewer.getX(), viewer.getY(), viewer.getZ());
        }
        if (!store.showsIn(here, waypoint.dimension)) {
            return Double.NaN;
        }
        // The ratio of the two dimensions' coordinate scales.
        double divider = store.coordinateScale(here) / store.coordinateScale(waypoint.dimension);
        // spotHere is reused for every distance from another dimension.
        return waypoint.scaled(divider, spotHere).distanceTo(viewer.getX(), viewer.getY(), viewer.getZ());
    }

    /** Names the sort on its button, and on both buttons' tooltips which way it runs. */
    private void labelSort(@Nullable WaypointStore store) {
        Button order = sortOrder;
        Button direction = sortDirection;
        if (order == null || direction == null) {
            return;
        }
        WaypointSort sort = store == null ? WaypointSort.DISTANCE : store.sort();
        boolean reversed = store != null && store.sortReversed();
        Component name = Component.translatable(sort.key());
        order.setMessage(name);
        // The direction is cached so the caret and the narration do not need the store.
        sortReversed = reversed;
        Tooltip tooltip = Tooltip.create(
                Component.translatable("selvevel.waypoints.sort", name)
                        .append("\n")
                        .append(Component.translatable(sort.directionKey(reversed)).withStyle(ChatFormatting.GRAY)));
        order.setTooltip(tooltip);
        direction.setTooltip(tooltip);
    }

    /** The translation key for which way the sort runs. */
    private String sortDirectionKey() {
        WaypointStore store = WaypointStore.get();
        return (store == null ? WaypointSort.DISTANCE : store.sort()).directionKey(sortReversed);
    }

    /** Draws the flipper's small arrow, pointing up or down by the direction. */
    private void drawSortCaret(GuiGraphicsExtractor graphics) {
        Button button = sortDirection;
        if (button == null || !button.visible) {
            return;
        }
        int cx = button.getX() + button.getWidth() / 2;
        int y = button.getY() + (button.getHeight() - 3) / 2;
        // The rows are 1, 3 and 5 wide with the point up, or 5, 3 and 1 reversed.
        for (int row = 0; row < 3; row++) {
            int half = sortReversed ? 2 - row : row;
            graphics.fill(cx - half, y + row, cx + half + 1, y + row + 1, 0xFFFFFFFF);
        }
    }

    private boolean sortReversed;

    /** Remembers the waystone situation so a scan landing rebuilds the buttons. */
    private int waystoneChanges;
    private boolean hadWaystones;
    /** Remembers the store so edits made elsewhere rebuild the list. */
    private int storeRevision;
    /** Whether the new-waypoint key was pressed, handled on the next tick. */
    private boolean newWaypointPressed;

    /** Whether Xaero's waypoints have been looked for. */
    private boolean xaeroRead;
    private XaeroImport.@Nullable Found xaero;

    private @Nullable Button delete;
    private @Nullable Button confirm;
    private @Nullable Button edit;
    private boolean canTeleport;
    /** The buttons parked on the selected row. */
    private final List<Button> actions = new ArrayList<>();
    private @Nullable Button move;

    private boolean armed;

    private @Nullable Button visibility;

    private @Nullable Button teleport;

    /** Shows the folder's waypoints, narrowed by what is in the search. */
    private void filter() {
        String query = query();
        rows.clear();
        otherStart = -1;
        WaypointStore store = WaypointStore.get();
        // A query matching the folder's own name keeps all of its waypoints. The same rule is
        // applied once per other folder through named.
        boolean whole = !query.isEmpty() &&
                folder().name().getString().toLowerCase(Locale.ROOT).contains(query);
        for (Waypoint waypoint : all) {
            if (!query.isEmpty() && !whole &&
                    !waypoint.shownName().toLowerCase(Locale.ROOT).contains(query)) {
                continue;
            }
            rows.add(waypoint);
        }
        // The search also reaches into every other folder, listed under a heading.
        if (!query.isEmpty() && store != null) {
            int start = rows.size();
            Map<String, Boolean> named = new HashMap<>();
            for (Waypoint waypoint : others) {
                boolean inNamed = named.computeIfAbsent(store.folderKey(waypoint),
                        key -> folderName(key).toLowerCase(Locale.ROOT).contains(query));
                if (!inNamed && !waypoint.shownName().toLowerCase(Locale.ROOT).contains(query)) {
                    continue;
                }
                rows.add(waypoint);
            }
            if (rows.size() > start) {
                otherStart = start;
            }
        }
        // A narrower search can drop some ctrl-clicked ones and even the selection out
        // of view: the selection has to follow, left on the last one still there.
        if (marked.retainAll(new HashSet<>(rows))) {
            armed = false;
        }
        if (selected != null && !rows.contains(selected)) {
            selected = null;
            // This walks to the end of the insertion-ordered set, so the selection lands on the
            // last-marked waypoint still shown. It stays null when none are left.
            for (Waypoint waypoint : marked) {
                selected = waypoint;
            }
            armed = false;
        }
        if (marked.size() < 2) {
            marked.clear();
        }
        scrollTo(scroll);
    }

    private String query() {
        return search != null ? search.getValue().trim().toLowerCase(Locale.ROOT) : "";
    }

    private String folderName(String key) {
        for (Folder folder : folders) {
            if (folder.key().equals(key)) {
                return folder.name().getString();
            }
        }
        return "";
    }

    /** The number of lines, counting the heading before other folders' waypoints. */
    private int lines() {
        return rows.size() + (otherStart >= 0 ? 1 : 0);
    }

    private int lineOf(int row) {
        return otherStart >= 0 && row >= otherStart ? row + 1 : row;
    }

    /** The row on a line, or -1 for the heading. */
    private int rowOn(int line) {
        // This returns -1 only for the heading line.
        if (otherStart >= 0 && line >= otherStart) {
            return line == otherStart ? -1 : line - 1;
        }
        return line;
    }

    private int maxScroll() {
        return Math.max(0, lines() - visibleRows);
    }

    private void scrollTo(int scroll) {
        this.scroll = Math.max(0, Math.min(scroll, maxScroll()));
        placeRowButtons();
    }

    private void select(@Nullable Waypoint waypoint) {
        selected = waypoint;
        marked.clear();
        armed = false;
        placeRowButtons();
    }

    /** Parks the action buttons on the selected row, or hides them. */
    private void placeRowButtons() {
        int row = selected == null ? -1 : rows.indexOf(selected);
        int index = row < 0 ? -1 : lineOf(row) - scroll;
        boolean shown = index >= 0 && index < visibleRows;

        Button visibility = this.visibility;
        boolean several = marked.size() > 1;
        if (shown && visibility != null) {
            // A marked bunch offers hiding while any of them is visible.
            boolean hide = several ? marked.stream().anyMatch(w -> w.visible) : selected.visible;
            Component label = Component.translatable(
                    hide ? "selvevel.waypoints.hide" : "selvevel.waypoints.show");
            visibility.setMessage(label);
            visibility.setWidth(width(font.width(label)));
        }

        List<Button> buttons = rowActions();
        // The span starts at minus one gap, so it counts the gaps between buttons only. For
        // example, 40 and 50 wide gives 92.
        int span = -ACTION_GAP;
        for (Button button : buttons) {
            span += button.getWidth() + ACTION_GAP;
        }

        int right = width / 2 + LIST_WIDTH / 2 - ACTION_GAP;
        // A row that is not shown puts the buttons at y 0, and they are hidden there.
        int y = shown ? rowY(index) + 2 : 0;
        int x = right - span;
        // Every action button is positioned, but only the ones in the lane advance x. Buttons left
        // out are hidden and parked where the next one goes.
        for (Button button : actions) {
            boolean has = buttons.contains(button);
            show(button, shown && !armed && has);
            button.setPosition(x, y);
            if (has) {
                x += button.getWidth() + ACTION_GAP;
            }
        }
        // Teleporting only works where the waypoint's dimension allows it.
        Button teleport = this.teleport;
        if (shown && teleport != null && buttons.contains(teleport)) {
            teleport.active = !armed && Waypoints.canTeleport(selected.dimension);
        }

        Button confirm = this.confirm;
        if (confirm != null) {
            show(confirm, shown && armed);
            Component ask = several
                    ? Component.translatable("selvevel.waypoints.delete_many", movable().size())
                            .withStyle(ChatFormatting.RED)
                    : Component.translatable("selvevel.menu.delete_confirm").withStyle(ChatFormatting.RED);
            confirm.setMessage(ask);
            // The question has to fit, or it runs into whatever waits on its left.
            int wide = several ? Math.max(span, font.width(ask) + 10) : span;
            confirm.setRectangle(wide, 20, right - wide, y);
        }
    }

    /**
     * Parks the folder's buttons by its name, or the question of deleting it in their
     * place, on the folder row.
     */
    private void placeFolderButtons() {
        boolean custom = folder().custom() != null;
        // The confirm button is always the last of folderActions when the folder is custom, so it
        // is left out of the lane and laid over it instead. init must keep adding it last.
        List<Button> buttons = custom ? folderActions.subList(0, folderActions.size() - 1) : folderActions;

        int span = -ACTION_GAP;
        for (Button button : buttons) {
            span += button.getWidth() + ACTION_GAP;
        }

        int right = width / 2 + LIST_WIDTH / 2;
        int x = right - span;
        int nameLeft = folderNameLeft(right - LIST_WIDTH);
        // The name keeps what the buttons leave it, but no less than 60.
        folderNameWidth = Math.max(60, Math.min(FOLDER_NAME_WIDTH, x - 6 - ARROW - ACTION_GAP - nameLeft));
        if (nextFolder != null) {
            nextFolder.setPosition(nameLeft + folderNameWidth + ACTION_GAP, FOLDER_Y);
        }
        for (Button button : buttons) {
            show(button, !folderArmed);
            button.setPosition(x, FOLDER_Y);
            x += button.getWidth() + ACTION_GAP;
        }

        if (custom) {
            Button confirm = folderActions.get(folderActions.size() - 1);
            show(confirm, folderArmed);
            confirm.setRectangle(span, 20, right - span, FOLDER_Y);
        }
    }

    /** Shows or hides a button, turning it on or off with it. */
    private static void show(Button button, boolean shown) {
        button.visible = shown;
        button.active = shown;
    }

    private Button action(Component label, Runnable onPress) {
        return addRenderableWidget(Button.builder(label, b -> onPress.run())
                .size(width(font.width(label)), 20).build());
    }

    /** A button's width for a label of that width: padded, but never under 32. */
    private static int width(int label) {
        return Math.max(32, label + 10);
    }

    /** The buttons a selection can do something with, in their lane. */
    private List<Button> rowActions() {
        // A copy is returned so actions keeps every button. With several marked, move and delete
        // stay only while some marked one is editable. A single pick never offers move.
        List<Button> buttons = new ArrayList<>(actions);
        if (marked.size() > 1) {
            // Editing and teleporting act on one waypoint only.
            buttons.remove(edit);
            buttons.remove(teleport);
            if (movable().isEmpty()) {
                buttons.remove(move);
                buttons.remove(delete);
            }
            return buttons;
        }
        buttons.remove(move);
        if (selected != null && !selected.editable()) {
            // Waypoints that are not editable cannot be edited or deleted here.
            buttons.remove(edit);
            buttons.remove(delete);
        }
        return buttons;
    }

    /**
     * The total includes a trailing gap, and while delete waits it is at least as wide as the
     * confirm.
     */
    private int actionsWidth() {
        int span = 0;
        for (Button button : rowActions()) {
            span += button.getWidth() + ACTION_GAP;
        }
        Button confirm = this.confirm;
        if (armed && confirm != null) {
            span = Math.max(span, confirm.getWidth() + ACTION_GAP);
        }
        return span;
    }

    /** Where the badge's centre sits in the row, further in for a wider badge. */
    private static float badgeX(Waypoint waypoint) {
        int width = Pins.badgeWidth(waypoint, 15);
        return width > 15 ? 4 + width / 2f : 11.5f;
    }

    private int rowY(int index) {
        return LIST_TOP + 2 + index * PITCH;
    }

    /** The row under a point, or -1. */
    private int rowAt(double x, double y) {
        int left = width / 2 - LIST_WIDTH / 2;
        if (x < left || x >= left + LIST_WIDTH || y < LIST_TOP || y >= listBottom) {
            return -1;
        }
        int index = (int) ((y - LIST_TOP - 2) / PITCH);
        // The 2-pixel gap below each 24-high row, lines past the end, and the heading all count as
        // no row.
        if (index >= 0 && index < visibleRows && scroll + index < lines() && y < rowY(index) + ROW) {
            return rowOn(scroll + index);
        }
        return -1;
    }

    private @Nullable Component notice() {
        return exported != null ? exported : imported;
    }

    /** What the export button last told you, left up so the answer does not flash by. */
    private @Nullable Component exported;
    private boolean exportFailed;
    private int noticeY;
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float a) {
        // Over the open menu, nothing beneath it gets the cursor.
        boolean overMenu = folderMenu != null && folderMenu.contains(mouseX, mouseY);
        // Passing -1 for both coordinates keeps the widgets under the menu from showing hover.
        super.extractRenderState(graphics, overMenu ? -1 : mouseX, overMenu ? -1 : mouseY, a);
        drawSortCaret(graphics);
        drawFolderMenu(graphics, mouseX, mouseY);
    }

    private void drawFolderMenu(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        FolderMenu menu = folderMenu;
        if (menu == null) {
            return;
        }
        // The menu goes on a later stratum so it covers the widgets.
        graphics.nextStratum();
        menu.draw(graphics, mouseX, mouseY);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float a) {
        super.extractBackground(graphics, mouseX, mouseY, a);
        graphics.nextStratum();
        if (empty) {
            drawEmpty(graphics);
        } else {
            drawList(graphics, mouseX, mouseY);
        }
    }

    private void drawList(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        int cx = width / 2;
        int left = cx - LIST_WIDTH / 2;
        int right = left + LIST_WIDTH;

        graphics.centeredText(font, title, cx, 8, 0xFFFFFFFF);

        // The folder's name in a field, with a small arrow showing it opens a menu.
        int nameLeft = folderNameLeft(left);
        int nameRight = nameLeft + folderNameWidth;
        ScreenArt.sprite(graphics, ScreenArt.TEXT_FIELD, nameLeft, FOLDER_Y,
                nameRight - nameLeft, 20);
        WaypointStore store = WaypointStore.get();
        Folder folder = folder();
        boolean folderHidden = store != null && store.folderHidden(folder.key());
        // The count is the folder's whole list, not the filtered rows.
        String label = fit(folder.name().getString() + " (" + all.size() + ")",
                nameRight - nameLeft - 28);
        graphics.centeredText(font, Component.literal(label), (nameLeft + nameRight) / 2, FOLDER_Y + 6,
                folderHidden ? HIDDEN : 0xFFFFFFFF);
        // This draws a small triangle 5, 3 and 1 wide, pointing down.
        for (int row = 0; row < 3; row++) {
            graphics.fill(nameRight - 12 + row, FOLDER_Y + 9 + row,
                    nameRight - 7 - row, FOLDER_Y + 10 + row, DETAIL);
        }

        EditBox box = search;
        if (box != null) {
            ScreenArt.sprite(graphics, box.isFocused() ? ScreenArt.TEXT_FIELD_FOCUSED : ScreenArt.TEXT_FIELD,
                    left, SEARCH_Y, searchWidth, 20);
            ScreenArt.sprite(graphics, ScreenArt.SEARCH, left + 4, SEARCH_Y + 4, 12, 12);
            if (box.getValue().isEmpty()) {
                graphics.text(font, fit(Component.translatable("selvevel.waypoints.search").getString(),
                                searchWidth - 24),
                        left + 20, SEARCH_Y + 6, SEARCH_HINT, false);
            }
        }

        ScreenArt.list(graphics, 0, LIST_TOP, width, listBottom);

        Entity viewer = MapSession.viewer();
        if (rows.isEmpty()) {
            graphics.centeredText(font, Component.translatable(
                            all.isEmpty() && query().isEmpty() ? "selvevel.folder.empty" : "selvevel.waypoints.no_match"),
                    cx, 92, HINT);
        }

        String here = minecraft.level == null ? "" : minecraft.level.dimension().identifier().toString();

        // Pin and name start together, however wide this screenful of badges gets.
        int textLeft = TEXT_LEFT;
        for (int i = 0; i < visibleRows && scroll + i < lines(); i++) {
            int row = rowOn(scroll + i);
            if (row >= 0) {
                textLeft = Math.max(textLeft,
                        (int) Math.ceil(badgeX(rows.get(row)) + Pins.badgeWidth(rows.get(row), 15) / 2f) + 2);
            }
        }

        for (int i = 0; i < visibleRows && scroll + i < lines(); i++) {
            int row = rowOn(scroll + i);
            int y = rowY(i);

            if (row < 0) {
                graphics.centeredText(font, Component.translatable("selvevel.waypoints.other_folders"),
                        cx, y + 8, HINT);
                graphics.fill(left, y + ROW - 3, right, y + ROW - 2, 0xFF606060);
                continue;
            }

            Waypoint waypoint = rows.get(row);
            boolean other = otherStart >= 0 && row >= otherStart;
            boolean inHidden = other ? store != null && store.folderHidden(store.folderKey(waypoint)) : folderHidden;
            boolean selected = waypoint == this.selected;

            if (selected || marked.contains(waypoint)) {
                ScreenArt.selection(graphics, left, y, right, y + ROW);
            }

            Pins.badge(graphics, waypoint, left + badgeX(waypoint), y + ROW / 2f + 0.5f, 15);

            // Name on top, detail under. The text stops short of the buttons parked
            // on the selected row.
            int room = right - (selected ? actionsWidth() + 4 : 6) - (left + textLeft);
            String full = waypoint.shownName();
            String name = fit(full, room);
            graphics.text(font, name, left + textLeft, y + 4,
                    waypoint.visible && !inHidden ? 0xFFFFFFFF : HIDDEN, true);

            // Coordinates, led by the distance where there is one and the dimension
            // when it is not this one.
            String detail = waypoint.x + ", " + waypoint.y + ", " + waypoint.z;
            if (!waypoint.dimension.equals(here)) {
                detail = Waypoints.dimensionName(waypoint.dimension).getString() + " · " + detail;
                double distance = viewer == null || store == null
                        ? Double.NaN : distance(store, here, viewer, waypoint);
                if (!Double.isNaN(distance)) {
                    detail = Math.round(distance) + " m · " + detail;
                }
            } else if (viewer != null) {
                detail = Math.round(waypoint.distanceTo(viewer.getX(), viewer.getY(), viewer.getZ())) + " m · " + detail;
            }
            if (other && store != null) {
                // Name the folder, unless the dimension already named it.
                String key = store.folderKey(waypoint);
                if (waypoint.dimension.equals(here)
                        || !key.equals(WaypointStore.dimensionKey(waypoint.dimension))) {
                    detail = folderName(key) + " · " + detail;
                }
            }
            String places = places(waypoint);
            if (places != null) {
                detail = detail + "  ·  " + Component.translatable(places).getString();
            }
            String shownDetail = fit(detail, room);
            graphics.text(font, shownDetail, left + textLeft, y + 14, DETAIL, true);

            // The full text behind whichever line had to be cut short.
            boolean overText = mouseX >= left + textLeft && mouseX < left + textLeft + room
                    && mouseY >= y && mouseY < y + ROW;
            // While the menu is open no tooltip shows, since the menu covers the rows.
            if (overText && folderMenu == null && (!name.equals(full) || !shownDetail.equals(detail))) {
                graphics.setComponentTooltipForNextFrame(font,
                        List.of(Component.literal(full), Component.literal(detail)), mouseX, mouseY);
            }
        }

        if (maxScroll() > 0) {
            int[] bar = scrollbar();
            ScreenArt.scrollbar(graphics, bar[0], LIST_TOP, listBottom, bar[1], bar[2]);
        }

        drawNotice(graphics, cx);

        String hint = Component.translatable(
                "selvevel.waypoints.select_hint", MAC ? "Cmd" : "Ctrl").getString();
        graphics.centeredText(font, Component.literal(fit(hint, width - 8)), cx, hintY, HINT);
    }

    /** Says what a waypoint appears as, or nothing for one which appears everywhere. */
    public static @Nullable String places(Waypoint waypoint) {
        if (!waypoint.visible) {
            return "selvevel.waypoint.hidden";
        }
        // This counts the places a waypoint shows in. Three means no note, one names that place,
        // and two names the missing one.
        int on = (waypoint.showInWorld ? 1 : 0) + (waypoint.showOnMinimap ? 1 : 0) + (waypoint.showOnMap ? 1 : 0);
        if (on == 3) {
            return null;
        }
        if (on == 1) {
            return waypoint.showInWorld ? "selvevel.waypoint.only_world"
                    : waypoint.showOnMinimap ? "selvevel.waypoint.only_minimap" : "selvevel.waypoint.only_map";
        }
        return !waypoint.showInWorld ? "selvevel.waypoint.not_world"
                : !waypoint.showOnMinimap ? "selvevel.waypoint.not_minimap" : "selvevel.waypoint.not_map";
    }

    private int[] scrollbar() {
        int track = listBottom - LIST_TOP;
        // The handle is at least 32 long. For example, a track of 124 with 4 of 10 lines shown
        // gives 49; at scroll 3 of 6 it sits at (124-49)*3/6 = 37. The result holds x, the handle
        // length and the offset.
        int handle = Math.max(32, Math.min(track - 8, track * visibleRows / Math.max(1, lines())));
        int top = maxScroll() == 0 ? 0 : (track - handle) * scroll / maxScroll();
        return new int[] {width / 2 + LIST_WIDTH / 2 + 4, handle, top};
    }

    /** Draws the empty screen: a map piece with a sample pin, and how to add waypoints. */
    private void drawEmpty(GuiGraphicsExtractor graphics) {
        int cx = width / 2;
        // On a short window the whole scene moves up to leave room for the button.
        int top = emptyTop;
        graphics.centeredText(font, title, cx, 16 + Math.max(top, -8), 0xFFFFFFFF);

        int pieceX = cx - piece.outerWidth() / 2;
        int pieceY = 52 + top;
        piece.draw(graphics, pieceX, pieceY);

        graphics.pose().pushMatrix();
        graphics.pose().translate(pieceX + piece.tipX(), pieceY + piece.tipY());
        graphics.pose().scale(2f);
        Pins.standing(graphics, sample, 0, 0, 15);
        graphics.pose().popMatrix();

        graphics.centeredText(font, Component.translatable("selvevel.waypoints.empty_title"),
                cx, 142 + top, 0xFFFFFFFF);

        // Waypoints are made with a key, so name it, or say that it is unbound.
        Component how = SelvevelClient.NEW_WAYPOINT.isUnbound()
                ? Component.translatable("selvevel.waypoints.empty_unbound")
                : Component.translatable("selvevel.waypoints.empty", SelvevelClient.NEW_WAYPOINT.getTranslatedKeyMessage());
        graphics.centeredText(font, how, cx, 158 + top, HINT);
        graphics.centeredText(font, Component.translatable(
                "selvevel.waypoints.empty_map", Component.translatable("selvevel.menu.add_waypoint")),
                cx, 168 + top, HINT);

        drawNotice(graphics, cx);
    }

    // -- Xaero's waypoints --

    private @Nullable Component imported;

    /**
     * The button that brings over Xaero's waypoints, with their count, or one that
     * asks which world to read from; nothing when none are left to bring.
     */
    private @Nullable Button importButton(@Nullable WaypointStore store) {
        // The button is built without a position, and init sets its rectangle. Nothing is offered
        // when no world has waypoints left to bring.
        XaeroImport.Found found = xaero;
        if (found == null || store == null) {
            return null;
        }
        XaeroImport.World chosen = found.chosen();
        if (chosen != null) {
            int count = XaeroImport.missing(chosen, store).size();
            return count == 0 ? null : Button.builder(
                            Component.translatable("selvevel.xaero.import", count),
                            b -> {
                                importFrom(chosen);
                                rebuildWidgets();
                            })
                    .build();
        }
        if (found.worlds().stream().allMatch(world -> XaeroImport.missing(world, store).isEmpty())) {
            return null;
        }
        return Button.builder(Component.translatable("selvevel.xaero.import_pick"),
                        b -> minecraft.gui.setScreen(new XaeroWorldScreen(this, found.worlds())))
                .build();
    }

    /** What the last import said, or null. */
    @Nullable Component imported() {
        return imported;
    }

    private void drawNotice(GuiGraphicsExtractor graphics, int cx) {
        Component notice = notice();
        if (notice == null) {
            return;
        }
        int colour = exported != null && exportFailed ? RED : 0xFFA0E0A0;
        graphics.centeredText(font, Component.literal(fit(notice.getString(), width - 8)),
                cx, noticeY, colour);
    }

    /** Exports the waypoints and shows what came of it. */
    private void export() {
        WaypointExport.Told told = WaypointExport.run();
        exported = told.message();
        exportFailed = !told.done();
        imported = null;
        // The notice takes a line from the list.
        rebuildWidgets();
    }

    /** Brings over Xaero's waypoints from that world, and says how many came and how many are elsewhere. */
    void importFrom(XaeroImport.World world) {
        WaypointStore store = WaypointStore.get();
        if (store == null || minecraft.level == null) {
            return;
        }
        List<Waypoint> added = XaeroImport.importInto(world, store);
        String here = minecraft.level.dimension().identifier().toString();
        long elsewhere = added.stream().filter(w -> !w.dimension.equals(here)).count();

        Component count = added.size() == 1
                ? Component.translatable("selvevel.xaero.count_one")
                : Component.translatable("selvevel.xaero.count", added.size());
        // Say how many of them belong to other dimensions.
        exported = null;
        imported = elsewhere == 0
                ? Component.translatable("selvevel.xaero.imported", count)
                : Component.translatable("selvevel.xaero.imported_elsewhere", count, elsewhere);
    }

    /** Cuts a line to fit the width, with an ellipsis. */
    private String fit(String text, int width) {
        if (font.width(text) <= width) {
            return text;
        }
        String ellipsis = CommonComponents.ELLIPSIS.getString();
        return font.plainSubstrByWidth(text, Math.max(0, width - font.width(ellipsis))) + ellipsis;
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        if (folderMenu != null) {
            folderMenu.scroll(scrollY);
            return true;
        }
        // Each scroll event moves one line, whatever its size.
        scrollTo(scroll - (int) Math.signum(scrollY));
        return true;
    }

    /** Mouse buttons the list uses itself. */
    private static boolean usedByList(int button) {
        return button == InputConstants.MOUSE_BUTTON_LEFT || button == InputConstants.MOUSE_BUTTON_RIGHT;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (folderMenu != null) {
            keyFolderMenu(event.key()); // whatever the key is, it is the menu's business
            return true;
        }
        // The new-waypoint key gives way to a focused text box, so it can be typed.
        if (SelvevelClient.NEW_WAYPOINT.matches(event) && !(getFocused() instanceof EditBox)) {
            newWaypointPressed = true;
            return true;
        }
        return super.keyPressed(event);
    }

    /**
     * Order matters here. The menu takes every click while it is open. The modifier keys are read
     * before anything else so that clicked() and selectMore() see them. Disarming comes before the
     * widgets get the click, and it spares the confirm button, so pressing confirm still deletes.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (folderMenu != null) {
            clickFolderMenu(event.x(), event.y(), event.button());
            return true;
        }
        // Either the event's modifiers or the keys held right now count.
        var held = Minecraft.getInstance();
        shiftClick = event.hasShiftDown() || held.hasShiftDown();
        // On macOS the held Ctrl key is not consulted; only the event's own check counts there.
        controlClick = event.hasControlDownWithQuirk() || !MAC && held.hasControlDown();
        disarmUnless(event.x(), event.y());
        // Mouse buttons the list does not use go to the new-waypoint binding first.
        if (!usedByList(event.button()) && SelvevelClient.NEW_WAYPOINT.matchesMouse(event)) {
            newWaypointPressed = true;
            return true;
        }
        if (super.mouseClicked(event, doubleClick)) {
            return true;
        }
        if (SelvevelClient.NEW_WAYPOINT.matchesMouse(event)) {
            newWaypointPressed = true;
            return true;
        }
        return clicked(event.x(), event.y(), event.button());
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        return dragged(event.y()) || super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        released();
        return super.mouseReleased(event);
    }

    /** Lets go of the scrollbar and of the menu. */
    private void released() {
        draggingScrollbar = false;
        if (folderMenu != null) {
            folderMenu.release();
        }
    }

    /** A click anywhere but the delete confirm takes back your going to delete. */
    private void disarmUnless(double x, double y) {
        Button button = confirm;
        if (armed && (button == null || !button.isMouseOver(x, y))) {
            armed = false;
            // The focused button may have just been hidden.
            if (getFocused() == button || actions.contains(getFocused())) {
                setFocused(null);
            }
            placeRowButtons();
        }
    }

    private boolean clicked(double x, double y, int button) {
        // Only the left button and a non-empty list are handled. The hits are tried in order: folder
        // name, search box, scrollbar, rows.
        if (button != InputConstants.MOUSE_BUTTON_LEFT || empty) {
            return false;
        }

        int left = width / 2 - LIST_WIDTH / 2;

        if (x >= folderNameLeft(left) && x < folderNameLeft(left) + folderNameWidth && y >= FOLDER_Y && y < FOLDER_Y + ARROW) {
            setFocused(null);
            openFolderMenu();
            return true;
        }

        EditBox box = search;
        if (box != null && x >= left && x < left + searchWidth && y >= SEARCH_Y && y < SEARCH_Y + 20) {
            setFocused(box);
            return true;
        }

        int[] bar = scrollbar();
        if (maxScroll() > 0 && x >= bar[0] && x < bar[0] + 6 && y >= LIST_TOP && y < listBottom) {
            draggingScrollbar = true;
            dragged(y);
            return true;
        }

        int row = rowAt(x, y);
        if (row < 0) {
            return false;
        }
        Waypoint waypoint = rows.get(row);

        long now = System.currentTimeMillis();
        // The same waypoint clicked again within 250 ms opens it for editing.
        boolean twice = waypoint == lastClicked && now - lastClick < DOUBLE_CLICK_MS;
        lastClicked = waypoint;
        lastClick = now;

        setFocused(null);

        boolean shift = shiftClick;

        if (shift || controlClick) {
            // A modifier click changes the selection and never counts toward a double click.
            lastClicked = null;
            selectMore(waypoint, row, shift);
            return true;
        }

        anchor = waypoint;
        if (twice) {
            edit(waypoint);
        } else if (waypoint != selected || !marked.isEmpty()) {
            select(waypoint);
        }
        return true;
    }

    /**
     * Takes a ctrl-clicked waypoint in or back out, or with shift the range up to
     * the anchor.
     */
    private void selectMore(Waypoint waypoint, int row, boolean shift) {
        armed = false;
        // When the anchor has dropped out of the rows, a shift-pick falls back to ctrl behaviour.
        int from = shift && anchor != null ? rows.indexOf(anchor) : -1;
        if (from >= 0) {
            marked.clear();
            for (int i = Math.min(from, row); i <= Math.max(from, row); i++) {
                marked.add(rows.get(i));
            }
            selected = waypoint;
        } else if (waypoint != selected && !marked.contains(waypoint)) {
            anchor = waypoint;
            if (selected != null) {
                marked.add(selected);
            }
            marked.add(waypoint);
            selected = waypoint;
        } else {
            anchor = waypoint;
            marked.remove(waypoint);
            if (waypoint == selected) {
                selected = null;
                for (Waypoint left : marked) {
                    selected = left;
                }
            }
        }
        if (marked.size() < 2) {
            marked.clear();
        }
        placeRowButtons();
    }

    private boolean draggingScrollbar;
    private long lastClick;
    private @Nullable Waypoint lastClicked;

    private boolean dragged(double y) {
        if (folderMenu != null) {
            return folderMenu.drag(y);
        }
        if (!draggingScrollbar) {
            return false;
        }
        int[] bar = scrollbar();
        int track = listBottom - LIST_TOP - bar[1];
        // The handle's centre follows the cursor, clamped by scrollTo. A track with no room gives
        // the top.
        double t = track <= 0 ? 0 : (y - LIST_TOP - bar[1] / 2.0) / track;
        scrollTo((int) Math.round(t * maxScroll()));
        return true;
    }

    /**
     * Follows waystone scans and store changes, and acts on a pressed new-waypoint key.
     */
    @Override
    public void tick() {
        int changes = Waystones.changes();
        if (changes != waystoneChanges) {
            waystoneChanges = changes;
            folderMenu = null;
            WaypointStore store = WaypointStore.get();
            boolean hasWaystones = store != null && !store.waystones().isEmpty();
            if (hasWaystones == hadWaystones && !"waystones".equals(folderKey)
                    && query().isEmpty()) {
                if (store != null) {
                    others.removeIf(w -> w.kind == Waypoint.Kind.WAYSTONE);
                    others.addAll(store.waystones());
                    resort(store);
                }
            } else {
                rebuildWidgets();
            }
        }

        WaypointStore store = WaypointStore.get();
        // init stores the new revision, so one refresh per change is enough.
        if (store != null && store.revision() != storeRevision) {
            refreshRows();
        }

        // The key is acted on here rather than in the input handler, so the screen switch happens
        // outside event handling.
        if (newWaypointPressed) {
            newWaypointPressed = false;
            newWaypoint();
        }
    }

    /**
     * Whether the waypoints acted on are still in the store; waystones always count.
     * Refreshes the rows when one is gone.
     */
    private boolean stillHeld(WaypointStore store, Collection<Waypoint> acting) {
        for (Waypoint waypoint : acting) {
            if (waypoint.kind != Waypoint.Kind.WAYSTONE && !store.holds(waypoint)) {
                refreshRows();
                return false;
            }
        }
        return true;
    }

    /** Rebuilds the rows and scrolls the list back to where you were. */
    private void refreshRows() {
        EditBox box = search;
        boolean focused = box != null && getFocused() == box;
        int caret = box == null ? 0 : box.getCursorPosition();

        UUID top = null;
        int below = 0;
        for (int line = scroll; line < lines() && top == null; line++) {
            int row = rowOn(line);
            if (row >= 0) {
                top = rows.get(row).id;
                below = line - scroll;
            }
        }

        rebuildWidgets();

        // Keep the search box's focus and caret as they were.
        EditBox again = search;
        if (again != null) {
            // The rebuild focuses the search box; this takes that focus back when it was not there
            // before.
            if (!focused && getFocused() == again) {
                setFocused(null);
            }
            // The caret is clamped in case the value came back shorter.
            int at = Math.min(caret, again.getValue().length());
            again.setCursorPosition(at);
            again.setHighlightPos(at);
        }

        if (top != null) {
            for (int row = 0; row < rows.size(); row++) {
                if (rows.get(row).id.equals(top)) {
                    scrollTo(lineOf(row) - below);
                    return;
                }
            }
        }
    }

    /** Opens a fresh waypoint where you stand for editing. */
    private void newWaypoint() {
        Waypoint fresh = Waypoints.atPlayer();
        if (fresh != null) {
            // Filed in the custom folder you are looking at.
            String custom = folders.isEmpty() ? null : folder().custom();
            if (custom != null) {
                fresh.folder = custom;
            }
            minecraft.gui.setScreen(new WaypointEditScreen(this, fresh, true));
        }
    }

    private void edit(@Nullable Waypoint waypoint) {
        WaypointStore store = WaypointStore.get();
        if (waypoint != null && waypoint.editable() && store != null
                && stillHeld(store, List.of(waypoint))) {
            minecraft.gui.setScreen(new WaypointEditScreen(this, waypoint, false));
        }
    }

    /** Hides or shows a waypoint, and a whole ctrl-clicked bunch at once. */
    private void toggleVisible(@Nullable Waypoint waypoint) {
        if (waypoint == null) {
            return;
        }
        WaypointStore store = WaypointStore.get();
        if (store == null || !stillHeld(store, marked.size() > 1 ? marked : List.of(waypoint))) {
            return;
        }
        if (marked.size() > 1) {
            boolean hide = marked.stream().anyMatch(w -> w.visible);
            for (Waypoint each : List.copyOf(marked)) {
                if (each.visible == hide) {
                    store.setVisible(each, !hide);
                }
            }
        } else {
            store.setVisible(waypoint, !waypoint.visible);
        }
        // Keep the waypoint in view after the list re-sorts.
        resort(store);
        filter();
        // If the row slid out of view after the re-sort, the list scrolls just far enough to show
        // it at the top or bottom edge.
        int index = rows.indexOf(waypoint);
        index = index < 0 ? -1 : lineOf(index);
        if (index >= 0 && index < scroll) {
            scrollTo(index);
        } else if (index >= scroll + visibleRows) {
            scrollTo(index - visibleRows + 1);
        }
    }

    private void delete(@Nullable Waypoint waypoint) {
        WaypointStore store = WaypointStore.get();
        // Nothing is removed when any target is gone already.
        if (store != null && !stillHeld(store, marked.size() > 1 ? movable() : waypoint == null ? List.of() : List.of(waypoint))) {
            // Something to be deleted is gone already, so the go-ahead no longer holds.
            return;
        }
        if (store != null && marked.size() > 1) {
            movable().forEach(store::remove);
        } else if (store != null && waypoint != null) {
            store.remove(waypoint);
        }
        selected = null;
        marked.clear();
        armed = false;
        rebuildWidgets();
    }

    /** Teleports to a waypoint and closes every screen. */
    private void teleport(@Nullable Waypoint waypoint) {
        if (waypoint != null) {
            Waypoints.teleport(waypoint.dimension, waypoint.x, waypoint.y, waypoint.z);
        }
        // The screen is closed even when there is no waypoint.
        minecraft.gui.setScreen(null);
    }

    @Override
    public void removed() {
        piece.close();
        super.removed();
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /** @return The open menu of folders, or null. */
    public @Nullable FolderMenu folderMenu() {
        return folderMenu;
    }

    /** @return Where the folder's name sits on screen. */
    public int[] folderNameCentre() {
        return new int[] {
                folderNameLeft(width / 2 - LIST_WIDTH / 2) + folderNameWidth / 2, FOLDER_Y + 10
        };
    }

    /** @return The sort direction button, or null. */
    public @Nullable Button sortDirection() {
        return sortDirection;
    }

    /** @return The name of the folder shown. */
    public String folderName() {
        return folders.isEmpty() ? "" : folder().name().getString();
    }

    /** @return How many of the shown waypoints belong to this folder, the rest borrowed. */
    public int shownInFolder() {
        return otherStart < 0 ? rows.size() : otherStart;
    }

    /** @return The waypoints that are shown, top to bottom. */
    public List<Waypoint> shown() {
        return List.copyOf(rows);
    }

    /**
     * @return Where a waypoint's row sits on screen, or null when it is not showing.
     */
    public int @Nullable [] rowCentre(Waypoint waypoint) {
        int row = rows.indexOf(waypoint);
        int index = row < 0 ? -1 : lineOf(row) - scroll;
        if (index < 0 || index >= visibleRows) {
            return null;
        }
        // The point is TEXT_LEFT plus ARROW in from the list's left, at the row's middle.
        return new int[] {width / 2 - LIST_WIDTH / 2 + TEXT_LEFT + ARROW, rowY(index) + ROW / 2};
    }

    /** @return The selected waypoint, or null. */
    public @Nullable Waypoint selected() {
        return selected;
    }

    /** @return The marked waypoints, or else the selected one. */
    public List<Waypoint> selection() {
        return !marked.isEmpty() ? List.copyOf(marked)
                : selected == null ? List.of() : List.of(selected);
    }

}
