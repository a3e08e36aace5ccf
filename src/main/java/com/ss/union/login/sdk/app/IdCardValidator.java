/*
 * Checks whether a string is a well-formed 15- or 18-character resident ID number. isValidIdNumber
 * first scans the characters and accumulates a weighted digit sum. It then checks the two-digit
 * region prefix against CITY_CODES, followed by the year, month and day fields. For 18-character
 * ids it also compares the last character with the check code chosen by the weighted sum modulo
 * 11.
 */
package com.ss.union.login.sdk.app;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class IdCardValidator {
    /**
     * Only the keys matter: the code tests membership with containsKey and never reads the values.
     */
    static final Map<Integer, String> CITY_CODES = new HashMap<>();
    /**
     * Indexed by the weighted sum modulo 11. It holds chars stored as ints so they compare
     * directly with the id's last char.
     */
    static final int[] CHECK_CODES = {'1', '0', 'X', '9', '8', '7', '6', '5', '4', '3', '2'};
    /**
     * One weight per position of the first 17 characters; 15-character ids use only the first 14.
     */
    static final int[] POWER_WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};

    static {
        // 身份证号前两位的合法区位码
        CITY_CODES.put(11, "");
        CITY_CODES.put(12, "");
        CITY_CODES.put(13, "");
        CITY_CODES.put(14, "");
        CITY_CODES.put(15, "");
        CITY_CODES.put(21, "");
        CITY_CODES.put(22, "");
        CITY_CODES.put(23, "");
        CITY_CODES.put(31, "");
        CITY_CODES.put(32, "");
        CITY_CODES.put(33, "");
        CITY_CODES.put(34, "");
        CITY_CODES.put(35, "");
        CITY_CODES.put(36, "");
        CITY_CODES.put(37, "");
        CITY_CODES.put(41, "");
        CITY_CODES.put(42, "");
        CITY_CODES.put(43, "");
        CITY_CODES.put(44, "");
        CITY_CODES.put(45, "");
        CITY_CODES.put(46, "");
        CITY_CODES.put(50, "");
        CITY_CODES.put(51, "");
        CITY_CODES.put(52, "");
        CITY_CODES.put(53, "");
        CITY_CODES.put(54, "");
        CITY_CODES.put(61, "");
        CITY_CODES.put(62, "");
        CITY_CODES.put(63, "");
        CITY_CODES.put(64, "");
        CITY_CODES.put(65, "");
        CITY_CODES.put(71, "");
        CITY_CODES.put(81, "");
        CITY_CODES.put(82, "");
        CITY_CODES.put(91, "");
    }

    static boolean isValidBirthDate(int year, int month, int day) {
        return true;
    }

    /**
     * 验证身份证号合法性.
     */
    static public boolean isValidIdNumber(String id) {
        if (id == null || (id.length() != 15 && id.length() != 18))
            return false;
        // Upper-casing lets a lowercase x in the last position match the 'X' checks below.
        char[] cs = id.toUpperCase().toCharArray();
        // 各位加权和，用于计算校验码
        int power = 0;
        // After this loop every character is a digit, except possibly an X in the last position.
        // That is why the valueOf and parseInt calls on the extracted fields below cannot throw.
        for (int i = 0; i < cs.length; i++) {
            // 最后一位可以 是X或x
            if (i == cs.length - 1 && cs[i] == 'X')
                break;
            // 非法字符
            if (cs[i] < '0' || cs[i] > '9')
                return false;
            // The last character is left out of the sum because, for 18-character ids, it is the
            // check code being verified.
            if (i < cs.length - 1) {
                power += (cs[i] - '0') * POWER_WEIGHTS[i];
            }
        }

        // 校验区位码
        if (!CITY_CODES.containsKey(Integer.valueOf(id.substring(0, 2)))) {
            return false;
        }
        // 校验年份
        String year = id.length() == 15 ? "19" + id.substring(6, 8) : id.substring(6, 10);
        final int iyear = Integer.parseInt(year);
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        // Example: a 15-character id with "85" at positions 6 and 7 becomes year 1985. An
        // 18-character id's four-digit year must fall between 1900 and the current calendar year
        // inclusive.
        if (iyear < 1900 || iyear > currentYear) {
            return false;
        }
        // 校验月份
        String month = id.length() == 15 ? id.substring(8, 10) : id.substring(10, 12);
        final int imonth = Integer.parseInt(month);
        if (imonth < 1 || imonth > 12) {
            return false;
        }
        // 校验天数
        String day = id.length() == 15 ? id.substring(10, 12) : id.substring(12, 14);
        final int iday = Integer.parseInt(day);
        if (iday < 1 || iday > 31) {
            return false;
        }
        // 校验"年月日"
        if (!isValidBirthDate(iyear, imonth, iday)) {
            return false;
        }

        // 15-character ids carry no check code, so they are accepted once the date fields pass.
        // Otherwise the check code is looked up: a weighted sum of 200 gives 200 % 11 = 2, so the
        // last character must be 'X'.
        if (id.length() == 15)
            return true;

        // 校验"校验码"
        return cs[cs.length - 1] == CHECK_CODES[power % 11];
    }
}
