package com.ixrivex.space.util;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class IdCardCheckUtil {

    /**
     * A new instance is created on every call, so idCardMap is refilled each time. A null argument
     * throws at toUpperCase.
     */
    public static boolean checkIdCard(String idCard) {
        return new IdCardCheckUtils().idCardNumberCheck(idCard);
    }

    /**
     * java校验18位身份证号码的准确性
     */
    public static class IdCardCheckUtils {
        /**
         * Each weight applies to the digit at the same index among the first 17 digits.
         */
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
         * Indexed by the weighted sum mod 11. For example, a sum of 200 gives 200 % 11 = 2, so the
         * check character is "X".
         */
        public static final String[] idCardCheck = {"1", "0", "X", "9", "8", "7", "6", "5", "4", "3", "2"}; //校验码对应值

        Map<Integer, String> idCardMap = new HashMap<>();

        //身份证验证
        public Boolean idCardNumberCheck(String idCardNumberStr) {
            Boolean ss = false;
            Integer zT = 0;
            String idCard17 = "";

            // 转换小写为大写
            idCardNumberStr = idCardNumberStr.toUpperCase();
            String checkedCard = idCardNumberStr;

            //15位转为18位
            if (idCardNumberStr.length() == 15) {
                //长度为15，校验其数值特征
                if (!idCardNumberStr.matches("[0-9]{17}[0-9|x]|[0-9]{15}")) {
                    System.out.println("请输入正确格式的15位身份证号码");
                    return ss;
                }
                String idCard6 = idCardNumberStr.substring(0, 6);//身份证前六位 省市编码
                String idCard93 = idCardNumberStr.substring(6, 15);//身份证后九位
                // Inserts "19" after the six-digit prefix, giving the 17 digits that the weights
                // cover.
                String idCard721 = idCard6.concat("19").concat(idCard93);
                char[] cA = idCard721.toCharArray();
                for (int i = 0; i < 17; i++) {
                    zT = zT + idCardWeight[i] * Integer.parseInt(String.valueOf(cA[i]));
                }
                int pM = zT % 11;
                idCard17 = idCard721.concat(idCardCheck[pM]);//对应的18位身份证
                //当 15位 转为 18位 时
                checkedCard = idCard17.toUpperCase();
            }
            //长度不是18位则无效
            if (checkedCard.length() != 18) {
                return ss;
            }
            // The input was already upper-cased, so a trailing lowercase x compares equal to "X".
            String idCard18 = checkedCard.substring(checkedCard.length() - 1);
            String idCard = checkedCard.substring(0, 17);
            //常规校验
            if (!Pattern.matches("^\\d{17}", idCard)) {
                return ss;
            }
            //校验码映射
            if (idCardMap.isEmpty()) {
                for (int i = 0; i < 11; i++) {
                    idCardMap.put(i, idCardCheck[i]);
                }
            }
            zT = 0;
            char[] cA = checkedCard.toCharArray();

            //验证前17位
            for (int i = 0; i < cA.length - 1; i++) {
                // '0' has char code 48.
                Integer t = cA[i] - 48;//0占48位
                zT = zT + t * idCardWeight[i];
            }
            //校验
            Integer pM = zT % 11;
            // pM is always 0–10 and all those keys are filled, so this check always passes.
            if (idCardMap.containsKey(pM)) {
                //最后一位与校验码对比
                ss = idCardMap.get(pM).equals(idCard18);
            }
            return ss;
        }
    }
}
