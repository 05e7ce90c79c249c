/*
 * Rotates a view about its x or y axis through its centre, moving the angle linearly from
 * fromDegrees to toDegrees as the animation runs. initialize records the view's centre and creates
 * the Camera; applyTransformation then builds each frame's matrix from a camera rotation, shifted
 * so that the turn pivots on that centre. Animation's framework calls initialize before the first
 * frame, and that order is needed, because the camera only exists after it.
 */
package com.mt.airad;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a view in 3D about the given axis ("x" or "y") through its centre, from the first angle
 * to the second.
 */
class FlipAnimation extends Animation {
    private final String axis;
    private final float fromDegrees;
    private final float toDegrees;
    private final float density;
    private float centerX;
    private float centerY;
    private Camera camera;

    protected FlipAnimation(final Context context, final String axis, final float fromDegrees, final float toDegrees) {
        this.axis = axis;
        this.fromDegrees = fromDegrees;
        this.toDegrees = toDegrees;
        density = context.getResources().getDisplayMetrics().density;
    }

    @Override
    public void initialize(final int width, final int height, final int parentWidth, final int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // Half the width and height: the pivot that both translations at the end of
        // applyTransformation use.
        centerX = width / 2f;
        centerY = height / 2f;
        camera = new Camera();
        // Keeps the same depth of view on screens of any density.
        camera.setLocation(0, 0, -8 * density);
    }

    @Override
    protected void applyTransformation(final float interpolatedTime, final Transformation t) {
        // Linear between the two angles: from 0 to 90 at interpolatedTime 0.5 gives 45 degrees.
        final float degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;
        final Matrix matrix = t.getMatrix();
        // save and restore bracket the rotation, so each frame starts from the unrotated camera
        // instead of adding to the previous frame's angle.
        camera.save();
        // Any axis string other than "x", including "y", turns about y.
        if (axis.equals("x")) {
            camera.rotateX(degrees);
        } else {
            camera.rotateY(degrees);
        }
        camera.getMatrix(matrix);
        camera.restore();
        // Moves the centre to the origin before the rotation and back after it, so the view turns
        // about its middle and not its top-left corner.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }
}
