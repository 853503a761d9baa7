/*
 * Draws the 3x3 pattern grid and turns a touch stroke into an ordered list of cells. Touch events
 * fill pattern and the matching selected flags through hitCell and addCell. onDraw paints the
 * stroke and the dots from that state, using the cell sizes worked out in onSizeChanged. The
 * listener gets copies of the list at the stroke's start and end. The drawn pattern then stays
 * until clearPattern, resetPattern or the next touch. patternToString and stringToPattern convert
 * between cells and the stored digit string.
 */
package com.evlavio.applock.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.vellelix.cleanmyphone.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3x3 grid of dots the user connects with one stroke. The finished stroke goes to the
 * OnPatternListener as a list of cells; its string form (one digit row * 3 + column per cell)
 * is what the app stores as "lock_key".
 */
public class LockPatternView extends View {

    /**
     * One dot of the grid. There is one instance per position, so two patterns compare equal
     * when they visit the same dots in the same order.
     */
    public static final class Cell {
        /**
         * Built once in the static block; of returns these shared instances, and a row or column
         * outside 0-2 throws an ArrayIndexOutOfBoundsException.
         */
        private static final Cell[][] CELLS = new Cell[3][3];

        static {
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3; j++) {
                    CELLS[i][j] = new Cell(i, j);
                }
            }
        }

        private final int row;
        private final int column;

        private Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        public static Cell of(int row, int column) {
            return CELLS[row][column];
        }

        public int getRow() {
            return row;
        }

        public int getColumn() {
            return column;
        }
    }

    /** How the drawn pattern is shown. */
    public enum DisplayMode {
        /** Normal colour while drawing and after a good pattern. */
        Correct,
        /** Error colour after a wrong pattern. */
        Wrong
    }

    /** Told of the stroke's progress. */
    public interface OnPatternListener {
        /** The first dot was touched; the pattern holds it. */
        void onPatternStart(List<Cell> pattern);

        /** The drawn pattern was removed (clearPattern). */
        void onPatternCleared();

        /** The finger was lifted after touching at least one dot. */
        void onPatternComplete(List<Cell> pattern);

        /** The view is back to its normal state (resetPattern). */
        void onPatternReset();
    }

    /**
     * Cells of the current stroke in order, at most nine since each dot is added once.
     */
    private final ArrayList<Cell> pattern = new ArrayList<>(9);
    /**
     * selected[row][column] is true for each cell in pattern; addCell uses it to skip repeats and
     * onDraw uses it to colour the dots.
     */
    private final boolean[][] selected = new boolean[3][3];
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    private OnPatternListener listener;
    private DisplayMode displayMode = DisplayMode.Correct;
    private boolean isUnLock;
    /**
     * True between a touch down and its up or cancel; while true, the drawn stroke also runs on to
     * the finger.
     */
    private boolean inProgress;
    /**
     * Last finger position, used as the end of the live line in onDraw.
     */
    private float touchX = -1;
    private float touchY = -1;
    /**
     * A third of the view's inner width and height, set in onSizeChanged; zero until the first
     * layout, and hitCell finds nothing while it is zero.
     */
    private float cellWidth;
    private float cellHeight;

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        circlePaint.setStyle(Paint.Style.STROKE);
        // Widths are in dp: 2 dp rings and a 4 dp stroke, scaled by the screen density.
        circlePaint.setStrokeWidth(2 * density);
        dotPaint.setStyle(Paint.Style.FILL);
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStrokeWidth(4 * density);
        pathPaint.setStrokeCap(Paint.Cap.ROUND);
        pathPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setOnPatternListener(OnPatternListener listener) {
        this.listener = listener;
    }

    /**
     * @param isUnLock true on the lock screen (light lines over the dark blurred background),
     *                 false on the set-up screen
     */
    public void setIsUnLock(boolean isUnLock) {
        this.isUnLock = isUnLock;
        invalidate();
    }

    public void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
        invalidate();
    }

    /** Removes the drawn pattern. */
    public void clearPattern() {
        // Unlike clearCells, this also tells the listener.
        clearCells();
        if (listener != null) {
            listener.onPatternCleared();
        }
    }

    /** Shows the normal colour again and stops any stroke in progress. */
    public void resetPattern() {
        displayMode = DisplayMode.Correct;
        inProgress = false;
        invalidate();
        if (listener != null) {
            listener.onPatternReset();
        }
    }

    /**
     * Empties the stroke without telling the listener; a new touch uses it, so only clearPattern
     * and a cancel report a clear.
     */
    private void clearCells() {
        pattern.clear();
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                selected[i][j] = false;
            }
        }
        inProgress = false;
        invalidate();
    }

    /** The cells of a string made by patternToString; an empty string gives an empty pattern. */
    public static List<Cell> stringToPattern(String string) {
        // Digit d gives row d / 3 and column d % 3; for example, "48" gives the centre and then
        // the bottom right.
        List<Cell> result = new ArrayList<>();
        for (int i = 0; i < string.length(); i++) {
            int index = string.charAt(i) - '0';
            result.add(Cell.of(index / 3, index % 3));
        }
        return result;
    }

    /** One digit (row * 3 + column) per cell, in drawing order: the top row is "012". */
    public static String patternToString(List<Cell> pattern) {
        StringBuilder sb = new StringBuilder(pattern.size());
        for (Cell cell : pattern) {
            // Example: (0,2) gives 2 and (2,0) gives 6.
            sb.append(cell.getRow() * 3 + cell.getColumn());
        }
        return sb.toString();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 240 dp is the wished size; resolveSize keeps it within the parent's limits, and an exact
        // spec replaces it.
        int preferred = (int) (240 * getResources().getDisplayMetrics().density);
        int width = resolveSize(preferred, widthMeasureSpec);
        int height = resolveSize(preferred, heightMeasureSpec);
        // Square: the smaller side wins.
        int side = Math.min(width, height);
        setMeasuredDimension(side, side);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Padding is taken off before dividing, so the grid sits inside it; for example, a 300 px
        // view with 30 px padding on each side has 80 px cells.
        cellWidth = (w - getPaddingLeft() - getPaddingRight()) / 3f;
        cellHeight = (h - getPaddingTop() - getPaddingBottom()) / 3f;
    }

    private float centerX(int column) {
        return getPaddingLeft() + column * cellWidth + cellWidth / 2f;
    }

    private float centerY(int row) {
        return getPaddingTop() + row * cellHeight + cellHeight / 2f;
    }

    /** The cell whose touch area (most of the cell around its dot) holds the point, or null. */
    private Cell hitCell(float x, float y) {
        if (cellWidth <= 0 || cellHeight <= 0) {
            return null;
        }
        // The touch circle's radius is 35% of the smaller cell side: 28 px for 80 px cells. That
        // is under half a cell, so the circles never overlap and at most one cell matches.
        float radius = Math.min(cellWidth, cellHeight) * 0.35f;
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                float dx = x - centerX(j);
                float dy = y - centerY(i);
                if (dx * dx + dy * dy <= radius * radius) {
                    return Cell.of(i, j);
                }
            }
        }
        return null;
    }

    /** Adds the cell, and first a dot the stroke jumped over on a straight line. */
    private void addCell(Cell cell) {
        // A dot already in the stroke is never added again.
        if (selected[cell.getRow()][cell.getColumn()]) {
            return;
        }
        if (!pattern.isEmpty()) {
            Cell last = pattern.get(pattern.size() - 1);
            int dRow = cell.getRow() - last.getRow();
            int dColumn = cell.getColumn() - last.getColumn();
            // Both differences even means a gap of two along a row, column or diagonal. For
            // example, from (0,0) to (2,2) the middle (1,1) is added first unless already chosen.
            // Both differences being zero is ruled out by the check above. Moves such as (0,0) to
            // (1,2) have an odd difference and add nothing between.
            if (dRow % 2 == 0 && dColumn % 2 == 0) {
                Cell middle = Cell.of(last.getRow() + dRow / 2, last.getColumn() + dColumn / 2);
                if (!selected[middle.getRow()][middle.getColumn()]) {
                    selected[middle.getRow()][middle.getColumn()] = true;
                    pattern.add(middle);
                }
            }
        }
        selected[cell.getRow()][cell.getColumn()] = true;
        pattern.add(cell);
        // The start is reported when the first cell arrives, which may be after the down event if
        // the finger lands between dots.
        if (pattern.size() == 1 && listener != null) {
            listener.onPatternStart(new ArrayList<>(pattern));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                if (getParent() != null) {
                    // Stops a scrolling parent from taking over the stroke.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // A new stroke always replaces the old one, even one shown as Wrong.
                clearCells();
                displayMode = DisplayMode.Correct;
                inProgress = true;
                touchX = x;
                touchY = y;
                Cell cell = hitCell(x, y);
                if (cell != null) {
                    addCell(cell);
                }
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                if (!inProgress) {
                    return true;
                }
                // Points batched since the last event are checked too, so a fast swipe does not
                // skip a dot.
                int count = event.getHistorySize();
                for (int i = 0; i < count; i++) {
                    Cell cell = hitCell(event.getHistoricalX(i), event.getHistoricalY(i));
                    if (cell != null) {
                        addCell(cell);
                    }
                }
                Cell cell = hitCell(x, y);
                if (cell != null) {
                    addCell(cell);
                }
                touchX = x;
                touchY = y;
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_UP: {
                if (!inProgress) {
                    return true;
                }
                inProgress = false;
                invalidate();
                // A stroke that touched no dot is not reported; a reported pattern stays on screen
                // until cleared.
                if (!pattern.isEmpty() && listener != null) {
                    listener.onPatternComplete(new ArrayList<>(pattern));
                }
                return true;
            }
            case MotionEvent.ACTION_CANCEL: {
                if (inProgress) {
                    // A cancelled stroke is wiped and reported through onPatternCleared, never as
                    // complete.
                    clearPattern();
                }
                return true;
            }
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The Wrong colour overrides the active colour on both screens; idle dots keep their own
        // colour.
        int idleColor = getResources().getColor(isUnLock
                ? R.color.applock_pattern_idle_unlock : R.color.applock_pattern_idle_setup);
        int activeColor;
        if (displayMode == DisplayMode.Wrong) {
            activeColor = getResources().getColor(R.color.applock_pattern_wrong);
        } else {
            activeColor = getResources().getColor(isUnLock
                    ? R.color.applock_pattern_active_unlock : R.color.applock_pattern_active_setup);
        }
        float size = Math.min(cellWidth, cellHeight);
        // The ring is 30% and the dot 8% of the smaller cell side; a chosen dot is drawn at twice
        // that size.
        float circleRadius = size * 0.3f;
        float dotRadius = size * 0.08f;

        // The stroke: through the chosen dots, then to the finger while drawing.
        if (!pattern.isEmpty()) {
            // One Path is rewound and reused on each draw.
            path.rewind();
            for (int i = 0; i < pattern.size(); i++) {
                Cell cell = pattern.get(i);
                float cx = centerX(cell.getColumn());
                float cy = centerY(cell.getRow());
                if (i == 0) {
                    path.moveTo(cx, cy);
                } else {
                    path.lineTo(cx, cy);
                }
            }
            if (inProgress) {
                path.lineTo(touchX, touchY);
            }
            pathPaint.setColor(activeColor);
            // setColor also replaces the alpha, so the translucency must be set after it.
            pathPaint.setAlpha(160);
            canvas.drawPath(path, pathPaint);
        }

        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                float cx = centerX(j);
                float cy = centerY(i);
                boolean on = selected[i][j];
                circlePaint.setColor(on ? activeColor : idleColor);
                canvas.drawCircle(cx, cy, circleRadius, circlePaint);
                dotPaint.setColor(on ? activeColor : idleColor);
                canvas.drawCircle(cx, cy, on ? dotRadius * 2 : dotRadius, dotPaint);
            }
        }
    }
}
