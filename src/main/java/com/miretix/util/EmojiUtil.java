/*
 * Turns text into SpannableStrings in which emoticon tokens are drawn as bitmaps. The bitmaps come
 * either from assets or from drawable resources, found by field name through reflection on
 * R.drawable. parseEmoji and parseEmojiByDrawable pair two parallel lists: the token at index i of
 * replaceEmotions is drawn with the image at index i of replaceEmojis. Their recursive helpers
 * handle the first eligible token at or after an offset, attach an ImageSpan over it, and recurse
 * from the token's end. Every path scales small bitmaps up by the same width thresholds. Failures
 * are printed and fall back to plain text.
 */
package com.miretix.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;

import com.miretix.library.R;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmojiUtil {
    /**
     * 添加内部表情到输入框中
     *
     * @param emotionName   表情名称
     * @return              返回带图片表情的输入框文本
     */
    public static SpannableString createEmojiByDrawable(Context context, String emotionName, String string) {
        SpannableString spannableString;
        Bitmap bitmap;
        int res;

        try {
            // Reads the static int field named emotionName and turns its value into a resource id
            // through its string form.
            res = Integer.parseInt(R.drawable.class.getDeclaredField(emotionName).get(null).toString());
            bitmap = BitmapFactory.decodeResource(context.getResources(), res);

            spannableString = createEmoji(context, bitmap, string);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
            spannableString = new SpannableString(string);
        }

        return spannableString;
    }

    /**
     * 根据参数获取表情类型
     *
     * @param regex         正则表达式
     * @return              返回表情名称集合
     */
    public static List<String> getEmojiByDrawable(String regex) {
        List<String> emotionNames = new ArrayList<>();
        Pattern p = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);

        // 反射加载表情
        Field[] fields = R.drawable.class.getDeclaredFields();

        for (Field field : fields) {
            String emotionName = field.getName();
            Matcher matcher = p.matcher(emotionName);

            if (matcher.find()) {
                emotionNames.add(emotionName);
            }
        }

        return emotionNames;
    }

    /**
     * 从Assets文件夹中加载表情
     *
     * @param context           上下文
     * @param content           处理内容
     * @param replaceEmojis     表情路径
     * @param replaceEmotions   替换表情
     */
    public static SpannableString parseEmoji(Context context, String content, List<String> replaceEmojis, List<String> replaceEmotions) {
        SpannableString spannableString = new SpannableString(content);
        Pattern pattern = Pattern.compile("\\[(.+?)\\]", Pattern.CASE_INSENSITIVE);

        try {
            replaceAssetEmojis(context, spannableString, pattern, 0, replaceEmojis, replaceEmotions);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return spannableString;
    }

    /**
     * 加载R文件中的表情
     *
     * @param context           上下文
     * @param emotionRegex      正则表达式
     * @param content           处理内容
     * @param replaceEmojis     表情资源名称
     * @param replaceEmotions   替换表情
     */
    public static SpannableString parseEmojiByDrawable(Context context, String emotionRegex, String content, List<String> replaceEmojis, List<String> replaceEmotions) {
        SpannableString spannableString = new SpannableString(content);
        Pattern pattern = Pattern.compile(emotionRegex, Pattern.CASE_INSENSITIVE);

        try {
            replaceDrawableEmojis(context, spannableString, pattern, 0, replaceEmojis, replaceEmotions);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return spannableString;
    }

    /**
     * Opens emojiPath in assets, decodes it and delegates to the Bitmap overload. Any failure
     * returns str without styling.
     */
    public static SpannableString createEmoji(Context context, String emojiPath, String str) {
        try (InputStream inputStream = context.getAssets().open(emojiPath)) {
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            SpannableString spannableString = createEmoji(context, bitmap, str);

            return spannableString;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new SpannableString(str);
    }

    /**
     * A width under 48 doubles the bitmap, a width of 48 to 63 scales it by 1.5, and wider bitmaps
     * stay as they are. For example, 32 px becomes 64 px and 56 px becomes 84 px. The span covers
     * all of str, so str is the text the image stands in for. A null bitmap throws inside the try
     * and yields plain str.
     */
    public static SpannableString createEmoji(Context context, Bitmap bitmap, String str) {
        try {
            // 缩放图片，避免表情过小
            float scalePX = 1f;
            float scalePY = 1f;

            if (bitmap.getWidth() < 48) {
                scalePX = 2f;
                scalePY = 2f;
            }

            if (bitmap.getWidth() >= 48 && bitmap.getWidth() < 64) {
                scalePX = 1.5f;
                scalePY = 1.5f;
            }

            Matrix matrix = new Matrix();
            matrix.postScale(scalePX, scalePY);

            Bitmap resizeBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            ImageSpan imageSpan = new ImageSpan(context, resizeBitmap);
            SpannableString spannableString = new SpannableString(str);
            spannableString.setSpan(imageSpan, 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            return spannableString;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new SpannableString(str);
    }

    /**
     * Each call creates a new matcher over the whole text and skips matches before idx or absent
     * from replaceEmotions. It handles only the first eligible token, and the trailing break then
     * ends the call. Later tokens are reached only through the recursive call made from that
     * token's end.
     */
    private static void replaceAssetEmojis(Context context, SpannableString spannableString, Pattern pattern, int idx, List<String> replaceEmojis, List<String> replaceEmotions) {
        Matcher matcher = pattern.matcher(spannableString);

        while (matcher.find()) {
            String key = matcher.group();

            // 跳过查找位置之前的匹配，以及表情集合中不存在的KEY
            if (matcher.start() < idx || !replaceEmotions.contains(key)) {
                continue;
            }

            // Finds the first index i at which the token equals replaceEmotions[i]. The loop is
            // bounded by replaceEmojis.size(), so the two lists are expected to be the same
            // length.
            for (int i = 0; i < replaceEmojis.size(); i++) {
                // 根据key，查找对应的表情资源
                if (TextUtils.equals(key, replaceEmotions.get(i))) {
                    // 获取assets资源管理器
                    InputStream inputStream;
                    Bitmap bitmap;

                    try {
                        inputStream = context.getAssets().open(replaceEmojis.get(i));
                        bitmap = BitmapFactory.decodeStream(inputStream);
                        inputStream.close();

                        // 缩放图片，避免表情过小
                        float scalePX = 1;
                        float scalePY = 1;

                        if (bitmap.getWidth() < 48) {
                            scalePX = 2;
                            scalePY = 2;
                        }

                        if (bitmap.getWidth() >= 48 && bitmap.getWidth() < 64) {
                            scalePX = 1.5f;
                            scalePY = 1.5f;
                        }

                        Matrix matrix = new Matrix();
                        matrix.postScale(scalePX, scalePY);

                        Bitmap resizeBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                        ImageSpan imageSpan = new ImageSpan(context, resizeBitmap);

                        int start = matcher.start();
                        // start plus the key's length equals the match end, because the key is the
                        // whole matched group.
                        int end = start + key.length();

                        spannableString.setSpan(imageSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        // Recurses only when text remains after the token, so the recursion depth
                        // grows by one for each token replaced.
                        if (end < spannableString.length()) {
                            // 递归更改查找位置
                            replaceAssetEmojis(context, spannableString, pattern, end, replaceEmojis, replaceEmotions);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        replaceAssetEmojis(context, spannableString, pattern, matcher.end(), replaceEmojis, replaceEmotions);
                    }

                    break;
                }
            }

            break;
        }
    }

    /**
     * Drawable counterpart of replaceAssetEmojis. It looks up replaceEmojis[i] as an R.drawable
     * field name instead of opening an asset path, with the same matching, scaling and recursion.
     * Exceptions other than the two it catches, such as a null bitmap, propagate to
     * parseEmojiByDrawable, which prints them.
     */
    private static void replaceDrawableEmojis(Context context, SpannableString spannableString, Pattern pattern, int idx, List<String> replaceEmojis, List<String> replaceEmotions) {
        Matcher matcher = pattern.matcher(spannableString);
        int res;
        Bitmap bitmap;

        while (matcher.find()) {
            String emotionName = matcher.group();

            // 跳过查找位置之前的匹配，以及表情集合中不存在的KEY
            if (matcher.start() < idx || !replaceEmotions.contains(emotionName)) {
                continue;
            }

            for (int i = 0; i < replaceEmojis.size(); i++) {
                // 根据key，查找对应的表情资源
                if (TextUtils.equals(emotionName, replaceEmotions.get(i))) {
                    try {
                        // Reflection turns the configured resource name into a drawable id; an
                        // unknown name throws NoSuchFieldException, which is caught below.
                        res = Integer.parseInt(R.drawable.class.getDeclaredField(replaceEmojis.get(i)).get(null).toString());
                        bitmap = BitmapFactory.decodeResource(context.getResources(), res);

                        // 缩放图片，避免表情过小
                        float scalePX = 1;
                        float scalePY = 1;

                        if (bitmap.getWidth() < 48) {
                            scalePX = 2;
                            scalePY = 2;
                        }

                        if (bitmap.getWidth() >= 48 && bitmap.getWidth() < 64) {
                            scalePX = 1.5f;
                            scalePY = 1.5f;
                        }

                        Matrix matrix = new Matrix();
                        matrix.postScale(scalePX, scalePY);

                        Bitmap resizeBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                        ImageSpan imageSpan = new ImageSpan(context, resizeBitmap);

                        int start = matcher.start();
                        int end = start + emotionName.length();

                        spannableString.setSpan(imageSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        // As in the asset version, recursion continues from the end of this token
                        // only while text remains.
                        if (end < spannableString.length()) {
                            // 递归更改查找位置
                            replaceDrawableEmojis(context, spannableString, pattern, end, replaceEmojis, replaceEmotions);
                        }
                    } catch (IllegalAccessException | NoSuchFieldException e) {
                        e.printStackTrace();
                        replaceDrawableEmojis(context, spannableString, pattern, matcher.end(), replaceEmojis, replaceEmotions);
                    }

                    break;
                }
            }

            break;
        }
    }
}
