// The bake's uniforms, as GpuTileBaker writes them: 33 vec4 rows, std140.
layout(std140) uniform SelvevelBake {
    vec4 View;          // sin, cos of the pitch; v offset; depth offset
    vec4 Range;         // y: the depth range
    vec4 Light;         // xyz: toward the sun
    vec4 ShadowU;       // the shadow map's u axis and offset
    vec4 ShadowV;       // the shadow map's v axis and offset
    vec4 ShadowScale;   // u and v scale, then the depth range along the light
    vec4 Shade;         // ambient, sun strength, sky occlusion, height shade
    vec4 SunTint;
    vec4 ShadowTint;
    vec4 Grade;         // saturation, exposure, outline, clear water
    vec4 Bias;          // shadow bias, corner occlusion, outline depth, depth look
    vec4 SunJitter[4];
    vec4 Flags;         // lit, cave, top y, lifted
    ivec4 VoxelOrigin;  // xyz, and the ray top
    ivec4 VoxelSize;
    vec4 SkyRays[13];   // xyz a direction, w its weight
    vec4 Roof;
    vec4 HazeShape;
};

// Scene pixels per map unit, and the border around the 1024-pixel scene.
const float SCENE_SCALE = 8.0;
const float SCENE_BORDER = 2.0;
const float SCENE_SIZE = 1028.0;

// A tile-relative block position projected into the scene: x and y in clip space, z as depth.
vec4 project(vec3 p) {
    float u = p.x;
    float v = p.z * View.x - p.y * View.y + View.z;
    float depth = clamp((-View.x * p.y - View.y * p.z + View.w) / max(Range.y, 1e-3), 0.0, 1.0);
    vec2 px = vec2(SCENE_BORDER) + vec2(u, v) * SCENE_SCALE;
#ifdef SELVEVEL_DEPTH_ZERO_TO_ONE
    float z = depth;
#else
    float z = depth * 2.0 - 1.0;
#endif
    return vec4(px / SCENE_SIZE * 2.0 - 1.0, z, 1.0);
}
