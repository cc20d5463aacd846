package com.miretix.util;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class MathUtil {

    private static final char[] HEX_DIGITS = new char[]{
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };

    /**
     * <br>方法名：asciiHex2Str
     * <br>说明：ascii码十六进制转字符串
     * <br>参数：
     * <br>返回类型：String
     *
     * @param asciiHex
     * @return
     */
    public static String asciiHex2Str(String asciiHex) {
        StringBuilder sb = new StringBuilder();
        byte[] b = hexToBytes(asciiHex);
        for (byte x : b) {
            // Each byte is cast straight to a char, so only values 0x00–0x7F round-trip: "e4"
            // becomes byte -28 and then char U+FFE4.
            sb.append((char) x);
        }
        return sb.toString();
    }

    /**
     * 二进制转十六进制
     *
     * @param binary
     * @return String
     */
    public static String binary2Hex(String binary) {
        if (binary == null || binary.equals("")) {
            return null;
        }

        // 补够八的倍数
        while (binary.length() % 8 != 0) {
            // Left-padding keeps the value: "101" becomes "00000101", which converts to "05".
            binary = "0" + binary;
        }

        StringBuilder sbHex = new StringBuilder();
        // 每四位二进制转换为一位十六进制
        for (int i = 0; i < binary.length(); i += 4) {
            // 二进制键权值，左起为：8 4 2 1
            int multiple = 3;
            // 十进制计算出转出的十六进制
            int base10TempHex = 0;
            while (multiple >= 0) {
                // 二进制键权值，左起为：8 4 2 1
                int binaryKey = (int) Math.pow(2, 3 - multiple);
                // multiple 3 reads the rightmost bit of the group with weight 1, multiple 0 the
                // leftmost with weight 8; for "0101" that sums 1 + 4 = 5.
                String binary4Tmp = binary.substring(i + multiple, i + multiple + 1);
                int binaryValue = Integer.parseInt(binary4Tmp);
                base10TempHex += (binaryKey * binaryValue);
                multiple--;
            }
            // 拼接十六进制
            sbHex.append(Integer.toHexString(base10TempHex));
        }
        return sbHex.toString();
    }

    public static String binaryInt2Hex(int[] binary, int lenth) {
        if (CollectionUtil.isEmpty(binary)) {
            return null;
        }

        // The bit count must be a multiple of lenth × 4, e.g. 8 bits for lenth 2; a lenth of 0
        // throws ArithmeticException from the modulo.
        if (binary.length % (lenth * 4) != 0) {
            return null;
        }

        // 因为数组item0的binary值是右起第1个，得倒转过来，reversedBits才是真正需要转换16进制的二进制bit
        int[] bits = binary;
        StringBuilder reversedBits = new StringBuilder();

        // Inserting each bit at the front reverses the array: {1,0,1,0,0,0,0,0} becomes
        // "00000101", which the loop below turns into "05".
        for (int index = 0; index < bits.length; ++index) {
            int bit = bits[index];
            reversedBits.insert(0, bit);
        }

        StringBuilder sbHex = new StringBuilder();

        for (int i = 0; i < reversedBits.length(); i += 4) {
            int multiple = 3;

            int base10TempHex;
            for (base10TempHex = 0; multiple >= 0; --multiple) {
                int binaryKey = (int) Math.pow(2.0D, (double) (3 - multiple));
                String binary4Tmp = reversedBits.substring(i + multiple, i + multiple + 1);
                int binaryValue = Integer.parseInt(binary4Tmp);
                base10TempHex += binaryKey * binaryValue;
            }

            sbHex.append(Integer.toHexString(base10TempHex));
        }

        while (sbHex.length() < lenth) {
            sbHex.insert(0, "0");
        }
        return sbHex.toString();
    }

    public static String bytesToHexFun1(byte[] bytes) {
        // 一个byte为8位，可用两个十六进制位标识
        char[] buf = new char[bytes.length * 2];
        int index = 0;
        for (byte b : bytes) {
            // Masking with 0xff turns the signed byte into 0–255, so -1 gives 255 and prints as
            // "ff".
            int bt = b & 0xff;
            buf[index++] = HEX_DIGITS[bt / 16];
            buf[index++] = HEX_DIGITS[bt % 16];
        }
        return new String(buf);
    }

    // 方法二
    public static String bytesToHexFun2(byte[] bytes) {
        // 一个byte为8位，可用两个十六进制位标识
        char[] buf = new char[bytes.length * 2];
        int index = 0;
        for (byte b : bytes) {// 使用移位与按位与进行转换
            // The byte is sign-extended when promoted, but & 0xf keeps only the low nibble after
            // the shift, so -1 still gives "f" and "f".
            buf[index++] = HEX_DIGITS[b >>> 4 & 0xf];
            buf[index++] = HEX_DIGITS[b & 0xf];
        }
        return new String(buf);
    }

    public static String bytesToHexFun3(byte[] bytes) {
        StringBuilder buf = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) { // 使用String的format方法进行转换
            buf.append(String.format("%02x", new Integer(b & 0xff)));
        }
        return buf.toString();
    }

    /**
     * <br>方法名：chinese2UnicodeHex
     * <br>说明：中文编码unicode
     * <br>参数：
     * <br>返回类型：String
     *
     * @param chinese
     * @return
     */
    public static String chinese2UnicodeHex(String chinese) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < chinese.length(); i++) {
            char foo = chinese.charAt(i);
            sb.append("\\u").append(Integer.toHexString(foo));
        }
        String regex = "\\\\";
        // The regex matches one backslash, so the final text is "0xu4e2d" for 中;
        // unicodeHex2Chinese reverses this form.
        return sb.toString().replaceAll(regex, "0x");
    }

    /**
     * 矩阵求组合个数
     *
     * @param numerator(上横标
     * @param denominator(下横标
     * @return
     */
    public static int combination2(int numerator, int denominator) {
        //1.分母阶乘
        //推算过程 (numerator-denominator)*(numerator-denominator-1)*...*1
        int denominatorFactorial = numerator - denominator;
        //分母阶乘对应的因子列表，即分母乘法拆分项：
        List<Integer> factorList = new ArrayList<>();
        // The factors of (numerator − denominator)! greater than 1; for numerator 5 and
        // denominator 2 this is [3, 2].
        for (int i = denominatorFactorial; i > 1; i--) {
            factorList.add(i);
        }

        //2.分子阶乘
        //推算过程 numerator*(numerator-1)*(numerator-2)*(numerator-3)*...*(denominator+1)
        if (denominatorFactorial > 0) {
            long numeratorFactorial = 1;
            for (int i = numerator; i - denominator > 0; i--) {
                // Iterates over a copy because factors are removed from factorList inside the
                // loop, which would break iteration over the list itself.
                List<Integer> canDelFactorList = new ArrayList<>(factorList);
                int tmp = i;

                //与分母因子列表进行分子拆分
                for (Integer j : canDelFactorList) {
                    // Cancels whole factors before multiplying to keep the running product small:
                    // for 5 over 2, the 4 divides by 2 leaving 2, and the 3 divides by 3 leaving
                    // 1, so the product is 5 × 2 × 1 = 10.
                    if (tmp % j == 0) {
                        tmp = tmp / j;
                        int index = factorList.indexOf(j);
                        factorList.remove(index);
                    }
                }
                numeratorFactorial *= tmp;
            }

            //3.数值商合并
            if (factorList.size() > 0) {
                for (Integer j : factorList) {
                    // Divides out factors that could not cancel; each division is exact because
                    // the product still equals the result times the remaining factors.
                    numeratorFactorial = numeratorFactorial / j;
                }
            }
            // Throws NumberFormatException when the product exceeds the int range.
            return Integer.valueOf(String.valueOf(numeratorFactorial));
        } else if (denominatorFactorial == 0) {
            // Reached when numerator equals denominator; a denominator above numerator falls
            // through to the 0 branch.
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * 转化为2进制
     *
     * @param decimal
     * @return
     */
    public static String decimal2Binary(int decimal) {
        // Negative input gives 32 two's-complement digits; positive input is left-padded to even
        // length, e.g. 5 → "0101".
        String binary = Integer.toBinaryString(decimal);

        // 判断长度是否为偶数,若不是偶数则在前面补零
        while (binary.length() % 2 != 0) {
            binary = "0" + binary;
        }
        return binary;
    }

    /**
     * <br>方法名：decimal2Hex
     * <br>说明：十进制转十六进制
     * <br>参数：
     * <br>返回类型：String
     *
     * @param decimal
     * @return
     */
    public static String decimal2Hex(int decimal) {
        String bcdHex = Integer.toHexString(decimal);
        // Pads to an even digit count, so 10 → "0a" while 255 stays "ff".
        while (bcdHex.length() % 2 != 0) {
            bcdHex = "0" + bcdHex;
        }
        return bcdHex;
    }

    public static String hex2Binary(String hex) {
        // Odd length yields null here, whereas hex2BinaryInt pads odd input instead.
        if (hex == null || hex.length() % 2 != 0) {
            return null;
        }
        String bin = "";
        String binFragment;
        for (int i = 0; i < hex.length(); i++) {
            binFragment = Integer.toBinaryString(Integer.parseInt(hex.substring(i, i + 1), 16));
            // Prefixing four zeros and keeping the last four chars pads each digit to a nibble:
            // "1" → "00001" → "0001".
            binFragment = "0000" + binFragment;
            binFragment = binFragment.substring(binFragment.length() - 4);
            bin += binFragment;
        }
        return bin;
    }

    public static int[] hex2BinaryInt(String hex) {
        StringBuilder hexStringBuilder = new StringBuilder(hex);

        //判断是否为空
        if (TextUtils.isEmpty(hexStringBuilder)) {
            return null;
        }

        //长度补齐为偶数
        while (hexStringBuilder.length() % 2 != 0) {
            hexStringBuilder.insert(0, "0");
        }

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < hexStringBuilder.length(); i++) {
            String binFragment = Integer.toBinaryString(Integer.parseInt(hexStringBuilder.substring(i, i + 1), 16));
            binFragment = "0000" + binFragment;
            binFragment = binFragment.substring(binFragment.length() - 4);
            builder.append(binFragment);
        }

        int[] bits = new int[builder.length()];
        // reverse() reverses builder in place and returns it, so reversed and builder are the same
        // object and the loop bound is unchanged; "05" yields {1,0,1,0,0,0,0,0}.
        StringBuilder reversed = builder.reverse();

        for (int i = 0; i < builder.length(); i++) {
            bits[i] = Integer.valueOf(reversed.substring(i, i + 1));
        }
        return bits;
    }

    /**
     * <br>方法名：hexToBytes
     * <br>说明：十六进制字符串转字节数组
     * <br>参数：
     * <br>返回类型：byte[]
     *
     * @param hexString
     * @return
     */
    public static byte[] hexToBytes(String hexString) {
        // hexString的长度对2取整，作为bytes的长度
        if (hexString == null || hexString.trim().equals(""))
            return new byte[0];
        // An odd-length string drops its last character; the parse uses the untrimmed string, so
        // surrounding spaces make parseInt throw.
        int len = hexString.length() / 2;
        byte[] bytes = new byte[len];
        for (int i = 0; i < len; i++) {
            // Values 0x80–0xff parse to 128–255 and wrap in the cast, e.g. "ff" → -1.
            bytes[i] = (byte) Integer.parseInt(hexString.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * <br>方法名：str2AsciiHex
     * <br>说明：字符串转ascii码十六进制
     * <br>参数：
     * <br>返回类型：String
     *
     * @param str
     * @return
     */
    public static String str2AsciiHex(String str) {
        // getBytes uses the platform default charset, so only ASCII input maps one byte per
        // character.
        return bytesToHexFun1(str.getBytes());
    }

    /**
     * 将unicode 16进制编码转换为中文
     */
    public static String unicodeHex2Chinese(String chinese) {
        chinese = chinese.replace("0x", "\\");
        StringBuilder sb = new StringBuilder();
        String tmp[] = chinese.split("\\\\u");
        for (int i = 1; i < tmp.length; i++) {
            sb.append((char) Integer.parseInt(tmp[i], 16));
        }
        return sb.toString();
    }

    /**
     * 转化为16进制
     *
     * @param decimal
     * @param lenth
     * @return
     */
    public static String decimal2Hex(int decimal, int lenth) {
        String bcdHex = Integer.toHexString(decimal);

        // Pads to a multiple of lenth, not to lenth: 255 with 4 gives "00ff", 0x12345 with 4 gives
        // "00012345"; lenth 0 throws ArithmeticException.
        while (bcdHex.length() % lenth != 0) {
            bcdHex = "0" + bcdHex;
        }
        return bcdHex;
    }

    /**
     * 数值转换为以万/亿为单位的字符串
     *
     * @param value
     * @return
     */
    public static String unitConvert(Object value) {
        if (value == null) {
            return "0";
        }

        double valueInt = 0;
        String valueStr = String.valueOf(value);
        try {
            valueInt = Double.parseDouble(valueStr);
            if (valueInt == 0) {
                return "0";
            }

            // Counts characters of the integer part, including a minus sign, so -12345 counts 6;
            // intValue caps values at the int range.
            int length = String.valueOf(Double.valueOf(valueInt).intValue()).length();
            if (length >= 11) {
                valueInt = valueInt / 100000000.00;
                valueStr = String.valueOf(valueInt);
                valueStr = valueStr.substring(0, valueStr.indexOf(".") + 2) + "亿";
            } else if (length >= 9) {
                valueInt = valueInt / 100000000.00;
                valueStr = String.valueOf(valueInt);
                valueStr = valueStr.substring(0, valueStr.indexOf(".") + 2) + "亿";
            } else if (length >= 5) {
                valueInt = valueInt / 10000.00;
                valueStr = String.valueOf(valueInt);
                // Truncates to one decimal rather than rounding: 123456 → 12.3456 → "12.3万";
                // likewise 150000000 gives "1.5亿" above.
                valueStr = valueStr.substring(0, valueStr.indexOf(".") + 2) + "万";
            }
        } catch (Exception e) {
        }

        // Values under five integer characters, and text that does not parse, come back as the
        // original string form.
        return valueStr;
    }

    /**
     * 阶乘运算
     *
     * @param factor 底数
     * @param times  阶乘次数
     * @return
     */
    public static int factorial(int factor, int times) {
        int result = 1;
        // Multiplies times descending terms starting at factor: factor 5, times 3 gives 5 × 4 × 3
        // = 60; times 0 gives 1, and overflow wraps silently.
        for (int i = 0; i < times; i++) {
            result *= factor;
            factor--;
        }
        return result;
    }
}
