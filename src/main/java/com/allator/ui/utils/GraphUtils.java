package com.allator.ui.utils;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import com.allator.beans.Point;

import java.util.List;

/**
 * Вспомогательные функции. рассчет разных точек, расстояний и тд.
 */
public class GraphUtils {

    /**
     * Рассчитывает центр масс многоугольника.
     * @param points массив с координатами.(x,y)
     * @return точка
     */
    public static float[] getWeightCenter(float[] points) {
        // Averages the vertices, which is not the area centroid for uneven polygons. Example:
        // {0,0, 2,0, 2,2} gives (4/3, 2/3).
        double sumX = 0, sumY = 0;

        // The points are interleaved x,y, so an odd length throws on points[i + 1].
        for (int i = 0; i < points.length; i += 2) {
            sumX += points[i];
            sumY += points[i + 1];
        }

        // An empty array gives count 0, so both results are NaN.
        int count = points.length / 2;
        return new float[]{(float) sumX / count, (float) sumY / count};
    }

    /**
     * Вспомогательный метод.
     * @param textRect прямоугольник в который он заключен
     * @return 0 - горизонтальное направление текста. 1 - вертикальное направление текста.
     */
    public static int getTextDirection(Rect textRect) {
        int direction;

        // A square rectangle counts as vertical.
        if (textRect.width() > textRect.height()) {
            direction = 0;
        }
        else {
            direction = 1;
        }

        return direction;
    }

    /**
     * Рассчет размера шрифта для того чтобы он вписался в заданный элемент.
     * @param width
     * @param height
     * @param text текст
     * @param paint
     */
    public static void setTextSizeForWidthHeight(Paint paint, float width, float height, String text, int direction) {
        // Measures at a reference size of 24 and scales linearly. Example: text 100 wide at 24
        // with a width of 50 gives 12, and the smaller of the width and height results wins.
        paint.setTextSize(24f);

        Rect rect = new Rect();
        paint.getTextBounds(text, 0, text.length(), rect);

        float textHeight = 24f * height / rect.height();
        float textWidth  = 24f * width / rect.width();

        float textSize   = Math.min(textHeight, textWidth);
        paint.setTextSize(textSize);
    }

    /**
     * Рассчитывает расстояние между точками по карте.
     * @param points список точек на карте
     * @return длина маршрута
     */
    public static float calcRouteLength(List<Point> points) {
        float length = 0;

        // With fewer than two points the loop does not run and the length is 0.
        for (int i=0; i<points.size()-1; i++) {
            Point start = points.get(i);
            Point end = points.get(i+1);

            float xs = start.getX() - end.getX();
            float ys = start.getY() - end.getY();

            length += Math.sqrt(xs*xs + ys*ys);
        }

        return length;
    }
    /**
     * Рассчитывает время в пути
     * @param points список точек на карте
     * @return время в пути
     */
    public static int calcRouteTime(List<Point> points) {
        // Scales the length by a fixed factor of 9 and truncates toward zero.
        return (int) (calcRouteLength(points) * 9.0f);
    }

    public static class MPoint extends Point {

        public MPoint() {
        }

        public MPoint(float x, float y) {
            super(x, y);
        }

        /**
         * Returns a new point and leaves the input point unchanged.
         */
        public static MPoint applyMatrix(Matrix matrix, Point point) {
            float[] holderPoint = new float[]{point.getX(), point.getY()};
            matrix.mapPoints(holderPoint);

            return new MPoint(holderPoint[0], holderPoint[1]);
        }
    }
}
