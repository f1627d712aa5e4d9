// Animation planes: positions through the MVP matrix; corners flagged in a_NoMatrixPt.x take
// u_DefMatrix instead.
uniform mat4 u_MVPMatrix;
uniform mat4 u_MVMatrix;
uniform mat4 u_DefMatrix;
attribute vec4 a_Position;
attribute vec4 a_Color;
attribute vec2 a_TexCoordinate;
attribute vec4 a_NoMatrixPt;
varying vec4 v_Color;
varying vec2 v_TexCoordinate;
void main() {
    v_Color = a_Color;
    v_TexCoordinate = a_TexCoordinate;
    gl_Position = mix(u_MVPMatrix * a_Position, u_DefMatrix * a_Position, a_NoMatrixPt.x);
}
