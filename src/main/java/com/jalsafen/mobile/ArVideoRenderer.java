/*
 * Renders an ARCore camera feed with a bitmap quad placed over a tracked augmented image and
 * blends live video into a region of that bitmap; in static mode it draws only the bitmap, inside
 * a band of the screen. GLSurfaceView drives onSurfaceCreated, onSurfaceChanged and onDrawFrame on
 * its GL thread. Setters called from other threads publish state through volatile fields, and the
 * bitmap and its dirty flag are guarded by the renderer's own lock. Video frames arrive in a
 * SurfaceTexture handed out through Callback.onSurfaceReady and are latched in updateTexture. A
 * session must be attached with attachSession before camera frames draw, and tracking changes, the
 * chosen image and camera poses go back through Callback.
 */
package com.jalsafen.mobile;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import com.google.ar.core.Anchor;
import com.google.ar.core.AugmentedImage;
import com.google.ar.core.Camera;
import com.google.ar.core.Coordinates2d;
import com.google.ar.core.Frame;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.google.ar.core.TrackingState;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

final class ArVideoRenderer implements GLSurfaceView.Renderer {
    /**
     * Full-screen quad as a triangle strip in normalized device coordinates; ARCore rewrites its
     * texture coordinates on every frame to match the display rotation.
     */
    private static final float[] SCREEN_VERTICES = {
            -1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f
    };

    /**
     * Unit quad whose bottom edge is centred on the origin and whose height is 1, so scaling by
     * (aspect × s, s) gives a quad s tall standing on the placement point.
     */
    private static final float[] BODY_VERTICES = {
            -0.5f, 0f, 0f,
            0.5f, 0f, 0f,
            -0.5f, 1f, 0f,
            0.5f, 1f, 0f
    };

    /**
     * The top vertices sample t 0, where the first bitmap row lands after the GLUtils upload, so
     * the bitmap appears upright.
     */
    private static final float[] TEX_COORDS = {
            0f, 1f,
            1f, 1f,
            0f, 0f,
            1f, 0f
    };

    /**
     * Every call comes from onSurfaceCreated or onDrawFrame and so runs on the GL thread; an
     * implementation that touches views must pass that work to the UI thread.
     */
    interface Callback {
        default void onImageTracked(String imageName) {
        }

        default void onCameraPose(Pose pose) {
        }

        void onSurfaceReady(Surface surface);

        void onTrackingChanged(boolean tracked);
    }

    private final Activity activity;
    private final Callback callback;
    private final FloatBuffer screenQuad = createFloatBuffer(SCREEN_VERTICES);
    /**
     * Starts zeroed; drawCameraBackground fills it from the current frame before each background
     * draw.
     */
    private final FloatBuffer screenTexCoords = createFloatBuffer(new float[8]);
    private final FloatBuffer faceQuad = createFloatBuffer(BODY_VERTICES);
    private final FloatBuffer faceTexCoords = createFloatBuffer(TEX_COORDS);
    private final float[] viewMatrix = new float[16];
    private final float[] projectionMatrix = new float[16];
    private final float[] modelMatrix = new float[16];
    private final float[] modelViewMatrix = new float[16];
    private final float[] mvpMatrix = new float[16];
    private final float[] videoTransform = new float[16];
    /**
     * Set by the SurfaceTexture listener when a video frame is queued and cleared by
     * updateTexture, which latches at most one frame per draw.
     */
    private final AtomicBoolean frameAvailable = new AtomicBoolean();

    private volatile Session session;
    private volatile boolean visible;
    private volatile boolean speaking;
    private volatile boolean staticImage;
    private volatile boolean framed;
    private volatile float offsetTop;
    private volatile float offsetBottom;
    /**
     * prepareFace reads this once into a local, so a concurrent setFaceParams cannot mix the
     * fields of two placements within one frame.
     */
    private volatile PlacementTransform faceParams = PlacementTransform.defaultPlacement();
    private String imagePrefix;
    private int cameraProgram;
    private int faceProgram;
    private int cameraTextureId;
    private int bodyTextureId;
    private int videoTextureId;
    private SurfaceTexture videoTexture;
    /**
     * Guarded by this object's lock, because setBitmap and release recycle it; reads and the
     * texture upload happen inside synchronized blocks.
     */
    private Bitmap bitmap;
    /**
     * Created at the tracked image's centre the first time that image is fully tracked. It is kept
     * until the image stops, another image takes over or a new session is attached.
     */
    private Anchor anchor;
    private AugmentedImage trackedImage;
    /**
     * SystemClock.elapsedRealtime milliseconds at the last fully tracked frame; this drives the
     * 1.5 second fade.
     */
    private long lastTrackedTime;
    private long lastErrorTime;
    /**
     * Null until the first report, so reportTracking always sends the first state it sees.
     */
    private Boolean lastReported;
    private boolean bitmapDirty;
    /**
     * Becomes true once a video frame has been latched into the video texture; blending waits for
     * it, so an empty video texture is not mixed in.
     */
    private boolean frameReady;
    /**
     * Width over height of the current bitmap, or 0.5 when there is none.
     */
    private float aspectRatio = 0.5f;
    private int surfaceWidth;
    private int surfaceHeight;
    private int lastWidth;
    private int lastHeight;
    /**
     * -1 matches no display rotation, which forces setDisplayGeometry on the next camera frame.
     */
    private int lastRotation = -1;
    private volatile boolean forceSpeaking;

    ArVideoRenderer(Activity activity, Callback callback) {
        this.activity = activity;
        this.callback = callback;
        Matrix.setIdentityM(videoTransform, 0);
    }

    /**
     * Runs again whenever the GL context is recreated. Textures, programs and the video
     * SurfaceTexture are then rebuilt and a new Surface is handed to the callback, because the
     * earlier Surface belongs to a released SurfaceTexture.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        cameraTextureId = createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        bodyTextureId = createTexture(GLES20.GL_TEXTURE_2D);
        videoTextureId = createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        // The background shader passes quad positions straight through and samples the external
        // camera texture.
        cameraProgram = createProgram("attribute vec2 aPosition;"
                        + "attribute vec2 aTexCoord;"
                        + "varying vec2 vUv;"
                        + "void main(){gl_Position=vec4(aPosition,0.,1.);vUv=aTexCoord;}",
                "#extension GL_OES_EGL_image_external : require\n"
                        + "precision mediump float;"
                        + "uniform samplerExternalOES uTexture;"
                        + "varying vec2 vUv;"
                        + "void main(){gl_FragColor=texture2D(uTexture,vUv);}");
        // Draws the body bitmap on the quad. Inside the rectangle given by uFace (offset xy, size
        // zw, in quad texture space), a round mask blends in video sampled through uCrop and the
        // SurfaceTexture transform; the mask is solid out to 0.72 of the radius and fades to zero
        // at the edge. For example, vUv at the rectangle centre gives face (0.5, 0.5) and edge 0,
        // so the mask equals uSpeaking. Video is multiplied by body alpha so the colour stays
        // premultiplied, a thin border is painted when uFramed is set, and the whole result scales
        // by uOpacity.
        faceProgram = createProgram("attribute vec3 aPosition;"
                        + "attribute vec2 aTexCoord;"
                        + "uniform mat4 uMvp;"
                        + "varying vec2 vUv;"
                        + "void main(){gl_Position=uMvp*vec4(aPosition,1.);vUv=aTexCoord;}",
                "#extension GL_OES_EGL_image_external : require\n"
                        + "precision mediump float;"
                        + "varying vec2 vUv;"
                        + "uniform sampler2D uBody;"
                        + "uniform samplerExternalOES uVideo;"
                        + "uniform mat4 uVideoTransform;"
                        + "uniform vec4 uFace;"
                        + "uniform vec4 uCrop;"
                        + "uniform float uSpeaking;"
                        + "uniform float uOpacity;"
                        + "uniform float uFramed;"
                        + "void main(){"
                        + "vec4 body=texture2D(uBody,vUv);"
                        + "vec2 face=(vUv-uFace.xy)/uFace.zw;"
                        + "float edge=length((face-vec2(.5))*2.);"
                        + "float mask=(1.-smoothstep(.72,1.,edge))*uSpeaking;"
                        + "vec2 crop=uCrop.xy+clamp(face,0.,1.)*uCrop.zw;"
                        + "vec2 videoUv=(uVideoTransform*vec4(crop.x,1.-crop.y,0.,1.)).xy;"
                        + "vec3 video=texture2D(uVideo,videoUv).rgb;"
                        + "body.rgb=mix(body.rgb,video*body.a,mask);"
                        + "float border=step(vUv.x,.025)+step(.975,vUv.x)+step(vUv.y,.018)+step(.982,vUv.y);"
                        + "if(uFramed>.5 && border>.5)body=vec4(.72,.59,.35,1.);"
                        + "gl_FragColor=body*uOpacity;"
                        + "}");
        // A SurfaceTexture left over from the previous context is released before a new one is
        // bound to the new video texture id.
        if (videoTexture != null) {
            videoTexture.release();
        }
        videoTexture = new SurfaceTexture(videoTextureId);
        // Frames latched by the old texture do not count for the new one, so blending waits for
        // the first new frame.
        frameReady = false;
        frameAvailable.set(false);
        videoTexture.setOnFrameAvailableListener(texture -> frameAvailable.set(true));
        callback.onSurfaceReady(new Surface(videoTexture));
        synchronized (this) {
            // The new body texture is empty, so the current bitmap has to be uploaded again on the
            // next draw.
            bitmapDirty = true;
        }
        lastRotation = -1;
    }

    /**
     * GL vertex pointers need a direct buffer in native byte order; the position is reset to 0 so
     * GL reads from the first value.
     */
    private static FloatBuffer createFloatBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer
                .allocateDirect(values.length * Float.BYTES)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    /**
     * The size is stored for aspect and pixel-to-NDC conversions; a zero size makes onDrawFrame
     * skip drawing.
     */
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
        GLES20.glViewport(0, 0, width, height);
    }

    /**
     * Each frame either lays out the static bitmap or runs one ARCore update. That update adjusts
     * display geometry, draws the camera image, picks the tracked image, keeps its anchor, reports
     * tracking and draws the overlay, which fades out after tracking is lost.
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        if (surfaceWidth == 0 || surfaceHeight == 0) {
            return;
        }
        // Static mode ignores the session and draws the bitmap centred horizontally in the band
        // between the two pixel insets, using an orthographic projection.
        if (staticImage) {
            updateTexture();
            synchronized (this) {
                if (visible && bitmap != null) {
                    float screenAspect = surfaceWidth / (float) surfaceHeight;
                    // Pixel insets become NDC, where the surface height spans 2 units. With height
                    // 2000, offsetTop 200 and offsetBottom 1800, top is 0.8, bottom is -0.8 and the
                    // band is 1.6 tall.
                    float top = 1f - (offsetTop * 2f / surfaceHeight);
                    float bottom = 1f - (offsetBottom * 2f / surfaceHeight);
                    float viewportHeight = Math.max(0.1f, top - bottom);
                    float bitmapAspect = aspectRatio;
                    // The bitmap fills 94% of whichever limit is tighter, the band height or the
                    // screen width. With a 1080×2000 surface (aspect 0.54), a band of 1.6 and
                    // bitmap aspect 0.5, the width limit is 2.16, so scale is 1.6 × 0.94 = 1.504
                    // and the bitmap is 0.752 wide.
                    float scale = Math.min(viewportHeight, screenAspect * 2f / bitmapAspect) * 0.94f;
                    // An x range of ±aspect makes one unit the same length on both axes, so the
                    // bitmap keeps its proportions.
                    Matrix.orthoM(projectionMatrix, 0, -screenAspect, screenAspect, -1f, 1f, -1f, 1f);
                    Matrix.setIdentityM(modelMatrix, 0);
                    // Centres the quad vertically in the band; in the example above its bottom
                    // edge sits at -0.8 + (1.6 - 1.504) / 2 = -0.752.
                    Matrix.translateM(modelMatrix, 0, 0f, bottom + ((viewportHeight - scale) / 2f), 0f);
                    Matrix.scaleM(modelMatrix, 0, scale * bitmapAspect, scale, 1f);
                    Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, modelMatrix, 0);
                    // Static drawing counts as tracking, so blending depends only on speaking and
                    // a latched video frame.
                    drawFaceOverlay(faceParams, 1f, true);
                }
            }
            return;
        }
        Session currentSession = session;
        if (currentSession == null || surfaceWidth == 0 || surfaceHeight == 0) {
            return;
        }
        try {
            int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
            // Display geometry goes to ARCore only when the rotation or the surface size changes.
            if (lastRotation != rotation || surfaceWidth != lastWidth || surfaceHeight != lastHeight) {
                currentSession.setDisplayGeometry(rotation, surfaceWidth, surfaceHeight);
                lastRotation = rotation;
                lastWidth = surfaceWidth;
                lastHeight = surfaceHeight;
            }
            // This must come before update so that ARCore writes this frame's camera image into
            // the texture drawn below.
            currentSession.setCameraTextureName(cameraTextureId);
            Frame frame = currentSession.update();
            Camera camera = frame.getCamera();
            if (camera.getTrackingState() == TrackingState.TRACKING) {
                callback.onCameraPose(camera.getPose());
            }
            // A zero timestamp means ARCore has no camera image yet, so the background is skipped.
            if (frame.getTimestamp() != 0L) {
                drawCameraBackground(frame);
            }
            // Only images whose names start with the session prefix count. The first one seen is
            // adopted at once in any tracking state, and later updates with the same name refresh
            // it. A different image replaces it only while fully tracked, and the old anchor is
            // dropped so a new one is made at the new image.
            for (AugmentedImage image : frame.getUpdatedTrackables(AugmentedImage.class)) {
                String name = image.getName();
                if (!name.startsWith(imagePrefix)) {
                    continue;
                }
                if (trackedImage == null || name.equals(trackedImage.getName())) {
                    if (trackedImage == null) {
                        callback.onImageTracked(name);
                    }
                    trackedImage = image;
                } else if (image.getTrackingState() == TrackingState.TRACKING
                        && image.getTrackingMethod() == AugmentedImage.TrackingMethod.FULL_TRACKING) {
                    if (anchor != null) {
                        anchor.detach();
                        anchor = null;
                    }
                    trackedImage = image;
                    callback.onImageTracked(name);
                }
            }
            // Fully tracked means the image is being followed live rather than held at a last
            // known pose, and the camera itself is tracking.
            boolean imageTracked = trackedImage != null
                    && trackedImage.getTrackingState() == TrackingState.TRACKING
                    && trackedImage.getTrackingMethod() == AugmentedImage.TrackingMethod.FULL_TRACKING
                    && camera.getTrackingState() == TrackingState.TRACKING;
            long now = SystemClock.elapsedRealtime();
            if (imageTracked) {
                lastTrackedTime = now;
                if (anchor == null) {
                    // The anchor fixes the overlay at the image centre so it stays in place
                    // between detections.
                    anchor = trackedImage.createAnchor(trackedImage.getCenterPose());
                }
            }
            // An image whose tracking has stopped loses its anchor; the overlay is not drawn until
            // an anchor exists again.
            if (trackedImage != null
                    && trackedImage.getTrackingState() == TrackingState.STOPPED
                    && anchor != null) {
                anchor.detach();
                anchor = null;
            }
            reportTracking(imageTracked);
            updateTexture();
            synchronized (this) {
                // After the image is lost the overlay fades out over 1.5 seconds.
                float opacity = 1f - ((now - lastTrackedTime) / 1500f);
                if (visible && bitmap != null && anchor != null
                        && anchor.getTrackingState() == TrackingState.TRACKING
                        && camera.getTrackingState() == TrackingState.TRACKING) {
                    // At 750 ms after the last tracked frame, opacity is 0.5. While the image is
                    // tracked or speaking is forced, opacity is 1, and after 1500 ms nothing is
                    // drawn unless speaking is forced.
                    if (forceSpeaking || (now - lastTrackedTime) < 1500L) {
                        prepareFace(camera, imageTracked || forceSpeaking ? 1f : Math.max(0f, opacity), imageTracked);
                    }
                }
            }
        } catch (Exception exception) {
            // Any failure ends the frame. It is logged by class name at most once per 5 seconds,
            // and tracking is reported as lost.
            long now = SystemClock.elapsedRealtime();
            if (now - lastErrorTime > 5_000L) {
                Log.e("GravesideAr", "AR frame failed: " + exception.getClass().getSimpleName());
                lastErrorTime = now;
            }
            reportTracking(false);
        }
    }

    /**
     * Moves the anchor by the placement offset along the anchor's own axes and keeps only the
     * resulting position. The quad is then turned about the vertical axis by the angle computed
     * from the x-z positions of anchor and camera plus the placement rotation, scaled by bitmap
     * aspect and placement scale, and combined with the camera view and projection.
     */
    private void prepareFace(Camera camera, float opacity, boolean trackingFace) {
        PlacementTransform placement = faceParams;
        Pose anchorPose = anchor.getPose().compose(Pose.makeTranslation(
                placement.offsetX,
                placement.offsetY,
                placement.offsetZ));
        Pose cameraPose = camera.getPose();
        camera.getViewMatrix(viewMatrix, 0);
        // Near and far clip planes are set at 0.05 and 50 metres.
        camera.getProjectionMatrix(projectionMatrix, 0, 0.05f, 50f);
        float yaw = PlacementTransform.angleBetween(anchorPose.tx(), anchorPose.tz(),
                cameraPose.tx(), cameraPose.tz());
        Matrix.setIdentityM(modelMatrix, 0);
        Matrix.translateM(modelMatrix, 0, anchorPose.tx(), anchorPose.ty(), anchorPose.tz());
        Matrix.rotateM(modelMatrix, 0, yaw + placement.rotationDegrees, 0f, 1f, 0f);
        Matrix.scaleM(modelMatrix, 0, aspectRatio * placement.scale, placement.scale, 1f);
        Matrix.multiplyMM(modelViewMatrix, 0, viewMatrix, 0, modelMatrix, 0);
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, modelViewMatrix, 0);
        drawFaceOverlay(placement, opacity, trackingFace);
    }

    /**
     * Asks ARCore to map the screen quad's corners to camera texture coordinates for the current
     * display rotation. The camera image is then drawn with depth testing off, so it never hides
     * the overlays drawn after it.
     */
    private void drawCameraBackground(Frame frame) {
        screenQuad.position(0);
        screenTexCoords.position(0);
        frame.transformCoordinates2d(
                Coordinates2d.OPENGL_NORMALIZED_DEVICE_COORDINATES,
                screenQuad,
                Coordinates2d.TEXTURE_NORMALIZED,
                screenTexCoords);

        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glUseProgram(cameraProgram);
        bindQuad(cameraProgram, screenQuad, 2, screenTexCoords);
        bindTexture(cameraProgram, "uTexture", 0, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, cameraTextureId);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        unbindQuad(cameraProgram);
    }

    /**
     * The blend function is ONE and ONE_MINUS_SRC_ALPHA because the shader outputs premultiplied
     * colour, with opacity already applied. The body texture uses unit 0 and the video texture
     * uses unit 1.
     */
    private void drawFaceOverlay(PlacementTransform placement, float opacity, boolean trackingFace) {
        GLES20.glUseProgram(faceProgram);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(
                GLES20.GL_ONE,
                GLES20.GL_ONE_MINUS_SRC_ALPHA);
        bindQuad(faceProgram, faceQuad, 3, faceTexCoords);

        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(faceProgram, "uMvp"), 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(faceProgram, "uVideoTransform"), 1, false, videoTransform, 0);
        GLES20.glUniform4f(GLES20.glGetUniformLocation(faceProgram, "uFace"),
                placement.cropX, placement.cropY, placement.cropWidth, placement.cropHeight);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(faceProgram, "uFramed"), framed ? 1f : 0f);
        GLES20.glUniform4f(GLES20.glGetUniformLocation(faceProgram, "uCrop"),
                placement.maskX, placement.maskY, placement.maskWidth, placement.maskHeight);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(faceProgram, "uSpeaking"),
                speaking && frameReady && (trackingFace || forceSpeaking) ? 1f : 0f);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(faceProgram, "uOpacity"), opacity);
        bindTexture(faceProgram, "uBody", 0, GLES20.GL_TEXTURE_2D, bodyTextureId);
        bindTexture(faceProgram, "uVideo", 1, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, videoTextureId);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        unbindQuad(faceProgram);
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    /**
     * Throws IllegalStateException with the GL log if compiling or linking fails. Deleting the
     * attached shaders after a good link only marks them, and they are freed together with the
     * program.
     */
    private static int createProgram(String vertexSource, String fragmentSource) {
        int vertex = compileShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragment = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] == 0) {
            throw new IllegalStateException(GLES20.glGetProgramInfoLog(program));
        }
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);
        return program;
    }

    private static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            throw new IllegalStateException(GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    /**
     * Both 2D and external textures get linear filtering and edge clamping; no mipmaps are made.
     */
    private static int createTexture(int target) {
        int[] textureIds = new int[1];
        GLES20.glGenTextures(1, textureIds, 0);
        GLES20.glBindTexture(target, textureIds[0]);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return textureIds[0];
    }

    /**
     * The buffers are rewound because GL reads vertex data from each buffer's current position;
     * coordinates is 2 for the screen quad and 3 for the body quad.
     */
    private static void bindQuad(int program, FloatBuffer vertices, int coordinates,
                                 FloatBuffer texCoords) {
        vertices.position(0);
        texCoords.position(0);
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int texture = GLES20.glGetAttribLocation(program, "aTexCoord");
        GLES20.glVertexAttribPointer(position, coordinates, GLES20.GL_FLOAT, false, 0, vertices);
        GLES20.glVertexAttribPointer(texture, 2, GLES20.GL_FLOAT, false, 0, texCoords);
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glEnableVertexAttribArray(texture);
    }

    private static void unbindQuad(int program) {
        GLES20.glDisableVertexAttribArray(GLES20.glGetAttribLocation(program, "aPosition"));
        GLES20.glDisableVertexAttribArray(GLES20.glGetAttribLocation(program, "aTexCoord"));
    }

    /**
     * Binds the texture to the given unit and points the sampler uniform at that unit; the program
     * must already be in use for glUniform1i to reach it.
     */
    private static void bindTexture(int program, String name, int unit, int target, int textureId) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        GLES20.glBindTexture(target, textureId);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, name), unit);
    }

    /**
     * getAndSet clears the flag before the frame is latched, so a frame that arrives during
     * updateTexImage sets it again and is picked up on the next draw. The bitmap upload runs under
     * the lock so that setBitmap or release cannot recycle the bitmap in the middle of it.
     */
    private void updateTexture() {
        if (videoTexture != null && frameAvailable.getAndSet(false)) {
            videoTexture.updateTexImage();
            videoTexture.getTransformMatrix(videoTransform);
            frameReady = true;
        }
        synchronized (this) {
            if (bitmapDirty && bitmap != null) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, bodyTextureId);
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
                bitmapDirty = false;
            }
        }
    }

    /**
     * Frees the bitmap and the video SurfaceTexture, using the same lock as the upload in
     * updateTexture.
     */
    synchronized void release() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        if (videoTexture != null) {
            videoTexture.release();
            videoTexture = null;
        }
    }

    void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Takes ownership of image, and the previous bitmap is recycled, so callers must not use it
     * again. A null image stops drawing and resets the aspect to 0.5.
     */
    synchronized void setBitmap(Bitmap image) {
        if (bitmap != null) {
            bitmap.recycle();
        }
        bitmap = image;
        aspectRatio = image == null ? 0.5f : image.getWidth() / (float) image.getHeight();
        bitmapDirty = true;
    }

    /**
     * Insets are in surface pixels measured from the top edge and are used only in static mode.
     */
    void setOffset(float top, float bottom) {
        offsetTop = top;
        offsetBottom = bottom;
    }

    void setStaticImage(boolean enabled) {
        staticImage = enabled;
    }

    void setFramed(boolean enabled) {
        framed = enabled;
    }

    void setForceSpeaking(boolean enabled) {
        forceSpeaking = enabled;
    }

    void setFaceParams(PlacementTransform transform) {
        faceParams = transform;
    }

    /**
     * Resets all tracking state for the new session. lastReported becomes null so the next
     * tracking state is always reported.
     */
    void attachSession(Session currentSession, String currentPrefix) {
        if (anchor != null) {
            anchor.detach();
            anchor = null;
        }
        session = currentSession;
        imagePrefix = currentPrefix;
        trackedImage = null;
        lastTrackedTime = 0;
        lastReported = null;
        lastRotation = -1;
    }

    void setSpeaking(boolean value) {
        speaking = value;
    }

    /**
     * Calls the callback only when the state changes, so drawing every frame does not repeat
     * reports; the error path in onDrawFrame also reports through here.
     */
    private void reportTracking(boolean tracked) {
        if (lastReported == null || lastReported != tracked) {
            lastReported = tracked;
            callback.onTrackingChanged(tracked);
        }
    }
}
