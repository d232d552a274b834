#version 330

// Puts the scene together into the 512-pixel tile: the opaque faces, the tinted layers over
// them, then water, each tile pixel the mean of its 2 by 2 scene pixels. Info holds the depth
// and whether anything was drawn.

#moj_import <selvevel:bake.glsl>

uniform sampler2D SceneColor;
uniform sampler2D SceneDepth;
uniform sampler2D SceneAux;
uniform sampler2D Tint;
uniform sampler2D WaterColor;
uniform sampler2D WaterDepth;

in vec2 texCoord;

layout(location = 0) out vec4 Color;
layout(location = 1) out vec4 Info;

void main() {
    ivec2 base = ivec2(gl_FragCoord.xy) * 2 + ivec2(int(SCENE_BORDER));
    vec4 sum = vec4(0.0);
    float depth = 0.0;
    for (int i = 0; i < 4; i++) {
        ivec2 at = base + ivec2(i & 1, i >> 1);
        vec4 scene = texelFetch(SceneColor, at, 0);
        vec4 tint = texelFetch(Tint, at, 0);
        vec4 water = texelFetch(WaterColor, at, 0);
        // The tinted layers added their colour scaled by what showed through; the rest is left.
        vec3 rgb = tint.rgb + scene.rgb * tint.a;
        rgb = mix(rgb, water.rgb, water.a);
        sum += vec4(rgb * Grade.y, max(scene.a, water.a));
        depth += texelFetch(SceneDepth, at, 0).r;
    }
    vec4 color = sum / 4.0;
    float grey = dot(color.rgb, vec3(0.299, 0.587, 0.114));
    Color = vec4(clamp(mix(vec3(grey), color.rgb, Grade.x), 0.0, 1.0), color.a);
    Info = vec4(depth / 4.0, color.a > 0.0 ? 1.0 : 0.0, 0.0, 0.0);
}
