/*
 * Static helpers that style TextView text and tune input and touch handling. Two of them render a
 * bitmap and attach it as an ImageSpan over the whole string: one scales a drawable resource, the
 * other draws the string itself. Others put a clickable or appearance span on a range, install
 * InputFilters on an EditText, give a group of TextViews one width, or let a TextView scroll
 * inside a scrolling parent. The methods keep no shared state, and setSameWidth measures each view
 * with getTextWidth.
 */
package com.miretix.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.text.style.TextAppearanceSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

public class TextViewUtil {

	/**
	 * 自动适应控件大小来填充图片的SpannableString
	 *
	 * @param view
	 *            被填充的控件View
	 * @param resId
	 *            图片id
	 * @param text
	 *            目标文字内容(用于填充的文字)
	 */
	public static SpannableString createSpannableByResId(Context context, View view, int resId, String text) {
		// 获得需要被填充的控件宽高
		float width = view.getWidth();
		// These are the laid-out sizes. Before layout both are 0, which makes both scale factors
		// below 0.
		float height = view.getHeight();

		// Any failure falls back to the plain text with no span. This includes a null bitmap from
		// decodeResource failing on getWidth.
		try {
			// 获得原始图片
			Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
			// 获得原始图片的宽高
			float sourceWidth = bitmap.getWidth();
			float sourceHeight = bitmap.getHeight();
			// 获得宽高相差的比例
			float xScale = width / sourceWidth / 2;
			float yScale = height / sourceHeight / 2;
			// 缩放矩阵
			Matrix matrix = new Matrix();
			// 缩放图片动作
			matrix.postScale(xScale, yScale);
			// 按照矩阵对图片进行转换
			Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			// 初始化一个ImageSpan对象
			ImageSpan span = new ImageSpan(context, scaledBitmap);
			// 设置需要显示的文字
			SpannableString spannableString = new SpannableString(text);
			// 文字替换成图片
			spannableString.setSpan(span, 0, text.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			return spannableString;
		} catch (Exception e) {
			e.printStackTrace();
			// 图片获取失败返回文字
			return new SpannableString(text);
		}
	}

	/**
	 * Paint.getFontMetrics# 计算 baseline 高度/半角和半角的间隙等
	 */
	@Deprecated
	public static float getTextHeight(Paint paint) {
		Paint.FontMetrics fm = paint.getFontMetrics();
		// Ascent is negative, so this is the full glyph extent without line spacing; for example,
		// ascent -28 and descent 7 give 35.
		return fm.descent - fm.ascent;
	}

	/**
	 * Paint.getTextRect# 测量 Paint 指定文字在最小矩形的左 顶留 宽 高
	 */
	public static Rect getTextRect(String text, Paint paint) {
		Rect rect = new Rect();
		// Bounds are relative to a baseline at y = 0, so top is usually negative; the Rect gives
		// the tight box around the inked pixels.
		paint.getTextBounds(text, 0, text.length(), rect);
		return rect;
	}

	/**
	 * Paint.measureText# 返回 Paint 指定文字在当前 TextSize 文字的总长度
	 */
	public static float getTextWidth(TextView textView) {
		Paint paint = textView.getPaint();
		paint.setTextSize(textView.getTextSize());
		// The result is the unwrapped single-line advance of the whole text in pixels, ignoring
		// padding, line breaks and spans.
		return paint.measureText(textView.getText().toString());
	}

	/**
	 * 生成一个img代替指定的文字
	 *
	 * @param basic
	 *            输入文字基准,为输入字范围(zh_CN,范围:\\u4e00-\\u9fa5)
	 * @param strSize
	 *            输入文字大小
	 * @param color
	 *            输入文字颜色
	 */
	public static SpannableString getWholeCharByStr(Context context, String basic, float strSize, int color) {
		// 文字画笔
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(color); //文字颜色
		paint.setTextSize(strSize); //文字大小

		// 获取文字范围
		Rect rect = new Rect();
		paint.getTextBounds(basic, 0, basic.length(), rect);

		// 生成图像
		Bitmap bitmap = Bitmap.createBitmap((int) paint.measureText(basic), rect.height(), Bitmap.Config.RGB_565);
		// 根据字宽高对位画到图像上
		Canvas canvas = new Canvas(bitmap);
		// Placing the baseline at height minus bottom puts the glyph top at row 0. For example,
		// bounds top -30 and bottom 6 give height 36, baseline 30, and ink from 0 to 36.
		canvas.drawText(basic, rect.left, rect.height() - rect.bottom, paint);

		// 生成图像覆盖文字
		SpannableString spannable = new SpannableString(basic);
		ImageSpan span = new ImageSpan(context, bitmap);
		spannable.setSpan(span, 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spannable;
	}

	/**
	 * 设置TextView的部分内容状态,使用时推荐使用strings.xml定义
	 *
	 * @param textView
	 *            目标TextView
	 * @param item
	 *            填入TextView的文本内容,推荐使用strings.xml定义
	 * @param span
	 *            输入一个ClickableSpan对象
	 * @param spanIndS
	 *            输入需要设置的起始位置,使用String.indexOf(String.subStr)
	 * @param spanIndE
	 *            输入需要设置的结束位置,使用String.indexOf(String.subStr)+String.subStr.length()
	 */
	public static void setHyperlink(TextView textView, String item, ClickableSpan span, int spanIndS, int spanIndE) {
		SpannableString spanStr = new SpannableString(item);
		// The indices must satisfy 0 <= spanIndS <= spanIndE <= item.length(), or setSpan throws.
		spanStr.setSpan(span, spanIndS, spanIndE, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		textView.setText(spanStr);
		// Without LinkMovementMethod, touches never reach the ClickableSpan and the link does
		// nothing.
		textView.setMovementMethod(LinkMovementMethod.getInstance()); // 设置超链接可用
	}

	/**
	 * 使输入框中输入的数字不超过传入的值
	 *
	 * @param editText
	 *            目标输入框
	 * @param max
	 *            最大输入值
	 */
	public static void setInputMaxMath(final EditText editText, final int max) {
		InputFilter filter = new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				String readString = source.toString(); //输入前文本
				// The candidate is the existing text with the new text appended, whatever the
				// cursor position. An insertion in the middle is therefore judged as if it were
				// typed at the end.
				String writeString = dest.toString() + readString; //模拟输入后文本

				try {
					int count = Integer.parseInt(writeString);
					// With max 100, text "9" plus "5" gives 95, which is accepted. Text "50" plus
					// "0" gives 500, so the field is reset to "100" with the cursor at the end and
					// the typed character dropped.
					if (count <= max) {
						return null;
					}
					editText.setText(String.valueOf(max));
					editText.setSelection(String.valueOf(max).length());
					return "";
				} catch (Exception e) {
					// Text that does not parse as an int, such as a lone "-" or digits beyond the
					// int range, is accepted unchanged.
					return null;
				}
			}
		};
		// setFilters replaces every filter already on the view, including a length limit set in
		// the layout.
		editText.setFilters(new InputFilter[]{filter});
	}

	/**
	 * 设置可以输入正小数的editText 样式 设置输入格式为xxx.xx 即小数点前3位 \ 小数点后 2位
	 *
	 * @param editText
	 *            控件
	 * @param integerDigits
	 *            整数位数
	 * @param decimalDigits
	 *            小数位数
	 */
	public static void setInputReservedDecimal(final EditText editText, final int integerDigits, final int decimalDigits, InputFilter inputFilter) {
		// The filters run in array order. This one runs first, and the caller's filter, or a
		// pass-through when none is given, sees its output.
		editText.setFilters(new InputFilter[]{new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				String input = source.toString();
				// This is the whole existing text before the edit, not the text after it. All
				// checks below test that text together with the typed characters.
				String result = dest.toString(); // 获取目标字符串(根据dstart去结果前为input文字,后为end开始文字)
				if ((!"".equals(result)) && (!"".equals(input))) {
					// A letter is refused after text that starts with a digit. Text that already
					// starts with a letter accepts anything.
					if (Character.isDigit(result.charAt(0)) && Character.isLetter(input.charAt(0))) { // 数字后不可输入字母
						return "";
					}
					if (Character.isLetter(result.charAt(0))) {
						return null;
					}
				}
				/*
				 * 返回值代表输入结果 不为null和"",即为筛选结果(放行正则内容) 为""则放行结果在光标位置(当前算法只能支持单为输入，故设为直接清空)
				 * 为null,原样输出
				 */
				if (TextUtils.isEmpty(input)) {
					// For a deletion the source is empty, and returning "" lets the deletion go
					// through as is.
					return "";
				}
				if (input.equals(".") && result.length() == 0) {
					// A first "." or "0" typed into an empty field becomes "0.".
					return "0.";
				}
				if (input.equals("0") && result.length() == 0) {
					return "0.";
				}
				// 无法阻止输入但可优化结果
				if (result.startsWith("0") && !result.contains(".") && !input.equals(".")) {
					// For example, text "0" plus "5" becomes "0.5", so no integer part can have a
					// leading zero.
					return "." + input;
				}

				if (result.contains(".")) {
					// 1.更新后的数值中存在小数点,例如:原始文字为12.34,在1前输入一位数字6,则更新后的numAfter变为612.34
					if (dend - result.indexOf(".") >= decimalDigits + 1) { // 2.小数位已达上限
						return "";
					}
					// A second decimal point is refused.
					if (input.equals(".")) {
						return "";
					}
					return null;
				} else {
                    if(integerDigits == 0){
                        // An integerDigits of 0 means no limit on integer digits.
                        return null;
                    }
					if (result.length() == integerDigits && !input.equals(".")) { // 整数位已满时自动插入小数点
						// With integerDigits 3, text "123" plus "4" becomes "123.4". This fires
						// only when the length equals the limit exactly.
						return "." + input;
					}
					return null;
				}
			}
		}, (inputFilter != null) ? inputFilter : new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                return null;
            }
        }});
	}

	/**
	 * 特写Spannable 的样式
	 *
	 * @param text
	 *            传入的内容是想加载的数据
	 * @param focusStart
	 *            开始的位置
	 * @param focusEnd
	 *            结束的位置
	 * @param colorId
	 *            颜色 例如Color.WHITE
	 * @param textSize
	 *            字体的大小
	 */
	public static SpannableStringBuilder setStyle(String text, int focusStart, int focusEnd, int colorId, int textSize) {
		SpannableStringBuilder style = new SpannableStringBuilder(text);
		ColorStateList color = ColorStateList.valueOf(colorId);
		// A null family and null link colour leave those attributes unchanged; textSize is in
		// pixels.
		TextAppearanceSpan textSpan = new TextAppearanceSpan(null, Typeface.NORMAL, textSize, color, null);
		style.setSpan(textSpan, focusStart, focusEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return style;
	}

	/**
	 * 设置同宽
	 *
	 * @param layoutParams 使用传入的layoutParams作为layoutParams参数
	 */
	public static void setSameWidth(TextView[] textViews, ViewGroup.LayoutParams layoutParams) {
		float[] widths = new float[textViews.length];
		float maxWidth = 0;

		for (int i = 0; i < textViews.length; i++) {
			widths[i] = TextViewUtil.getTextWidth(textViews[i]);
		}
		for (int i = 0; i < widths.length; i++) {
			// maxWidth starts at 0, so an empty array gives width 0.
			maxWidth = (widths[i] > maxWidth) ? widths[i] : maxWidth;
		}
		if (layoutParams == null) {
			// The default is a LinearLayout.LayoutParams, so with null the views are expected to
			// sit in a LinearLayout.
			layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		}
		// The text width is truncated, so 120.7 becomes 120, and padding is not added. This may be
		// narrower than the view needs to show its text.
		layoutParams.width = (int) maxWidth;
		for (TextView textView : textViews) {
			// Every view gets the same LayoutParams instance, so a later change to it affects them
			// all.
			textView.setLayoutParams(layoutParams);
		}
	}

	/**
	 * 设置理想滚动
	 *
	 * @param textView 目标文字view
	 */
	public static void setScroll(TextView textView, final ScrollView scrollView,
			final ListView listView, final GridView gridView) {
		textView.setMovementMethod(ScrollingMovementMethod.getInstance());
		textView.setOnTouchListener(new View.OnTouchListener() {
			// Returning false lets the TextView's own handling, including the scrolling movement
			// method, still process each event.
			@Override public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					// Disallow the touch request for parent scroll on touch
					// of child view,
					// 如果是包含在ScrollView 中的TextView 那么在TextView 滚动时，无法同时滚动外部的ScrollView
					if (scrollView != null) {
						// While a finger is down, the given parents stop intercepting, so move
						// events scroll the TextView instead of the outer container.
						scrollView.requestDisallowInterceptTouchEvent(true);
					}
					if (listView != null) {
						listView.requestDisallowInterceptTouchEvent(true);
					}
					if (gridView != null) {
						gridView.requestDisallowInterceptTouchEvent(true);
					}
					break;
				}
				case MotionEvent.ACTION_UP: {
					// Allow the touch request for parent scroll on touch of
					// child view
					if (scrollView != null) {
						// On release the parents may intercept again, and the outer container
						// scrolls as usual.
						scrollView.requestDisallowInterceptTouchEvent(false);
					}
					if (listView != null) {
						listView.requestDisallowInterceptTouchEvent(false);
					}
					if (gridView != null) {
						gridView.requestDisallowInterceptTouchEvent(false);
					}
					break;
				}
				}
				return false;
			}
		});

	}

}
