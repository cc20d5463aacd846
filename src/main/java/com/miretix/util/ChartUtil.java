/*
 * Builds a column chart from parallel lists of labels and values. setColumnChart turns each value
 * into a single-subcolumn column and puts its label on the bottom axis. fillColumns then appends
 * padding columns. Last, the axes, interaction mode and starting viewport are applied to the view.
 * fillColumns sorts the value list in place, so after the call the caller's ydata is in ascending
 * order.
 */
package com.miretix.util;

import android.graphics.Color;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lecho.lib.hellocharts.formatter.SimpleColumnChartValueFormatter;
import lecho.lib.hellocharts.gesture.ContainerScrollType;
import lecho.lib.hellocharts.gesture.ZoomType;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.model.ColumnChartData;
import lecho.lib.hellocharts.model.SubcolumnValue;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.ColumnChartView;

public class ChartUtil {
    /**
     * Appends columns drawn with color 0. When there are fewer than four values, it adds
     * zero-height columns to make up four. It then always adds one column taller than the largest
     * value, which gives the Y range headroom above the real data.
     */
    private static void fillColumns(int length, List<Column> columns, List<AxisValue> axisValues, List<Float> list) {
        // Empty data adds no padding at all, which also keeps the list.get below from reading
        // index -1.
        if (list.size() == 0) {
            return;
        }

        if (length < 4) {
            for (int i = 0; i < 4 - length; i++) {
                List<SubcolumnValue> values = new ArrayList<>();
                values.add(new SubcolumnValue(0, 0));

                Column column = new Column(values);
                column.setFormatter(new SimpleColumnChartValueFormatter(2));
                column.setHasLabelsOnlyForSelected(true);

                columns.add(column);
                axisValues.add(new AxisValue(length + i).setLabel(""));
            }
        }

        // Sorting puts the maximum at the end of the list, where the next lines read it.
        Collections.sort(list);
        List<SubcolumnValue> values = new ArrayList<>();
        float value = list.get(list.size() - 1);
        // The headroom is ten to the power of one less than the digit count of the value's integer
        // part. For example, 356 has 3 digits, so the column is 356 + 100 = 456; 7.5 has 1 digit,
        // so it becomes 8.5.
        values.add(new SubcolumnValue((float) (value + Math.pow(10, String.valueOf((int) value).length() - 1)), 0));

        Column column = new Column(values);
        column.setFormatter(new SimpleColumnChartValueFormatter(2));
        column.setHasLabelsOnlyForSelected(true);

        columns.add(column);
        axisValues.add(new AxisValue(axisValues.size()).setLabel(""));
    }

    /**
     * title must have at least as many entries as ydata, since title.get(i) is read for every
     * value; color fills every real column.
     */
    public static void setColumnChart(ColumnChartView chart, int color, List<String> title, List<Float> ydata) {
        List<Column> columns = new ArrayList<>();
        List<AxisValue> axisValues = new ArrayList<>();

        int length = ydata.size();
        for (int i = 0; i < length; i++) {
            List<SubcolumnValue> values = new ArrayList<>();

            float value = ydata.get(i);
            values.add(new SubcolumnValue(value, color));

            Column column = new Column(values);
            column.setFormatter(new SimpleColumnChartValueFormatter(2));
            column.setHasLabelsOnlyForSelected(true);

            columns.add(column);
            axisValues.add(new AxisValue(i).setLabel(title.get(i)));
        }

        fillColumns(length, columns, axisValues, ydata);

        ColumnChartData chartData = new ColumnChartData(columns);

        Axis axisY = new Axis().setHasLines(true);
        axisY.hasLines();
        axisY.setTextColor(Color.parseColor("#0078D7"));

        Axis axisX = new Axis();
        axisX.hasLines();
        axisX.setTextColor(Color.parseColor("#0078D7"));
        axisX.setValues(axisValues);
        axisX.setHasTiltedLabels(false);

        chartData.setAxisXBottom(axisX);
        chartData.setAxisYLeft(axisY);

        chart.setColumnChartData(chartData);
        chart.setInteractive(true);
        chart.setZoomType(ZoomType.HORIZONTAL);
        // Maximum zoom equals the number of real values.
        chart.setMaxZoom(length);
        chart.setContainerScrollEnabled(true, ContainerScrollType.HORIZONTAL);
        chart.setVisibility(View.VISIBLE);
        // Zoom is turned off after its type is set, so the view ends with zoom disabled while
        // horizontal container scrolling stays on.
        chart.setZoomEnabled(false);

        // The starting viewport is a copy of the full viewport, narrowed to x 0 to 6 with the
        // bottom pinned at 0. About six columns show at first, and the rest are reached by
        // scrolling horizontally.
        Viewport v = new Viewport(chart.getMaximumViewport());
        v.left = 0f;
        v.right = 6;
        v.bottom = 0;
        chart.setCurrentViewport(v);
    }
}
