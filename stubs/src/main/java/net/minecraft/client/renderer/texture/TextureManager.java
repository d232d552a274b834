// Stand-in for the host class net.minecraft.client.renderer.texture.TextureManager.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/**
 * The textures by id. One not registered is looked for as a PNG on the classpath
 * (assets/namespace/path); missing art becomes a blank 16 x 16 placeholder.
 */
public class TextureManager {
    private final Map<Identifier, AbstractTexture> textures = new LinkedHashMap<>();

    public void register(Identifier id, AbstractTexture texture) {
        AbstractTexture old = textures.put(id, texture);
        if (old != null && old != texture) {
            old.close();
        }
    }

    public AbstractTexture getTexture(Identifier id) {
        AbstractTexture texture = textures.get(id);
        if (texture == null) {
            texture = new DynamicTexture(id.toString(), load(id));
            textures.put(id, texture);
        }
        return texture;
    }

    private static NativeImage load(Identifier id) {
        String path = "assets/" + id.getNamespace() + "/" + id.getPath();
        try (var in = TextureManager.class.getClassLoader().getResourceAsStream(path)) {
            if (in != null) {
                return NativeImage.read(in);
            }
        } catch (java.io.IOException ignored) {
            // an unreadable file is treated as missing art
        }
        return new NativeImage(16, 16, true);
    }

    public void release(Identifier id) {
        AbstractTexture texture = textures.remove(id);
        if (texture != null) {
            texture.close();
        }
    }

    public Map<Identifier, AbstractTexture> textures() {
        return textures;
    }
}
