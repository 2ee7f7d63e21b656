/*
 * Shows a small, half-transparent round icon as its own overlay window; a tap toggles an owner
 * window, and the icon can be dragged. The icon is added to the WindowManager on the first show
 * and removed on dismiss, and detached records which of these states it is in. hide and dismiss
 * also pass down to the owner, while show does not. Touch handling moves the window by updating
 * layoutParams and turns each finger lift into a click.
 */
package com.valretix.ads.checker.window;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

public class FloatButton extends BaseFloatWindow implements View.OnClickListener, View.OnTouchListener {

    /**
     * True until show adds the icon, and true again after dismiss removes it; guards addView,
     * removeView and updateViewLayout.
     */
    private boolean detached = true;
    private BaseFloatWindow owner;
    private ImageView icon;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    /**
     * Last window offset. With END gravity, x is measured from the right edge; with
     * CENTER_VERTICAL, y is measured from the vertical centre.
     */
    private int posX;
    private int posY;
    private float touchDownX;
    private float touchDownY;

    @SuppressLint("ClickableViewAccessibility")
    public FloatButton(Context context, BaseFloatWindow owner) {
        this.owner = owner;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        // 窗口布局参数
        layoutParams = new WindowManager.LayoutParams();
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.END;
        // Not focusable, so key input stays with the app below; not touch modal, so touches
        // outside the icon pass through; no layout limits, so the window may extend past the
        // screen edges.
        layoutParams.flags =
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        // From Android O, overlay windows must use TYPE_APPLICATION_OVERLAY; earlier versions use
        // TYPE_TOAST.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        }

        // 悬浮按钮主体控件
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        icon = new ImageView(context);
        icon.setLayoutParams(params);
        icon.setAlpha(0.5f);
        icon.setImageBitmap(createIcon());
        icon.setOnClickListener(this);
        icon.setClickable(true);
        icon.setOnTouchListener(this);
    }

    /**
     * Ignored while detached, since updateViewLayout needs a view that is already added to the
     * WindowManager.
     */
    private void moveTo(int x, int y) {
        if (detached) {
            return;
        }
        this.posX = x;
        this.posY = y;
        layoutParams.x = x;
        layoutParams.y = y;
        windowManager.updateViewLayout(icon, layoutParams);
    }

    private static final String LABEL_TEXT = "验";

    /**
     * Draws a 72 by 72 bitmap: a black circle at alpha 50 with radius 36, centred at (36, 36), and
     * the label in white bold at size 36. The label's left edge is 36 minus half its width. Its
     * baseline is 36 plus half of descent minus ascent, less the font's bottom metric.
     */
    private Bitmap createIcon() {
        // paint
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        paint.setTextSize(36);
        paint.setTypeface(Typeface.DEFAULT_BOLD);

        // 控制文字的中心位置
        Rect bounds = new Rect();
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        paint.getTextBounds(LABEL_TEXT, 0, 1, bounds);
        float textWidth = paint.measureText(LABEL_TEXT);
        float textHeight = fontMetrics.descent - fontMetrics.ascent;
        float baseLine = fontMetrics.bottom;

        // 灰色背景
        Paint backPaint = new Paint();
        backPaint.setAntiAlias(true);
        backPaint.setColor(Color.BLACK);
        backPaint.setAlpha(50);
        final int padding = 36;
        final int size = padding * 2;

        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawCircle(padding, padding, padding, backPaint);
        canvas.drawText(
                LABEL_TEXT, padding - textWidth / 2, padding + textHeight / 2 - baseLine, paint);
        return bitmap;
    }

    @Override
    public boolean isShowing() {
        // Requires the icon to be attached and visible; hide leaves the window attached but
        // invisible.
        return !detached && icon.getVisibility() == View.VISIBLE;
    }

    @Override
    public void show() {
        super.show();
        if (detached) {
            windowManager.addView(icon, layoutParams);
            detached = false;
        }
        icon.setVisibility(View.VISIBLE);
    }

    @Override
    public void hide() {
        super.hide();
        icon.setVisibility(View.INVISIBLE);
        owner.hide();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        owner.dismiss();
        if (!detached) {
            detached = true;
            windowManager.removeView(icon);
        }
    }

    @Override
    public void onClick(View v) {
        Log.d("ValretixAds", "float button on clicked: " + owner.isShowing());
        if (owner.isShowing()) {
            owner.hide();
        } else {
            owner.show();
            icon.bringToFront();
        }
    }

    /**
     * Returning true consumes every event, so the icon's normal click handling never runs and
     * ACTION_UP calls performClick instead.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - touchDownX;
                float dy = event.getRawY() - touchDownY;
                // dx is subtracted because x counts from the right edge: dragging 10 px right from
                // x = 0 gives x = -10, which moves the icon right. There is no break, so control
                // falls into ACTION_DOWN and resets the start point, making each move relative to
                // the previous event.
                moveTo((int) (posX - dx), (int) (posY + dy));
                // 移动后更新触摸起点

            case MotionEvent.ACTION_DOWN:
                touchDownX = event.getRawX();
                touchDownY = event.getRawY();
                break;

            case MotionEvent.ACTION_UP:
                v.performClick();
                break;
        }
        return true;
    }
}
