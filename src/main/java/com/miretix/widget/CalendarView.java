/*
 * A month calendar drawn as a seven-column grid whose first row holds the week titles, followed by
 * leading cells from the previous month, the days of the month, and trailing cells from the next
 * month that pad the grid to full rows. The constructor reads colours and backgrounds from XML,
 * then init() loads the current month. setMonth() switches to another month and setSignData()
 * marks days; both refresh the adapter, which rebuilds every cell from daysInMonth, firstWeekday
 * and signDays. Taps on a day of the month reach the listener as a 1-based day number.
 */
package com.miretix.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.miretix.adapter.BaseAdap;
import com.miretix.library.R;

import java.util.Calendar;
import java.util.List;

/**
 * @description : 日历View
 */
public class CalendarView extends GridView {

    private final Context context;
    private DayAdapter adapter;
    // 自定义添加的数组
    private String[] weekTitles = {"日", "一", "二", "三", "四", "五", "六"};
    private int daysInMonth;// 一个月的天数
    /**
     * Ranges from 1 (Sunday) to 7 (Saturday), as returned by Calendar.DAY_OF_WEEK.
     */
    private int firstWeekday; // 当月1号是星期几
    private Calendar monthStart = Calendar.getInstance(); // 当前显示的月份
    private OnCalendarViewListener listener;
    /**
     * Holds the day numbers (1-based) to draw with the selected colour and background; null means
     * no day is marked.
     */
    private List signDays;
    private final int defaultTextColor;
    private final int selectedTextColor;
    private final int disabledTextColor;
    private final int defaultBackground;
    private final int selectedBackground;
    private final int disabledBackground;
    private final int weekTitleColor;

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CalendarView);
        weekTitleColor = typedArray.getColor(R.styleable.CalendarView_weekTitleColor, ContextCompat.getColor(context, R.color.water_blue));
        defaultTextColor = typedArray.getColor(R.styleable.CalendarView_calendarDefColor, ContextCompat.getColor(context, R.color.text_def_gray));
        selectedTextColor = typedArray.getColor(R.styleable.CalendarView_calendarSelColor, ContextCompat.getColor(context, R.color.water_blue));
        disabledTextColor = typedArray.getColor(R.styleable.CalendarView_disSignColor, ContextCompat.getColor(context, R.color.textGrayColor));
        // Backgrounds are kept as resource ids, not colours, because bindHolder applies them with
        // setBackgroundResource.
        defaultBackground = typedArray.getResourceId(R.styleable.CalendarView_calendarDefBg, android.R.color.transparent);
        selectedBackground = typedArray.getResourceId(R.styleable.CalendarView_calendarSelBg, android.R.color.transparent);
        disabledBackground = typedArray.getResourceId(R.styleable.CalendarView_disSignBg, android.R.color.transparent);
        typedArray.recycle();
        init();
    }

    /**
     * 获取这个月的第一天是星期几
     *
     * @return 返回星期几
     */
    public int getCurrentMonthFirstDayForWeek() {
        // Uses the current system date, so the result is the weekday of the 1st of this month.
        Calendar cal = Calendar.getInstance();
        //得到日历对象
        cal.set(Calendar.DATE, 1);
        //设置本月的第一天
        // 一周的第一天其实是日(那么第一天应该是日)
        return cal.get(Calendar.DAY_OF_WEEK);
    }

    /**
     * 获取当前月的天数
     *
     * @return 返回 这个月应该有多少天数
     */
    public int getCurrentMonthForDay() {
        // roll changes only the date field and wraps within the month, so going back one day from
        // the 1st gives the last day, which equals the day count; for a 28-day February, 1 rolls
        // to 28.
        Calendar cal = Calendar.getInstance();
        //得到日历对象
        cal.set(Calendar.DATE, 1);
        //设置本月的第一天
        cal.roll(Calendar.DATE, -1);
        return cal.get(Calendar.DATE);
    }

    /**
     * 获取今年指定月的天数
     *
     * @param month 月
     * @return 该月的天数
     */
    public int getMonthForDay(int month) {
        // month is 1-based and the year is the current one; month 2 sets Calendar.MONTH to 1
        // before rolling from the 1st back to the month's last day.
        Calendar cal = Calendar.getInstance();
        //得到日历对象
        cal.set(Calendar.MONTH, month - 1);
        //设置这个月
        cal.set(Calendar.DAY_OF_MONTH, 1);
        //设置本月的第一天(即1号)
        cal.roll(Calendar.DATE, -1);
        return cal.get(Calendar.DATE);
    }

    /**
     * The AT_MOST height spec with a very large bound lets the grid take the full height of all
     * its rows instead of scrolling inside a limited height.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 设置一个新的测量值，使得GridView全部显示，
        // 即：高度使用 MeasureSpec.AT_MOST
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer
                .MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }

    /**
     * 赋值
     *
     * @param year  年
     * @param month 月
     */
    public void setMonth(int year, int month) {
        // month is 1-based; the adapter must already exist, which the constructor ensures by
        // calling init().
        Calendar cal = Calendar.getInstance();
        //得到日历对象
        cal.set(Calendar.YEAR, year);
        //设置年
        cal.set(Calendar.MONTH, month - 1);
        //设置这个月
        cal.set(Calendar.DAY_OF_MONTH, 1);
        //设置本月的第一天(即1号)

        firstWeekday = cal.get(Calendar.DAY_OF_WEEK);
        //Calendar.DAY_OF_WEEK返回的是周几（周日返回1，周一返回2，以此类推）
        daysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        monthStart = cal;
        //这个月的总天数
        adapter.notifyDataSetChanged();
    }

    public void setOnCalendarViewListener(OnCalendarViewListener onCalendarViewListener) {
        this.listener = onCalendarViewListener;
    }

    /**
     * Days are matched with List.contains on the boxed day number, so duplicates do no harm.
     */
    public void setSignData(List<Integer> signDays) {
        this.signDays = signDays;
        adapter.notifyDataSetChanged();
    }

    public interface OnCalendarViewListener {
        void onItemClick(AdapterView<?> parent, View view, int position);
    }

    /**
     * The month fields are set before the adapter is created, so the first binding already sees
     * the current month.
     */
    private void init() {
        this.setNumColumns(7); //设置显示的列数
        this.setHorizontalSpacing(20);    //设置中间的横向间隔
        this.setVerticalSpacing(20);
        daysInMonth = getCurrentMonthForDay();
        firstWeekday = getCurrentMonthFirstDayForWeek();
        adapter = new DayAdapter();
        setAdapter(adapter);
    }

    /**
     * Cells 0 to 6 are titles; the 1st sits at index firstWeekday - 1 + 7, and all other indices
     * are spillover days.
     */
    private class DayAdapter extends BaseAdap<DayAdapter.DayHolder> {

        // 按7列排
        @Override
        public int getAdapCount() {
            // 日历数据总数量 = 当月天数 + 开始的相对日期 + 星期个数。
            int count = daysInMonth + firstWeekday + weekTitles.length - 1;
            // Example: a 31-day month starting on Wednesday (firstWeekday 4) gives 31 + 4 + 6 =
            // 41; 41 % 7 = 6, so 1 blank is added for 42 cells, one title row plus five weeks.
            int rows = count % 7;
            // 为了保证能填满7的倍数，多出的补空格
            if (rows != 0) count += 7 - rows;
            return count;
        }

        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            // Title cells and spillover cells fall outside start to end and are not passed on; in
            // the Wednesday example positions 10 to 40 map to days 1 to 31.
            int start = firstWeekday - 1 + weekTitles.length;
            int end = daysInMonth + start;
            if (position >= start && position < end) {
                int day = position - start + 1;
                if (listener != null) {
                    listener.onItemClick(parent, view, day);
                }
            }
        }

        @Override
        public void bindHolder(DayHolder holder, int position) {
            // 设置item宽高，让日历表格样式更加美观
            int width = (getWidth() - (getVerticalSpacing() * 6) - getPaddingStart() - getPaddingEnd()) / 7;
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, width);
            holder.textView.setLayoutParams(params);

            // 填充星期数据
            if (position < weekTitles.length) {
                holder.textView.setText(weekTitles[position]);
                // 设置星期颜色
                holder.textView.setTextColor(weekTitleColor);
            }
            // 填充当月日期：1号从其对应星期的位置开始显示
            lable:
            {

                // 位置不在当月日期范围内时跳过
                int start = firstWeekday - 1 + weekTitles.length;
                int end = start + daysInMonth;
                // Breaking out of the labelled block skips the day text and colouring for cells
                // outside the month.
                if (position < start || position >= end) break lable;

                int day = position - start + 1;
                holder.textView.setText(String.valueOf(day));
                // 设置日期颜色和背景
                if (signDays != null && signDays.contains(day)) {
                    holder.textView.setTextColor(selectedTextColor);
                    holder.textView.setBackgroundResource(selectedBackground);
                } else {
                    holder.textView.setTextColor(defaultTextColor);
                    holder.textView.setBackgroundResource(defaultBackground);
                }
            }
            // 上个月的日期。。。。。。。。
            if (position >= 7 && position < (firstWeekday - 1 + weekTitles.length)) {
                // Counts back from the 1st of the displayed month; with start
                // 10, position 7 goes back 3 days, giving the third-to-last day of the month
                // before.
                Calendar cal = (Calendar) monthStart.clone();
                cal.set(Calendar.DAY_OF_MONTH, 1);
                cal.add(Calendar.DAY_OF_MONTH, -(firstWeekday - 1 + weekTitles.length - position));
                holder.textView.setText(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
                holder.textView.setTextColor(disabledTextColor);
                holder.textView.setBackgroundResource(disabledBackground);
            }
            // 下个月的日期
            if (position >= (firstWeekday - 1 + weekTitles.length + daysInMonth)) {
                // Trailing cells are numbered from 1 onward; in the Wednesday example position 41
                // shows 1.
                int day = position - ((firstWeekday - 1 + weekTitles.length + daysInMonth)) + 1;
                holder.textView.setText(String.valueOf(day));
                holder.textView.setTextColor(disabledTextColor);
                holder.textView.setBackgroundResource(disabledBackground);
            }
        }

        @Override
        public DayHolder onCreateHolder() {
            // A bare TextView is the whole cell; its size is set on each binding in bindHolder.
            TextView textView = new TextView(context);
            return new DayHolder(textView);
        }

        class DayHolder extends BaseAdap.Holder {
            private final TextView textView;

            DayHolder(View view) {
                super(view);
                textView = (TextView) view;
                textView.setGravity(Gravity.CENTER);
            }
        }
    }
}
