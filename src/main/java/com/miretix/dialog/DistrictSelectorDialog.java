/*
 * A picker anchored to the bottom of the screen, with three lists side by side for province, city
 * and district and a cancel, title and confirm bar above them, all built in code. A subclass
 * supplies the data: show calls setProvinceData, and clicking a province or city row calls
 * setCityData or setDistrictData with that row's position. setProvinceList, setCityList and
 * setDistrictList replace a list's rows and click its first row, so a new province list cascades
 * down to city and district. Results go out through onData: complete is false on each district
 * pick, and true on confirm or cancel.
 */
package com.miretix.dialog;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.miretix.library.R;
import com.miretix.util.HolderUtil;

import java.util.ArrayList;

/**
 * 省市区选择器
 */
public abstract class DistrictSelectorDialog extends AlertDialog {

    /**
     * Used to create the views and adapters and to read colors, strings and display metrics.
     */
    private Context context;
    private TextView tvTitle;
    private TextView tvCommit;
    private TextView tvCancel;
    private ListView lvProvince;
    private ListView lvCity;
    private ListView lvDistrict;

    private ArrayList<String> provinceList;
    private ArrayList<String> cityList;
    private ArrayList<String> districtList;

    /**
     * Text colors for rows that are not selected and for the selected row; setTextColor replaces
     * them, and rows pick up the change when they are next drawn.
     */
    private int defColor;
    private int selColor;

    private ProvinceAdap provinceAdap;
    private CityAdap cityAdap;
    private DistrictAdap districtAdap;

    /**
     * Index of the chosen row in each list. Each adapter colors the row at this index with
     * selColor, and confirm reads each list at these indexes.
     */
    private int selProvincePosition;
    private int selCityPosition;
    private int selDistrictPosition;

    public DistrictSelectorDialog(Context context, String title) {
        super(context);
        this.context = context;
        defColor = ContextCompat.getColor(context, R.color.text_def_gray);
        selColor = ContextCompat.getColor(this.context, R.color.water_blue);
        provinceList = new ArrayList<>();
        cityList = new ArrayList<>();
        districtList = new ArrayList<>();
        // The lists and colors must exist before this call, because building the window attaches
        // adapters that read them.
        setContentView(title);
    }

    public void setTextColor(int defColor, int selColor){
        this.defColor = defColor;
        this.selColor = selColor;
    }

    /**
     * Any exception from the three setters is caught and printed instead of being thrown to the
     * caller.
     */
    public void setActionBarStyle(int titleColor, int cancelColor, int commitColor){
        try{
            tvTitle.setTextColor(titleColor);
            tvCancel.setTextColor(cancelColor);
            tvCommit.setTextColor(commitColor);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void setShowActionBar(boolean show){
        // The cancel view's parent is the title bar built in getLayout, so this shows or hides
        // cancel, title and confirm together.
        LinearLayout llActionBar = (LinearLayout) tvCancel.getParent();
        if(show){
            llActionBar.setVisibility(View.VISIBLE);
        }else {
            llActionBar.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the whole view tree in code: a vertical root holding the title bar, a divider and a
     * horizontal body with the three lists in province, city, district order. The -1 and -2 passed
     * to HolderUtil.setLayoutParams are the values of MATCH_PARENT and WRAP_CONTENT.
     */
    private LinearLayout getLayout() {
        /**间隙*/
        int pad = dip2px(context, 10);
        /**整个背景*/
        LinearLayout llRoot = new LinearLayout(context);
        llRoot.setOrientation(LinearLayout.VERTICAL);
        llRoot.setBackgroundColor(Color.WHITE);
        HolderUtil.setLayoutParams(llRoot, -1, -1, 0, 0);

        /**头布局*/
        LinearLayout llTitle = new LinearLayout(context);
        llTitle.setOrientation(LinearLayout.HORIZONTAL);
        llTitle.setGravity(Gravity.CENTER);
        HolderUtil.setLayoutParams(llTitle, -1, -2, 0, 0);

        /**取消*/
        tvCancel = new TextView(context);
        tvCancel.setPadding(pad, pad, pad, pad);
        tvCancel.setText(context.getResources().getString(R.string.cancel));
        tvCancel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        HolderUtil.setLayoutParams(tvCancel, -2, -2, 0, 0);
        /**标题*/
        tvTitle = new TextView(context);
        tvTitle.setGravity(Gravity.CENTER);
        tvTitle.setPadding(pad, pad, pad, pad);
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        HolderUtil.setLayoutParams(tvTitle, 0, -2, 1, 0);
        /**确定*/
        tvCommit = new TextView(context);
        tvCommit.setPadding(pad, pad, pad, pad);
        tvCommit.setText(context.getResources().getString(R.string.sure));
        tvCommit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        HolderUtil.setLayoutParams(tvCommit, -2, -2, 0, 0);
        /**顶部分割线*/
        View view = new View(context);
        view.setBackgroundColor(ContextCompat.getColor(context, R.color.divide));
        HolderUtil.setLayoutParams(view, -1, 1, 0, 0);
        /**内容布局*/
        LinearLayout llBody = new LinearLayout(context);
        llBody.setOrientation(LinearLayout.HORIZONTAL);
        // Baseline alignment is off, so the three lists are laid out by size alone and not lined
        // up on their text baselines.
        llBody.setBaselineAligned(false);
        HolderUtil.setLayoutParams(llBody, -1, -1, 0, 0);
        /**省城市列表*/
        lvProvince = new ListView(context);
        lvProvince.setBackgroundColor(Color.WHITE);
        lvProvince.setDivider(null);
        lvProvince.setVerticalScrollBarEnabled(false);
        HolderUtil.setLayoutParams(lvProvince, 0, -1, 1, 0);
        /**市城市列表*/
        lvCity = new ListView(context);
        lvCity.setBackgroundColor(Color.WHITE);
        lvCity.setDivider(null);
        lvCity.setVerticalScrollBarEnabled(false);
        HolderUtil.setLayoutParams(lvCity, 0, -1, 1, 0);
        /**区城市列表*/
        lvDistrict = new ListView(context);
        lvDistrict.setBackgroundColor(Color.WHITE);
        lvDistrict.setDivider(null);
        lvDistrict.setVerticalScrollBarEnabled(false);
        HolderUtil.setLayoutParams(lvDistrict, 0, -1, 1, 0);

        llBody.addView(lvProvince);
        llBody.addView(lvCity);
        llBody.addView(lvDistrict);

        llTitle.addView(tvCancel);
        llTitle.addView(tvTitle);
        llTitle.addView(tvCommit);
        llRoot.addView(llTitle);
        llRoot.addView(view);
        llRoot.addView(llBody);
        return llRoot;
    }

    private void setContentView(String title) {
        // Showing and closing once runs the dialog's creation before the window content is set, so
        // the code-built layout is not replaced later. The overridden show skips setProvinceData
        // here because provinceAdap stays null until setData runs.
        this.show();
        this.cancel();
        Window window = getWindow();
        window.setContentView(getLayout());
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.bottomEnterAndExit);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // Full screen width and a third of the height, for example 800 px on a display 2400 px
        // tall; ProvinceAdap resets this height when it draws the last province row.
        layoutParams.width = context.getResources().getDisplayMetrics().widthPixels;
        layoutParams.height = context.getResources().getDisplayMetrics().heightPixels / 3;
        window.setAttributes(layoutParams);
        setData(title);
    }

    private void setData(String title) {

        // The adapters read these fields on every call, so they always see the list objects
        // assigned here.
        provinceList = new ArrayList<>();
        provinceAdap = new ProvinceAdap(context);
        lvProvince.setAdapter(provinceAdap);
        lvProvince.setOnItemClickListener(provinceItemClickListener);
        // When scrolling stops, the first visible row is clicked, so the top visible row becomes
        // the selection and the next list is reloaded.
        lvProvince.setOnScrollListener(new AbsListView.OnScrollListener() {

            // Last first-visible index reported by onScroll, read when the list settles.
            private int firstVisibleItem;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The child count check skips the click while the list shows no rows.
                if (scrollState == SCROLL_STATE_IDLE && lvProvince.getChildCount() != 0) {
                    lvProvince.performItemClick(view, firstVisibleItem, firstVisibleItem);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                this.firstVisibleItem = firstVisibleItem;
            }
        });

        cityList = new ArrayList<>();
        cityAdap = new CityAdap(context);
        lvCity.setAdapter(cityAdap);
        lvCity.setOnItemClickListener(cityItemClickListener);
        // Same settle-to-select behavior as the province list; here it reloads districts.
        lvCity.setOnScrollListener(new AbsListView.OnScrollListener() {

            private int firstVisibleItem;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE && lvCity.getChildCount() != 0) {
                    lvCity.performItemClick(view, firstVisibleItem, firstVisibleItem);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                this.firstVisibleItem = firstVisibleItem;
            }
        });

        districtList = new ArrayList<>();
        districtAdap = new DistrictAdap(context);
        lvDistrict.setAdapter(districtAdap);
        lvDistrict.setOnItemClickListener(districtItemClickListener);
        // Same behavior again; a settled district list reports a partial selection through onData.
        lvDistrict.setOnScrollListener(new AbsListView.OnScrollListener() {

            private int firstVisibleItem;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE && lvDistrict.getChildCount() != 0) {
                    lvDistrict.performItemClick(view, firstVisibleItem, firstVisibleItem);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                this.firstVisibleItem = firstVisibleItem;
            }
        });

        tvTitle.setText(title);
        tvCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancel still reports complete as true, but with three empty strings instead of
                // names.
                onData(true, "", "", "");
                dismiss();
            }
        });
        tvCommit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Confirm reports the name at the stored index of each of the three lists.
                onData(true, provinceList.get(selProvincePosition), cityList.get(selCityPosition), districtList.get(selDistrictPosition));
                dismiss();
            }
        });
    }

    /**
     * Stores the index, redraws the rows so the highlight moves, scrolls to the row and then asks
     * the subclass for that province's cities.
     */
    private AdapterView.OnItemClickListener provinceItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selProvincePosition = position;
            provinceAdap.notifyDataSetChanged();
            lvProvince.setSelection(position);
            setCityData(position);
        }
    };

    /**
     * Same steps for a city row; the subclass is then asked for that city's districts.
     */
    private AdapterView.OnItemClickListener cityItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selCityPosition = position;
            cityAdap.notifyDataSetChanged();
            lvCity.setSelection(position);
            setDistrictData(position);
        }
    };

    /**
     * A district pick completes the chain and reports the current three names with complete set to
     * false, leaving the dialog open.
     */
    private AdapterView.OnItemClickListener districtItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selDistrictPosition = position;
            districtAdap.notifyDataSetChanged();
            lvDistrict.setSelection(position);
            onData(false, provinceList.get(selProvincePosition), cityList.get(selCityPosition), districtList.get(selDistrictPosition));
        }
    };

    /**
     * Every show after construction reloads provinces through setProvinceData; the show made
     * during construction skips it because provinceAdap is still null.
     */
    @Override
    public void show() {
        super.show();
        if (provinceAdap != null) {
            setProvinceData();
        }
    }

    /**
     * Called from show each time the dialog is shown after construction.
     */
    protected abstract void setProvinceData();

    /**
     * Receives the index of the clicked province row, which is also stored in selProvincePosition.
     */
    protected abstract void setCityData(int position);

    /**
     * Receives the index of the clicked city row, which is also stored in selCityPosition.
     */
    protected abstract void setDistrictData(int position);

    /**
     * complete is false for a district pick and true for confirm or cancel; cancel passes empty
     * strings.
     */
    protected abstract void onData(boolean complete, String province, String city, String district);

    /**
     * A null or empty list is ignored, so the old rows and selection stay. Otherwise the rows are
     * replaced and row 0 is clicked, which runs the province click listener: the selection resets
     * to 0 and setCityData(0) is called.
     */
    public void setProvinceList(ArrayList<String> provinceList) {
        if (provinceList == null || provinceList.size() == 0) {
            return;
        }
        this.provinceList.clear();
        this.provinceList.addAll(provinceList);
        provinceAdap.notifyDataSetChanged();
        lvProvince.performItemClick(lvProvince.getChildAt(0), 0, 0);
    }

    /**
     * Same replace-and-click-first-row steps as setProvinceList; clicking city row 0 calls
     * setDistrictData(0).
     */
    public void setCityList(ArrayList<String> cityList) {
        if (cityList == null || cityList.size() == 0) {
            return;
        }
        this.cityList.clear();
        this.cityList.addAll(cityList);
        cityAdap.notifyDataSetChanged();
        lvCity.performItemClick(lvCity.getChildAt(0), 0, 0);
    }

    /**
     * Same steps again; clicking district row 0 reports the new selection through onData with
     * complete set to false.
     */
    public void setDistrictList(ArrayList<String> districtList) {
        if (districtList == null || districtList.size() == 0) {
            return;
        }
        this.districtList.clear();
        this.districtList.addAll(districtList);
        districtAdap.notifyDataSetChanged();

        lvDistrict.performItemClick(lvDistrict.getChildAt(0), 0, 0);
    }

    /**
     * Rows are centered TextViews, reused through convertView, and the text comes straight from
     * the outer provinceList field.
     */
    private class ProvinceAdap extends BaseAdapter {

        private Context context;

        public ProvinceAdap(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return provinceList.size();
        }

        @Override
        public Object getItem(int position) {
            return provinceList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView textView;
            if (convertView == null) {
                textView = new TextView(context);
            } else {
                textView = (TextView) convertView;
            }
            textView.setGravity(Gravity.CENTER);
            textView.setPadding(10, 10, 10, 10);

            textView.setText(provinceList.get(position));
            // Drawing the last row resizes the window to seven row heights plus the title height,
            // using the row's last measured height. For example, 50 px rows and a 60 px title give
            // 7 × 50 + 60 = 410 px.
            if (position == getCount() - 1) {
                int height = textView.getMeasuredHeight();
                Window window = getWindow();
                WindowManager.LayoutParams layoutParams = window.getAttributes();
                layoutParams.width = context.getResources().getDisplayMetrics().widthPixels;
                layoutParams.height = height * 7 + tvTitle.getMeasuredHeight();
                window.setAttributes(layoutParams);
            }

            // The color is set on every bind because recycled rows keep the color from their
            // previous position.
            if (position == selProvincePosition) {
                textView.setTextColor(selColor);
            } else {
                textView.setTextColor(defColor);
            }
            return textView;
        }
    }

    /**
     * Same as ProvinceAdap over cityList, without the window resize.
     */
    private class CityAdap extends BaseAdapter {

        private Context context;

        public CityAdap(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return cityList.size();
        }

        @Override
        public Object getItem(int position) {
            return cityList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView textView;
            if (convertView == null) {
                textView = new TextView(context);
            } else {
                textView = (TextView) convertView;
            }
            textView.setGravity(Gravity.CENTER);
            textView.setPadding(10, 10, 10, 10);
            textView.setText(cityList.get(position));

            if (position == selCityPosition) {
                textView.setTextColor(selColor);
            } else {
                textView.setTextColor(defColor);
            }
            return textView;
        }
    }

    /**
     * Same as CityAdap over districtList.
     */
    private class DistrictAdap extends BaseAdapter {

        private Context context;

        public DistrictAdap(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return districtList.size();
        }

        @Override
        public Object getItem(int position) {
            return districtList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView textView;
            if (convertView == null) {
                textView = new TextView(context);
            } else {
                textView = (TextView) convertView;
            }
            textView.setGravity(Gravity.CENTER);
            textView.setPadding(10, 10, 10, 10);
            textView.setText(districtList.get(position));

            if (position == selDistrictPosition) {
                textView.setTextColor(selColor);
            } else {
                textView.setTextColor(defColor);
            }
            return textView;
        }
    }

    /**
     * Adds 0.5 before the int cast to round to the nearest pixel: 10 dp at density 2.75 gives 27.5
     * + 0.5 = 28 px.
     */
    private int dip2px(Context context, float dipValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }
}
