/*
 * Draws an animated loading scene entirely in code: a radial backdrop, a title, a scrolling wave
 * band, a road with moving markers, and a bike and rider built from path shapes in a bundled JSON
 * asset. Shapes are parsed once in the constructor, the gradient and wave outline are rebuilt in
 * onSizeChanged, and onDraw derives every motion from the seconds since construction. Each frame
 * requests the next only while animations are on and the view is shown. With system animations
 * off, time stays at zero and one still frame is drawn.
 */
package app.talvirix.outbox;

import common.CommonUtils;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;

import app.talvirix.mvp.MainActivity;
import app.talvirix.mvp.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StartupLoadingView extends View {
    public final int color;
    public final float density;

    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Typeface typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL);
    public final Path wavePath = new Path();
    public final ArrayList<Shape> bikeShapes;
    public final ArrayList<Shape> riderShapes;
    public final long startTime = SystemClock.uptimeMillis();
    /**
     * Before API 26 there is no system setting to query, so animation is treated as on.
     */
    public final boolean animationsEnabled =
        Build.VERSION.SDK_INT < 26 || ValueAnimator.areAnimatorsEnabled();
    /**
     * Stays null until the first onSizeChanged, so a frame drawn earlier paints the backdrop
     * without a shader.
     */
    public RadialGradient gradient;

    public StartupLoadingView(MainActivity activity) throws IOException, JSONException {
        super(activity);
        color = activity.getColor(R.color.actSplashColor);
        density = getResources().getDisplayMetrics().density;

        // The whole asset is read into memory and decoded as UTF-8 before parsing.
        // try-with-resources closes the stream even if parsing throws, and any failure propagates
        // out of the constructor.
        try (InputStream input = activity.getAssets().open("public/startup-shapes.json")) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            JSONObject data = new JSONObject(
                new String(output.toByteArray(), StandardCharsets.UTF_8)
            );
            bikeShapes = parseShapes(data.getJSONArray("bike"));
            riderShapes = parseShapes(data.getJSONArray("rider"));
        }
        // Keeps screen readers from stopping on this purely visual view.
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * Each entry is an array of path data, fill colour, stroke colour and stroke width. A JSON
     * null colour becomes a null Integer, which makes drawShapes skip that pass. The stroke width
     * is read even when there is no stroke.
     */
    public static ArrayList<Shape> parseShapes(JSONArray source) throws JSONException {
        ArrayList<Shape> shapes = new ArrayList<>(source.length());
        for (int i = 0; i < source.length(); i += 1) {
            JSONArray shape = source.getJSONArray(i);
            shapes.add(new Shape(
                CommonUtils.parsePath(shape.getString(0)),
                shape.isNull(1) ? null : Color.parseColor(shape.getString(1)),
                shape.isNull(2) ? null : Color.parseColor(shape.getString(2)),
                (float) shape.getDouble(3)
            ));
        }
        return shapes;
    }

    @Override
    public final void onSizeChanged(int w, int h, int ow, int oh) {
        // The gradient is centred at half the width and 44% of the height. The radius is kept at
        // least 1 because RadialGradient rejects a non-positive radius, which a zero width would
        // otherwise produce.
        gradient = new RadialGradient(
            w * 0.5f,
            h * 0.44f,
            Math.max(1f, w * 0.85f),
            new int[] {0xFF27394E, 0xFF172436, color},
            null,
            Shader.TileMode.CLAMP
        );
        // The outline is in the 400-unit scene space, not pixels, so it is the same at every size.
        // reset comes first so that points are not appended to the previous outline.
        wavePath.reset();
        wavePath.moveTo(0f, 55f);
        wavePath.lineTo(70f, 31f);
        wavePath.lineTo(116f, 3f);
        wavePath.lineTo(158f, 57f);
        wavePath.lineTo(222f, 17f);
        wavePath.lineTo(280f, 45f);
        wavePath.lineTo(329f, 24f);
        wavePath.lineTo(400f, 55f);
        wavePath.lineTo(400f, 74f);
        wavePath.lineTo(0f, 74f);
        wavePath.close();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Elapsed time since construction drives every movement; for example, 2500 ms gives 2.5
        // seconds.
        float seconds = animationsEnabled ? (SystemClock.uptimeMillis() - startTime) / 1000f : 0f;
        float width = getWidth();
        float height = getHeight();

        paint.setShader(gradient);
        canvas.drawRect(0, 0, width, height, paint);
        paint.setShader(null);

        paint.setTypeface(typeface);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(24f * density);
        paint.setColor(0xFFF3F1ED);
        canvas.drawText(getResources().getString(R.string.loadingText), width / 2f, height * 0.14f, paint);

        float maxWidth = width * 0.94f;
        // The 400-unit scene is scaled to the smallest of 94% of the width, 500 dp and 61% of the
        // height. For example, a 1080x1920 screen at density 3 gives min(1015.2, 1500, 1171.2)/400
        // ≈ 2.54.
        float scale = Math.min(
            Math.min(maxWidth, 500f * density),
            height * 0.61f
        ) / 400f;
        canvas.save();
        // Centres the 400-unit scene width horizontally and places scene y=110 at 55% of the view
        // height.
        canvas.translate(width / 2f - 200f * scale, height * 0.55f - 110f * scale);
        canvas.scale(scale, scale);

        canvas.save();
        // The band scrolls left 30 units per second and wraps every 400 units; at 5 s the offset
        // is -150. Java's % keeps the sign, so the offset stays within (-400, 0].
        canvas.translate((-seconds * 30f) % 400f, 130f);
        paint.setColor(0xFF294052);
        // Four copies, from -400 to 800, keep the band covering the scene for any offset in that
        // range.
        for (int x = -400; x <= 800; x += 400) {
            canvas.save();
            canvas.translate(x, 0f);
            canvas.drawPath(wavePath, paint);
            canvas.restore();
        }
        canvas.restore();

        paint.setColor(0xFF26374A);
        canvas.drawRect(-500f, 202f, 900f, 233f, paint);
        paint.setColor(0xFF9D784C);
        // Markers 42 units long repeat every 110 units and move left 170 units per second. The mod
        // keeps the first marker's start within (-590, -480], and the loop draws markers until it
        // passes 920.
        float markerX = (-480f - ((seconds * 170f) % 110f));
        while (markerX < 920f) {
            canvas.drawRect(markerX, 222f, markerX + 42f, 224f, paint);
            markerX += 110f;
        }

        canvas.save();
        // The whole bike and rider group sways up to 7 units sideways on a slow sine.
        canvas.translate((float) Math.sin(seconds * 1.2f) * 7f, 0f);
        paint.setColor(0xAD0A121C);
        canvas.drawOval(65f, 199f, 345f, 211f, paint);
        drawWheel(canvas, 101f, seconds);
        drawWheel(canvas, 299f, seconds);
        canvas.save();
        // The bike body bobs up to 1.5 units. The rider then rocks up to 1.3 degrees around (180,
        // 128) at the same frequency but 0.37 radians behind.
        canvas.translate(0f, (float) Math.sin(seconds * 4.65f) * 1.5f);
        drawShapes(canvas, bikeShapes);
        canvas.restore();
        canvas.save();
        canvas.rotate((float) Math.sin(seconds * 4.65f - 0.37f) * 1.3f, 180f, 128f);
        drawShapes(canvas, riderShapes);
        canvas.restore();
        // Pops the sway and then the scene transform, so the subtitle is drawn in plain pixel
        // coordinates.
        canvas.restore();
        canvas.restore();

        paint.setTextSize(17f * density);
        paint.setColor(0xFFE3E9F0);
        canvas.drawText(getResources().getString(R.string.loadingTextForegroundSubtitle), width / 2f, height * 0.82f, paint);
        // Requesting the next frame only here stops the loop once animations are off or the view
        // is hidden.
        if (animationsEnabled && isShown()) {
            postInvalidateOnAnimation();
        }
    }

    /**
     * Draws one wheel centred at (x, 173) in scene units: three concentric discs, six spokes 60
     * degrees apart that spin at 735 degrees per second, and a hub. save and restore keep the spin
     * rotation from reaching the caller.
     */
    public final void drawWheel(Canvas canvas, float x, float seconds) {
        canvas.save();
        canvas.translate(x, 173f);
        paint.setColor(0xFF141E2A);
        canvas.drawCircle(0f, 0f, 33f, paint);
        paint.setColor(0xFF536477);
        canvas.drawCircle(0f, 0f, 25f, paint);
        paint.setColor(0xFF30455D);
        canvas.drawCircle(0f, 0f, 21f, paint);
        canvas.rotate(seconds * 735f);
        paint.setStrokeWidth(3f);
        paint.setColor(0xFFAEBDCA);
        for (int i = 0; i < 6; i += 1) {
            canvas.drawLine(0f, 0f, 0f, 21f, paint);
            canvas.rotate(60f);
        }
        paint.setColor(0xFFF5EEE1);
        canvas.drawCircle(0f, 0f, 5f, paint);
        canvas.restore();
    }

    public final void drawShapes(Canvas canvas, ArrayList<Shape> shapes) {
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        for (Shape shape : shapes) {
            // Fill is drawn before stroke so the outline stays on top.
            if (shape.fillColor != null) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(shape.fillColor);
                canvas.drawPath(shape.path, paint);
            }
            if (shape.strokeColor != null) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(shape.strokeWidth);
                paint.setColor(shape.strokeColor);
                canvas.drawPath(shape.path, paint);
            }
        }
        // Resets the shared paint to FILL so later plain fills are not drawn as outlines.
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * One shape of the scene; a null colour skips that pass.
     */
    public static final class Shape {
        public final Path path;
        public final Integer fillColor;
        public final Integer strokeColor;
        public final float strokeWidth;

        public Shape(Path path, Integer fillColor, Integer strokeColor, float strokeWidth) {
            this.path = path;
            this.fillColor = fillColor;
            this.strokeColor = strokeColor;
            this.strokeWidth = strokeWidth;
        }
    }
}
