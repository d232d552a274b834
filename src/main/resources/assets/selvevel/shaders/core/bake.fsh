#version 330

// Shades a face: ambient light, the sun on the face's side, and its corner occlusion.

#moj_import <selvevel:bake.glsl>

in vec4 faceColor;
in vec3 faceNormal;
in float faceOcclusion;
in float faceLight;

#if defined(SKY_PASS)
layout(location = 0) out vec4 SkySeen;
#elif defined(TINTED) || defined(WATER)
layout(location = 0) out vec4 FaceColor;
#elif !defined(SHADOW)
layout(location = 0) out vec4 FaceColor;
layout(location = 1) out vec4 FaceAux;
#endif

vec3 shaded() {
    float sun = max(dot(normalize(faceNormal), normalize(Light.xyz)), 0.0);
    float light = Shade.x + Shade.y * sun;
    float occlusion = mix(1.0, faceOcclusion, Bias.y);
    vec3 tint = mix(ShadowTint.rgb, SunTint.rgb, sun);
    return faceColor.rgb * light * occlusion * tint + faceColor.rgb * faceLight * 0.5;
}

void main() {
#if defined(SKY_PASS)
    SkySeen = vec4(1.0);
#elif defined(TINTED) || defined(WATER)
    FaceColor = vec4(shaded(), faceColor.a);
#elif !defined(SHADOW)
    FaceColor = vec4(shaded(), 1.0);
    FaceAux = vec4(faceNormal * 0.5 + 0.5, faceLight);
#endif
}
