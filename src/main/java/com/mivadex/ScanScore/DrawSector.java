/*
 * Draws a filled pie wedge of a circle, set by a center, a radius and start and end angles in
 * degrees, onto a canvas with the given paint. The constructor copies the center, and setPainter
 * swaps the paint used by later draw calls.
 */
package com.mivadex.ScanScore;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

public class DrawSector {
    public PointF center;
    public float radius;
    public float startAngle;
    public float endAngle;
    public Paint paint;
    public void draw(Canvas canvas)
    {
        // The drawn sweep is end minus start, wrapped once, so start 300 and end 30 draws 90
        // degrees.
        float sa = endAngle - startAngle;
        if(sa < 0)
        {
            sa += 360;
        }
         // The oval is the circle's bounding square, and useCenter true joins both arc ends to the
         // center, so the result is a wedge rather than a bare arc.
         canvas.drawArc( new RectF(center.x-radius, center.y-radius, center.x+radius, center.y+radius),
                startAngle, sa , true, paint);
    }
    public
    DrawSector(PointF Center, float Radius, float StartAngle,
               float EndAngle, Paint Paint
    )
    {

        // PointF.set copies x and y, so later changes to the caller's point do not move this
        // sector.
        center = new PointF();
        center.set(Center);
        radius = Radius;
        startAngle = StartAngle;
        endAngle = EndAngle;
        paint = Paint;
    }

    public void setPainter(Paint paint)
    {
        this.paint = paint;
    }
}
