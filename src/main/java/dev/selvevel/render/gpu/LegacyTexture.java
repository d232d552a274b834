package dev.selvevel.render.gpu;

/// A texture the immediate canvas can bind to a texture slot with a given sampling.
interface LegacyTexture extends MapTexture {

    /**
     * The canvas uses slots 0 to 2. The sampling sets mip use, magnification and wrapping for this
     * binding.
     */
    void bind(int slot, Sampling sampling);
}
