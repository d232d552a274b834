#version 330

// One face of a block per instance, one corner per vertex. The passes are picked by defines:
// SKY_PASS marks faces in the sky texture, SHADOW draws the casters into the shadow map, and
// the rest draw faces into the scene (TINTED and WATER for those kinds of face).

#moj_import <selvevel:bake.glsl>

layout(location = 0) in vec4 Corner;
layout(location = 1) in ivec4 Cell;
layout(location = 2) in vec4 Color;
layout(location = 3) in vec4 Occlusion;
layout(location = 4) in vec4 FaceLight;
layout(location = 5) in int SkyIndex;
layout(location = 6) in ivec2 Box;
layout(location = 7) in ivec4 Haze;

out vec4 faceColor;
out vec3 faceNormal;
out float faceOcclusion;
out float faceLight;

// The corner of the face: Cell.w names the face, its axis in the upper bits and side in the lowest.
vec3 corner(out vec3 normal) {
    int face = Cell.w & 7;
    int axis = min(face >> 1, 2);
    float side = float(face & 1);
    vec3 p = vec3(Cell.xyz);
    normal = vec3(0.0);
    normal[axis] = side * 2.0 - 1.0;
    vec3 offset = vec3(0.0);
    offset[axis] = side;
    offset[(axis + 1) % 3] = Corner.x;
    offset[(axis + 2) % 3] = Corner.y;
    return p + offset;
}

void main() {
    vec3 normal;
#ifdef SHADOW
    // A caster's top, spanning its box across x and z, seen along the light.
    vec3 p = vec3(Cell.xyz) + vec3(Corner.x * float(max(Box.x, 1)), 1.0, Corner.y * float(max(Box.y, 1)));
    float u = dot(p, ShadowU.xyz) + ShadowU.w;
    float v = dot(p, ShadowV.xyz) + ShadowV.w;
    float d = (dot(p, Light.xyz) - ShadowScale.z) / max(ShadowScale.w - ShadowScale.z, 1e-3);
    gl_Position = vec4(u * ShadowScale.x - 1.0, v * ShadowScale.y - 1.0, d * 2.0 - 1.0, 1.0);
    normal = Light.xyz;
#elif defined(SKY_PASS)
    // The face's texel in the 2048 by 1024 sky texture.
    vec2 texel = vec2(float(SkyIndex % 2048), float(SkyIndex / 2048)) + 0.5;
    gl_Position = vec4(texel / vec2(2048.0, 1024.0) * 2.0 - 1.0, 0.0, 1.0);
    gl_PointSize = 1.0;
    normal = vec3(0.0, 1.0, 0.0);
#else
    gl_Position = project(corner(normal));
#endif
    faceColor = Color;
    faceNormal = normal;
    faceOcclusion = dot(Occlusion, vec4(0.25));
    faceLight = FaceLight.r;
}
