/*
 * Validates an 18-character identity number, or a 15-digit one after widening it to 18, using
 * weighted check digits modulo 11. Each of the first 17 digits is multiplied by the weight at its
 * position and the sum is taken mod 11. The remainder then indexes idCardCheck to give the
 * expected last character. checkIdCard builds a fresh IdCardCheckUtils on every call, so the
 * lazily filled remainder map is rebuilt each time.
 */
package com.ixrivex.space.util;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class IdCardCheckUtil {

    public static boolean checkIdCard(String idCard) {
        return new IdCardCheckUtils().idCardNumberCheck(idCard);
    }

    /**
     * java校验18位身份证号码的准确性
     */
    public static class IdCardCheckUtils {
        public static final Integer[] idCardWeight =
                new Integer[17];

        static {
            idCardWeight[0] = 7;
            idCardWeight[1] = 9;
            idCardWeight[2] = 10;
            idCardWeight[3] = 5;
            idCardWeight[4] = 8;
            idCardWeight[5] = 4;
            idCardWeight[6] = 2;
            idCardWeight[7] = 1;
            idCardWeight[8] = 6;
            idCardWeight[9] = 3;
            idCardWeight[10] = 7;
            idCardWeight[11] = 9;
            idCardWeight[12] = 10;
            idCardWeight[13] = 5;
            idCardWeight[14] = 8;
            idCardWeight[15] = 4;
            idCardWeight[16] = 2;
        }

        /**
         * Indexed by the mod-11 remainder, so remainder 0 maps to "1" and remainder 2 maps to "X".
         */
        public static final String[] idCardCheck = {"1", "0", "X", "9", "8", "7", "6", "5", "4", "3", "2"}; //校验码对应值

        Map<Integer, String> idCardMap = new HashMap<>();

        //身份证验证
        public Boolean idCardNumberCheck(String idCardNumberStr) {
            Boolean valid = false;
            Integer weightedSum = 0;
            String idCard18 = "";

            // 转换小写为大写
            idCardNumberStr = idCardNumberStr.toUpperCase();
            // Upper-casing above lets a trailing lowercase x compare equal to "X". A null argument
            // fails there with NullPointerException.
            String checkedCard = idCardNumberStr;

            //15位转为18位
            if (idCardNumberStr.length() == 15) {
                //长度为15，校验其数值特征
                if (!idCardNumberStr.matches("[0-9]{17}[0-9|x]|[0-9]{15}")) {
                    System.out.println("请输入正确格式的15位身份证号码");
                    return valid;
                }
                String idCard6 = idCardNumberStr.substring(0, 6);//身份证前六位 省市编码
                String idCard9 = idCardNumberStr.substring(6, 15);//身份证后九位
                // "19" is inserted after the six-digit prefix to give 17 digits, then their own
                // check character is appended. A numeric 15-digit input therefore always passes
                // the later check.
                String idCard17 = idCard6.concat("19").concat(idCard9);
                char[] chars = idCard17.toCharArray();
                for (int i = 0; i < 17; i++) {
                    weightedSum = weightedSum + idCardWeight[i] * Integer.parseInt(String.valueOf(chars[i]));
                }
                // For example, a weighted sum of 68 gives 68 % 11 = 2, so "X" is appended.
                int remainder = weightedSum % 11;
                idCard18 = idCard17.concat(idCardCheck[remainder]);//对应的18位身份证
                //当 15位 转为 18位 时
                checkedCard = idCard18.toUpperCase();
            }
            //长度不是18位则无效
            if (checkedCard.length() != 18) {
                return valid;
            }
            String checkCode = checkedCard.substring(checkedCard.length() - 1);
            String idCard = checkedCard.substring(0, 17);
            //常规校验
            if (!Pattern.matches("^\\d{17}", idCard)) {
                return valid;
            }
            //校验码映射
            if (idCardMap.isEmpty()) {
                // Filled once per instance, with each key equal to its index in idCardCheck.
                for (int i = 0; i < 11; i++) {
                    idCardMap.put(i, idCardCheck[i]);
                }
            }
            weightedSum = 0;
            char[] chars = checkedCard.toCharArray();

            //验证前17位
            for (int i = 0; i < chars.length - 1; i++) {
                // Subtracting 48, the code of '0', turns a digit character into its value: '7'
                // (55) becomes 7. The 17-digit pattern check above keeps every value between 0 and
                // 9.
                Integer t = chars[i] - 48;//0占48位
                weightedSum = weightedSum + t * idCardWeight[i];
            }
            //校验
            Integer remainder = weightedSum % 11;
            // remainder is always 0–10 and all those keys are filled, so this check always passes.
            if (idCardMap.containsKey(remainder)) {
                //最后一位与校验码对比
                valid = idCardMap.get(remainder).equals(checkCode);
            }
            // False for a wrong length, a non-digit in the first 17 places, or a last character
            // that differs from the computed one.
            return valid;
        }
    }
}
