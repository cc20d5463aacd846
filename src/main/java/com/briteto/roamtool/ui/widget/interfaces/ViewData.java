package com.briteto.roamtool.ui.widget.interfaces;

/**
 * Size, edges, zoom step and alpha of a removable widget, kept current by the widget while it is
 * laid out, dragged or zoomed. The edges are public because the drag listener reads them directly.
 */
public class ViewData {
    public int left, top, right, bottom;
    private int width, height;
    private int zoomMultiple;
    /**
     * 1 is opaque; the zoom dialog seeds its seek bar from it.
     */
    private float alpha = 1f;

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getLeft() {
        return left;
    }

    public int getTop() {
        return top;
    }

    public void setViewData(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public int getZoomMultiple() {
        return zoomMultiple;
    }

    public void setZoomMultiple(int zoomMultiple) {
        this.zoomMultiple = zoomMultiple;
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }
}
