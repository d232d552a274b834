package dev.selvevel.render;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.math.Axis;

import dev.selvevel.Projection;
import dev.selvevel.Settings;
import dev.selvevel.render.gpu.MapCanvas;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.model.HumanoidArmorModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.neoforged.neoforge.client.ClientHooks;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;

/**
 * Renders players and corpses as the vanilla player model standing on the map: the
 * body is scaled 0.8× and the head 1.6×, which turns the player model into a chibi.
 * The pose is taken from the player's own animation state.
 *
 * <p>The model is rendered into an offscreen target, which is then drawn to the screen
 * with a coloured outline around it.
 */
public final class Chibis {
    static final float HEAD = 1.6F;      // scale of head and hat
    static final float BODY = 0.8F;      // scale of everything below the head
    static final float TALL = 32.0F;     // reference height for the model scale
    static final float WIDTH_PER_HEIGHT = 0.6F; // 3:5 wide:tall

    private static final double MAX_PITCH = 30.0;
    private static final float OUTLINE = 1.0F;
    private static final float ITEM_SCALE = 1.35F;
    private static final int SOUL_OUTLINE = 0x5CEBFF;

    private static Object wide;         // PlayerModel, wide arms
    private static Object slim;         // PlayerModel, slim arms
    private static Object innerArmour;  // HumanoidArmorModel for leggings
    private static Object outerArmour;
    private static TextureTarget target;

    private Chibis() {
    }

    public static boolean enabled() {
        return Settings.get().playerFigures;
    }

    /** Height of a figure on the map for the given zoom. */
    public static float height(double zoom, boolean fullscreen) {
        float scale = Settings.get().radarIconScale / 100.0F;
        // Example: zoom 3 gives 30 fullscreen and 24 in the minimap; then the icon scale setting
        // applies, e.g. 50 % halves it.
        float h = fullscreen
                ? (float) Math.max(8.0, Math.min(56.0, zoom * 10))
                : (float) Math.max(10.0, Math.min(24.0, zoom * 10));
        return h * scale;
    }

    /** Draws a player figure standing at the given map position. */
    public static boolean draw(GuiGraphics graphics, Entity entity, float x, float y,
            float height, int alpha) {
        // Returns false without drawing when figures are off or the entity is not a player.
        if (!enabled() || !(entity instanceof AbstractClientPlayer player)) {
            return false;
        }
        return figure(graphics, player, x, y, height, alpha, false);
    }

    /** Draws a lying-down player figure at a death marker, with souls rising around it. */
    public static boolean corpse(GuiGraphics graphics, float x, float y, float height, long seed) {
        if (!enabled()) {
            return false;
        }
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            return false;
        }
        // Offset the animation clock by the seed so markers don't animate in step.
        long now = Util.getMillis() + Math.floorMod(seed, 100_000L);
        // Order is ground first, then the figure drawn over it, then souls on top.
        ground(graphics, x, y, height, now);
        figure(graphics, player, x, y, height, 0xFF, true);
        souls(graphics, x, y, height, now);
        return true;
    }

    /**
     * @param dead lie on the back with crossed-out eyes, ignoring the player's own yaw
     *             and animation.
     */
    private static boolean figure(GuiGraphics graphics, AbstractClientPlayer player,
            float x, float y, float height, int alpha, boolean dead) {
        Minecraft mc = Minecraft.getInstance();
        float partialTick = mc.getTimer().getGameTimeDeltaPartialTick(true);
        PlayerSkin skin = player.getSkin();

        PlayerModel<AbstractClientPlayer> model = model(mc, skin.model() == PlayerSkin.Model.SLIM);
        float bodyYaw;
        float netHeadYaw;
        float headPitch;
        if (dead) {
            bodyYaw = 0.0F;  // corpses always lie in the same direction
            netHeadYaw = 0.0F;
            headPitch = 0.0F;
        } else {
            float yBody = Mth.rotLerp(partialTick, player.yBodyRotO, player.yBodyRot);
            float yHead = Mth.rotLerp(partialTick, player.yHeadRotO, player.yHeadRot);
            bodyYaw = Markers.onMap(yBody);
            // Head yaw is relative to the body, wrapped to -180..180.
            netHeadYaw = Mth.wrapDegrees(yHead - yBody);
            headPitch = player.getViewXRot(partialTick);
        }
        pose(model, player, partialTick, netHeadYaw, headPitch, dead);

        // Pixel-snap the region so the blit is flush to the screen pixel grid.
        float gs = (float) mc.getWindow().getGuiScale();
        // A lying figure needs a wider, shorter box than a standing one.
        float boxW = dead ? height * 1.6F + 6 : height * 1.4F + 6;
        float above = dead ? height * 0.9F + 4 : height * 1.35F + 4;
        float below = dead ? height * 0.5F + 4 : height * 0.2F + 4;
        // Example: height 20 gives boxW 34, above 31 and below 8. With x = 100.3, y = 50 and gs 2,
        // that is left 83.0, top 19.0, pw 68 and ph 78.
        float left = (float) Math.floor((x - boxW / 2) * gs) / gs;
        float top = (float) Math.floor((y - above) * gs) / gs;
        int pw = (int) Math.ceil(boxW * gs);
        int ph = (int) Math.ceil((above + below) * gs);
        // The model's feet sit at (x, y).
        float feetX = x - left;
        float feetY = y - top;
        if (dead) {
            // Shift the lying figure so its body rather than its feet is at (x, y).
            feetX -= height * 0.5F;
            feetY -= height * 0.12F;
        }
        float[] mouth = new float[2];   // mouth of dead figures, where the big soul rises

        // Flush pending 2D draws and disable scissoring while rendering offscreen.
        graphics.flush();
        // Scissoring is restored in the finally block only if it was on before.
        boolean scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        GL11.glDisable(GL11.GL_SCISSOR_TEST);

        // Render the model into an offscreen pass with its own projection and identity matrices.
        TextureTarget into = target(pw, ph);
        into.setClearColor(0, 0, 0, 0);
        into.clear(Minecraft.ON_OSX);
        into.bindWrite(false);
        RenderSystem.viewport(0, 0, pw, ph);
        RenderSystem.backupProjectionMatrix();
        // The ortho range is in GUI units (pw / gs) with y pointing down, so the model is laid out
        // in the same units as the final blit.
        RenderSystem.setProjectionMatrix(
                new Matrix4f().setOrtho(0, pw / gs, ph / gs, 0, -3000, 3000),
                VertexSorting.ORTHOGRAPHIC_Z);
        Matrix4fStack view = RenderSystem.getModelViewStack();
        view.pushMatrix();
        view.identity();
        RenderSystem.applyModelViewMatrix();
        Lighting.setupForEntityInInventory();
        // The finally block restores matrices, lighting, the main target and scissoring even if
        // rendering throws.
        try {
            PoseStack pose = new PoseStack();
            MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
            place(pose, feetX, feetY, height, bodyYaw, dead);

            int light = 15728880; // full bright
            ResourceLocation texture = dead ? deadSkin(mc, skin.texture()) : skin.texture();
            VertexConsumer vsk = buffers.getBuffer(RenderType.entityTranslucent(texture));
            parts(model, pose, vsk, light, 0xFFFFFFFF);
            if (!dead) {
                armour(mc, model, player, pose, buffers, light, partialTick, netHeadYaw, headPitch);
                hands(mc, model, player, pose, buffers, light);
            } else {
                // Anchor for the soul particles: the model's mouth, at head-local
                // (0, -1.5, -4.2) px in the scaled head.
                pose.pushPose();
                pose.scale(HEAD, HEAD, HEAD);
                model.head.translateAndRotate(pose);
                // 4.2 px is -0.2625 in model units (4.2 / 16).
                Vector3f at = pose.last().pose()
                        .transformPosition(0, -1.5F / 16, -0.2625F, new Vector3f());
                pose.popPose();
                mouth[0] = at.x();
                mouth[1] = at.y();
            }
            buffers.endBatch();
        } finally {
            Lighting.setupFor3DItems();
            view.popMatrix();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.restoreProjectionMatrix();
            // Binding the main target with true also resets the viewport changed above.
            mc.getMainRenderTarget().bindWrite(true);
            if (scissor) {
                GL11.glEnable(GL11.GL_SCISSOR_TEST);
            }
        }
        // The mouth position is kept in static fields for souls(), so in corpse() souls must run
        // after figure() or it reads the previous figure's mouth.
        mouthX = left + mouth[0];
        mouthY = top + mouth[1];
        float w = pw / gs;
        float h = ph / gs;
        // The target is usually larger than the pass, so u1 and v1 are the used fraction of it; pw
        // = 70 in a 128 wide target gives u1 = 0.546875.
        float u1 = (float) pw / into.width;
        float v1 = (float) ph / into.height;
        Matrix4f m = graphics.pose().last().pose();

        // Solid outline: the image drawn at 8 offsets, filled with the team colour
        // (soul blue for corpses).
        RenderSystem.disableDepthTest();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderTexture(0, into.getColorTextureId());
        // The team colour is masked to RGB and forced opaque; transparency comes only from the
        // shader colour.
        int line = 0xFF000000 | (dead ? SOUL_OUTLINE : (player.getTeamColor() & 0xFFFFFF));
        // The outline shader fills the texture's opaque pixels with the vertex colour, so offset
        // copies make a solid border.
        RenderSystem.setShader(GameRenderer::getRendertypeOutlineShader);
        RenderSystem.setShaderColor(1, 1, 1, alpha / 255.0F);
        BufferBuilder quads = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
                DefaultVertexFormat.POSITION_TEX_COLOR);
        // Eight copies offset by OUTLINE in every direction; the centre is skipped because the
        // figure itself goes there.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                if (dx != 0 || dy != 0) {
                    quad(quads, m, left + dx * OUTLINE, top + dy * OUTLINE, w, h, u1, v1, line);
                }
            }
        }
        BufferUploader.drawWithShader(quads.buildOrThrow());

        // Reset the shader colour before drawing the figure itself.
        RenderSystem.setShaderColor(1, 1, 1, 1);
        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        // The figure itself: dead figures get a pale blue-grey tint.
        quads = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
                DefaultVertexFormat.POSITION_TEX_COLOR);
        int tint = dead ? 0xB9C8D6 : 0xFFFFFF;
        // alpha must be in 0..255; higher bits would spill past the alpha byte.
        quad(quads, m, left, top, w, h, u1, v1, ((alpha << 24)) | tint);
        BufferUploader.drawWithShader(quads.buildOrThrow());
        RenderSystem.enableDepthTest();
        return true;
    }

    private static void quad(BufferBuilder quads, Matrix4f m, float x, float y, float w, float h,
            float u1, float v1, int argb) {
        // The offscreen texture has its origin at the bottom left, so v runs from v1 at the top
        // edge to 0 at the bottom to keep the image upright.
        quads.addVertex(m, x, y, 0).setUv(0, v1).setColor(argb);
        quads.addVertex(m, x, y + h, 0).setUv(0, 0).setColor(argb);
        quads.addVertex(m, x + w, y + h, 0).setUv(u1, 0).setColor(argb);
        quads.addVertex(m, x + w, y, 0).setUv(u1, v1).setColor(argb);
    }

    private static TextureTarget target(int pw, int ph) {
        int w = ((pw + 63) / 64) * 64;   // round up to multiples of 64 so the
        int h = ((ph + 63) / 64) * 64;   // target is rarely reallocated
        // The target only ever grows: resize takes the larger of the rounded request and the
        // current size, and a smaller request reuses it as is.
        if (target == null) {
            target = new TextureTarget(w, h, true, Minecraft.ON_OSX);
        } else if (target.width < pw || target.height < ph) {
            target.resize(Math.max(w, target.width), Math.max(h, target.height), Minecraft.ON_OSX);
        }
        return target;
    }

    /**
     * Copies of skins with crosses drawn over the eyes and the hat layer above the eyes
     * cleared, keyed by the original skin.
     */
    private static final Map<ResourceLocation, ResourceLocation> DEAD_SKINS = new HashMap<>();

    private static ResourceLocation deadSkin(Minecraft mc, ResourceLocation skin) {
        ResourceLocation made = DEAD_SKINS.get(skin);
        if (made != null) {
            return made;
        }
        // Any failure leaves the original skin, and that result is cached too, so a failing skin
        // is not retried every frame.
        made = skin;
        try {
            int id = mc.getTextureManager().getTexture(skin).getId();
            RenderSystem.bindTexture(id);
            int w = GlStateManager._getTexLevelParameter(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH);
            int h = GlStateManager._getTexLevelParameter(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT);
            // Only square skins of at least 64 px have the eye layout painted below.
            if (w < 64 || h < 64 || w != h) {
                made = skin; // legacy and unusual layouts are left as they are
            } else {
                NativeImage image = new NativeImage(w, h, false);
                image.downloadTexture(0, false);
                // HD skins scale every texel by t, so a 128×128 skin gives t = 2 and each painted
                // texel becomes 2×2 pixels.
                int t = w / 64;
                // This is sampled before any pixel is painted, so the colour comes from the
                // untouched skin.
                int between = image.getPixelRGBA(11 * t, 12 * t); // the pixel between the eyes
                int cross = 0xFF1A1414;
                // Each eye covers face columns 8 to 10 or 13 to 15 and rows 11 to 13. Row 12 is
                // first filled with the colour sampled between the eyes, then the cross overwrites
                // its centre pixel.
                for (int eye = 0; eye < 2; eye++) {
                    int col = eye == 0 ? 0 : 5;
                    for (int dx = 0; dx < 3; dx++) {
                        fill(image, t, 8 + col + dx, 12, between);
                        for (int dy = 0; dy < 3; dy++) {
                            // The hat layer sits 32 columns to the right of the face, so clearing
                            // it keeps hat pixels from hiding the crosses.
                            clear(image, t, 40 + col + dx, 11 + dy); // hat layer over the eye
                            // The pixels where dx == dy or dx + dy == 2 form an X over the 3×3 eye
                            // area.
                            if (dx == dy || dx + dy == 2) {
                                fill(image, t, 8 + col + dx, 11 + dy, cross);
                            }
                        }
                    }
                }
                // The map only grows, so its size gives each generated texture a new name.
                made = ResourceLocation.fromNamespaceAndPath("selvevel",
                        "dead_skin/" + DEAD_SKINS.size());
                mc.getTextureManager().register(made, new DynamicTexture(image));
            }
        } catch (RuntimeException ignored) {
            made = skin;
        }
        DEAD_SKINS.put(skin, made);
        return made;
    }

    private static void fill(NativeImage image, int t, int x, int y, int abgr) {
        for (int i = 0; i < t; i++) {
            for (int j = 0; j < t; j++) {
                image.setPixelRGBA(x * t + i, y * t + j, abgr);
            }
        }
    }

    private static void clear(NativeImage image, int t, int x, int y) {
        fill(image, t, x, y, 0);
    }

    /**
     * Models are baked lazily, once per arm type, and then reused.
     */
    private static PlayerModel<AbstractClientPlayer> model(Minecraft mc, boolean slimArms) {
        Object made = slimArms ? slim : wide;
        if (made == null) {
            ModelPart root = mc.getEntityModels().bakeLayer(
                    slimArms ? ModelLayers.PLAYER_SLIM : ModelLayers.PLAYER);
            made = new PlayerModel<>(root, slimArms);
            if (slimArms) {
                slim = made;
            } else {
                wide = made;
            }
        }
        return (PlayerModel<AbstractClientPlayer>) made;
    }

    /**
     * Poses the model from the player's own state: visible overlays, arm poses for held
     * items and the walking animation. Dead figures get a fixed resting pose instead.
     */
    private static void pose(PlayerModel<AbstractClientPlayer> model, AbstractClientPlayer player,
            float partialTick, float netHeadYaw, float headPitch, boolean dead) {
        // One model is shared by all players of an arm type, so every visibility flag and pose
        // field is reset on each call.
        model.setAllVisible(true);
        model.young = false;
        model.riding = false;
        model.swimAmount = 0.0F;
        model.hat.visible = player.isModelPartShown(PlayerModelPart.HAT);
        model.jacket.visible = player.isModelPartShown(PlayerModelPart.JACKET);
        model.leftSleeve.visible = player.isModelPartShown(PlayerModelPart.LEFT_SLEEVE);
        model.rightSleeve.visible = player.isModelPartShown(PlayerModelPart.RIGHT_SLEEVE);
        model.leftPants.visible = player.isModelPartShown(PlayerModelPart.LEFT_PANTS_LEG);
        model.rightPants.visible = player.isModelPartShown(PlayerModelPart.RIGHT_PANTS_LEG);

        if (dead) {
            model.crouching = false;
            model.attackTime = 0.0F;
            model.leftArmPose = HumanoidModel.ArmPose.EMPTY;
            model.rightArmPose = HumanoidModel.ArmPose.EMPTY;
            // Neutral pose, then arms and legs spread slightly and the head tilted.
            model.setupAnim(player, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
            model.rightArm.zRot = 0.35F;
            model.leftArm.zRot = -0.35F;
            model.rightLeg.zRot = 0.08F;
            model.leftLeg.zRot = -0.08F;
            model.head.xRot = 0.15F;
            // Bring the overlay parts in line with the re-posed parts.
            model.hat.copyFrom(model.head);
            model.rightSleeve.copyFrom(model.rightArm);
            model.leftSleeve.copyFrom(model.leftArm);
            model.rightPants.copyFrom(model.rightLeg);
            model.leftPants.copyFrom(model.leftLeg);
            return;
        }

        model.crouching = player.isCrouching();
        model.attackTime = player.getAttackAnim(partialTick);
        HumanoidModel.ArmPose main = armPose(player, InteractionHand.MAIN_HAND);
        HumanoidModel.ArmPose off = armPose(player, InteractionHand.OFF_HAND);
        // A two-handed main pose owns both arms, so the off hand gets only a plain EMPTY or ITEM
        // pose.
        if (main.isTwoHanded()) {
            off = player.getOffhandItem().isEmpty()
                    ? HumanoidModel.ArmPose.EMPTY : HumanoidModel.ArmPose.ITEM;
        }
        boolean right = player.getMainArm() == HumanoidArm.RIGHT;
        model.rightArmPose = right ? main : off;
        model.leftArmPose = right ? off : main;
        model.setupAnim(player, player.walkAnimation.position(partialTick),
                player.walkAnimation.speed(partialTick),
                player.tickCount + partialTick, netHeadYaw, headPitch);
    }

    private static HumanoidModel.ArmPose armPose(AbstractClientPlayer player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (stack.isEmpty()) {
            return HumanoidModel.ArmPose.EMPTY;
        }
        // Use poses apply only to the hand actually in use, and only while use ticks remain.
        if (player.getUsedItemHand() == hand && player.getUseItemRemainingTicks() > 0) {
            UseAnim use = stack.getUseAnimation();
            if (use == UseAnim.BLOCK) return HumanoidModel.ArmPose.BLOCK;
            if (use == UseAnim.BOW) return HumanoidModel.ArmPose.BOW_AND_ARROW;
            if (use == UseAnim.SPEAR) return HumanoidModel.ArmPose.THROW_SPEAR;
            if (use == UseAnim.CROSSBOW) return HumanoidModel.ArmPose.CROSSBOW_CHARGE;
            if (use == UseAnim.SPYGLASS) return HumanoidModel.ArmPose.SPYGLASS;
            if (use == UseAnim.TOOT_HORN) return HumanoidModel.ArmPose.TOOT_HORN;
            if (use == UseAnim.BRUSH) return HumanoidModel.ArmPose.BRUSH;
        } else if (!player.swinging && stack.getItem() instanceof CrossbowItem
                && CrossbowItem.isCharged(stack)) {
            return HumanoidModel.ArmPose.CROSSBOW_HOLD;
        }
        HumanoidModel.ArmPose modded =
                IClientItemExtensions.of(stack)
                        .getArmPose(player, hand, stack);
        // The item extension may supply its own pose; when it returns null, the plain ITEM pose is
        // used.
        return modded != null ? modded : HumanoidModel.ArmPose.ITEM;
    }

    /**
     * Places the model on the map: standing figures tilt with the map pitch up to
     * {@link #MAX_PITCH}, dead figures follow it fully and lie on their back.
     */
    private static void place(PoseStack pose, float x, float y, float height,
            float yawOnMap, boolean dead) {
        // Example: height 24 gives k = 12, so the 32-unit reference height (TALL) spans 24 GUI
        // units.
        float k = height / TALL * 16.0F; // scene unit = one pixel of the skin texture
        // This is the map pitch in degrees. Standing figures are capped at MAX_PITCH, while
        // corpses lie flat on the map plane at any pitch.
        double mapPitch = Math.toDegrees(Math.atan2(Projection.sin(), Projection.cos()));
        double pitch = dead ? mapPitch : Math.min(mapPitch, MAX_PITCH);
        float sin = (float) Math.sin(Math.toRadians(pitch));
        float cos = (float) Math.cos(Math.toRadians(pitch));
        pose.translate(x, y, 0);
        pose.scale(k, k, k);
        // This flips y to the GUI's downward axis and tilts the figure back by the pitch.
        pose.mulPose(new Matrix4f(
                1, 0, 0, 0,
                0, -cos, sin, 0,
                0, sin, cos, 0,
                0, 0, 0, 1));
        // The map yaw is turned into a model rotation; the 180 makes the model face the same way
        // as the player icon.
        pose.mulPose(Axis.YP.rotationDegrees(180 - yawOnMap));
        if (dead) {
            // Lay the figure down on its back.
            pose.mulPose(new Matrix4f(
                    0, 0, 1, 0,
                    -1, 0, 0, 0,
                    0, -1, 0, 0,
                    0, 0, 0, 1));
        }
        // This is the same upside-down flip the vanilla living renderer applies, because model
        // parts are built with y pointing down.
        pose.scale(-1, -1, 1);
        // After the flip, this moves the model origin down so the feet land at (x, y): 24 skin px
        // from hip to feet × BODY 0.8 = 19.2 px = 1.2 model units.
        pose.translate(0, -1.2, 0);
    }

    /**
     * Draws head/hat/body/arms/legs with each part's own transform. Head and hat go at
     * {@link #HEAD}, everything else at {@link #BODY}, which is what turns the player
     * model into a chibi.
     */
    private static void parts(PlayerModel<AbstractClientPlayer> model, PoseStack pose,
            VertexConsumer vertices, int light, int colour) {
        int overlay = OverlayTexture.NO_OVERLAY;
        pose.pushPose();
        pose.scale(HEAD, HEAD, HEAD);
        model.head.render(pose, vertices, light, overlay, colour);
        model.hat.render(pose, vertices, light, overlay, colour);
        pose.popPose();

        pose.pushPose();
        pose.scale(BODY, BODY, BODY);
        model.body.render(pose, vertices, light, overlay, colour);
        model.jacket.render(pose, vertices, light, overlay, colour);
        model.leftArm.render(pose, vertices, light, overlay, colour);
        model.rightArm.render(pose, vertices, light, overlay, colour);
        model.leftSleeve.render(pose, vertices, light, overlay, colour);
        model.rightSleeve.render(pose, vertices, light, overlay, colour);
        model.leftLeg.render(pose, vertices, light, overlay, colour);
        model.rightLeg.render(pose, vertices, light, overlay, colour);
        model.leftPants.render(pose, vertices, light, overlay, colour);
        model.rightPants.render(pose, vertices, light, overlay, colour);
        pose.popPose();
    }

    /** Real armour per slot, dyed like the game does, through the vanilla ArmorModel. */
    private static void armour(Minecraft mc, PlayerModel<AbstractClientPlayer> model,
            AbstractClientPlayer player, PoseStack pose, MultiBufferSource buffers, int light,
            float partialTick, float netHeadYaw, float headPitch) {
        if (innerArmour == null) {
            innerArmour = new HumanoidArmorModel(
                    mc.getEntityModels().bakeLayer(ModelLayers.PLAYER_INNER_ARMOR));
            outerArmour = new HumanoidArmorModel(
                    mc.getEntityModels().bakeLayer(ModelLayers.PLAYER_OUTER_ARMOR));
        }
        EquipmentSlot[] slots = {EquipmentSlot.CHEST, EquipmentSlot.LEGS,
                EquipmentSlot.FEET, EquipmentSlot.HEAD};
        for (EquipmentSlot slot : slots) {
            ItemStack stack = player.getItemBySlot(slot);
            // Armour is drawn only for ArmorItems worn in their own slot.
            if (!(stack.getItem() instanceof ArmorItem armour) || armour.getEquipmentSlot() != slot) {
                continue;
            }
            // Leggings use the inner armour layer model; every other slot uses the outer one.
            boolean inner = slot == EquipmentSlot.LEGS;
            HumanoidModel base = (HumanoidModel) (inner ? innerArmour : outerArmour);
            // The armour model copies the figure's pose so it follows head and limbs.
            model.copyPropertiesTo(base);
            base.setAllVisible(false);
            if (slot == EquipmentSlot.HEAD) {
                base.head.visible = true;
                base.hat.visible = true;
            } else if (slot == EquipmentSlot.CHEST) {
                base.body.visible = true;
                base.rightArm.visible = true;
                base.leftArm.visible = true;
            } else if (slot == EquipmentSlot.LEGS) {
                base.body.visible = true;
                base.rightLeg.visible = true;
                base.leftLeg.visible = true;
            } else {
                base.rightLeg.visible = true;
                base.leftLeg.visible = true;
            }
            Model piece = ClientHooks.getArmorModel(player, stack, slot, base);
            IClientItemExtensions extensions =
                    IClientItemExtensions.of(stack);
            // Lets modded armour animate its own model; a no-op for vanilla items.
            extensions.setupModelAnimations(player, stack, slot, piece,
                    player.walkAnimation.position(partialTick),
                    player.walkAnimation.speed(partialTick), partialTick,
                    player.tickCount + partialTick, netHeadYaw, headPitch);
            // These are the same scales parts() uses, so armour fits the chibi proportions.
            float scale = slot == EquipmentSlot.HEAD ? HEAD : BODY;
            pose.pushPose();
            pose.scale(scale, scale, scale);
            int fallback = extensions.getDefaultDyeColor(stack);
            List<ArmorMaterial.Layer> layers = armour.getMaterial().value().layers();
            for (int i = 0; i < layers.size(); i++) {
                int tint = extensions.getArmorLayerTintColor(stack, player, layers.get(i), i, fallback);
                // A tint of 0 skips that layer.
                if (tint == 0) {
                    continue;
                }
                ResourceLocation texture = ClientHooks.getArmorTexture(player, stack, layers.get(i), inner, slot);
                VertexConsumer vertices = buffers.getBuffer(RenderType.armorCutoutNoCull(texture));
                piece.renderToBuffer(pose, vertices, light, OverlayTexture.NO_OVERLAY, tint);
            }
            if (stack.hasFoil()) {
                VertexConsumer vertices = buffers.getBuffer(RenderType.armorEntityGlint());
                piece.renderToBuffer(pose, vertices, light, OverlayTexture.NO_OVERLAY);
            }
            pose.popPose();
        }
    }

    /** Held items through the vanilla ItemInHandRenderer. */
    private static void hands(Minecraft mc, PlayerModel<AbstractClientPlayer> model,
            AbstractClientPlayer player, PoseStack pose, MultiBufferSource buffers, int light) {
        boolean rightMain = player.getMainArm() == HumanoidArm.RIGHT;
        ItemStack inRight = rightMain ? player.getMainHandItem() : player.getOffhandItem();
        ItemStack inLeft = rightMain ? player.getOffhandItem() : player.getMainHandItem();
        for (int side = 0; side < 2; side++) {
            boolean left = side == 1;
            ItemStack stack = left ? inLeft : inRight;
            if (stack.isEmpty()) {
                continue;
            }
            pose.pushPose();
            // This matches the arm scale in parts(), so the hand position found by translateToHand
            // lines up with the scaled arm.
            pose.scale(BODY, BODY, BODY);
            model.translateToHand(left ? HumanoidArm.LEFT : HumanoidArm.RIGHT, pose);
            pose.mulPose(Axis.XP.rotationDegrees(-90));
            pose.mulPose(Axis.YP.rotationDegrees(180));
            pose.translate((left ? -1 : 1) / 16.0F, 0.125F, -0.625F);
            pose.scale(ITEM_SCALE, ITEM_SCALE, ITEM_SCALE);
            mc.getEntityRenderDispatcher().getItemInHandRenderer().renderItem(player, stack,
                    left ? ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                            : ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
                    left, pose, buffers, light);
            pose.popPose();
        }
    }

    /**
     * The ground under a corpse: dark ellipses squashed onto the floor plane, ringed by
     * a pulsing soul-blue glow.
     */
    private static void ground(GuiGraphics graphics, float x, float y, float height, long now) {
        MapCanvas canvas = MapCanvas.of(graphics);
        float rx = height * 0.75F;
        // The squash never drops below 0.35, so the ground patch stays visible when
        // Projection.sin() is near 0.
        float flat = (float) Math.max(0.35, Projection.sin() * 0.6);
        // pulse runs from 0 to 1 with a period of 2π × 700 ms, about 4.4 s.
        float pulse = 0.5F + 0.5F * (float) Math.sin(now / 700.0);
        // The outer glow pulses; the inner ellipses are fixed.
        ellipse(canvas, x, y, rx * 1.18F + pulse * height * 0.06F, flat,
                withAlpha(SOUL_OUTLINE, 0.1F + 0.1F * pulse));
        ellipse(canvas, x, y, rx * 1.06F, flat, withAlpha(SOUL_OUTLINE, 0.22F + 0.18F * pulse));
        ellipse(canvas, x, y, rx, flat, withAlpha(0x4A3A2F, 0.88F));
        ellipse(canvas, x, y, rx * 0.7F, flat, withAlpha(0x3A2C23, 0.9F));
    }

    /** A circle squashed by {@code flat} onto the ground plane, as a solid triangle fan. */
    private static void ellipse(MapCanvas canvas, float x, float y, float rx, float flat,
            int argb) {
        int n = 28;
        for (int i = 0; i < n; i++) {
            double a0 = 2 * Math.PI * i / n;
            double a1 = 2 * Math.PI * (i + 1) / n;
            float x0 = (float) (x + Math.cos(a0) * rx);
            float y0 = (float) (y + Math.sin(a0) * rx * flat);
            float x1 = (float) (x + Math.cos(a1) * rx);
            float y1 = (float) (y + Math.sin(a1) * rx * flat);
            canvas.solid(new float[]{x, y, x0, y0, x1, y1, x, y}, argb);
        }
    }

    private static int withAlpha(int rgb, float alpha) {
        // alpha is clamped to 0..1 before scaling to 0..255.
        int a = Math.round(Math.max(0, Math.min(1, alpha)) * 255);
        return (a << 24) | (rgb & 0xFFFFFF);
    }

    // The model's mouth in map px, refreshed by each figure's 3D pass.
    private static float mouthX;
    private static float mouthY;

    /**
     * Souls at the death icon, drawn with vanilla particle sprites: small souls rising
     * around the body, two soul-fire flames beside it and a big soul rising from the mouth.
     */
    private static void souls(GuiGraphics graphics, float x, float y, float height, long now) {
        float gs = (float) Minecraft.getInstance().getWindow().getGuiScale();
        // Sprite pixel size, rounded to whole screen pixels.
        float px = Math.max(1, Math.round(height * 0.035F * gs)) / gs;
        // 1. Small souls rising around the body.
        for (int i = 0; i < 4; i++) {
            // Each soul loops every 2600 ms, and the souls are staggered by 913 ms so they don't
            // rise together.
            float t = (float) ((now + i * 913L) % 2600L / 2600.0);
            float ox = (float) Math.sin(i * 2.1 + 0.7) * height * 0.55F;
            float sway = (float) Math.sin(now / 420.0 + i) * height * 0.04F;
            float rise = t * height * 0.75F;
            // The soul fades in over the first 20 % of its cycle and fades out over the rest.
            float fade = t < 0.2F ? t / 0.2F : 1.0F - (t - 0.2F) / 0.8F;
            // t × 11 maps the cycle onto frames 0..10; min keeps the frame index at 10 or below.
            int frame = Math.min(10, (int) (t * 11));
            sprite(graphics, "soul_" + frame, 16,
                    x + ox + sway, y - rise, px * 0.75F, fade * 0.85F);
        }
        // 2. Flickering soul-fire flames on either side.
        for (int i = 0; i < 2; i++) {
            float flicker = 0.6F + 0.4F * (float) Math.abs(Math.sin(now / (150.0 + i * 37) + i));
            float fx = x + (i == 0 ? -1 : 1) * height * 0.68F;
            sprite(graphics, "soul_fire_flame", 8, fx, y - px * 2.0F, px * (1.2F + 0.2F * flicker), flicker);
        }
        // 3. One big soul rising from the mouth and fading away.
        float t = (float) (now % 3200L / 3200.0);
        float rise = t * height * 1.2F;
        float sway = (float) Math.sin(t * Math.PI * 3) * height * 0.08F;
        // The big soul fades in over the first 12 % of its 3200 ms cycle and fades out over the
        // rest.
        float blow = t < 0.12F ? t / 0.12F : 1.0F - (t - 0.12F) / 0.88F;
        int frame = Math.min(10, (int) (t * 11));
        sprite(graphics, "sculk_soul_" + frame, 16,
                mouthX + sway, mouthY - rise, px * (1.0F + 0.3F * t), blow);
    }

    /** One vanilla particle sprite, centred at (x, y). */
    private static void sprite(GuiGraphics graphics, String name, int size, float x, float y,
            float px, float alpha) {
        // Near-invisible sprites are skipped entirely.
        if (alpha <= 0.01F) {
            return;
        }
        ResourceLocation texture = ResourceLocation.withDefaultNamespace(
                "textures/particle/" + name + ".png");
        PoseStack pose = graphics.pose();
        pose.pushPose();
        pose.translate(x - size * px / 2.0F, y - size * px / 2.0F, 0);
        pose.scale(px, px, 1);
        RenderSystem.enableBlend();
        graphics.setColor(1, 1, 1, Math.min(1.0F, alpha));
        graphics.blit(texture, 0, 0, 0.0F, 0.0F, size, size, size, size);
        // The colour is reset so later GUI draws are not tinted.
        graphics.setColor(1, 1, 1, 1);
        pose.popPose();
    }
}
