/*
 * Wraps one square RGBA8 GPU texture with a chosen number of mip levels. write uploads a block of
 * packed ints into one level, bind applies a Sampling's address mode and filters before putting
 * the texture on a shader slot, and close releases it.
 */
package dev.selvevel.render.gpu;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.AddressMode;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.TextureFormat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.minecraft.class_1011;

import org.lwjgl.system.MemoryUtil;

final class BlazeTexture implements LegacyTexture {
  private final GpuTexture texture;

  BlazeTexture(String label, int size, int levels) {
    texture = RenderSystem.getDevice()
        .createTexture(label, TextureFormat.RGBA8, size, size, levels);
  }

  @Override
  public void write(int level, int lx, int ty, int side, int[] abgr) {
    // Four bytes per texel in native memory, with little-endian order storing each int low byte
    // first. The buffer is freed in finally even if the upload throws.
    ByteBuffer staging = MemoryUtil.memAlloc(side * side * 4).order(ByteOrder.LITTLE_ENDIAN);
    try {
      staging.asIntBuffer().put(abgr, 0, side * side);
      // A second view starts at position 0, so the upload reads the data just written.
      RenderSystem.getDevice().createCommandEncoder().writeToTexture(
          texture, staging.asIntBuffer(), class_1011.class_1012.field_4997,
          level, lx, ty, side, side);
    } finally {
      MemoryUtil.memFree(staging);
    }
  }

  @Override
  public void bind(int slot, Sampling sampling) {
    texture.setAddressMode(sampling.repeats() ? AddressMode.REPEAT : AddressMode.CLAMP_TO_EDGE);
    texture.setTextureFilter(FilterMode.LINEAR,
        sampling.crisp() ? FilterMode.NEAREST : FilterMode.LINEAR, sampling.mipmapped());
    RenderSystem.setShaderTexture(slot, texture);
  }

  GpuTexture texture() {
    return texture;
  }

  @Override
  public void close() {
    texture.close();
  }
}
