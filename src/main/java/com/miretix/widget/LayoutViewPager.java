/*
 * Endless carousel. The adapter reports a very large virtual page count and maps each virtual
 * position to a real item index with modulo. Paging starts near the middle, so the user can swipe
 * both ways for a long time. Item views come from the listener, neighbour pages can show at the
 * sides with scaling, and the pager's height follows the current page. Call load() first, since it
 * supplies the listener, the item count and the adapter that the other methods use.
 */
package com.miretix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class LayoutViewPager extends ViewPager {
    private PagerItemAdapter adapter;
    private OnLayoutViewPagerListener listener;
    /**
     * Virtual page count. Real indices repeat every itemCount pages within it.
     */
    private int virtualCount = 1000000;
    private int itemCount = 0;
    private int currentPosition = 0;
    private float sideScale;

    public interface OnLayoutViewPagerListener {
        View getItemView(int itemIndex);
        void onPageSelected(View itemView, int realPosition);
    }

    public LayoutViewPager(Context context) {
        super(context);
        init();
    }

    public LayoutViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void load(int count, OnLayoutViewPagerListener listener) {
        // Side pages extend past the pager's own bounds, so the parent must not clip children. The
        // parent is cast to a ViewGroup.
        ViewGroup parent = (ViewGroup) getParent();
        parent.setClipChildren(false);
        parent.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // With these values the pager is 80% of the screen width, wraps its content height and has
        // 20 px between pages. A minimum scale of 1.0 means max(1.0, factor) is always 1, so pages
        // never shrink.
        setShowBothSidesPart(0.8f, 0, 1.0f, 20);

        itemCount = count;
        this.listener = listener;
        setOffscreenPageLimit(3);
        adapter = new PagerItemAdapter();
        setAdapter(adapter);
        // Starts on a multiple of itemCount near the middle, so the first page is real item 0.
        // With 3 items, 500000 - (500000 % 3 = 2) = 499998, and 499998 % 3 = 0. A count of 0 uses
        // 1 to avoid division by zero.
        currentPosition = (virtualCount / 2) - ((virtualCount / 2) % ((itemCount != 0) ? itemCount : 1));
        setCurrentItem(currentPosition);
    }

    public void notifyDataChanges(int size) {
        if (size == 0) {
            itemCount = 0;
            removeAllViews();
            adapter.notifyDataSetChanged();
        } else {
            itemCount = size;
            setOffscreenPageLimit(3);
            adapter.notifyDataSetChanged();
            // Reselects the last stored virtual position, so the user stays on the same place in
            // the loop.
            setCurrentItem(currentPosition);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = 0;
        // Measures the current page with unlimited height, then forces the pager to exactly that
        // height. Before any page is primary, the height is 0.
        View view = adapter.getPrimaryView();
        if (view != null) {
            view.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            height = view.getMeasuredHeight();
        }
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    /**
     * Disables the target view from the first move of a drag until the finger lifts. Returning
     * false lets the pager still handle the touch.
     */
    public void requestDisallowInterceptTouchEvent(final View target) {
        setOnTouchListener(new OnTouchListener() {
            private boolean scrolling;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        if (!scrolling) {
                            target.setEnabled(false);
                            scrolling = true;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        target.setEnabled(true);
                        scrolling = false;
                        break;
                }
                return false;
            }
        });
    }

    /**
     * rangeScale is a fraction of screen width, for example 1080 px × 0.8 = 864 px. A heightScale
     * of 0 means wrap content; otherwise height = width × heightScale, so 0.5 gives 432 px.
     * smallScale is the least scale for side pages, and 0 means 0.85.
     */
    public void setShowBothSidesPart(float rangeScale, float heightScale, float smallScale, int pageMargin) {
        this.sideScale = smallScale;
        int width = (int) (getResources().getDisplayMetrics().widthPixels * rangeScale);
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(width, heightScale != 0 ? (int) (width * heightScale) : ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            params.width = width;
            params.height = heightScale != 0 ? (int) (width * heightScale) : ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        setLayoutParams(params);
        setPageMargin(pageMargin);
        setPageTransformer(true, new PageScaleTransformer());
    }

    private class PageScaleTransformer implements ViewPager.PageTransformer {

        @Override
        public void transformPage(View page, float position) {
            // position is 0 for the centred page and ±1 for a page one step away. At 0.1 the
            // factor is 0.9, but at 0.5 it is 0.5 and is raised to the 0.85 floor. Every branch
            // below applies the same scale.
            float scaleFactor = 1 - Math.abs(position);
            float scale = Math.max(sideScale == 0 ? 0.85f : sideScale, scaleFactor);

            if (position < -1) {
                page.setScaleX(scale);
                page.setScaleY(scale);
            } else if (position < 0) {
                page.setScaleX(scale);
                page.setScaleY(scale);
            } else if (position >= 0 && position < 1) {
                page.setScaleX(scale);
                page.setScaleY(scale);
            } else if (position >= 1) {
                page.setScaleX(scale);
                page.setScaleY(scale);
            }
        }
    }

    private void init() {
        addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Stored so notifyDataChanges() can return to this page.
                currentPosition = position;
                // Modulo turns the virtual page into the real item index passed to the listener.
                int realPosition = position % itemCount;
                listener.onPageSelected(adapter.getPrimaryView(), realPosition);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        setPageTransformer(true, new PageScaleTransformer());
    }

    private class PagerItemAdapter extends PagerAdapter {
        private View primaryView;

        public View getPrimaryView() {
            return primaryView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            // No items gives no pages; otherwise the full virtual range.
            return itemCount == 0 ? 0 : virtualCount;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            int realPosition = position % itemCount;
            // Up to seven pages can be live with an offscreen limit of 3. The listener must return
            // a view with no parent, or addView throws.
            View item = listener.getItemView(realPosition);
            container.addView(item);
            return item;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // Records the current page for onMeasure and onPageSelected.
            primaryView = (View) object;
        }

        @Override
        public int getItemPosition(Object object) {
            // Makes each notifyDataSetChanged destroy and rebuild every page, so all views are
            // fetched again from the listener.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is its own view.
            return view == object;
        }
    }
}
