/*
 * Lays out its children in a fixed-column grid and acts as a single-choice group for the
 * RadioButton children among them. onMeasure measures every child, works out the row count and
 * padding, grows the widest and tallest child sizes, and then rewrites each child's layout params
 * to those sizes. onLayout reads that state to place children row by row into equal-width cells.
 * During layout each RadioButton is collected and given a click listener that goes through
 * setCheckedState, which tracks the checked button and notifies the listener; an id given to check
 * is applied only when layout reaches the matching button.
 */
package com.miretix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import java.util.ArrayList;
import java.util.List;

public class GridRadioGroup extends ViewGroup {

	/**
	 * Cells per row, read once from the attribute set with a default of 4; it divides the child
	 * count and the width, so it must be above zero.
	 */
	private final int column;
	/**
	 * Rows needed for the current child count, set in onMeasure and read by getMaxHeight and
	 * onLayout.
	 */
	private int rowCount;
	private int paddingStart, paddingTop, paddingEnd, paddingBottom;
	/**
	 * Largest child width and height seen so far; they only grow and are never reset between
	 * passes, and onMeasure copies them into every child's layout params.
	 */
	private int maxChildWidth = 0;
	private int maxChildHeight = 0;
	/**
	 * Gaps in pixels between rows and between columns, read from the attribute set with a default
	 * of 0.
	 */
	private final int verticalInterval, horizontalInterval;
	/**
	 * RadioButton children gathered during onLayout; setCheckedState and clearCheck walk this
	 * list.
	 */
	private final List radioButtons = new ArrayList();

	private RadioButton checkedRadioButton;
	/**
	 * Id requested through check, compared with button ids in onLayout; it starts at 0.
	 */
	private int checkedId;
	private OnCheckedChangeListener onCheckedChangeListener;
	
	public GridRadioGroup(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);

		// Read as plain integers from the widget's own attribute namespace, so the values are raw
		// numbers rather than dimension resources.
		column = attributeSet.getAttributeIntValue("http://com.miretix.widget", "column", 4);
		verticalInterval = attributeSet.getAttributeIntValue("http://com.miretix.widget", "verticalInterval", 0);
		horizontalInterval = attributeSet.getAttributeIntValue("http://com.miretix.widget", "horizontalInterval", 0);
		
	}

	/**
	 * Height that wraps all rows: padding, plus rowCount times the tallest child, plus the gaps
	 * between rows; 3 rows of 50 px with a 10 px interval and no padding give 150 + 20 = 170.
	 * rowCount must be set first.
	 */
	private int getMaxHeight() {
		for (int i = 0; i < getChildCount(); i++) {
			// 计算条目的最大高度
			int itemHeight = ((View) getChildAt(i)).getMeasuredHeight();
			if (maxChildHeight < itemHeight) {
				maxChildHeight = itemHeight;
			}
		}
		return paddingTop + paddingBottom + maxChildHeight * rowCount + verticalInterval * (rowCount - 1);	
	}
	
	/**
	 * Same sum across columns: with column 4, widest child 60, interval 8 and no padding it gives
	 * 240 + 24 = 264.
	 */
	private int getMaxWidth() {
		for (int i = 0; i < getChildCount(); i++) {
			// 计算条目的最大宽度
			int itemWidth = getChildAt(i).getMeasuredWidth();
			if (maxChildWidth < itemWidth) {
				maxChildWidth = itemWidth;
			}
		}
		return paddingStart + paddingEnd + maxChildWidth * column + horizontalInterval * (column - 1);
	}
	
	/**
	 * The button whose id matches becomes checkedRadioButton, is reported to the listener before
	 * it is checked, and the other buttons are unchecked; the entry already held as
	 * checkedRadioButton is skipped when its id matches, so clicking the checked button again
	 * neither notifies nor toggles it.
	 */
	private void setCheckedState(int checkedId) {
		for (Object object : radioButtons) {
			if(checkedRadioButton != (RadioButton)object || ((RadioButton)object).getId() != checkedId){
				if(((RadioButton)object).getId() == checkedId){
					checkedRadioButton = (RadioButton)object;
					if(onCheckedChangeListener != null){
						onCheckedChangeListener.onCheckedChanged(this, ((RadioButton)object).getId());
					}
					((RadioButton)object).setChecked(true);
				}else{
					((RadioButton)object).setChecked(false);
				}
			}
		}
	}
	
	/**
	 * Sets the id of the radio button to check when the group is laid out.
	 * 
	 * @param id The id of the radio button to check.
	 */
	public void check(int id){
		checkedId = id;		
	}
	
	/**
	 * Clear the selected radio button (if any).
	 */
	public void clearCheck(){
		checkedId = 0;
		for (Object object : radioButtons) {
			((RadioButton)object).setChecked(false);
			checkedRadioButton = null;
		}
	}
	
	/**
	 * Returns the currently selected radio button.  
	 *
	 * @return The currently selected radio button, or NULL if there is neither.
	 */
	public RadioButton getCheckedRadioButton(){
		return checkedRadioButton;
	}
	
	
	/**
	 * Returns the id of the currently selected radio button.
	 *
	 * @return The currently selected radio button id, or -1 if there is neither.
	 */
	public int getCheckedRadioButtonId(){
		return checkedRadioButton == null ? -1 : checkedRadioButton.getId();
	}
	
	/**
	 * Cell width splits the measured width, minus padding and column gaps, evenly; 400 px wide
	 * with no padding, 4 columns and a 10 px gap gives (400 - 30) / 4 = 92, so the third cell
	 * starts at 2*92 + 2*10 = 204. Row y uses the child's own height, which is the same for all
	 * children after onMeasure.
	 */
	protected void onLayout(boolean changed, int l,
							int t, int r, int b) {
		for (int row = 0; row < rowCount; row++) {
			// 依次定位每个条目x,y坐标
			for (int index = (row * column), view = 0; (index < column * (row + 1)); index++, view++) {
				if (index < getChildCount()) {
					// 逐行逐列布局
					View itemView = getChildAt(index);
					int itemWidth = (getMeasuredWidth() - paddingStart - paddingEnd - horizontalInterval * (column - 1)) / column;
					int itemHeight = itemView.getMeasuredHeight();
					int x = paddingStart + itemWidth * view + horizontalInterval * view;
					int y = paddingTop + itemHeight * row + verticalInterval * row;
					itemView.layout(x, y, x + itemWidth, y + itemHeight);
					
					if(itemView instanceof RadioButton){
						if(!radioButtons.contains(itemView)){
							radioButtons.add((RadioButton)itemView);
						}
						// Clicks go through setCheckedState, so the group decides which button
						// ends up checked.
						itemView.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								setCheckedState(v.getId());
							}
						});
						// Applies a pending check(id): performClick runs the listener just set,
						// which reports the id and checks the button.
						if(itemView.getId() == checkedId){
							itemView.performClick();
						}
					}
				}
			}
		}
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// 测量gridRadioGroup的所有条目	
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		// 计算行数
		rowCount = getChildCount() % column == 0 ? getChildCount() / column : (getChildCount() + column) / column;
		
		// Start and end padding fall back to left and right when the relative value is 0.
		paddingStart = getPaddingStart() == 0 ? getPaddingLeft() : getPaddingStart();
		paddingTop = getPaddingTop();
		paddingEnd = getPaddingEnd() == 0 ? getPaddingRight() : getPaddingEnd();
		paddingBottom = getPaddingBottom();
		
		int wMode = MeasureSpec.getMode(widthMeasureSpec);
		int w1 = MeasureSpec.getSize(widthMeasureSpec);
		int hMode = MeasureSpec.getMode(heightMeasureSpec);
		int h1 = MeasureSpec.getSize(heightMeasureSpec);
		
		int maxWidth = getMaxWidth();
		int maxHeight = getMaxHeight();
		
		// An AT_MOST (wrap_content) width and a height that is not EXACTLY take the computed size;
		// otherwise the size from super.onMeasure stays.
		if (wMode == MeasureSpec.AT_MOST && hMode != MeasureSpec.EXACTLY) {
			// 宽高都是wrap_content
			setMeasuredDimension(maxWidth, maxHeight);
		} else if (wMode == MeasureSpec.AT_MOST) {
			// 宽度wrap_content
			setMeasuredDimension(maxWidth, h1);
		} else if (hMode != MeasureSpec.EXACTLY) {
			// 高度wrap_content
			setMeasuredDimension(w1, maxHeight);
		}

		// Forces every child to the largest size so cells line up; setLayoutParams asks for a new
		// layout, and the sizes apply when the children are measured again.
		for(int i=0;i<getChildCount();i++){
			View child = getChildAt(i);
			LayoutParams params = child.getLayoutParams();
			params.width = maxChildWidth;
			params.height = maxChildHeight;
			child.setLayoutParams(params);
		}		
	}

	/**
	 * Register a callback to be invoked when the checked radio button changes in this group.
	 */
	public void setOnCheckedChangeListener(OnCheckedChangeListener onCheckedChangeListener){
		this.onCheckedChangeListener = onCheckedChangeListener;
	}
	
	/**
	 * Interface definition for a callback to be invoked when the checked radio button changed in this group.
	 */
	public interface OnCheckedChangeListener{
		/**
		 * Called when the checked radio button has changed.
		 *
		 * @param group The radio group in which the checked radio button has changed
		 * @param checkedId The unique identifier of the newly checked radio button
		 */
		public void onCheckedChanged(GridRadioGroup group, int checkedId);
	}
	
}
