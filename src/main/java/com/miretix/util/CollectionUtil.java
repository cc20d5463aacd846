/*
 * Small list and array helpers: emptiness checks, a membership comparison between two lists, and a
 * search for the index of the integer nearest a target. similarElement parses every element
 * through its string form. It therefore works on any objects whose string form is a decimal
 * integer.
 */
package com.miretix.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * 判断集合或数组中的元素是否相等
 */
public class CollectionUtil {
    public static boolean isEmpty(int[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isEmpty(List<?> list) {
        return list == null || list.size() == 0;
    }

    /**
     * 判断两个集合中的元素是否相等
     * 不考虑元素的顺序
     *
     * @param oneList     第一个集合
     * @param otherList   第二个集合
     * @return            如果两个集合的元素完全相等，则为true，否则为false
     */
    public static boolean list(List<?> oneList, List<?> otherList) {
        // Walks each list in turn and returns false at the first element the
        // other list does not contain, with contains using equals.
        {
            // 判断两个集合是否相互包含
            for (Object one : oneList) {
                if (!otherList.contains(one)) {
                    return false;
                }
            }
        }
        {
            // 判断两个集合是否相互包含
            for (Object obj : otherList) {
                if (!oneList.contains(obj)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * 寻找数组中与目标数据值最接近的元素
     *
     * @param values    数组数据
     * @param value     目标数据
     * @return          最接近的元素下标
     */
    // TODO: 优化近似对比，例如20和19和22。谁更接近20？应判定20更接近。目前是19更接近
    public static int similarElement(Object[] values, Object value) {
        // Stays -1 for an empty array, or when any element or the target is not an integer string.
        // In that case the NumberFormatException is printed and swallowed.
        int position = -1;

        try {
            List<Integer> valueList = new ArrayList<>();
            for (Object object : values) {
                valueList.add(Integer.valueOf(String.valueOf(object)));
            }
            Integer obj = Integer.valueOf(String.valueOf(value));
            // indexOf gives the first occurrence, so duplicates resolve to the lowest index.
            position = valueList.indexOf(obj);
            int offset = 1;

            // The search widens by one each pass and tests target+offset before target−offset, so
            // a tie goes to the larger value. Target 20 with {19, 21} yields 21's index; with {19,
            // 22} the first pass finds 19.
            while (position == -1 && !valueList.isEmpty()) {
                Integer objAdd = obj;
                objAdd += offset;

                if (valueList.contains(objAdd)) {
                    position = valueList.indexOf(objAdd);
                    break;
                } else {
                    Integer objSub = obj;
                    objSub -= offset;

                    if (valueList.contains(objSub)) {
                        position = valueList.indexOf(objSub);
                        break;
                    }
                }

                offset++;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return position;
    }
}
