/*
 * Follows one finger over a 3x3 grid of dots and keeps the ordered list of cells it passes, each
 * cell at most once. onTouchEvent passes each touch point through cellAt and addCell. onDraw draws
 * the dots and connecting lines from the same list. The grid fills the whole view: column c is
 * centered at (2c+1)/6 of the width and row r at (2r+1)/6 of the height. On finger up the listener
 * receives a copy, so a later clear doesn't change what it got.
 */
package droid.applock.lockpattern;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The 3x3 grid the pattern is drawn on. A finger passing near a dot adds it; lifting the finger
 * hands the drawn cells to the listener. In stealth mode the drawn path is not shown.
 */
public class TimeLockPatternView extends View {

    public interface OnPatternListener {
        void onPatternStart();

        void onPatternDetected(List<PatternCell> pattern);
    }

    public static class PatternCell {

        /**
         * There are nine shared instances, so cells compare by identity and pattern.contains works
         * without an equals override. Index i is row i/3 and column i%3, so 5 is (1,2).
         */
        private static final PatternCell cells[] = new PatternCell[9];

        static {
            for (int i = 0; i < 9; i++)
                cells[i] = new PatternCell(i / 3, i % 3);
        }

        public final int row;
        public final int column;

        private PatternCell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        public static PatternCell of(int row, int column) {
            // row and column must each be 0 to 2. Otherwise the index is out of range or lands on
            // another cell, so row 0 with column 5 gives (1,2).
            return cells[row * 3 + column];
        }

        public static PatternCell fromIndex(int index) {
            return cells[index];
        }

        @Override
        public String toString() {
            return "(" + row + "," + column + ")";
        }
    }

    private final ArrayList<PatternCell> pattern = new ArrayList<PatternCell>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnPatternListener listener;
    private boolean stealthMode;
    private boolean wrong;
    private float lastX, lastY;

    public TimeLockPatternView(Context context) {
        this(context, null);
    }

    public TimeLockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(12f);
    }

    public void setOnPatternListener(OnPatternListener listener) {
        this.listener = listener;
    }

    public void setInStealthMode(boolean stealthMode) {
        this.stealthMode = stealthMode;
        invalidate();
    }

    // Shows the drawn pattern in red until it is cleared.
    public void setWrong(boolean wrong) {
        this.wrong = wrong;
        invalidate();
    }

    public void clearPattern() {
        pattern.clear();
        wrong = false;
        invalidate();
    }

    private float centerX(int column) {
        // For a 600-pixel width, columns 0, 1 and 2 center at 100, 300 and 500.
        return getWidth() * (column * 2 + 1) / 6f;
    }

    private float centerY(int row) {
        return getHeight() * (row * 2 + 1) / 6f;
    }

    private PatternCell cellAt(float x, float y) {
        // The hit area is a square with a half-side of min/8. At 600x600 that is 75, so a touch at
        // (160,100) is 60 from cell (0,0) and selects it.
        float radius = Math.min(getWidth(), getHeight()) / 8f;
        for (int i = 0; i < 9; i++) {
            PatternCell cell = PatternCell.fromIndex(i);
            if (Math.abs(x - centerX(cell.column)) < radius && Math.abs(y - centerY(cell.row)) < radius)
                return cell;
        }
        return null;
    }

    private void addCell(PatternCell cell) {
        // null, meaning no dot was near, and cells already used are ignored, so each cell appears
        // at most once.
        if (cell == null || pattern.contains(cell))
            return;
        if (!pattern.isEmpty()) {
            // A straight stroke over a free middle dot takes that dot too.
            PatternCell last = pattern.get(pattern.size() - 1);
            // When both sums are even, the two cells have a cell at their midpoint. (0,0) to (2,2)
            // adds (1,1), and (0,0) to (0,2) adds (0,1). Neighbours such as (0,0) and (0,1) have
            // an odd sum.
            if ((last.row + cell.row) % 2 == 0 && (last.column + cell.column) % 2 == 0) {
                PatternCell middle = PatternCell.of((last.row + cell.row) / 2, (last.column + cell.column) / 2);
                if (!pattern.contains(middle))
                    pattern.add(middle);
            }
        }
        pattern.add(cell);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled view returns false, so no further events of the gesture arrive.
        if (!isEnabled())
            return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Each new touch starts a fresh pattern and clears the red state.
                clearPattern();
                if (listener != null)
                    listener.onPatternStart();
                // The first point is added as a move.
            case MotionEvent.ACTION_MOVE:
                // Batched historical points are checked too, so a fast swipe doesn't skip a dot
                // between two move events.
                for (int i = 0; i < event.getHistorySize(); i++)
                    addCell(cellAt(event.getHistoricalX(i), event.getHistoricalY(i)));
                addCell(cellAt(event.getX(), event.getY()));
                lastX = event.getX();
                lastY = event.getY();
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                addCell(cellAt(event.getX(), event.getY()));
                // -1 marks that no finger is down, so onDraw leaves out the trailing line.
                lastX = -1;
                invalidate();
                // A touch that never came near a dot is not reported.
                if (!pattern.isEmpty() && listener != null)
                    listener.onPatternDetected(new ArrayList<PatternCell>(pattern));
                return true;
        }
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Dots have radius min/30, and selected dots are drawn at twice that. At 600 pixels that
        // is 20 against 40.
        float radius = Math.min(getWidth(), getHeight()) / 30f;
        boolean showPath = !stealthMode;
        paint.setColor(wrong ? Color.RED : Color.WHITE);
        for (int i = 0; i < 9; i++) {
            PatternCell cell = PatternCell.fromIndex(i);
            // In stealth mode no dot is enlarged and no line is drawn, but a wrong pattern still
            // turns every dot red.
            boolean selected = showPath && pattern.contains(cell);
            canvas.drawCircle(centerX(cell.column), centerY(cell.row), selected ? radius * 2 : radius, paint);
        }
        if (!showPath)
            return;
        for (int i = 1; i < pattern.size(); i++) {
            PatternCell from = pattern.get(i - 1), to = pattern.get(i);
            canvas.drawLine(centerX(from.column), centerY(from.row), centerX(to.column), centerY(to.row), paint);
        }
        // The trailing line to the finger is drawn only while a finger is down and the pattern
        // isn't marked wrong.
        if (!pattern.isEmpty() && lastX >= 0 && !wrong) {
            PatternCell last = pattern.get(pattern.size() - 1);
            canvas.drawLine(centerX(last.column), centerY(last.row), lastX, lastY, paint);
        }
    }
}
