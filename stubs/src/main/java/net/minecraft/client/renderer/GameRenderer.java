// Stand-in for the host class net.minecraft.client.renderer.GameRenderer.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import org.joml.Matrix4f;

/** Draws a frame: sets the world projection up for the camera and ends the frame; nothing is rasterized. */
public class GameRenderer {
    private final Camera mainCamera = new Camera();
    private float fov = 70.0F;
    private int width = 854;
    private int height = 480;

    public Camera getMainCamera() {
        return mainCamera;
    }

    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setFov(float fov) {
        this.fov = fov;
    }

    public void render(DeltaTracker deltaTracker, boolean renderLevel) {
        if (renderLevel) {
            renderLevel(deltaTracker);
        }
        RenderSystem.flipFrame();
    }

    public void renderLevel(DeltaTracker deltaTracker) {
        // The camera stands at the eye of the entity it follows and looks where that entity looks.
        Entity viewer = Minecraft.getInstance().getCameraEntity();
        if (viewer != null) {
            float partialTick = deltaTracker.getGameTimeDeltaPartialTick(false);
            mainCamera.setPosition(viewer.getEyePosition(partialTick));
            mainCamera.setRotation(viewer.getViewYRot(partialTick), viewer.getViewXRot(partialTick));
        }
        Matrix4f projection = new Matrix4f().setPerspective((float) Math.toRadians(fov), (float) width / height, 0.05F, 1024.0F);
        RenderSystem.setProjectionMatrix(projection);
    }
}
