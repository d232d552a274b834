package dev.selvevel.render;

import com.google.common.collect.MapMaker;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.selvevel.Selvevel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HeadedModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.renderer.entity.state.EntityRenderState;

import org.jspecify.annotations.Nullable;

/**
 * Reads the image a mob model shows on its front, as pieces of the model's texture laid out flat.
 *
 * <p>The head's own cubes are read first. Only when the head yields nothing is the whole model read,
 * taking the largest painted rectangle it shows from the front or from the side.
 *
 * <p>Every part is put back as it was after reading, and the result is cached per model and per set of
 * shown parts, including when there is no face.
 */
public final class ModelFaces {
  /** The largest face, in either direction, that is accepted. */
  private static final int MAX_SIZE = 32;

  /** How close to straight on a face's normal has to point to count as facing the viewer or away from it. */
  private static final float FACING = 0.999f;

  /**
   * Head and root lookups, cached weakly by model. Guava's weak keys compare by identity, so each
   * model instance gets its own entry. An empty Optional records that a model has no such part, so
   * the search is not repeated.
   */
  private static final Map<Object, Optional<ModelPart>> HEADS = new MapMaker().weakKeys().makeMap();
  private static final Map<Object, Optional<ModelPart>> ROOTS = new MapMaker().weakKeys().makeMap();
  /**
   * Read faces, kept against the models, weakly.
   *
   * <p>Keyed by model and by which parts the model shows, since hiding or showing parts can change the
   * face.
   */
  private static final Map<Object, Map<BitSet, Optional<MobFaces.Face>>> FACES = new MapMaker().weakKeys().makeMap();

  private ModelFaces() {}

  /**
   * The face a model shows, or {@code null}. {@code state} is the render state the model is animated
   * with first when the model is an {@link EntityModel}, or {@code null} to leave it unanimated.
   *
   * <p>Any runtime failure while reading is logged at debug level and gives no face.
   */
  public static MobFaces.@Nullable Face of(Model model, @Nullable Object state) {
    try {
      return read(model, state);
    } catch (RuntimeException failure) {
      Selvevel.LOGGER.debug("Couldn't read a face off {}", model.getClass().getName(), failure);
      return null;
    }
  }

  private static MobFaces.@Nullable Face read(Model model, @Nullable Object state) {
    ModelPart head = HEADS.computeIfAbsent(model, warding -> Optional.ofNullable(head((Model) warding))).orElse(null);
    ModelPart root = ROOTS.computeIfAbsent(model, warding -> Optional.ofNullable(root((Model) warding))).orElse(null);

    // The root's subtree is saved when there is a root, since readWhole resets every part under
    // it. Without a root, only the head's subtree is saved and read.
    ModelPart top = root != null ? root : head;
    if (top == null) {
      return null;
    }

    // Set aside everything the measurement changes, so it can be put back afterwards.
    List<ModelPart> touched = parts(top);
    List<Held> held = new ArrayList<>(touched.size());
    for (ModelPart part : touched) {
      held.add(Held.of(part));
    }

    // Animating and reading both run inside this try, so the finally puts every saved part back
    // even when setupAnim or a read throws.
    try {
      if (state != null && model instanceof EntityModel posed) {
        // Animation can change poses and visibility, so the visibility key below is taken after
        // it.
        posed.setupAnim((EntityRenderState) state);
      }

      // Which parts are drawn after animating: two bits per part, visible and skipDraw. This is the
      // cache key, since the face depends on what the model shows.
      BitSet shown = new BitSet(touched.size() * 2);
      for (int part = 0; part < touched.size(); part++) {
        shown.set(part * 2, touched.get(part).visible);
        shown.set(part * 2 + 1, touched.get(part).skipDraw);
      }

      // The key is a fresh local BitSet that is never changed after it is stored, so it stays
      // valid as a hash key.
      Map<BitSet, Optional<MobFaces.Face>> faces = FACES.computeIfAbsent(model, warding -> new HashMap<>());
      Optional<MobFaces.Face> face = faces.get(shown);
      if (face == null) {
        MobFaces.Face read = head == null ? null : readHead(head);
        if (read == null && root != null) {
          // No face on the head: fall back to the largest painted rectangle of the whole model.
          read = readWhole(root);
        }
        // An empty result is stored too, so a model that shows no face for this set of shown parts
        // is not read again.
        face = Optional.ofNullable(read);
        faces.put(shown, face);
      }
      return face.orElse(null);
    } finally {
      for (Held part : held) {
        part.restore();
      }
    }
  }

  /** The head part's own cubes, laid out where they stand. */
  private static MobFaces.@Nullable Face readHead(ModelPart head) {
    // Read in the rest pose, with the head itself unrotated.
    for (ModelPart part : parts(head)) {
      // This reset, like the rotation below, is undone by the finally in read.
      part.resetPose();
    }
    head.setRotation(0.0F, 0.0F, 0.0F);
    // Only the first front-facing quad of each cube is taken.
    return layOut(fronts(head, false, false), false);
  }

  /**
   * A face read off the whole model: the largest painted rectangle it shows, or failing that the largest
   * one under its shallowest part named {@code body}.
   */
  private static MobFaces.@Nullable Face readWhole(ModelPart root) {
    // Measured in the rest pose, with the root unrotated, unmoved and unscaled.
    for (ModelPart part : parts(root)) {
      part.resetPose();
    }
    root.setRotation(0.0F, 0.0F, 0.0F);
    root.setPos(0.0F, 0.0F, 0.0F);
    root.xScale = 1.0F;
    root.yScale = 1.0F;
    root.zScale = 1.0F;

    MobFaces.Face face = largest(root);
    // A subtree can pass where the whole model fails, because layOut rejects bounds over 32 or too
    // sparsely covered.
    if (face == null) {
      ModelPart body = named(root, "body");
      face = body != null && body != root ? largest(body) : null;
    }
    return face;
  }

  /**
   * The largest painted rectangle under {@code top}, seen from the front or from the side; on equal area
   * the front wins.
   */
  private static MobFaces.@Nullable Face largest(ModelPart top) {
    MobFaces.Face front = layOut(fronts(top, false, true), true);
    MobFaces.Face side = layOut(fronts(top, true, true), true);
    if (front != null && side != null) {
      // The side wins only on a strictly larger area. For example, a front of 8 by 8 and a side of
      // 16 by 4 tie at 64, so the front is kept.
      return side.w() * side.h() > front.w() * front.h() ? side : front;
    }
    return front != null ? front : side;
  }

  /** The faces a subtree shows, seen from the front or, with {@code side}, after a quarter turn about Y. */
  private static List<Front> fronts(ModelPart top, boolean side, boolean whole) {
    PoseStack view = new PoseStack();
    if (side) {
      // Both matrices are turned, so the normals used to pick facing quads agree with the turned
      // positions.
      view.last().pose().rotateY((float) (Math.PI / 2));
      view.last().normal().rotateY((float) (Math.PI / 2));
    }
    List<Front> fronts = new ArrayList<>();
    // Only cubes on parts that are actually drawn are taken.
    top.visit(view, (pose, path, index, cube) -> {
      if (shown(top, path)) {
        fronts(fronts, pose, cube, whole);
      }
    });
    return fronts;
  }

  private static @Nullable ModelPart root(Model model) {
    return model.root();
  }

  /** The shallowest part named {@code name} below {@code root}, or nothing. */
  private static @Nullable ModelPart named(ModelPart root, String name) {
    // Single-element arrays hold the best depth and part so the visitor lambda can update them.
    int[] depth = {Integer.MAX_VALUE};
    ModelPart[] found = new ModelPart[1];
    root.visit(new PoseStack(), (pose, path, index, cube) -> {
      String[] names = path.split("/");
      // The visitor is called once per cube, so every segment of its path is tried, and a part
      // with no cubes of its own is still found through its children. Only depths shallower than
      // the best so far are tried, so at equal depth the first one visited wins.
      for (int i = 1; i < names.length && i < depth[0]; i++) {
        if (names[i].equals(name)) {
          ModelPart part = resolve(root, names, i);
          if (part != null) {
            found[0] = part;
            depth[0] = i;
          }
        }
      }
    });
    return found[0];
  }

  /** The head of the model: its own when it is a {@link HeadedModel}, otherwise found by part name. */
  private static @Nullable ModelPart head(Model model) {
    if (model instanceof HeadedModel headed) {
      return headed.getHead();
    }
    ModelPart root = model.root();
    return headBelow(root);
  }

  /** The most head-like part under {@code root} by name, or nothing at all. */
  private static @Nullable ModelPart headBelow(ModelPart root) {
    // Ranked by how head-like the name is; ties go to the shallower part.
    int[] rank = {Integer.MAX_VALUE, Integer.MAX_VALUE};
    ModelPart[] found = new ModelPart[1];
    root.visit(new PoseStack(), (pose, path, index, cube) -> {
      String[] names = path.split("/");
      for (int i = 1; i < names.length; i++) {
        int kind = headName(names[i]);
        // A lower rank wins; at equal rank the shallower part wins; at equal rank and depth the
        // first one visited wins. For example, "head" at depth 3 beats "Skull" at depth 1.
        if (kind != Integer.MAX_VALUE && (kind < rank[0] || kind == rank[0] && i < rank[1])) {
          ModelPart part = resolve(root, names, i);
          if (part != null) {
            found[0] = part;
            rank[0] = kind;
            rank[1] = i;
          }
        }
      }
    });
    return found[0];
  }

  /** How much a part's name says it is the head, lower is more. {@link Integer#MAX_VALUE} is not a head. */
  private static int headName(String name) {
    // Example ranks: "Head" 0, "skull" 1, "left_head" 2, "neck" 3, and "jaw" is not a head.
    String lower = name.toLowerCase(Locale.ROOT);
    if (lower.equals("head")) {
      return 0;
    }
    if (lower.equals("skull")) {
      return 1;
    }
    if (lower.contains("head") || lower.contains("skull")) {
      return 2;
    }
    if (lower.equals("neck")) {
      return 3;
    }
    return Integer.MAX_VALUE;
  }

  /** The part reached from {@code root} through {@code names[1..last]}, or nothing at all. */
  private static @Nullable ModelPart resolve(ModelPart root, String[] names, int last) {
    ModelPart part = root;
    for (int i = 1; i <= last; i++) {
      // A name that does not resolve gives nothing, rather than calling getChild on a missing
      // child.
      if (!part.hasChild(names[i])) {
        return null;
      }
      part = part.getChild(names[i]);
    }
    return part;
  }

  /** Whether every part a visited path passes through is drawn. {@code visible} costs the subtree, {@code skipDraw} the one part. */
  private static boolean shown(ModelPart head, String path) {
    ModelPart part = head;
    if (!part.visible) {
      return false;
    }
    // Empty segments, such as one before a leading slash, are passed over.
    for (String name : path.split("/")) {
      if (name.isEmpty()) {
        continue;
      }
      if (!part.hasChild(name)) {
        return false;
      }
      part = part.getChild(name);
      if (!part.visible) {
        return false;
      }
    }
    // skipDraw is read only on the last part, so it hides that part's own cubes but not its
    // children's.
    return !part.skipDraw;
  }

  /** Every part under {@code top}, itself included. */
  private static List<ModelPart> parts(ModelPart top) {
    return top.getAllParts();
  }

  private static void fronts(List<Front> out, PoseStack.Pose pose, ModelPart.Cube cube, boolean anyFace) {
    int w = Math.round(cube.maxX - cube.minX);
    int h = Math.round(cube.maxY - cube.minY);
    int d = Math.round(cube.maxZ - cube.minZ);

    if (!anyFace && (w <= 0 || h <= 0)) {
      // Read for a head: a cube with no front area has no front face.
      return;
    }

    // A cube flat in some direction.
    boolean thin = w <= 0 || h <= 0 || d <= 0;

    // The compiled quads carry their texture coordinates and normals, pushed through this pose.
    Corners corners = compile(pose, cube);
    // The cube is compiled again under an identity pose, so the quad's normal says which cube axis
    // it faces whatever the part's rotation or the side turn.
    Corners own = anyFace ? compile(new PoseStack().last(), cube) : null;
    // A quad is four corners and a corner is eight floats. face is the offset of the quad's first
    // corner, and +7 is that corner's normal Z. A quad counts as facing the viewer when that Z is
    // at most -0.999.
    for (int q = 0; q + 4 <= corners.count; q += 4) {
      int face = q * 8;
      float facing = corners.at[face + 7];
      // A flat cube's quad that points away from the viewer is taken too, as a back face.
      boolean back = anyFace && thin && facing >= FACING;
      if (!(facing > -FACING) || back) {
        if (own != null) {
          // The quad's size comes from the cube's unposed normal: a quad facing along X is as wide as
          // the cube is deep, one facing along Y as tall as the cube is deep.
          boolean sideways = Math.abs(own.at[face + 5]) > FACING;
          boolean flat = Math.abs(own.at[face + 6]) > FACING;
          w = sideways ? d : Math.round(cube.maxX - cube.minX);
          h = flat ? d : Math.round(cube.maxY - cube.minY);
          if (w <= 0 || h <= 0) {
            continue;
          }
        }

        float minX = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float maxY = -Float.MAX_VALUE;
        float z = 0.0F;
        float uLeft = 0.0F;
        float uRight = 0.0F;
        float vTop = 0.0F;
        float vBottom = 0.0F;
        for (int i = q; i < q + 4; i++) {
          int o = i * 8;
          // Compiled positions come out in blocks; multiplying by 16 gives model units, the same
          // units as the cube sizes.
          float x = corners.at[o] * 16.0F;
          float y = corners.at[o + 1] * 16.0F;
          z += corners.at[o + 2] * 16.0F / 4.0F;
          // The U at the leftmost corner and the V at the topmost corner are kept. When two
          // corners are level, the first one reached counts.
          if (x < minX) {
            minX = x;
            uLeft = corners.at[o + 3];
          }
          if (x > maxX) {
            maxX = x;
            uRight = corners.at[o + 3];
          }
          if (y < minY) {
            minY = y;
            vTop = corners.at[o + 4];
          }
          if (y > maxY) {
            maxY = y;
            vBottom = corners.at[o + 4];
          }
        }

        // How much the quad's on-screen size differs from the cube's size: grown evenly a little
        // (inflated) counts as straight, shrunk evenly a little as shrunk.
        float grownX = maxX - minX - w;
        float grownY = maxY - minY - h;
        // Back faces are never straight or shrunk, so they can never set the texture scale.
        boolean even = !back && Math.abs(grownX - grownY) < 0.01f;
        boolean straight = even && grownX > -0.01f && grownX < 2.0f;
        boolean shrunk = even && grownX <= -0.01f && grownX > -2.0f;
        // A back face is moved 0.01 nearer, so it sorts before a front face at the same depth.
        out.add(new Front((minX + maxX) / 2.0f, (minY + maxY) / 2.0f, back ? z + 0.01f : z, w, h, straight,
            shrunk, uLeft, vTop, uRight, vBottom));
        if (!anyFace) {
          return;
        }
      }
    }
  }

  /** The cube's quads as they land under {@code pose}. */
  private static Corners compile(PoseStack.Pose pose, ModelPart.Cube cube) {
    Corners corners = new Corners();
    cube.compile(pose, corners, 0, 0, -1);
    return corners;
  }

  /** Just the corners: position, UV and normal. Everything else is ignored. */
  private static final class Corners implements VertexConsumer {
    static final int SIZE = 8;

    /**
     * This holds six quads of four corners; the array doubles when a cube gives more.
     */
    float[] at = new float[24 * SIZE];
    int count;

    /**
     * Only this full-vertex form records a corner; the single-attribute setters below discard
     * their values.
     */
    public void addVertex(float x, float y, float z, int color, float u, float v, int overlay, int light, float nx, float ny, float nz) {
      if ((count + 1) * SIZE > at.length) {
        at = Arrays.copyOf(at, at.length * 2);
      }
      int o = (count++) * SIZE;
      at[o] = x;
      at[o + 1] = y;
      at[o + 2] = z;
      at[o + 3] = u;
      at[o + 4] = v;
      at[o + 5] = nx;
      at[o + 6] = ny;
      at[o + 7] = nz;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
      return this;
    }

    public VertexConsumer setColor(int r, int g, int b, int a) {
      return this;
    }

    @Override
    public VertexConsumer setColor(int color) {
      return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
      return this;
    }

    public VertexConsumer setUv1(int u, int v) {
      return this;
    }

    public VertexConsumer setUv2(int u, int v) {
      return this;
    }

    public VertexConsumer setUv3(float u, float v) {
      return this;
    }

    public VertexConsumer setNormal(float x, float y, float z) {
      return this;
    }

    public VertexConsumer setLineWidth(float width) {
      return this;
    }
  }

  /**
   * Lay the faces out as pieces of the texture they were read from, nearest first, and check that the
   * result is a usable face.
   *
   * <p>The texture size is measured off the largest straight face, or failing that the largest shrunk
   * one.
   */
  private static MobFaces.@Nullable Face layOut(List<Front> fronts, boolean whole) {
    if (fronts.isEmpty()) {
      return null;
    }

    // The face the texture scale is measured from: the biggest straight one.
    Front main = fronts.stream()
      .filter(Front::straight)
      .max(Comparator.comparingInt(f -> f.w() * f.h()))
      .orElse(null);
    if (main == null) {
      // Otherwise the biggest slightly shrunk one.
      main = fronts.stream().filter(Front::shrunk).max(Comparator.comparingInt(f -> f.w() * f.h())).orElse(null);
    }
    if (main == null) {
      return null;
    }

    float du = main.uRight() - main.uLeft();
    float dv = main.vBottom() - main.vTop();
    if (du == 0.0f || dv == 0.0f) {
      // No texture span to measure the scale from.
      return null;
    }
    // A main face whose U runs right to left means the view is mirrored: flip everything horizontally.
    boolean flip = du < 0.0f;
    // Texture size in texels, from the main face's size in model units over its UV span.
    int texW = Math.round(main.w() / Math.abs(du));
    // For example, a main face 8 units wide spanning U 0.125 gives a texture 64 wide, and one 8
    // tall spanning V 0.25 gives 32.
    int texH = Math.round(main.h() / Math.abs(dv));

    // Nearest first.
    List<Front> sorted = new ArrayList<>(fronts);
    // Sorting on -z puts the largest z first, and the pieces keep this order in the result.
    sorted.sort(Comparator.comparingDouble(f -> -f.z()));

    int minX = Integer.MAX_VALUE;
    int minY = Integer.MAX_VALUE;
    int maxX = Integer.MIN_VALUE;
    int maxY = Integer.MIN_VALUE;
    List<MobFaces.Piece> pieces = new ArrayList<>();
    for (Front f : sorted) {
      // Under flip, x is mirrored about 0 and the U ends are swapped, so a mirrored piece turns
      // straight and a straight one turns mirrored.
      float cx = flip ? -f.cx() : f.cx();
      float uLeft = flip ? f.uRight() : f.uLeft();
      float uRight = flip ? f.uLeft() : f.uRight();
      // Mirrored pieces are only taken on a whole-model read; upside-down ones never.
      boolean mirrored = uRight < uLeft;
      if (mirrored && !whole || f.vBottom() < f.vTop()) {
        continue;
      }
      // A mirrored piece keeps its U span in ascending order and carries the flag instead.
      if (mirrored) {
        float swap = uLeft;
        uLeft = uRight;
        uRight = swap;
      }
      // Piece sizes are in texels: the UV span times the texture size, rounded. A piece that
      // rounds to nothing is dropped.
      int w = Math.round((uRight - uLeft) * texW);
      int h = Math.round((f.vBottom() - f.vTop()) * texH);
      if (w <= 0 || h <= 0) {
        continue;
      }
      // This is the piece's top-left corner, counting model units as texels. For example, a piece
      // centred at x 0 and 8 wide starts at x -4.
      int x = Math.round(cx - w / 2.0f);
      int y = Math.round(f.cy() - h / 2.0f);
      pieces.add(new MobFaces.Piece(Math.round(uLeft * texW), Math.round(f.vTop() * texH), w, h, x, y, mirrored));
      minX = Math.min(minX, x);
      minY = Math.min(minY, y);
      maxX = Math.max(maxX, x + w);
      maxY = Math.max(maxY, y + h);
    }

    int w = maxX - minX;
    int h = maxY - minY;
    // Limits on size and aspect: a head face must be at least 3 by 3 and at most 3:1, a whole-model face
    // at least 2 in each direction, 3 in one, and at most 4:1.
    int longest = whole ? 4 : 3;
    int least = whole ? 2 : 3;
    // pieces.isEmpty is tested first, because with nothing placed the bounds still hold their
    // starting extremes. For example, a whole-model face of 2 by 6 passes, while 2 by 2 and 2 by 9
    // do not; a head face must be at least 3 by 3.
    if (pieces.isEmpty() || w > MAX_SIZE || h > MAX_SIZE || w > longest * h || h > longest * w
      || w < 3 && h < 3 || w < least || h < least) {
      return null;
    }

    List<MobFaces.Piece> placed = new ArrayList<>(pieces.size());
    // One bit per texel of the bounds, in row-major order; overlapping pieces are counted once.
    BitSet covered = new BitSet(w * h);
    for (MobFaces.Piece p : pieces) {
      // Offsets are shifted so the bounds start at 0, 0.
      placed.add(new MobFaces.Piece(p.u(), p.v(), p.w(), p.h(), p.dx() - minX, p.dy() - minY, p.mirrored()));
      // Mark the pixels this piece covers.
      for (int y = p.dy() - minY; y < p.dy() - minY + p.h(); y++) {
        covered.set(y * w + p.dx() - minX, y * w + p.dx() - minX + p.w());
      }
    }
    // For example, in 10 by 10 bounds, 33 covered texels fail (99 < 100) and 34 pass.
    if (whole && covered.cardinality() * 3 < w * h) {
      // A whole-model read that covers less than a third of its bounds is not a face.
      return null;
    }
    return new MobFaces.Face(texW, texH, w, h, List.copyOf(placed), whole);
  }

  /**
   * One face of a cube as seen: its centre ({@code cx}, {@code cy}) and mean depth {@code z} in model
   * units, its size in the cube's units, whether it is drawn at about its own size ({@code straight}) or
   * slightly smaller ({@code shrunk}), and the UV coordinates at its left, top, right and bottom.
   */
  private record Front(float cx, float cy, float z, int w, int h,
                       boolean straight, boolean shrunk,
                       float uLeft, float vTop, float uRight, float vBottom) {
  }

  /** A part with its pose, scales and visibility as they were, to be put back after measuring. */
  private record Held(ModelPart part, PartPose pose, float xScale, float yScale, float zScale,
                      boolean visible, boolean skipDraw) {
    /**
     * Scales and flags are saved as well as the pose, because readWhole changes the root's scale
     * and animation can change what is shown.
     */
    static Held of(ModelPart part) {
      return new Held(part, part.storePose(), part.xScale, part.yScale, part.zScale, part.visible, part.skipDraw);
    }

    void restore() {
      part.loadPose(pose);
      part.xScale = xScale;
      part.yScale = yScale;
      part.zScale = zScale;
      part.visible = visible;
      part.skipDraw = skipDraw;
    }
  }
}
