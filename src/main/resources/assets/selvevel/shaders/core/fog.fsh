#version 330

// Fog over what hasn't been seen. Sampler0 is the seen mask (red: seen), Sampler1 repeating
// noise that roughens the fog's edge, Sampler2 finer detail. The vertex colour carries the
// packed parameters: its red holds the fade in its low five bits (0 opaque, 31 gone) and its
// green the darkness at night in the same place.

uniform sampler2D Sampler0;
uniform sampler2D Sampler1;
uniform sampler2D Sampler2;

in vec2 texCoord0;
in vec4 vertexColor;

out vec4 fragColor;

const vec3 FOG = vec3(0.082, 0.090, 0.110);

void main() {
    float seen = texture(Sampler0, texCoord0).r;
    float noise = texture(Sampler1, texCoord0 * 8.0).r;
    float detail = texture(Sampler2, texCoord0).r;
    // Rough the edge where the mask is half seen.
    float fog = 1.0 - smoothstep(0.35, 0.65, seen + (noise - 0.5) * 0.3);
    int fade = int(vertexColor.r * 255.0 + 0.5) & 31;
    int dark = int(vertexColor.g * 255.0 + 0.5) & 31;
    float alpha = fog * (1.0 - float(fade) / 31.0);
    vec3 rgb = FOG * (1.0 - 0.5 * float(dark) / 31.0) * (0.9 + 0.2 * detail);
    if (alpha <= 0.0) {
        discard;
    }
    fragColor = vec4(rgb, alpha);
}
