#version 330

// A map tile at night: darkened toward moonlight, with block light (Sampler1) glowing warm.
// The vertex colour carries the parameters: alpha the opacity, red how much night it is,
// green whether the sky may light it.

uniform sampler2D Sampler0;
uniform sampler2D Sampler1;

in vec2 texCoord0;
in vec4 vertexColor;

out vec4 fragColor;

const vec3 MOON = vec3(0.27, 0.32, 0.45);
const vec3 WARM = vec3(1.15, 0.85, 0.45);

void main() {
    vec4 tile = texture(Sampler0, texCoord0);
    if (tile.a == 0.0) {
        discard;
    }
    float night = vertexColor.r;
    float light = texture(Sampler1, texCoord0).r;
    float glow = pow(light, 1.5) * 1.35 * night;
    vec3 rgb = tile.rgb * (mix(vec3(1.0), MOON, night) + WARM * glow);
    fragColor = vec4(min(rgb, vec3(1.0)), tile.a * vertexColor.a);
}
