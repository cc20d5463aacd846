/*
 * Static helpers for text, collections and numbers, plus a zip extractor. The text checks return
 * new results and never modify their inputs. The arithmetic chain works in three steps: math()
 * makes a MathSign holding two strings, one of its methods binds an Operate value into a Math, and
 * that Math's getters or compare() parse the strings, falling back to zero or false when parsing
 * fails. readByZipInputStream streams an archive entry by entry and sends every output path
 * through resolveZipEntry, which keeps writes inside the folder named after the archive.
 */
package com.miretix.util;

import android.text.TextUtils;
import android.util.SparseArray;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.Checksum;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class BaseUtil {
    /**
     * Keeps only the first occurrence of each character, in order, so "banana" becomes "ban"; null
     * and empty input are returned unchanged.
     */
    public static String delRepeat(String words) {
        if (words != null && !words.isEmpty()) {
            List<Character> chars = new ArrayList<>();
            StringBuilder wordsBuf = new StringBuilder();

            for (char c : words.toCharArray()) {
                if (!chars.contains(c)) {
                    chars.add(c);
                    wordsBuf.append(c);
                }
            }

            words = wordsBuf.toString();
        }
        return words;
    }


    public static boolean equals(CharSequence cs1, CharSequence cs2) {
        // The same reference, including both null, counts as equal, while exactly one null does
        // not. Two Strings use String.equals, and any other pair is compared char by char after
        // the length check.
        if (cs1 == cs2) {
            return true;
        } else if (cs1 != null && cs2 != null) {
            int length = cs1.length();
            if (length != cs2.length()) {
                return false;
            } else if (cs1 instanceof String && cs2 instanceof String) {
                return cs1.equals(cs2);
            } else {
                for (int i = 0; i < length; ++i) {
                    if (cs1.charAt(i) != cs2.charAt(i)) {
                        return false;
                    }
                }

                return true;
            }
        } else {
            return false;
        }
    }

    public static boolean equalsIgnoreCase(CharSequence cs1, CharSequence cs2) {
        if (cs1 == cs2) {
            return true;
        } else if (cs1 != null && cs2 != null) {
            int length = cs1.length();
            if (length != cs2.length()) {
                return false;
            } else if (cs1 instanceof String && cs2 instanceof String) {
                return ((String) cs1).equalsIgnoreCase((String) cs2);
            } else {
                for (int i = 0; i < length; ++i) {
                    char c1 = cs1.charAt(i);
                    char c2 = cs2.charAt(i);
                    // Two chars match if they are equal, equal after upper-casing, or equal after
                    // lower-casing; testing both case mappings catches letters that agree under
                    // only one of them.
                    if (c1 != c2 && Character.toUpperCase(c1) != Character.toUpperCase(c2)
                            && Character.toLowerCase(c1) != Character.toLowerCase(c2)) {
                        return false;
                    }
                }

                return true;
            }
        } else {
            return false;
        }
    }


    /**
     * Text counts as empty if, after trimming, it has no characters or is the word null, so "
     * null " is empty. Arrays of any type, collections, maps and SparseArray are empty when they
     * hold nothing, and any other non-null object is never empty.
     */
    public static boolean isEmpty(Object very) {
        if (very == null) return true;

        if (very instanceof CharSequence) {
            String temp = very.toString().trim();
            return temp.length() == 0 || TextUtils.equals(temp, "null");
        } else if (very.getClass().isArray()) {
            return Array.getLength(very) == 0;
        } else if (very instanceof Collection) {
            return ((Collection) very).isEmpty();
        } else if (very instanceof Map) {
            return ((Map) very).isEmpty();
        } else if (very instanceof SparseArray) {
            return ((SparseArray) very).size() == 0;
        }

        return false;
    }

    public static boolean isEmptyStr(String very) {
        // Unlike isEmpty, the comparison with "null" uses the untrimmed string, so " null" is not
        // empty here.
        return very == null || very.length() == 0 || very.trim().length() == 0 || "null".equals(very);
    }


    /**
     * For example, math("7", "2").divide().doubleValue() gives 3.5 and intValue() gives 3; no
     * parsing happens until that final call.
     */
    public static MathSign math(String leftOperand, String rightOperand) {
        return new MathSign(leftOperand, rightOperand);
    }

    public static class MathSign {
        private final String leftOperand, rightOperand;

        public MathSign(String leftOperand, String rightOperand) {
            this.leftOperand = leftOperand;
            this.rightOperand = rightOperand;
        }

        public Math plus() {
            return new Math(leftOperand, rightOperand, Operate.PLUS);
        }

        public Math minus() {
            return new Math(leftOperand, rightOperand, Operate.MINUS);
        }

        public Math mul() {
            return new Math(leftOperand, rightOperand, Operate.MUL);
        }

        public Math divide() {
            return new Math(leftOperand, rightOperand, Operate.DIVIDE);
        }

        public boolean moreThan() {
            return new Math(leftOperand, rightOperand, Operate.MORE_THAN).compare();
        }

        public boolean lessThan() {
            return new Math(leftOperand, rightOperand, Operate.LESS_THAN).compare();
        }

        public boolean equal() {
            return new Math(leftOperand, rightOperand, Operate.EQUAL).compare();
        }

        public boolean neq() {
            return new Math(leftOperand, rightOperand, Operate.NEQ).compare();
        }

        public boolean moreThanEq() {
            return new Math(leftOperand, rightOperand, Operate.MORE_THAN_EQ).compare();
        }

        public boolean lessThanEq() {
            return new Math(leftOperand, rightOperand, Operate.LESS_THAN_EQ).compare();
        }

        /**
         * Keeps both operands as text, and each getter parses them as its own type, so the same
         * pair can work for one getter and not another: "1.5" parses for doubleValue but makes
         * intValue return 0.
         */
        public static class Math {
            private final String leftOperand, rightOperand;

            private Operate operate;

            public Math(String leftOperand, String rightOperand, Operate operate) {
                this.leftOperand = leftOperand;
                this.rightOperand = rightOperand;
                this.operate = operate;
            }

            /**
             * Operands that cannot be parsed give 0.0, and so does a comparison operate, because
             * none of the four arithmetic branches matches it. Division by zero follows double
             * rules and gives infinity or NaN instead of throwing.
             */
            public double doubleValue() {
                try {
                    double leftValue = Double.parseDouble(leftOperand);
                    double rightValue = Double.parseDouble(rightOperand);

                    if (operate == Operate.PLUS)
                        return leftValue + rightValue;
                    else if (operate == Operate.MINUS)
                        return leftValue - rightValue;
                    else if (operate == Operate.MUL)
                        return leftValue * rightValue;
                    else if (operate == Operate.DIVIDE)
                        return leftValue / rightValue;
                } catch (NumberFormatException e) {
                }

                return 0.0d;
            }

            public float floatValue() {
                try {
                    float leftValue = Float.parseFloat(leftOperand);
                    float rightValue = Float.parseFloat(rightOperand);

                    if (operate == Operate.PLUS)
                        return leftValue + rightValue;
                    else if (operate == Operate.MINUS)
                        return leftValue - rightValue;
                    else if (operate == Operate.MUL)
                        return leftValue * rightValue;
                    else if (operate == Operate.DIVIDE)
                        return leftValue / rightValue;
                } catch (NumberFormatException e) {
                }

                return 0f;
            }

            /**
             * Integer division truncates toward zero, and sums or products beyond int range wrap
             * around. A zero divisor throws ArithmeticException, because only
             * NumberFormatException is caught.
             */
            public int intValue() {
                try {
                    int leftValue = Integer.parseInt(leftOperand);
                    int rightValue = Integer.parseInt(rightOperand);

                    if (operate == Operate.PLUS)
                        return leftValue + rightValue;
                    else if (operate == Operate.MINUS)
                        return leftValue - rightValue;
                    else if (operate == Operate.MUL)
                        return leftValue * rightValue;
                    else if (operate == Operate.DIVIDE)
                        return leftValue / rightValue;
                } catch (NumberFormatException e) {
                }

                return 0;
            }

            /**
             * The same rules as intValue apply at long range: truncating division, wrapping on
             * overflow, and an uncaught ArithmeticException on a zero divisor.
             */
            public long longValue() {
                try {
                    long leftValue = Long.parseLong(leftOperand);
                    long rightValue = Long.parseLong(rightOperand);

                    if (operate == Operate.PLUS)
                        return leftValue + rightValue;
                    else if (operate == Operate.MINUS)
                        return leftValue - rightValue;
                    else if (operate == Operate.MUL)
                        return leftValue * rightValue;
                    else if (operate == Operate.DIVIDE)
                        return leftValue / rightValue;
                } catch (NumberFormatException e) {
                }

                return 0;
            }

            /**
             * Compares the values as doubles, so "10" is more than "9" even though it sorts before
             * it as text. If either operand fails to parse, every operator, NEQ included, yields
             * false.
             */
            private boolean compare() {
                try {
                    double leftValue = Double.parseDouble(leftOperand);
                    double rightValue = Double.parseDouble(rightOperand);

                    if (operate == Operate.MORE_THAN)
                        return leftValue > rightValue;
                    else if (operate == Operate.LESS_THAN)
                        return leftValue < rightValue;
                    else if (operate == Operate.EQUAL)
                        return leftValue == rightValue;
                    else if (operate == Operate.NEQ)
                        return leftValue != rightValue;
                    else if (operate == Operate.MORE_THAN_EQ)
                        return leftValue >= rightValue;
                    else if (operate == Operate.LESS_THAN_EQ)
                        return leftValue <= rightValue;
                } catch (NumberFormatException e) {
                }

                return false;
            }
        }

        /**
         * The arithmetic values are read only by the numeric getters and the comparison values
         * only by compare; any other pairing produces the fallback result.
         */
        private enum Operate {
            PLUS, MINUS, MUL, DIVIDE,
            MORE_THAN, LESS_THAN, EQUAL, NEQ, MORE_THAN_EQ, LESS_THAN_EQ
        }
    }


    /**
     * Both arrays must be non-null; the result holds arr1's elements followed by arr2's.
     */
    public static String[] mergeArray(String[] arr1, String[] arr2) {
        String[] combinedArr = new String[arr1.length + arr2.length];

        System.arraycopy(arr1, 0, combinedArr, 0, arr1.length);
        System.arraycopy(arr2, 0, combinedArr, arr1.length, arr2.length);

        return combinedArr;
    }

    /**
     * Draws values in [0, max), so max must be positive. When repeats are not allowed, duplicates
     * are thrown away and drawing goes on, so randomNum must not exceed max or the loop never
     * ends.
     */
    public static ArrayList<Integer> random(int max, int randomNum, boolean canRepeat) {
        ArrayList<Integer> list = new ArrayList<>();
        Random random = new Random();

        while (list.size() < randomNum) {
            int r = random.nextInt(max);
            if (!canRepeat) {
                if (!list.contains(r))
                    list.add(r);
            } else
                list.add(r);
        }

        return list;
    }


    /**
     * new BigDecimal(double) keeps the exact binary value, so true ties are rare. 0.125 is exact
     * and gives 0.12 here and 0.13 in reservedDecimalUp, while 2.675 is stored just below and
     * gives 2.67 in both. Zero always gets scale 0 and prints as 0, not 0.00.
     */
    public static BigDecimal reservedDecimalDown(double d, int num) {
        if (d == 0)
            return new BigDecimal(d).setScale(0, BigDecimal.ROUND_HALF_DOWN);
        return new BigDecimal(d).setScale(num, BigDecimal.ROUND_HALF_DOWN);
    }
    public static BigDecimal reservedDecimalUp(double d, int num) {
        if (d == 0)
            return new BigDecimal(d).setScale(0, BigDecimal.ROUND_HALF_UP);
        return new BigDecimal(d).setScale(num, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * Keeps the first two characters and the last one, so "abcdef" becomes "ab***f". Null and
     * strings of two or fewer characters become just "***".
     */
    public static String replaceWithStar(String str) {
        if (str == null)
            str = "";

        if (str.length() > 2)
            return str.substring(0, 2) + "***" + str.substring(str.length() - 1);
        else
            return "***";
    }

    /**
     * Splits on sign as plain text, not as a regex. Empty pieces before or between separators are
     * kept, but a trailing empty piece is dropped: "a,,b," split on "," gives [a, , b], and ",a"
     * gives [, a]. sign must not be empty, because an empty sign is always contained and never
     * shortens the string.
     */
    public static String[] split(String char0, String sign) {
        List<String> list = new ArrayList<>();

        while (char0.contains(sign)) {
            list.add(char0.substring(0, char0.indexOf(sign)));

            char0 = char0.substring(char0.indexOf(sign) + sign.length());
        }

        if (char0.length() != 0) {
            list.add(char0);
        }

        if (list.size() > 0) {
            String[] chars = new String[list.size()];
            for (int i = 0; i < list.size(); i++) {
                chars[i] = list.get(i);
            }
            return chars;
        } else
            return new String[0];
    }


    public static void readByZipInputStream(String zipPath) throws IOException {
        // Every ".zip" anywhere in the path is removed, not only the last extension, to name the
        // output folder: "/sd/pack.zip" extracts into "/sd/pack".
        String decompressionFolder = zipPath.replaceAll("\\.zip", "");

        System.out.println("开始读压缩文件");
        FileInputStream fileInputStream = new FileInputStream(zipPath);
        // The checksum sits below the zip decoder on the raw file stream, so it covers the archive
        // bytes read so far, not the extracted contents.
        CheckedInputStream checkedInputStream = new CheckedInputStream(fileInputStream, new CRC32());
        ZipInputStream zipInputStream = new ZipInputStream(checkedInputStream);
        BufferedInputStream bufferedInputStream = new BufferedInputStream(zipInputStream);

        try {
            ZipEntry zipEntry;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                String zipEntryName = zipEntry.getName();

                if (zipEntry.isDirectory()) {
                    System.out.println("正在创建解压目录 - " + zipEntryName);
                    File file = resolveZipEntry(decompressionFolder, zipEntryName);
                    if (!file.exists())
                        file.mkdirs();
                } else {
                    System.out.println("正在创建解压文件 - " + zipEntryName);
                    File outFile = resolveZipEntry(decompressionFolder, zipEntryName);
                    File parentFolder = outFile.getParentFile();
                    if (parentFolder != null && !parentFolder.exists())
                        parentFolder.mkdirs();
                    BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(outFile));

                    try {
                        byte[] data = new byte[1024];
                        int len;
                        // Reads go through the buffered wrapper and stop at the end of each entry, because
                        // the zip stream reports -1 there; getNextEntry then moves to the next entry.
                        while ((len = bufferedInputStream.read(data)) != -1) {
                            bufferedOutputStream.write(data, 0, len);
                        }
                    } finally {
                        bufferedOutputStream.close();
                    }
                }
            }
        } finally {
            // Closing the outermost stream also closes the zip, checked and file streams beneath it.
            bufferedInputStream.close();
        }

        Checksum checksum = checkedInputStream.getChecksum();
        System.out.println("Checksum: " + checksum.getValue());
    }

    /**
     * Both paths are made canonical, which resolves .. and symbolic links, before the prefix test,
     * so an entry like ../x resolves beside the folder and is rejected with IOException. The
     * separator is appended so that folder /sd/pack does not accept /sd/packed, and the equality
     * test lets an entry resolve to the folder itself.
     */
    private static File resolveZipEntry(String folder, String entryName) throws IOException {
        File base = new File(folder).getCanonicalFile();
        File target = new File(base, entryName).getCanonicalFile();
        String basePath = base.getPath();
        String targetPath = target.getPath();
        if (!targetPath.equals(basePath)
                && !targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator)) {
            throw new IOException("Zip entry is outside of the target folder: " + entryName);
        }
        return target;
    }
}
