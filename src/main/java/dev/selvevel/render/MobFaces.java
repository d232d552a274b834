package dev.selvevel.render;

import com.google.common.collect.MapMaker;

import dev.selvevel.mixin.PufferfishRendererAccessor;
import dev.selvevel.mixin.TropicalFishRendererAccessor;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.entity.AgeableMobRenderer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.animal.cow.CowVariant;
import net.minecraft.world.entity.animal.fish.Pufferfish;
import net.minecraft.world.entity.animal.fish.TropicalFish;

import org.jspecify.annotations.Nullable;

/**
 * Front-view pixel faces for mobs, cut from the mob textures. A face is a list of pieces
 * blitted onto one frame: the face cell plus optional layers such as a hat or a nose.
 *
 * <p>Mobs listed in the curated table use its hand-tuned faces; other mobs may get a face
 * derived from their loaded model through {@link ModelFaces}, or none when that fails.
 */
public final class MobFaces {
  /** One blit: a UV cell of the sheet, and where it lands relative to the original frame. */
  record Piece(int u, int v, int w, int h, int dx, int dy, boolean mirrored) {
    Piece(int u, int v, int w, int h, int dx, int dy) {
      this(u, v, w, h, dx, dy, false);
    }
  }

  /**
   * A drawable face: a list of pieces blitted onto one output frame of size w x h on a
   * texW x texH sheet. {@code whole} marks a face covering the entity's full front rather
   * than just its head.
   */
  record Face(int texW, int texH, int w, int h, List<Piece> pieces, boolean whole) {
    Face(int texW, int texH, int w, int h, List<Piece> pieces) {
      this(texW, texH, w, h, pieces, false);
    }

    /** A single-blit face. */
    Face(int texW, int texH, int u, int v, int w, int h) {
      this(texW, texH, u, v, w, h, null, null);
    }

    /** One face blit plus at most one feature piece and one hat, drawn in that order. */
    Face(int texW, int texH, int u, int v, int w, int h, @Nullable Piece hat, @Nullable Piece feature) {
      // The face cell is placed at 0,0 and defines the frame, so feature and hat offsets are
      // measured from its top-left corner.
      this(texW, texH, w, h, layers(new Piece(u, v, w, h, 0, 0), feature, hat));
    }

    private static List<Piece> layers(Piece face, @Nullable Piece feature, @Nullable Piece hat) {
      List<Piece> pieces = new ArrayList<>(List.of(face));
      if (feature != null) pieces.add(feature);
      // Pieces are blitted in list order, so the face comes first, then the feature over it, then
      // the hat on top.
      if (hat != null) pieces.add(hat);
      // The copy is unmodifiable, so a Face's piece list cannot change after construction.
      return List.copyOf(pieces);
    }
  }

  private record Faces(Face adult, @Nullable Face baby) {}

  /**
   * The table is filled only in the static initializer and only read afterwards.
   */
  private static final Map<EntityType<?>, Faces> FACES = new HashMap<>();

  /**
   * The looked-up texture and model-derived face per live entity, weak-keyed. An entry is
   * renewed every {@link #REFRESH_TICKS} ticks and whenever the entity's age changes.
   */
  private static final Map<Entity, Looked> TEXTURES = new MapMaker().weakKeys().makeMap();

  private static final int REFRESH_TICKS = 40;

  private record Looked(@Nullable Identifier texture, @Nullable Face modelFace,
      int age, boolean baby) {}

  private static final Piece HUMANOID_HAT = new Piece(40, 8, 8, 8, 0, 0); // hat box, square
  private static final Piece BABY_ZOMBIE_HAT = new Piece(41, 9, 6, 6, 0, 0);
  private static final Piece VILLAGER_HAT = new Piece(40, 8, 8, 10, 0, 0); // hair basket
  /**
   * The offset 3,7 lands the nose inside the 8x10 villager frame, below the 8x8 face cell.
   */
  private static final Piece VILLAGER_NOSE = new Piece(26, 2, 2, 3, 3, 7); // nose
  private static final Face COW = new Face(64, 64, 6, 6, 8, 8, null, new Piece(2, 34, 6, 3, 1, 5));

  /**
   * When true the curated table is ignored and every mob's face comes from its model.
   */
  public static volatile boolean modelOnly = false;

  static {
    Face zombie = new Face(64, 64, 8, 8, 8, 8, HUMANOID_HAT, null);
    Face babyZombie = new Face(64, 64, 9, 9, 6, 6, BABY_ZOMBIE_HAT, null);
    for (EntityType<?> type : new EntityType[]{EntityTypes.ZOMBIE, EntityTypes.HUSK, EntityTypes.DROWNED})
      FACES.put(type, new Faces(zombie, babyZombie));
    FACES.put(EntityTypes.ZOMBIE_VILLAGER,
        new Faces(new Face(64, 64, 8, 8, 8, 10, VILLAGER_HAT, VILLAGER_NOSE),
            new Face(64, 64, 7, 7, 8, 8, new Piece(7, 38, 8, 8, 0, 0), null)));
    Face skeleton = new Face(64, 32, 8, 8, 8, 8, HUMANOID_HAT, null);
    for (EntityType<?> type : new EntityType[]{EntityTypes.SKELETON, EntityTypes.STRAY,
        EntityTypes.WITHER_SKELETON, EntityTypes.BOGGED})
      FACES.put(type, new Faces(skeleton, null));
    FACES.put(EntityTypes.CREEPER, new Faces(new Face(64, 32, 8, 8, 8, 8), null));
    Face spider = new Face(64, 32, 40, 12, 8, 8);
    FACES.put(EntityTypes.SPIDER, new Faces(spider, null));
    FACES.put(EntityTypes.CAVE_SPIDER, new Faces(spider, null));
    FACES.put(EntityTypes.ENDERMAN, new Faces(new Face(64, 32, 8, 8, 8, 8), null));
    FACES.put(EntityTypes.WITCH, new Faces(new Face(64, 128, 8, 8, 8, 10, null, VILLAGER_NOSE), null));
    FACES.put(EntityTypes.BLAZE, new Faces(new Face(64, 32, 8, 8, 8, 8), null));
    Face piglin = new Face(64, 64, 8, 8, 10, 8, null, new Piece(32, 2, 4, 4, 3, 4));
    Face babyPiglin = new Face(64, 64, 7, 7, 9, 6, null, new Piece(22, 31, 3, 3, 3, 3));
    FACES.put(EntityTypes.PIGLIN, new Faces(piglin, babyPiglin));
    FACES.put(EntityTypes.PIGLIN_BRUTE, new Faces(piglin, null));
    FACES.put(EntityTypes.ZOMBIFIED_PIGLIN, new Faces(piglin, babyPiglin));
    Face illager = new Face(64, 64, 8, 8, 8, 10, null, VILLAGER_NOSE);
    for (EntityType<?> type : new EntityType[]{EntityTypes.PILLAGER, EntityTypes.VINDICATOR, EntityTypes.EVOKER})
      FACES.put(type, new Faces(illager, null));
    FACES.put(EntityTypes.WARDEN, new Faces(new Face(128, 128, 10, 42, 16, 16), null));
    FACES.put(EntityTypes.RAVAGER, new Faces(new Face(128, 128, 16, 16, 16, 20), null));
    FACES.put(EntityTypes.VILLAGER,
        new Faces(new Face(64, 64, 8, 8, 8, 10, VILLAGER_HAT, VILLAGER_NOSE),
            new Face(64, 64, 7, 7, 8, 8, new Piece(7, 37, 8, 8, 0, 0), null)));
    FACES.put(EntityTypes.WANDERING_TRADER,
        new Faces(new Face(64, 64, 8, 8, 8, 10, VILLAGER_HAT, VILLAGER_NOSE), null));
    FACES.put(EntityTypes.IRON_GOLEM, new Faces(new Face(128, 128, 8, 8, 8, 10, null, VILLAGER_NOSE), null));
    Faces cow = new Faces(COW, new Face(64, 64, 5, 23, 6, 6, null, new Piece(13, 30, 4, 3, 1, 3)));
    FACES.put(EntityTypes.COW, cow);
    FACES.put(EntityTypes.MOOSHROOM, cow);
    FACES.put(EntityTypes.PIG,
        new Faces(new Face(64, 64, 8, 8, 8, 8, null, new Piece(17, 17, 4, 3, 2, 4)),
            new Face(32, 32, 6, 21, 7, 6)));
    FACES.put(EntityTypes.SHEEP, new Faces(new Face(64, 32, 8, 8, 6, 6), new Face(64, 32, 5, 5, 5, 5)));
    FACES.put(EntityTypes.CHICKEN,
        new Faces(new Face(64, 32, 3, 3, 4, 6, null, new Piece(16, 2, 4, 2, 0, 2)),
            new Face(16, 16, 4, 4, 4, 4)));
    FACES.put(EntityTypes.WOLF, new Faces(new Face(64, 32, 4, 4, 6, 6), new Face(32, 32, 5, 17, 6, 5)));
    FACES.put(EntityTypes.CAT, new Faces(new Face(64, 32, 5, 5, 5, 4), new Face(32, 32, 4, 4, 5, 4)));
    FACES.put(EntityTypes.FOX,
        new Faces(new Face(48, 32, 7, 11, 8, 6, null, new Piece(9, 21, 4, 2, 2, 4)),
            new Face(32, 32, 5, 5, 6, 5)));
    FACES.put(EntityTypes.RABBIT, new Faces(new Face(64, 64, 5, 21, 5, 5), new Face(32, 32, 4, 4, 5, 4)));
    FACES.put(EntityTypes.POLAR_BEAR, new Faces(new Face(128, 64, 7, 7, 7, 7), new Face(64, 64, 4, 4, 6, 5)));
    FACES.put(EntityTypes.PANDA,
        new Faces(new Face(64, 64, 9, 15, 13, 10, null, new Piece(47, 18, 7, 5, 3, 5)),
            new Face(64, 64, 5, 5, 7, 6)));
    FACES.put(EntityTypes.ALLAY, new Faces(new Face(32, 32, 5, 5, 5, 5), null));
    FACES.put(EntityTypes.BREEZE, new Faces(new Face(32, 32, 8, 8, 8, 8), null));
    FACES.put(EntityTypes.CREAKING, new Faces(new Face(64, 64, 6, 6, 6, 10), null));
    FACES.put(EntityTypes.DOLPHIN, new Faces(new Face(64, 64, 6, 6, 8, 7), new Face(64, 64, 4, 4, 6, 5)));
    FACES.put(EntityTypes.BEE, new Faces(new Face(64, 64, 10, 10, 7, 7), new Face(32, 32, 5, 5, 4, 4)));
    FACES.put(EntityTypes.AXOLOTL, new Faces(new Face(64, 64, 5, 6, 8, 5), new Face(32, 32, 4, 12, 6, 3)));
    FACES.put(EntityTypes.STRIDER, new Faces(new Face(64, 128, 16, 16, 16, 14), new Face(32, 32, 8, 8, 7, 7)));
  }

  private MobFaces() {}

  public static boolean has(Entity entity) {
    // This does not check the texture, so it can be true while draw paints nothing; use canDraw
    // for that.
    return face(entity) != null;
  }

  /** True when a face will actually paint pixels, not just exist in the table. */
  public static boolean canDraw(Entity entity) {
    // Both calls may trigger a render-state lookup when the cached entry is stale.
    return face(entity) != null && texture(entity) != null;
  }

  /**
   * The chosen face as text — source sheet, frame size, and every blit's cell and place —
   * or null when the mob has none.
   */
  public static @Nullable String describe(Entity entity) {
    return describe(face(entity));
  }

  /** The model-derived face as text, or null when derivation gives none. */
  public static @Nullable String describeFromModel(Entity entity) {
    return describe(looked(entity).modelFace());
  }

  private static @Nullable String describe(@Nullable Face face) {
    if (face == null) return null;
    // Example for the villager: "64x64 8x10 | 8,8 8x10 at 0,0 | 26,2 2x3 at 3,7 | 40,8 8x10 at
    // 0,0".
    StringBuilder out = new StringBuilder().append(face.texW()).append('x').append(face.texH())
        .append(' ').append(face.w()).append('x').append(face.h());
    for (Piece p : face.pieces())
      out.append(" | ").append(p.u()).append(',').append(p.v()).append(' ')
          .append(p.w()).append('x').append(p.h()).append(" at ")
          .append(p.dx()).append(',').append(p.dy())
          .append(p.mirrored() ? " mirrored" : "");
    return out.toString();
  }

  private static @Nullable Face face(Entity entity) {
    Faces faces = FACES.get(entity.getType());
    if (faces != null && !modelOnly) {
      Face face = entity instanceof LivingEntity living && living.isBaby()
          ? faces.baby() : faces.adult();
      // Babies of a listed type with no baby face get null here and do not fall back to the model.
      // The comparison is by identity, so only the shared COW instance is swapped; the baby cow
      // face is never replaced by a cold variant.
      return face == COW && coldCow(entity) ? COW_COLD : face;
    }
    // With modelOnly set and fromModels cleared, every mob gets no face.
    return fromModels ? looked(entity).modelFace() : null;
  }

  /**
   * Blits the mob's face into a (size x size)-scaled frame centred at (x,y), tinted
   * {@code color}. Returns false — drawing nothing — when the mob has no face or its
   * texture is unknown.
   */
  public static boolean draw(IconBatch icons, Entity entity, float x, float y, float size, int color) {
    Face face = face(entity);
    Identifier texture = face == null ? null : texture(entity);
    if (face == null || texture == null) return false;
    // Scale is proportional (one factor, both axes) so every face keeps its proportions;
    // the output frame is centred on (x,y).
    float scale = size / Math.max(face.w(), face.h());
    float w = face.w() * scale, h = face.h() * scale;
    GuiGraphicsExtractor g = icons.graphics();
    g.pose().pushMatrix();
    g.pose().translate(x - w / 2f, y - h / 2f);
    g.pose().scale(scale);
    blitFace(icons, texture, face, tinted(entity, color));
    g.pose().popMatrix();
    return true;
  }

  /**
   * Draws the mob's face inside a pixel frame with an outline. Returns false — drawing
   * nothing — when the mob has no face or its texture is unknown.
   */
  public static boolean drawPixel(IconBatch icons, Entity entity, float x, float y,
      float size, int color, int outline, int alpha) {
    Face face = face(entity);
    Identifier texture = face == null ? null : texture(entity);
    if (face == null || texture == null) return false;
    // The outline hugs the whole multi-piece frame, not the bare face cell — otherwise a
    // hair basket or hat would stick out past the border.
    float texel = Radar.texel(size, Math.max(face.w(), face.h()));
    Radar.pixelFrame(icons, x, y, face.w(), face.h(), texel, outline, alpha);
    blitFace(icons, texture, face, tinted(entity, color));
    // pixelFrame leaves its transform pushed so that the pieces blit in texel units inside it.
    // Exactly one pop must follow the blit.
    icons.graphics().pose().popMatrix(); // pixelFrame's transform
    return true;
  }

  private static void blitFace(IconBatch icons, Identifier texture, Face face, int color) {
    for (Piece p : face.pieces())
      icons.blit(texture, p.dx(), p.dy(), p.u(), p.v(), p.w(), p.h(),
          face.texW(), face.texH(), color, p.mirrored());
  }

  /** A tropical fish's colour: the template texture tinted by the body colour. */
  private static int tinted(Entity entity, int color) {
    if (entity instanceof TropicalFish fish) {
      int tint = fish.getBaseColor().getTextureDiffuseColor();
      // Each channel is multiplied and divided by 255. A red channel of 0x80 with a tint of 0x80
      // gives 128 * 128 / 255 = 64. Alpha is taken unchanged from color.
      int r = (color >> 16 & 0xFF) * (tint >> 16 & 0xFF) / 255;
      int g = (color >> 8 & 0xFF) * (tint >> 8 & 0xFF) / 255;
      int b = (color & 0xFF) * (tint & 0xFF) / 255;
      return color & 0xFF000000 | r << 16 | g << 8 | b;
    }
    return color;
  }

  /** Whether the cow uses the cold variant's model, whose muzzle sits in other cells. */
  private static boolean coldCow(Entity entity) {
    return entity instanceof Cow cow && cow.getVariant().value()
        .modelAndTexture().model() == CowVariant.ModelType.COLD;
  }

  // Cold-climate cow: same sheet and face cell as the warm cow, muzzle cut from other cells.
  private static final Face COW_COLD = new Face(64, 64, 6, 6, 8, 8, null,
      new Piece(10, 34, 6, 3, 1, 5));

  // ---- automatic fallback: faces derived from each renderer's model ------------------

  /**
   * Whether mobs outside the curated table borrow a face from their model. Off means
   * {@link #face} never consults the derivation.
   */
  public static volatile boolean fromModels = true;

  /**
   * AgeableMobRenderer's adult and baby model fields, resolved once by reflection; null
   * when there aren't exactly two of them or they can't be made accessible.
   */
  private static @Nullable Field @Nullable [] ageableModels;
  private static boolean ageableModelsLooked;

  private static @Nullable Model ageableModel(LivingEntityRenderer renderer, boolean baby) {
    if (!ageableModelsLooked) {
      // The flag is set before the search, so a failed resolution is not repeated on later calls.
      ageableModelsLooked = true;
      List<Field> fields = new ArrayList<>();
      for (Field field : AgeableMobRenderer.class.getDeclaredFields())
        if (!Modifier.isStatic(field.getModifiers()) && Model.class.isAssignableFrom(field.getType()))
          fields.add(field);
      try {
        for (Field field : fields) field.setAccessible(true);
        // Any count other than exactly two disables this path, and ageable renderers then get no
        // model face.
        ageableModels = fields.size() == 2 ? fields.toArray(new Field[0]) : null;
      } catch (RuntimeException ignored) {
        ageableModels = null;
      }
    }
    if (ageableModels == null) return null;
    try {
      // The adult model is taken from the first field, the baby model from the second.
      return (Model) ageableModels[baby ? 1 : 0].get(renderer);
    } catch (ReflectiveOperationException e) {
      return null;
    }
  }

  /**
   * The extra model fields of each renderer class, up to but excluding
   * {@link LivingEntityRenderer}. Cached per renderer class.
   */
  private static final Map<Class<?>, List<Field>> MODEL_FIELDS = new ConcurrentHashMap<>();

  /**
   * The {@link ModelFaces} fallback for one entity: read the renderer's models and cut the
   * front face. Returns null when the models give no face or disagree on it.
   */
  private static @Nullable Face modelFace(LivingEntityRenderer renderer, Entity entity,
      boolean baby, @Nullable Object state) {
    // Fish are resolved first, so their per-state models win over both the ageable and the
    // field-scanning paths.
    Model fish = fishModel(renderer, entity);
    if (fish != null) return ModelFaces.of(fish, state);
    if (renderer instanceof AgeableMobRenderer) {
      Model model = ageableModel(renderer, baby);   // the body model of the right age
      return model == null ? null : ModelFaces.of(model, state);
    }
    Model current = renderer.getModel();
    List<Model> models = new ArrayList<>(List.of(current));
    List<Boolean> forBabies = new ArrayList<>(List.of(babyName(current.getClass().getSimpleName())));
    for (Field field : MODEL_FIELDS.computeIfAbsent(renderer.getClass(), MobFaces::modelFields)) {
      Object other;
      try {
        other = field.get(renderer);
      } catch (ReflectiveOperationException | RuntimeException e) {
        // One unreadable field drops the whole face rather than reading the remaining models.
        return null;                                     // unreadable layout — no face
      }
      if (other instanceof Model model) {
        // Evidence of an age, by name: the field's or the instance's class.
        boolean babyField = babyName(field.getName())
            || babyName(model.getClass().getSimpleName());
        // Models reachable both as getModel() and through a field are kept once, and a baby mark
        // from either source is kept.
        int at = models.indexOf(model);
        if (at >= 0) forBabies.set(at, forBabies.get(at) || babyField);
        else {
          models.add(model);
          forBabies.add(babyField);
        }
      }
    }
    // When some model matches the entity's age, only models of that age are read;
    // otherwise every model is.
    boolean sorted = forBabies.contains(baby);
    Face head = null, whole = null;
    boolean headsDiffer = false, wholesDiffer = false;
    for (int i = 0; i < models.size(); i++) {
      if (sorted && forBabies.get(i) != baby) continue;
      Face read = ModelFaces.of(models.get(i), state);
      if (read != null) {
        // Models that disagree on the face give none.
        if (read.whole()) {
          wholesDiffer |= whole != null && !whole.equals(read);
          whole = read;
        } else {
          headsDiffer |= head != null && !head.equals(read);
          head = read;
        }
      }
    }
    // A head face wins over a whole-front face.
    if (head != null) return headsDiffer ? null : head;
    return wholesDiffer ? null : whole;
  }

  // Fish renderers keep one model per puff state or body shape; pick the one in use.
  private static @Nullable Model fishModel(LivingEntityRenderer renderer, Entity entity) {
    if (renderer instanceof PufferfishRendererAccessor puffer
        && entity instanceof Pufferfish fish)
      return switch (fish.getPuffState()) {
        case 0 -> puffer.selvevel$small();
        case 1 -> puffer.selvevel$mid();
        default -> puffer.selvevel$big();
      };
    if (renderer instanceof TropicalFishRendererAccessor tropical
        && entity instanceof TropicalFish tropicalFish) {
      TropicalFish.Base shape = tropicalFish.getPattern().base();
      return shape == TropicalFish.Base.SMALL
          ? tropical.selvevel$small() : tropical.selvevel$large();
    }
    return null;
  }

  /** Whether a field or class name marks a model as a baby's. */
  private static boolean babyName(String name) {
    String lower = name.toLowerCase(Locale.ROOT);
    return lower.contains("baby") || lower.contains("small") || lower.contains("child");
  }

  /** Instance-held models up the class ladder, base class excluded. */
  private static List<Field> modelFields(Class<?> type) {
    List<Field> fields = new ArrayList<>();
    // The walk stops before LivingEntityRenderer, so its own model field is not scanned here;
    // modelFace adds getModel() separately. Fields that refuse setAccessible are silently left
    // out.
    for (Class<?> c = type; c != null && c != LivingEntityRenderer.class; c = c.getSuperclass())
      for (Field field : c.getDeclaredFields())
        if (!Modifier.isStatic(field.getModifiers()) && Model.class.isAssignableFrom(field.getType()))
          try {
            field.setAccessible(true);
            fields.add(field);
          } catch (RuntimeException ignored) {}
    return List.copyOf(fields);
  }

  /** The entity's body texture, or null when its renderer gives none. */
  static @Nullable Identifier texture(Entity entity) {
    return looked(entity).texture();
  }

  private static Looked looked(Entity entity) {
    Looked looked = TEXTURES.get(entity);
    int age = entity.tickCount;
    boolean baby = entity instanceof LivingEntity living && living.isBaby();
    // The entry is renewed once 40 or more ticks have passed (cached at tick 100, renewed at tick
    // 140), when tickCount is lower than the cached age, or when the baby flag flips. An age
    // change therefore takes effect at once rather than waiting out the interval.
    if (looked == null || age - looked.age() >= REFRESH_TICKS || age < looked.age()
        || baby != looked.baby()) {
      looked = lookUp(entity, age, baby);
      TEXTURES.put(entity, looked);
    }
    return looked;
  }

  private static Looked lookUp(Entity entity, int age, boolean baby) {
    EntityRenderer<?, ?> renderer = Minecraft.getInstance().getEntityRenderDispatcher()
        .getRenderer(entity);
    if (renderer instanceof LivingEntityRenderer living) {
      try {
        // The texture and the model pose both come from a freshly built render state.
        LivingEntityRenderState state = (LivingEntityRenderState) living.createRenderState(
            (LivingEntity) entity, 1f);
        return new Looked(living.getTextureLocation(state), modelFace(living, entity, baby, state),
            age, baby);
      } catch (RuntimeException ignored) {
        // A failed lookup is cached like a good one, so it is not retried until the next renewal.
        // Until then the entity has no texture and no model face.
        return new Looked(null, null, age, baby);
      }
    }
    // Renderers that are not LivingEntityRenderer never yield a texture or a model face.
    return new Looked(null, null, age, baby);
  }

}
