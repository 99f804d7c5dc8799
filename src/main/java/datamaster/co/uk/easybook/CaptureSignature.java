/*
 * Collects a signature and a typed name, and stores both in the current job when OK is pressed.
 * The pad view draws each touch stroke as a path for display. At the same time it marks the cells
 * the stroke crosses on a fixed 120 by 40 grid. On OK, that grid becomes 40 strings of 120
 * characters, and DMSIGNATURE with OK is broadcast to this package's receivers; any other button
 * just closes the screen.
 */
package datamaster.co.uk.easybook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;

/**
 * The customer signs on a drawing pad and types a name. OK puts the signature into the job, one
 * text row of '0' and '1' per pixel row of the pad's grid, and broadcasts DMSIGNATURE OK.
 */
public class CaptureSignature extends Activity {

    static final int SIG_WIDTH = 120, SIG_HEIGHT = 40;

    private SignaturePad Pad;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.signature);
        Pad = new SignaturePad(this);
        ((FrameLayout) findViewById(R.id.sigPad)).addView(Pad);
    }

    public void cmdClick(View v) {
        if (v.getId() == R.id.sigOK) {
            ClsJob job = ((APPEasybook) getApplicationContext()).GetJob();
            job.SigData = Pad.Rows();
            // SigDataSize is the number of rows and SigDataWidth the number of characters per row.
            job.SigDataSize = SIG_HEIGHT;
            job.SigDataWidth = SIG_WIDTH;
            job.SigName = ((EditText) findViewById(R.id.sigName)).getText().toString();
            Intent done = new Intent("DMSIGNATURE");
            done.setPackage(getPackageName());
            done.putExtra("Datamaster.co.uk.Pack", "OK");
            sendBroadcast(done);
        }
        // Runs for every button, so any button other than OK leaves the job unchanged.
        finish();
    }

    /** Draws the strokes and keeps them on a SIG_WIDTH x SIG_HEIGHT grid. */
    static class SignaturePad extends View {
        /**
         * Indexed [row][column]. Cells set by Mark stay set for the life of the pad.
         */
        private final boolean[][] Grid = new boolean[SIG_HEIGHT][SIG_WIDTH];
        private final Path Strokes = new Path();
        private final Paint Ink = new Paint();
        private float LastX, LastY;

        SignaturePad(Context context) {
            super(context);
            Ink.setColor(Color.BLACK);
            Ink.setStyle(Paint.Style.STROKE);
            Ink.setStrokeWidth(4);
            Ink.setAntiAlias(true);
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            float x = e.getX(), y = e.getY();
            // A touch-down marks the single cell under the finger. Later moves and the lift join
            // the previous point to the new one, both in the drawn path and on the grid.
            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                Strokes.moveTo(x, y);
                Mark(x, y, x, y);
            } else if (e.getAction() == MotionEvent.ACTION_MOVE || e.getAction() == MotionEvent.ACTION_UP) {
                Strokes.lineTo(x, y);
                Mark(LastX, LastY, x, y);
            }
            // The last point is kept for every action, so the next move continues from it.
            LastX = x;
            LastY = y;
            invalidate();
            // Returning true keeps the moves coming after the down event.
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawPath(Strokes, Ink);
        }

        /** Marks the grid cells on the line between two points of the view. */
        private void Mark(float x0, float y0, float x1, float y1) {
            // Pixel-to-cell scale; Math.max guards against a zero size before layout. For example,
            // a 600 by 200 view gives 0.2 on both axes.
            float sx = (float) SIG_WIDTH / Math.max(1, getWidth());
            float sy = (float) SIG_HEIGHT / Math.max(1, getHeight());
            // Takes one sample per cell along the longer axis, plus one, so fast strokes leave no
            // gaps; the +1 also keeps steps above zero when both points are equal. From (0,0) to
            // (100,50) on that view, max(20, 10) + 1 gives 21 steps, so 22 samples.
            int steps = (int) Math.max(Math.abs(x1 - x0) * sx, Math.abs(y1 - y0) * sy) + 1;
            for (int i = 0; i <= steps; i++) {
                int gx = (int) ((x0 + (x1 - x0) * i / steps) * sx);
                int gy = (int) ((y0 + (y1 - y0) * i / steps) * sy);
                // Points dragged outside the view are dropped rather than clamped to the edge.
                if (gx >= 0 && gx < SIG_WIDTH && gy >= 0 && gy < SIG_HEIGHT) Grid[gy][gx] = true;
            }
        }

        String[] Rows() {
            String[] rows = new String[SIG_HEIGHT];
            for (int y = 0; y < SIG_HEIGHT; y++) {
                StringBuilder row = new StringBuilder(SIG_WIDTH);
                // For example, a row where only column 2 is marked reads 001 followed by 117
                // zeros.
                for (int x = 0; x < SIG_WIDTH; x++) row.append(Grid[y][x] ? '1' : '0');
                rows[y] = row.toString();
            }
            return rows;
        }
    }
}
