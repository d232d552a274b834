package dev.selvevel.waypoint;

import dev.selvevel.Maps;
import dev.selvevel.api.EditResult;
import dev.selvevel.api.NewWaypoint;
import dev.selvevel.api.WaypointBatch;
import dev.selvevel.api.WaypointUpdate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * Applies a batch of waypoint edits to the store. Each change or removal must
 * name one of the waypoints `all()` lists and be a MANUAL one; a bad step throws
 * before anything of the batch is applied.
 */
final class WaypointEdits {

  /** Nothing changed. */
  static final EditResult UNCHANGED = new Result(true, List.of(), false, true);

  /** The pass wasn't applied. */
  static final EditResult NOT_APPLIED = new Result(false, List.of(), false, true);

  private WaypointEdits() {}

  // An added step carries the waypoint it will become; any other carries the
  // live waypoint the step names.
  private record Planned(WaypointBatch.Step step, @Nullable Waypoint target, @Nullable Waypoint made) {}

  /**
   * Plans and applies {@code batch} in step order. The pass is all-or-nothing: a
   * change or removal that can't run throws before anything has been applied.
   */
  static Applied apply(WaypointStore store, String by, WaypointBatch batch) {
    // Refreshed before any step is planned, so every lookup below sees the waypoints as they are
    // now.
    WaypointSnapshots snapshots = store.snapshots();
    snapshots.refresh();
    List<Planned> plan = new ArrayList<>(batch.steps().size());
    // the set of taken ids is fetched once, lazily, so a pass with no add
    // doesn't pay for it
    Set<UUID> taken = null;
    Set<UUID> removed = new HashSet<>();
    for (WaypointBatch.Step step : batch.steps()) {
      if (step instanceof WaypointBatch.Add add) {
        Waypoint made = made(add.waypoint(), by);
        // The set comes from the store once; each add then claims its id in it, so two adds in one
        // batch never share an id.
        if (taken == null) taken = store.ids();
        while (!taken.add(made.id)) made.id = UUID.randomUUID(); // re-roll until the id is free
        plan.add(new Planned(step, null, made));
      } else {
        // Any step that isn't an add or an update is taken to be a removal.
        var id = step instanceof WaypointBatch.Update u ? u.id() : ((WaypointBatch.Remove) step).id();
        // a waypoint the pass removed gives a later step nothing to change: say
        // so as a bad request, not as a waypoint that isn't there
        if (removed.contains(id)) throw new IllegalArgumentException("An earlier step of the batch "
            + "removes waypoint " + id + ", so a later one can't change or remove it. Nothing of the batch was applied");
        WaypointSnapshots.Snapshot target = snapshots.snapshot(id);
        if (target == null) throw new IllegalArgumentException("Waypoint " + id + " isn't one of the waypoints "
            + "all() lists, so no step can change or remove it. Nothing of the batch was applied");
        if (target.source.kind != Waypoint.Kind.MANUAL) {
          throw new IllegalArgumentException("Waypoint " + id + " is a " + target.kind() + " waypoint, "
              + "which addons can read but not change: only MANUAL ones are theirs to change. Nothing of the batch was applied");
        }
        // Only removals are recorded. Two updates to one waypoint both run, in step order.
        if (step instanceof WaypointBatch.Remove) removed.add(id);
        plan.add(new Planned(step, target.source, null));
      }
    }
    // Captured after planning and before any step runs, so each record holds the state from before
    // the whole pass. Keyed by identity, and only the first update of a waypoint records it.
    Map<Waypoint, Before> before = new IdentityHashMap<>();
    for (Planned op : plan) if (op.step() instanceof WaypointBatch.Update && !before.containsKey(op.target())) {
      before.put(op.target(), new Before(op.target()));
    }
    List<UUID> added = new ArrayList<>();
    Set<Waypoint> foldered = Collections.newSetFromMap(new IdentityHashMap<>()); // touched to use the folder
    Set<Waypoint> gone = Collections.newSetFromMap(new IdentityHashMap<>());    // removed, so nothing to fold
    boolean changed = false;
    for (Planned op : plan) {
      // Adds and removals always count as changes. An update counts only if the waypoint ends up
      // different.
      if (op.made() != null) { // an add
        store.addEdited(op.made());
        added.add(op.made().id);
        foldered.add(op.made());
        changed = true;
      } else if (op.step() instanceof WaypointBatch.Update u) {
        Waypoint target = Objects.requireNonNull(op.target());
        update(store, target, u.update());
        if (u.update().folder().isPresent()) foldered.add(target);
      } else {
        store.removeEdited(Objects.requireNonNull(op.target()));
        gone.add(op.target());
        changed = true;
      }
    }
    // a removed waypoint puts nothing in a folder
    boolean madeFolders = false;
    // Runs after every step, so a waypoint moved into a folder and then removed in the same batch
    // puts nothing in a folder.
    for (Waypoint waypoint : foldered) if (!gone.contains(waypoint)) madeFolders |= store.useFolder(waypoint);
    // an update counts as a change only if it left the waypoint different
    for (var each : before.entrySet()) if (!gone.contains(each.getKey()) && !each.getValue().same(each.getKey())) changed = true;
    // making a folder is a change too
    changed |= madeFolders;
    return new Applied(changed, List.copyOf(added), madeFolders);
  }

  private static Waypoint made(NewWaypoint w, String by) {
    Waypoint waypoint = new Waypoint();
    waypoint.name = w.name();
    waypoint.initials = w.initials();
    waypoint.icon = w.icon().map(Object::toString).orElse("");
    waypoint.x = w.pos().x();
    waypoint.y = w.pos().y();
    waypoint.z = w.pos().z();
    waypoint.dimension = w.dimension().toString();
    // Alpha is forced to opaque, e.g. rgb 0x123456 becomes 0xFF123456.
    waypoint.color = 0xFF000000 | w.rgb();
    waypoint.visible = w.visible();
    waypoint.folder = w.folder();
    waypoint.kind = Waypoint.Kind.MANUAL;
    waypoint.addedBy = by;
    return waypoint;
  }

  private static void update(WaypointStore store, Waypoint waypoint, WaypointUpdate u) {
    u.name().ifPresent(v -> waypoint.name = v);
    u.initials().ifPresent(v -> waypoint.initials = v);
    if (u.removesIcon()) waypoint.icon = "";
    else u.icon().ifPresent(v -> waypoint.icon = v.toString());
    u.pos().ifPresent(p -> {
      waypoint.x = p.x();
      waypoint.y = p.y();
      waypoint.z = p.z();
    });
    if (u.rgb().isPresent()) waypoint.color = 0xFF000000 | u.rgb().getAsInt(); // keep alpha opaque
    u.visible().ifPresent(v -> waypoint.visible = v);
    // A dimension that is present but equal to the current one neither rewrites the field nor
    // calls onMapInUse.
    if (u.dimension().isPresent() && !u.dimension().get().toString().equals(waypoint.dimension)) {
      waypoint.dimension = u.dimension().get().toString();
      store.onMapInUse(waypoint); // the waypoint moved to another dimension
    }
    u.folder().ifPresent(v -> waypoint.folder = v);
  }

  private record Before(String name, String initials, String icon, int x, int y, int z, int color,
      boolean visible, String folder, String dimension, String map) {
    Before(Waypoint w) {
      // A null icon or folder is recorded as "", so going from null to "" doesn't count as a
      // change.
      this(w.name, w.initials, w.icon == null ? "" : w.icon, w.x, w.y, w.z, w.color, w.visible,
          w.folder == null ? "" : w.folder, w.dimension, Maps.id(w.map));
    }
    boolean same(Waypoint w) {
      return equals(new Before(w));
    }
  }

  /**
   * What applying a pass left behind: whether anything changed, the ids the pass
   * added, and whether a folder was made.
   */
  record Applied(boolean changed, List<UUID> added, boolean madeFolders) {
    EditResult result(boolean saved) {
      // `saved` only shows in a changed result. UNCHANGED always reports saved as true.
      return changed ? new Result(true, added, true, saved) : UNCHANGED;
    }
  }

  private record Result(boolean applied, List<UUID> added, boolean changed, boolean saved) implements EditResult {}
}
