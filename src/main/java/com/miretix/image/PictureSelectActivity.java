/*
 * An abstract image picker screen. A worker thread queries the media store for JPEG and PNG images
 * and groups their paths by parent folder, then hands the result to the UI thread, which selects
 * the first folder. The grid adapter, the folder popup and all listeners read the same shared
 * state: the folder map, the ordered folder list and the current folder index. Tapping a cell
 * previews the image with a fade and scale animation, and tapping its checkbox toggles the path in
 * a selection list capped by the subclass. Subclasses supply styling, the cap, the initial
 * selection, the over-limit callback and the receiver of the final selection.
 */
package com.miretix.image;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.miretix.library.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public abstract class PictureSelectActivity extends AppCompatActivity {
    private int screenWidth;//屏幕宽度
    private int screenHeight;//屏幕高度
    /**
     * Keyed by absolute folder path; each list holds image paths in cursor order and has at least
     * one entry. The worker replaces the whole map at once.
     */
    private HashMap<String, List<String>> mPicForFolderMap = new HashMap<>();// 文件夹,对应的图片
    private PopupWindow pwFolderChoice;
    private PictureSelectActivity mActivity;
    private TextView tvSelImgCount;
    private GridView gvImgForFolder;
    private ListView lvFolderPath;
    private ImageView ivFindImg;
    /**
     * Folders in the order first seen in the cursor; its indexes match the popup rows and
     * selPosition.
     */
    private ArrayList<String> folderPathList = new ArrayList<>();
    private TextView tvSelName;//选择文件夹名称
    private TextView tvShowImgNum;//照片数量
    /**
     * Selection order is kept; this list goes to getSelImageData when the finish button is
     * pressed.
     */
    private ArrayList<String> selImgPathList = new ArrayList<>();//已勾选中的图片路径
    private LinearLayout actionBar;
    private LinearLayout navigation;
    /**
     * Index into folderPathList of the folder shown in the grid; every adapter lookup goes through
     * it.
     */
    private int selPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pic_selector_activity);//设置Activity视图
        mActivity = this;
        DisplayMetrics dm = new DisplayMetrics();// 获取屏幕的宽高
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenHeight = dm.heightPixels;
        screenWidth = dm.widthPixels;
        if (getActionBar() != null) {
            getActionBar().hide();// 隐藏Action bar
        }
        gvImgForFolder = findViewById(R.id.gv_img_for_folder);// 找到GirdView
        tvSelName = findViewById(R.id.tv_sel_name);// 找到指定文件夹名称
        tvShowImgNum = findViewById(R.id.tv_sel_number);// 找到图片数量
        tvSelImgCount = findViewById(R.id.tv_sel_img_count);//找到已选图片数量
        ivFindImg = findViewById(R.id.iv_find_img);//找到预览图片控件
        // Casts the parents to LinearLayout, so the layout must keep these two views directly
        // inside LinearLayouts or this throws ClassCastException.
        actionBar = ((LinearLayout) tvSelImgCount.getParent());//获取顶部控件布局
        navigation = ((LinearLayout) tvShowImgNum.getParent());//获取导航条布局
        findViewById(R.id.iv_pic_selector_back).setOnClickListener(new OnBtnClickListener());//返回按钮点击
        findViewById(R.id.tv_sel_finish).setOnClickListener(new OnBtnClickListener());//完成按钮点击
        tvSelName.setOnClickListener(new OnBtnClickListener());//选择文件夹点击
        tvSelImgCount.setText(getResources().getString(R.string.text_96));//设置显示已选择图片提示语句
        // Pre-selected paths from the subclass are added without checking them against
        // setLimitMaxCount; null or empty leaves the selection empty.
        ArrayList<String> alreadySelImageList = setAlreadySelImage();
        if (alreadySelImageList != null && alreadySelImageList.size() != 0) {
            selImgPathList.addAll(alreadySelImageList);
        }
        // Posted to the UI message queue, so the subclass styling runs only after onCreate has
        // returned.
        tvSelName.post(new Runnable() {//设置控件UI设置
            @Override
            public void run() {
                setActionBarAndNatigateColor(actionBar, navigation);
            }
        });
        // setPopupWindow creates lvFolderPath, so it must run before getImgFolder, whose worker
        // has that list clicked.
        setPopupWindow();// 设置弹框
        getImgFolder();// 获取文件夹名称
        // Until the worker delivers, folderPathList is empty, so getCount catches the index error
        // and the grid shows nothing.
        final FileAdap adap = new FileAdap();
        gvImgForFolder.setAdapter(adap);
        // Besides user taps, the worker triggers this with position 0 to show the first folder
        // once loading ends.
        lvFolderPath.setOnItemClickListener(new AdapterView.OnItemClickListener() {//文件夹列表点击选择
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    selPosition = position;
                    String fileName = folderPathList.get(position);
                    tvSelName.setText(new File(fileName).getName());
                    tvShowImgNum.setText(mPicForFolderMap.get(fileName).size() + getResources().getString(R.string.text_97));// 得到图片的数量
                    // The grid re-reads selPosition on refresh, so the new folder's images replace
                    // the old ones.
                    adap.notifyDataSetChanged();
                    pwFolderChoice.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        gvImgForFolder.setOnItemClickListener(new AdapterView.OnItemClickListener() {//图片预览
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position indexes the current folder's list, the same one the adapter bound.
                String imagePath = mPicForFolderMap.get(folderPathList.get(selPosition)).get(position);
                ivFindImg.setVisibility(View.VISIBLE);
                // Integer.MIN_VALUE is Glide's original-size marker, so the preview loads at full
                // resolution instead of the 200x200 used for thumbnails.
                Glide.with(ivFindImg).load(imagePath).override(Integer.MIN_VALUE, Integer.MIN_VALUE).into(ivFindImg);
                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.playTogether(
                        ObjectAnimator.ofFloat(ivFindImg, "alpha", 0F, 1F),
                        ObjectAnimator.ofFloat(ivFindImg, "scaleX", 0F, 1F),
                        ObjectAnimator.ofFloat(ivFindImg, "scaleY", 0F, 1F));
                // Fades and scales the preview in from 0 to 1 over 500 ms.
                animatorSet.setDuration(500).start();
            }
        });
        // The reverse animation leaves the view VISIBLE for its 500 ms, and the view becomes GONE
        // only in onAnimationEnd. Until then it still catches taps, and the back key still routes
        // here.
        ivFindImg.setOnClickListener(new View.OnClickListener() {//移除预览图片
            @Override
            public void onClick(View view) {
                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.playTogether(
                        ObjectAnimator.ofFloat(ivFindImg, "alpha", 1F, 0F),
                        ObjectAnimator.ofFloat(ivFindImg, "scaleX", 1F, 0F),
                        ObjectAnimator.ofFloat(ivFindImg, "scaleY", 1F, 0F));
                animatorSet.setDuration(500).start();
                animatorSet.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // GONE makes the preview stop catching touches and tells onKeyDown that
                        // the preview is closed.
                        ivFindImg.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back while a preview is shown only closes the preview; super is skipped, so the activity
        // stays open.
        if (keyCode == KeyEvent.KEYCODE_BACK && ivFindImg.getVisibility() == View.VISIBLE) {
            ivFindImg.performClick();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    //获取文件夹对应的图片列表
    private class FileAdap extends BaseAdapter {
        @Override
        public int getCount() {
            // Returns 0 when there is no folder yet or there are no images, because the lookup
            // throws and is caught.
            try {
                return mPicForFolderMap.get(folderPathList.get(selPosition)).size();
            } catch (Exception e) {
                return 0;
            }
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final Holder holder;
            // Recycled rows keep their Holder in the view tag, so views are looked up once per
            // inflated row.
            if (convertView == null) {
                convertView = View.inflate(mActivity, R.layout.pic_selector_file_item,
                        null);
                holder = new Holder();
                holder.ivFileImg = convertView.findViewById(R.id.iv_img_file_item);
                holder.ivChoiceImg = convertView.findViewById(R.id.iv_img_choice_item);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            ViewGroup.MarginLayoutParams layoutParams = ((ViewGroup.MarginLayoutParams) holder.ivFileImg.getLayoutParams());
            // Square cells one third of the screen width, e.g. 1080 px gives 360 x 360.
            layoutParams.height = layoutParams.width = screenWidth / 3;
            holder.ivFileImg.setLayoutParams(layoutParams);
            setImage(holder.ivFileImg, mPicForFolderMap.get(folderPathList.get(selPosition)).get(position));
            // Check state and dimming are recomputed on every bind, because a recycled view may
            // still show another image's state.
            if (selImgPathList.contains(mPicForFolderMap.get(folderPathList.get(selPosition)).get(position))) {
                holder.ivChoiceImg.setImageResource(R.drawable.checkbox_sel);
                // Semi-transparent black overlay marks a selected image.
                holder.ivFileImg.setColorFilter(Color.parseColor("#77000000"));
            } else {
                holder.ivChoiceImg.setImageResource(R.drawable.checkbox_def);
                holder.ivFileImg.setColorFilter(null);
            }
            // The click listener is rebound on each bind so that a recycled view acts on its
            // current position.
            setSelClickListener(holder.ivFileImg, holder.ivChoiceImg, position);
            // The count label is rewritten on every bind, as well as on each toggle.
            tvSelImgCount.setText(getResources().getString(R.string.text_98) + selImgPathList.size() + getResources().getString(R.string.text_97));
            return convertView;
        }

        /**
         * Toggles membership of the image at position in the current folder. Adding is allowed
         * when the cap is 0 (no limit) or the selection is below it. E.g. with cap 9 and 9
         * selected, alreadyReachMaxCount is called and the method returns before the label update.
         */
        private void setSelClickListener(final ImageView ivFileImg, final ImageView ivChoiceImg, final int position) {
            ivChoiceImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (selImgPathList.contains(mPicForFolderMap.get(folderPathList.get(selPosition)).get(position))) {
                        // Removes the first equal path string.
                        selImgPathList.remove(mPicForFolderMap.get(folderPathList.get(selPosition)).get(position));
                        ivChoiceImg.setImageResource(R.drawable.checkbox_def);
                        ivFileImg.setColorFilter(null);
                    } else {
                        if (setLimitMaxCount() == 0 || selImgPathList.size() < setLimitMaxCount()) {
                            selImgPathList.add(mPicForFolderMap.get(folderPathList.get(selPosition)).get(position));
                            ivChoiceImg.setImageResource(R.drawable.checkbox_sel);
                            ivFileImg.setColorFilter(Color.parseColor("#77000000"));
                        } else {
                            alreadyReachMaxCount();
                            return;
                        }
                    }
                    tvSelImgCount.setText(getResources().getString(R.string.text_98) + selImgPathList.size() + getResources().getString(R.string.text_97));
                }
            });
        }
    }

    /**
     * Shared by both adapters: the grid fills ivFileImg and ivChoiceImg, the folder list fills
     * ivFolderImg, tvName and tvNumber.
     */
    private class Holder {
        ImageView ivFileImg;
        ImageView ivFolderImg;
        ImageView ivChoiceImg;
        TextView tvName;
        TextView tvNumber;
    }

    /**
     * Thumbnails are decoded at 200x200 whatever the cell size.
     */
    private void setImage(ImageView imageView, String filePath) {
        Glide.with(imageView).load(filePath).override(200, 200).into(imageView);
    }

    //獲取文件夾名稱集合
    private class PopupAdap extends BaseAdapter {
        @Override
        public int getCount() {
            // The map size equals folderPathList's size, because the worker adds each folder to
            // both exactly once.
            return mPicForFolderMap.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.pic_selector_folder_item,
                        null);
                holder = new Holder();
                holder.ivFolderImg = convertView
                        .findViewById(R.id.iv_img_folder_item);
                holder.tvName = convertView
                        .findViewById(R.id.tv_img_folder_item_name);
                holder.tvNumber = convertView
                        .findViewById(R.id.tv_img_folder_item_number);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            String filePath = folderPathList.get(position);
            holder.tvName.setText(new File(filePath).getName());
            // Shows the image count followed by the same suffix string used in the header.
            holder.tvNumber.setText(String.format(Locale.getDefault(), "%d" + getResources().getString(R.string.text_97), mPicForFolderMap.get(filePath).size()));// 得到图片的数量
            // The folder's first image is its cover; each list is created with one path, so index
            // 0 exists.
            setImage(holder.ivFolderImg, mPicForFolderMap.get(filePath).get(0));
            return convertView;
        }
    }

    private void setPopupWindow() {// 设置页面
        // Plain LinearLayout root holding a full-size ListView; lvFolderPath must exist before
        // onCreate attaches its click listener.
        View rootView = new LinearLayout(this);// 设置弹出窗口
        lvFolderPath = new ListView(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        ((LinearLayout) rootView).addView(lvFolderPath, params);
        lvFolderPath.setBackgroundColor(Color.WHITE);
        PopupAdap adap = new PopupAdap();
        lvFolderPath.setAdapter(adap);
        // 给popupwindow设置属性
        pwFolderChoice = new PopupWindow(rootView,
                LinearLayout.LayoutParams.MATCH_PARENT,
                (int) (screenHeight * 0.7), true);
        pwFolderChoice.setAnimationStyle(R.style.bottomEnterAndExit);// 设置弹出窗口出来的样式
        // Restores full window alpha, undoing the 0.5 dimming set when the popup is opened.
        pwFolderChoice.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1.0f;
                getWindow().setAttributes(lp);
            }
        });
        // A touch on the root closes the popup; returning false lets the event continue to other
        // handlers.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (pwFolderChoice != null && pwFolderChoice.isShowing()) {
                    pwFolderChoice.dismiss();
                }
                return false;
            }
        });
    }

    private void getImgFolder() { // 首先得到图片的位置
        // The media query runs on a worker thread; the folders it finds are shown on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Uri uri = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;// 查询所有的图片
                ContentResolver contentResolver = getContentResolver();
                // Only JPEG and PNG rows are kept, sorted by modification date in ascending order,
                // so each folder's list runs oldest first.
                Cursor menuCursor = contentResolver.query(uri, null, "mime_type=? or mime_type=?", new String[]{"image/jpeg", "image/png"}, android.provider.MediaStore.Images.Media.DATE_MODIFIED);
                if (menuCursor != null) {
                    // Filled here and handed whole to the UI thread, the only one that reads the fields.
                    final HashMap<String, List<String>> picForFolderMap = new HashMap<>();
                    final ArrayList<String> folderPaths = new ArrayList<>();
                    while (menuCursor.moveToNext()) {
                        // DATA holds the file path of each image.
                        String filePath = menuCursor.getString(menuCursor
                                .getColumnIndex(android.provider.MediaStore.Images.Media.DATA));
                        String absolutePath = new File(filePath).getParentFile()
                                .getAbsolutePath();
                        // A folder's first image creates its list and fixes the folder's place in
                        // folderPaths; later images only append.
                        if (!picForFolderMap.containsKey(absolutePath)) {
                            List<String> filePathList = new ArrayList<>();
                            filePathList.add(filePath);
                            picForFolderMap.put(absolutePath, filePathList);
                            folderPaths.add(absolutePath);
                        } else {
                            picForFolderMap.get(absolutePath).add(filePath);
                        }
                    }
                    // Swaps in both collections together on the UI thread, then clicks row 0 so
                    // the folder listener sets labels and refreshes the grid. With no images the
                    // listener's get(0) throws and its own catch handles it.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mPicForFolderMap = picForFolderMap;
                            folderPathList = folderPaths;
                            try {
                                lvFolderPath.performItemClick(lvFolderPath, 0, 0);// 下拉列表
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    // Closing after posting is fine because the posted code uses only the built
                    // collections, never the cursor.
                    menuCursor.close();
                }
            }
        }).start();
    }

    /**
     * One listener class serves the back, finish and folder-name views, dispatching on view id.
     */
    private class OnBtnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.iv_pic_selector_back) finish();
            if (view.getId() == R.id.tv_sel_finish) {
                // Hands the current selection to the subclass before the screen closes.
                if (selImgPathList != null) {
                    getSelImageData(selImgPathList);
                }
                finish();
            }
            if (view.getId() == R.id.tv_sel_name) {
                // Dims the window to half alpha while the popup is shown; onDismiss restores it.
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 0.5f;
                getWindow().setAttributes(lp);
                // Anchored to the bottom, lifted by the folder label's height.
                pwFolderChoice.showAtLocation(view, Gravity.BOTTOM, 0, tvSelName.getHeight());
            }
        }
    }

    /**
     * 设置界面以及导航栏话顶部控件颜色
     *
     * @param actionBar  顶部控件布局
     * @param navigation 导航条布局
     */
    protected abstract void setActionBarAndNatigateColor(LinearLayout actionBar, LinearLayout navigation);

    /**
     * 设置允许勾选最大数量,如果返回0为不限制数量
     *
     * @return 返回允许勾选的最大数量
     */
    protected abstract int setLimitMaxCount();

    /**
     * @return 返回已经勾选过的图片路劲列表
     */
    protected abstract ArrayList<String> setAlreadySelImage();

    /**
     * 返回已勾选的图片路劲
     *
     * @param selImagePathList 返回已勾选的图片路劲
     */
    protected abstract void getSelImageData(ArrayList<String> selImagePathList);

    /**
     * 达到最大勾选数量回调
     */
    protected abstract void alreadyReachMaxCount();
}
