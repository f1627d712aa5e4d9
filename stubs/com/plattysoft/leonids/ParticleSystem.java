// Stand-in for the Leonids particle library's ParticleSystem (com.plattysoft.leonids), which no
// registry serves: oneShot emits the drawable from the centre of a view as particles that move
// with a random speed, accelerate, rotate, scale and fade out over their life, drawn on an overlay
// added to the activity's content view and removed when the last particle dies.
package com.plattysoft.leonids;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;

import com.plattysoft.leonids.modifiers.ScaleModifier;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ParticleSystem {
    private final Activity activity;
    private final int maxParticles;
    private final Bitmap bitmap;
    private final long timeToLive;
    private final Random random = new Random();
    private final List<ScaleModifier> modifiers = new ArrayList<>();
    private float minSpeedX, maxSpeedX, minSpeedY, maxSpeedY, accelerationX, accelerationY, rotationSpeed;
    private int minRotation, maxRotation;
    private long fadeOut;
    /** Each particle: start x, y, speed x, y (px/ms), initial rotation. */
    private float[][] particles;
    private long elapsed;

    public ParticleSystem(Activity a, int maxParticles, int drawableRedId, long timeToLive) {
        this.activity = a;
        this.maxParticles = maxParticles;
        this.bitmap = BitmapFactory.decodeResource(a.getResources(), drawableRedId);
        this.timeToLive = timeToLive;
    }

    /**
     * Speeds, like the acceleration from setAcceleration, are used as raw pixels per millisecond,
     * while the real library first scales them from dp by the screen density.
     */
    public ParticleSystem setSpeedByComponentsRange(float speedMinX, float speedMaxX, float speedMinY, float speedMaxY) {
        minSpeedX = speedMinX;
        maxSpeedX = speedMaxX;
        minSpeedY = speedMinY;
        maxSpeedY = speedMaxY;
        return this;
    }

    /** Acceleration in px/ms² along the angle in degrees (0 = right, 90 = down). */
    public ParticleSystem setAcceleration(float acceleration, int angle) {
        accelerationX = (float) (acceleration * Math.cos(Math.toRadians(angle)));
        accelerationY = (float) (acceleration * Math.sin(Math.toRadians(angle)));
        return this;
    }

    public ParticleSystem setInitialRotationRange(int minAngle, int maxAngle) {
        minRotation = minAngle;
        maxRotation = maxAngle;
        return this;
    }

    /** Degrees per second. */
    public ParticleSystem setRotationSpeed(float degreesPerSecond) {
        rotationSpeed = degreesPerSecond;
        return this;
    }

    /** The particles fade to transparent over the last milliseconds of their life. */
    public ParticleSystem setFadeOut(long milisecondsBeforeEnd) {
        fadeOut = milisecondsBeforeEnd;
        return this;
    }

    public ParticleSystem addModifier(ScaleModifier modifier) {
        modifiers.add(modifier);
        return this;
    }

    public void oneShot(View emitter, int numParticles) {
        ViewGroup root = activity.findViewById(android.R.id.content);
        int[] at = new int[2], rootAt = new int[2];
        emitter.getLocationInWindow(at);
        root.getLocationInWindow(rootAt);
        float cx = at[0] - rootAt[0] + emitter.getWidth() / 2f, cy = at[1] - rootAt[1] + emitter.getHeight() / 2f;
        particles = new float[Math.min(numParticles, maxParticles)][];
        for (int i = 0; i < particles.length; i++) {
            particles[i] = new float[]{cx, cy, range(minSpeedX, maxSpeedX), range(minSpeedY, maxSpeedY), range(minRotation, maxRotation)};
        }
        final View overlay = new View(activity) {
            final Matrix matrix = new Matrix();
            final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

            @Override
            protected void onDraw(Canvas canvas) {
                float t = elapsed, scale = 1;
                for (ScaleModifier m : modifiers) scale = m.scaleAt(elapsed);
                paint.setAlpha(fadeOut > 0 && t > timeToLive - fadeOut ? (int) (255 * (timeToLive - t) / fadeOut) : 255);
                for (float[] p : particles) {
                    matrix.setTranslate(-bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f);
                    matrix.postScale(scale, scale);
                    matrix.postRotate(p[4] + rotationSpeed * t / 1000f);
                    matrix.postTranslate(p[0] + p[2] * t + accelerationX * t * t, p[1] + p[3] * t + accelerationY * t * t);
                    canvas.drawBitmap(bitmap, matrix, paint);
                }
            }
        };
        root.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ValueAnimator animator = ValueAnimator.ofFloat(0, timeToLive).setDuration(timeToLive);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(a -> {
            elapsed = (long) (float) (Float) a.getAnimatedValue();
            overlay.invalidate();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                root.removeView(overlay);
            }
        });
        animator.start();
    }

    private float range(float min, float max) {
        return min + random.nextFloat() * (max - min);
    }
}
