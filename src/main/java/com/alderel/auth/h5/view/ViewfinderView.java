/*
 * init fixes the frame side from the display size, and drawViewfinder only asks for a redraw.
 * onDraw works out the frame from that side and the view's own size. Each draw paints four dimming
 * bands, then a thin white outline, then eight blue bars forming L-shaped corners. All three use
 * one Paint, so its style and colour are set again before each.
 */
package com.alderel.auth.h5.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * The scan frame drawn over the camera preview: the outside dimmed, a square frame with its
 * corners marked in the middle.
 */
public class ViewfinderView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int frameSide;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The frame takes two thirds of the screen's shorter side.
     */
    public void init(Activity activity) {
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        // Integer math: a 1080×2340 display gives 1080*2/3 = 720 pixels.
        frameSide = Math.min(width, height) * 2 / 3;
    }

    public void drawViewfinder() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Before init, frameSide is 0 and two thirds of the view's shorter side is used. After
        // init the side is capped at the view's shorter side, so a view smaller than the display
        // still fits the frame.
        int side = frameSide > 0 ? Math.min(frameSide, Math.min(getWidth(), getHeight())) : Math.min(getWidth(), getHeight()) * 2 / 3;
        int left = (getWidth() - side) / 2;
        int top = (getHeight() - side) / 2;
        Rect frame = new Rect(left, top, left + side, top + side);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x99000000);
        // The top and bottom bands span the full width and the side bands only the frame's height,
        // so no area is dimmed twice.
        canvas.drawRect(0, 0, getWidth(), frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
        canvas.drawRect(frame.right, frame.top, getWidth(), frame.bottom, paint);
        canvas.drawRect(0, frame.bottom, getWidth(), getHeight(), paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setColor(Color.WHITE);
        canvas.drawRect(frame, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF1E88E5);
        // Each corner is two 8-pixel-thick bars a tenth of the side long: 72 pixels for a 720
        // side.
        int corner = side / 10;
        int thick = 8;
        canvas.drawRect(frame.left, frame.top, frame.left + corner, frame.top + thick, paint);
        canvas.drawRect(frame.left, frame.top, frame.left + thick, frame.top + corner, paint);
        canvas.drawRect(frame.right - corner, frame.top, frame.right, frame.top + thick, paint);
        canvas.drawRect(frame.right - thick, frame.top, frame.right, frame.top + corner, paint);
        canvas.drawRect(frame.left, frame.bottom - thick, frame.left + corner, frame.bottom, paint);
        canvas.drawRect(frame.left, frame.bottom - corner, frame.left + thick, frame.bottom, paint);
        canvas.drawRect(frame.right - corner, frame.bottom - thick, frame.right, frame.bottom, paint);
        canvas.drawRect(frame.right - thick, frame.bottom - corner, frame.right, frame.bottom, paint);
    }
}
