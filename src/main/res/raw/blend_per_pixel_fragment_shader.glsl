precision mediump float;
uniform sampler2D u_TextureX;
uniform sampler2D u_Texture2X;
varying vec4 v_ColorX;
varying vec2 v_TexCoordinateX;
varying vec2 v_TexCoordinateX2;
void main() {
    vec4 top = texture2D(u_TextureX, v_TexCoordinateX) * v_ColorX;
    vec4 base = texture2D(u_Texture2X, v_TexCoordinateX2);
    gl_FragColor = vec4(mix(base.rgb, top.rgb, top.a), max(base.a, top.a));
}
