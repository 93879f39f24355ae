// Stand-in for hellocharts' LineChartView (chart library, not served): draws the lines of its data, scaled to the view.
package lecho.lib.hellocharts.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import lecho.lib.hellocharts.gesture.ContainerScrollType;
import lecho.lib.hellocharts.listener.LineChartOnValueSelectListener;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;

public class LineChartView extends View {
    private LineChartData data;
    private LineChartOnValueSelectListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dp = getResources().getDisplayMetrics().density;
    private float minX, maxX, minY, maxY;

    public LineChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(10 * dp);
    }

    public void setLineChartData(LineChartData data) {
        this.data = data;
        invalidate();
    }

    public void setViewportCalculationEnabled(boolean enabled) {
    }

    public void setZoomEnabled(boolean enabled) {
    }

    public void setContainerScrollEnabled(boolean enabled, ContainerScrollType type) {
    }

    public void setOnValueTouchListener(LineChartOnValueSelectListener listener) {
        this.listener = listener;
    }

    private float x(float v) {
        return 16 * dp + (v - minX) / (maxX - minX) * (getWidth() - 32 * dp);
    }

    private float y(float v) {
        return getHeight() - 24 * dp - (v - minY) / (maxY - minY) * (getHeight() - 40 * dp);
    }

    private void bounds() {
        minX = minY = Float.MAX_VALUE;
        maxX = maxY = -Float.MAX_VALUE;
        for (Line line : data.lines) {
            for (PointValue p : line.values) {
                minX = Math.min(minX, p.getX());
                maxX = Math.max(maxX, p.getX());
                minY = Math.min(minY, p.getY());
                maxY = Math.max(maxY, p.getY());
            }
        }
        if (maxX <= minX) maxX = minX + 1;
        if (maxY <= minY) maxY = minY + 1;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (data == null) return;
        bounds();
        if (minX == Float.MAX_VALUE) return;
        for (Line line : data.lines) {
            Path path = new Path();
            for (PointValue p : line.values) {
                if (path.isEmpty()) path.moveTo(x(p.getX()), y(p.getY()));
                else path.lineTo(x(p.getX()), y(p.getY()));
            }
            paint.setColor(line.color);
            if (line.filled && !line.values.isEmpty()) {
                Path area = new Path(path);
                area.lineTo(x(line.values.get(line.values.size() - 1).getX()), y(minY));
                area.lineTo(x(line.values.get(0).getX()), y(minY));
                area.close();
                paint.setStyle(Paint.Style.FILL);
                paint.setAlpha(line.areaTransparency);
                canvas.drawPath(area, paint);
                paint.setAlpha(255);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(line.strokeWidth * dp);
            canvas.drawPath(path, paint);
        }
        if (data.axisXBottom != null) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(data.axisXBottom.textColor);
            paint.setTextAlign(Paint.Align.CENTER);
            for (AxisValue v : data.axisXBottom.values) {
                canvas.drawText(v.label, x(v.value), getHeight() - 8 * dp, paint);
            }
        }
    }

    // A tap selects the nearest point within 24dp.
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_UP || data == null || listener == null) return true;
        bounds();
        for (int i = 0; i < data.lines.size(); i++) {
            for (int j = 0; j < data.lines.get(i).values.size(); j++) {
                PointValue p = data.lines.get(i).values.get(j);
                if (Math.hypot(x(p.getX()) - event.getX(), y(p.getY()) - event.getY()) < 24 * dp) {
                    listener.onValueSelected(i, j, p);
                    return true;
                }
            }
        }
        listener.onValueDeselected();
        return true;
    }
}
