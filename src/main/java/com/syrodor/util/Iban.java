/*
 * Checks IBAN strings of the form IR followed by 24 digits and maps three-digit bank codes to a
 * display name and a logo file name. isMatched only tests the format, while verifyIban also runs
 * the standard IBAN mod-97 checksum. The bank lookups return an empty string for codes not in the
 * table.
 */
package com.syrodor.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.math.BigInteger;
import java.util.HashMap;

public class Iban {
    public static final String PATTERN_IBAN = "IR[0-9]{24}";
    /**
     * Filled once in the static block and only read afterwards; keys are zero-padded
     * three-character codes, so "12" finds nothing while "012" does.
     */
    private static final HashMap<String, BankInfo> map;

    static {
        map = new HashMap<String, BankInfo>();
        map.put("010", new BankInfo("بانک مرکزی", "bank_010"));
        map.put("011", new BankInfo("بانک صنعت و معدن", "bank_011"));
        map.put("012", new BankInfo("بانک ملت", "bank_012"));
        map.put("013", new BankInfo("بانک رفاه کارگران", "bank_013"));
        map.put("014", new BankInfo("بانک مسکن", "bank_014"));
        map.put("015", new BankInfo("بانک سپه", "bank_015"));
        map.put("016", new BankInfo("بانک کشاورزی", "bank_016"));
        map.put("017", new BankInfo("بانک ملی", "bank_017"));
        map.put("018", new BankInfo("بانک تجارت", "bank_018"));
        map.put("019", new BankInfo("بانک صادرات ایران", "bank_019"));
        map.put("020", new BankInfo("بانک توسعه صادرات ایران", "bank_020"));
        map.put("021", new BankInfo("پست بانک ایران", "bank_021"));
        map.put("022", new BankInfo("بانک توسعه تعاون", "bank_022"));
        map.put("051", new BankInfo("موسسه اعتباری توسعه", "bank_051"));
        map.put("052", new BankInfo("بانک قوامین", "bank_052"));
        map.put("053", new BankInfo("بانک کارآفرین", "bank_053"));
        map.put("054", new BankInfo("بانک پارسیان", "bank_054"));
        map.put("055", new BankInfo("بانک اقتصاد نوین", "bank_055"));
        map.put("056", new BankInfo("بانک سامان", "bank_056"));
        map.put("057", new BankInfo("بانک پاسارگاد", "bank_057"));
        map.put("058", new BankInfo("بانک سرمایه", "bank_058"));
        map.put("059", new BankInfo("بانک سینا", "bank_059"));
        map.put("060", new BankInfo("بانک قرض‌الحسنه مهر ایران", "bank_060"));
        map.put("061", new BankInfo("بانک شهر", "bank_061"));
        map.put("062", new BankInfo("بانک آینده", "bank_062"));
        map.put("063", new BankInfo("بانک انصار", "bank_063"));
        map.put("064", new BankInfo("بانک گردشگری", "bank_064"));
        map.put("065", new BankInfo("بانک حکمت ایرانیان", "bank_065"));
        map.put("066", new BankInfo("بانک دی", "bank_066"));
        map.put("069", new BankInfo("بانک ایران زمین", "bank_069"));
        map.put("070", new BankInfo("بانک قرض‌الحسنه رسالت", "bank_070"));
        map.put("073", new BankInfo("موسسه مالی و اعتباری کوثر", "bank_073"));
        map.put("075", new BankInfo("موسسه مالی و اعتباری عسگریه", "bank_075"));
        map.put("078", new BankInfo("بانک خاورمیانه", "bank_078"));
    }

    @NonNull
    public static String getBankName(@NonNull String bankCode) {
        BankInfo bankInfo = map.get(bankCode);
        return bankInfo != null ? bankInfo.name : "";
    }

    @NonNull
    public static String getBankLogoFileName(@NonNull String bankCode) {
        BankInfo bankInfo = map.get(bankCode);
        return bankInfo != null ? bankInfo.logoFileName : "";
    }

    /**
     * Null-safe format test without the checksum; matches needs the whole string, so lowercase
     * letters or spaces fail.
     */
    public static boolean isMatched(@Nullable String iban) {
        if (iban == null)
            return false;
        return iban.matches(PATTERN_IBAN);
    }

    public static boolean verifyIban(@NonNull String iban) {
        if (!iban.matches(PATTERN_IBAN))
            return false;
        // For IR12 followed by 22 digits D, bban is 12D, mbban is 182712 and the tested number is
        // D182712, which has 28 digits and is too large for a long, hence BigInteger.
        String bban = iban.substring(2);
        String mbban = "1827" + bban.substring(0, 2);
        String rbban = bban.substring(2);
        BigInteger num1 = new BigInteger(rbban + mbban);
        BigInteger num2 = new BigInteger("97");
        BigInteger mod = num1.mod(num2);
        // Comparing the decimal string with "1" is the same as testing that the remainder equals
        // one.
        return String.valueOf(mod).compareTo("1") == 0;
    }

    static class BankInfo {
        String name;
        String logoFileName;

        BankInfo(String name, String logoFileName) {
            this.name = name;
            this.logoFileName = logoFileName;
        }
    }
}
