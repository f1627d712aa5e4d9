/*
 * Draws a textured, vertex-colored triangle mesh with OpenGL ES 2.0, placed by a tracked position
 * and rotation. Geometry is set in order: texture coordinates first (they fix the point count),
 * then vertices and indices, where setIndices also builds the per-point color buffer. loadPixels
 * stores RGBA bytes and flags them; the next draw uploads them as a texture, builds the model
 * matrix and hands off to drawBoard, which binds every attribute and issues glDrawElements. Shader
 * handles, view/projection matrices and texture names are static and shared by every instance, so
 * they must be filled before any draw.
 */
package com.beltelor.gl;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.elvalia.facearlib.FaceARLibJNI;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

public class Mesh {
    //-----------------------------------------------------------
    protected Context mActivityContext;
    /**
     * Attribute and uniform locations shared by all meshes; draw and drawBoard only bind with them
     * and never look them up.
     */
    public static int mPositionHandle;
    public static int mColorHandle;
    public  static  int mUniformHandleWH;
    public  static  int mMVPMatrixHandle;
    public  static  int mMVMatrixHandle;
    public  static  int mEnvRotateHandle;
    public  static  int mEnvMoveHandle;
    public  static  int mNoMatPtHandle;
    public  static  int mDefMatPtHandle;
    public  static  int mScaleHandle;
    private FloatBuffer mVerticesBuffer = null;
    private ShortBuffer mIndicesBuffer = null;
    public static int mTextureUniformHandle;
    public static int mTextureCenterPosHandle;
    public static int mTextureCoordinateHandle;

    public static int mPositionHandleX;
    public static int mColorHandleX;
    public  static  int mMVPMatrixHandleX;
    public static int mTextureUniformHandleX;
    public static int mTextureCoordinateHandleX ;

    public static int mTextureUniformHandle2X;
    public static int mTextureCoordinateHandle2X;

    /**
     * Floats per vertex: three for position, four for each color and pt entry, two for each
     * texture coordinate.
     */
    private final int mPositionDataSize = 3;
    private final int mColorDataSize = 4;
    private final int mTextureCoordinateDataSize = 2;
    protected float[] mModelMatrix = new float[16];
    //-----------------------------------------------------------
    boolean updateCornerPoints = false;
    /**
     * Assigned outside this class; drawBoard reads entries 0 and 1 of this array and of
     * midPointSource.
     */
    float[] innerPointSource;

    float[] midPointSource;
    public static final int ImageWidth = 640;
    public static final int ImageHeight = 720;
    public static boolean isFront = true;

    public static float[] mViewMatrix = new float[16];
    public static float[] mProjectionMatrix = new float[16];
    public static float[] mMVPMatrix = new float[16];
    private float[] mDefMatrix = new float[16];
    private float[] mMVMatrix = new float[16];
    /**
     * Texture name per slot, shared by all meshes; the index passed to draw must be 0 to 10.
     */
    public static int[] mTextureId = new int[11];

    float[] outerPoint = new float[4];
    float[] innerPoint = new float[4];
    float[] midPoint = new float[4];

    protected boolean mShouldLoadTexture = false;

    /**
     * Element count for glDrawElements, set by setIndices.
     */
    private int mNumOfIndices = -1;

    protected float[] mRGBA = new float[]{1f, 1f ,1f ,1f};
    private FloatBuffer mColorBuffer = null;
    private FloatBuffer mPtBuffer = null;

    /**
     * Tracked position; draw swaps and negates axes when translating.
     */
    protected float px = 0 ;
    protected float py = 0 ;
    protected float pz = 0 ;
    protected float rx_def = 0 ;
    protected float ry_def= 0 ;
    protected float rz_def = 0 ;


    protected float rx_track = 0 ;
    protected float ry_track = 0 ;
    protected float rz_track = 0 ;

    private boolean ifShow=true;
    public void setContext(Context c) {
        mActivityContext = c;
    }

    private int mNumOfColorPoint = 0;

    private ByteBuffer vertexByteBuffer = null;
    protected float mTrackScale = 1.0f;

    /*
    记录原图的缩放大小
     */
    protected float mOrgScaleParam_H = 1.0f;
    protected float mOrgScaleParam_W = 1.0f;

    protected ByteBuffer mDataBuf_GL;
    protected int mBuf_GL_W;
    protected int mBuf_GL_H;
    private FloatBuffer mTextureBuffer;
    private FloatBuffer mTextureBufferEnvDef;
    private FloatBuffer mTextureBufferEnv;


    /**
     * Does nothing unless ifShow is set. It selects the program, uploads any pending pixels into
     * slot index, binds that texture to unit 0, builds the model matrix from pose fields and
     * draws, then unbinds.
     */
    public void draw(GL10 gl,int mProgramHandle ,int index) {
        if(ifShow) {
            GLES20.glUseProgram(mProgramHandle);
            GLES20.glFrontFace(GLES20.GL_CCW);//前表面（任意）
            //以下开启剔除操作效果将不进行正反面的绘制（GLES20.-GL_FRONT前面|GL_BACK背面|GL_FRONT_AND_BACK双面）
            GLES20.glCullFace(GLES20.GL_BACK); //剔除背面
            // loadPixels only stores bytes and raises this flag, so the GL upload happens here
            // among the other GL calls and is cleared to run once per loadPixels.
            if (mShouldLoadTexture) {
                loadGLTexture(gl, index);
                mShouldLoadTexture = false;
            }
            //把纹理绑定到单元0上 纹理单元GL_TEXTURE0,名称为mTextureId[index]
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId[index]);
            //将0号单元代表的纹理传入片段着色器
            GLES20.glUniform1i(mTextureUniformHandle, 0);

            Matrix.setIdentityM(mModelMatrix, 0);
            if(isFront) {

                // Position is axis-swapped and pushed 5 units back: px=1, py=2, pz=0 gives
                // translate(-2, 1, -5).
                Matrix.translateM(mModelMatrix, 0, py*-1.0f,px,pz + -5 );
                Matrix.rotateM(mModelMatrix, 0, - 90 ,0.0f,0.0f,1.0f);
            } else {
                Matrix.translateM(mModelMatrix, 0, py*-1.0f,px,pz +-5 );
                Matrix.rotateM(mModelMatrix, 0,  90 ,0.0f,0.0f,1.0f);
            }
            // rotateM post-multiplies, so vertices are turned by the z, then y, then x rotation
            // (each default plus tracked angle) before the ±90 z turn and translation.
            Matrix.rotateM(mModelMatrix, 0, rx_def+rx_track , 1.0f,0.0f,0.0f);
            Matrix.rotateM(mModelMatrix, 0, ry_def+ry_track, 0.0f,1.0f,0.0f);
            Matrix.rotateM(mModelMatrix, 0, rz_def+rz_track, 0.0f,0.0f,1.0f);


            drawBoard();

            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }
    }

    /**
     * Allocates a fresh direct buffer on every call, four bytes per float in native order so GL
     * reads the floats correctly, and rewinds it so the attribute pointer starts at the first
     * vertex.
     */
    protected void setVertices(float[] vertices) {
        vertexByteBuffer = null;
        if(vertexByteBuffer == null) {
            vertexByteBuffer = ByteBuffer.allocateDirect(vertices.length * 4);
            vertexByteBuffer.order(ByteOrder.nativeOrder());
            mVerticesBuffer = vertexByteBuffer.asFloatBuffer();
        }
        ((Buffer) mVerticesBuffer).position(0);
        mVerticesBuffer.put(vertices);
        ((Buffer) mVerticesBuffer).position(0);
    }

    /**
     * Indices are unsigned shorts for glDrawElements, so vertex numbers above 65535 cannot be
     * addressed.
     */
    protected void setIndices(short[] indices) {
        ByteBuffer ibb = ByteBuffer.allocateDirect(indices.length * 2);
        ibb.order(ByteOrder.nativeOrder());
        mIndicesBuffer = ibb.asShortBuffer();
        mIndicesBuffer.put(indices);
        ((Buffer) mIndicesBuffer).position(0);
        mNumOfIndices = indices.length;

        // The color buffer is sized once from mNumOfColorPoint, so texture coordinates must
        // already be set before this runs.
        setColors(mRGBA);

    }

    protected void setTextureCoordinates(float[] textureCoords) {
        ByteBuffer byteBuf = ByteBuffer.allocateDirect(textureCoords.length * 4);
        byteBuf.order(ByteOrder.nativeOrder());
        mTextureBuffer = byteBuf.asFloatBuffer();
        mTextureBuffer.put(textureCoords);
        ((Buffer) mTextureBuffer).position(0);
        // Two floats per texture point; this count sizes the color and pt buffers.
        mNumOfColorPoint = textureCoords.length/2;
    }

    /**
     * Rewrites the whole color buffer in place with the new alpha for every point.
     */
    public void setAlpha(float alpha) {
        mRGBA[3] = alpha;
        setColors(mRGBA);
    }
    /**
     * Default angles in degrees; draw adds each to the matching tracked angle.
     */
    public void setDefRotation(float p_rx,float p_ry,float p_rz) {
        rx_def = p_rx;
        ry_def = p_ry;
        rz_def = p_rz;
    }



    public void setTrackRotation(float p_rx,float p_ry,float p_rz) {

        rx_track = p_rx;
        ry_track = p_ry;
        rz_track = p_rz;
    }

    /**
     * Stored as given; draw maps -py to x and px to y.
     */
    public void setTrackPostion(float p_x,float p_y,float p_z) {

        px =p_x;
        py =p_y ;
        pz = p_z ;
    }

    /**
     * Repeats one RGBA value for every point: with 4 points the buffer holds 16 floats, entry i
     * taking colors[i%4]. Both buffers are allocated only on the first call and later reused, so
     * they never grow.
     */
    protected void setColors(float[] colors) {
        if(mColorBuffer == null) {
            ByteBuffer cbb = ByteBuffer.allocateDirect(colors.length * 4 * mNumOfColorPoint);
            cbb.order(ByteOrder.nativeOrder());
            mColorBuffer = cbb.asFloatBuffer();
        }
        for (int i = 0; i < colors.length * mNumOfColorPoint; i++) {
            mColorBuffer.put(i,colors[i%4]);
        }
        ((Buffer) mColorBuffer).position(0);

        // The pt buffer starts all zeros and is only edited in drawBoard; mDefMatrix becomes
        // identity together with it.
        if(mPtBuffer == null) {
            ByteBuffer cbb = ByteBuffer.allocateDirect(colors.length * 4 * mNumOfColorPoint);
            cbb.order(ByteOrder.nativeOrder());
            mPtBuffer = cbb.asFloatBuffer();

            Matrix.setIdentityM(mDefMatrix, 0);
        }

    }

    /**
     * Passes a byte count of width*height*4 (RGBA) to the native call and keeps the wrapped bytes
     * and size until the next draw uploads them.
     */
    public void loadPixels(long mat,int width,int height) {

        byte[] byteArr = new byte[width*height*4*2];
        FaceARLibJNI.getMatBytes(mat,0, 0, width*height*4, byteArr);
        mDataBuf_GL = ByteBuffer.wrap(byteArr);
        mBuf_GL_W = width;
        mBuf_GL_H = height;

        mShouldLoadTexture = true;
    }
    long lastTextureTime = 1000;
    int[] genTextureName = {0};
    int[] deleteTextureName = {0};
    /**
     * Uploads the stored bytes into a newly generated texture and records the upload time.
     */
    private void loadGLTexture(GL10 gl, int index) {
        lastTextureTime = System.currentTimeMillis();
        //第一参数是生成纹理的数量，第二个参数用于存储生成纹理的id
        GLES20.glGenTextures(1, genTextureName, 0);
        // The new name takes the slot before the old one is deleted after the upload; on the first
        // load the old name is 0, which glDeleteTextures ignores.
        deleteTextureName[0] = mTextureId[index];
        mTextureId[index] = genTextureName[0];
        //绑定这个纹理，后续对纹理进行设置参数等都是对当前绑定的纹理进行的
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId[index]);
        //设置过滤方式
        //GL_TEXTURE_MAG_FILTER放大时纹理过滤方式（纹理像素点数比显示像素点少） GL_TEXTURE_MIN_FILTER 缩小时过滤方式（纹理像素比显示像素点多）
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

        // Set wrapping mode
        //设置环绕方式
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        // Load the pixel data into the bound texture.
        //将像素数据上传到当前绑定的纹理，格式为RGBA、每通道一个字节
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, mBuf_GL_W, mBuf_GL_H, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, mDataBuf_GL);
        //删除被替换的旧纹理
        GLES20.glDeleteTextures(1, deleteTextureName, 0);
    }

    /**
     * Computes view*model, then projection*(view*model), and uploads each along with mDefMatrix
     * before binding the vertex data.
     */
    private void drawBoard() {
        // The model-view product is uploaded, then multiplied into projection*view*model.
        Matrix.multiplyMM(mMVMatrix, 0, mViewMatrix, 0, mModelMatrix, 0);
        GLES20.glUniformMatrix4fv(mMVMatrixHandle, 1, false, mMVMatrix, 0);
        Matrix.multiplyMM(mMVPMatrix, 0, mProjectionMatrix, 0, mMVMatrix, 0);
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0);


        GLES20.glUniformMatrix4fv(mDefMatPtHandle, 1, false, mDefMatrix, 0);
        // This is a one-shot update that clears its own flag. It needs innerPointSource and
        // midPointSource to hold at least two floats each.
        if(updateCornerPoints) {

            updateCornerPoints = false;
            // Marks points 1 and 3 in the pt attribute: with four floats per point, entries 4 and
            // 12 are the first component of each.
            mPtBuffer.put(4,1.0f);
            mPtBuffer.put(12,1.0f);

            ((Buffer) mPtBuffer).position(0);
            // Source points are swapped and x negated, a quarter turn in the plane, with z fixed
            // at 1.
            innerPoint[0] = innerPointSource[1]* -1.0f;
            innerPoint[1] = innerPointSource[0];
            innerPoint[2] = 1.0f;

            midPoint[0] = midPointSource[1] * -1.0f;

            midPoint[1] = midPointSource[0];

            midPoint[2] = 1.0f;
            // Extends the inner-to-mid direction 1.5 times past mid: inner (0,0) and mid (1,2)
            // give outer (2.5, 5).
            outerPoint[0] = midPoint[0] + ((midPoint[0] - innerPoint[0]) * 1.5f);
            outerPoint[1] = midPoint[1] + ((midPoint[1] - innerPoint[1]) * 1.5f);
            outerPoint[2] = 1.0f;
            // Floats 3 to 5 are vertex 1, which takes the outer point.
            mVerticesBuffer.put(3,outerPoint[0]);
            mVerticesBuffer.put(4,outerPoint[1]);
            mVerticesBuffer.put(5,outerPoint[2]);

            // Floats 9 to 11 are vertex 3, which takes the inner point.
            mVerticesBuffer.put(9,innerPoint[0]);
            mVerticesBuffer.put(10,innerPoint[1]);
            mVerticesBuffer.put(11,innerPoint[2]);
            ((Buffer) mVerticesBuffer).position(0);
        }
        ((Buffer) mVerticesBuffer).position(0);
        GLES20.glVertexAttribPointer(mPositionHandle, mPositionDataSize, GLES20.GL_FLOAT, false,
                0, mVerticesBuffer);
        GLES20.glEnableVertexAttribArray(mPositionHandle);

        ((Buffer) mColorBuffer).position(0);
        GLES20.glVertexAttribPointer(mColorHandle, mColorDataSize, GLES20.GL_FLOAT, false, 0, mColorBuffer);
        GLES20.glEnableVertexAttribArray(mColorHandle);

        ((Buffer) mPtBuffer).position(0);
        GLES20.glVertexAttribPointer(mNoMatPtHandle, mColorDataSize, GLES20.GL_FLOAT, false, 0, mPtBuffer);
        GLES20.glEnableVertexAttribArray(mNoMatPtHandle);

        ((Buffer) mTextureBuffer).position(0);
        GLES20.glVertexAttribPointer(mTextureCoordinateHandle, mTextureCoordinateDataSize,
                GLES20.GL_FLOAT, false,
                0, mTextureBuffer);
        GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);

        // Draws mNumOfIndices indices as separate triangles, so the count should be a multiple of
        // three.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, mNumOfIndices,
                GLES20.GL_UNSIGNED_SHORT, mIndicesBuffer);

        GLES20.glFlush();
    }

    /**
     * Like setTextureCoordinates, but it also builds the two environment coordinate buffers.
     */
    protected void setCurveTextureCoordinates(float[] textureCoords) {
        ByteBuffer byteBuf = ByteBuffer.allocateDirect(textureCoords.length * 4);
        byteBuf.order(ByteOrder.nativeOrder());
        mTextureBuffer = byteBuf.asFloatBuffer();
        mTextureBuffer.put(textureCoords);
        ((Buffer) mTextureBuffer).position(0);

        // The caller's array is scaled in place by this call; mTextureBuffer keeps the unscaled
        // values because it was filled first.
        init3DEnvCoord(textureCoords);
        mNumOfColorPoint = textureCoords.length/2;
    }

    private void init3DEnvCoord(float[] vt) {
        //将纹理坐标缩小一半并移到中心区域（0 - 1 映射到 0.25 - 0.75）
        for(int i = 0; i < vt.length ; i++) {
            // Maps 0 to 0.25, 0.5 to 0.5 and 1 to 0.75.
            vt[i] = vt[i] * 0.5f + 0.25f;
        }


        // Two separate buffers are filled with the same scaled coordinates.
        ByteBuffer byteBuf2 = ByteBuffer.allocateDirect(vt.length * 4);
        byteBuf2.order(ByteOrder.nativeOrder());
        mTextureBufferEnvDef = byteBuf2.asFloatBuffer();
        mTextureBufferEnvDef.put(vt);
        ((Buffer) mTextureBufferEnvDef).position(0);

        ByteBuffer byteBuf3 = ByteBuffer.allocateDirect(vt.length * 4);
        byteBuf3.order(ByteOrder.nativeOrder());
        mTextureBufferEnv = byteBuf3.asFloatBuffer();
        mTextureBufferEnv.put(vt);
        ((Buffer) mTextureBufferEnv).position(0);
    }

}
