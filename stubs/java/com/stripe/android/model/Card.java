/*
 * Stand-in for Stripe's card (com.stripe.android.model.Card); see com.stripe.android.Stripe for
 * why. It holds the card data and does the plain local checks: Luhn number, month, year, expiry,
 * CVC length and the brand from the number's prefix.
 */
package com.stripe.android.model;

import java.util.Calendar;

public class Card {

    public static final String AMERICAN_EXPRESS = "American Express";
    public static final String DISCOVER = "Discover";
    public static final String JCB = "JCB";
    public static final String DINERS_CLUB = "Diners Club";
    public static final String VISA = "Visa";
    public static final String MASTERCARD = "MasterCard";
    public static final String UNKNOWN = "Unknown";

    private final String number;
    private final Integer expMonth;
    private final Integer expYear;
    private final String cvc;

    public Card(String number, Integer expMonth, Integer expYear, String cvc, String name,
                String addressLine1, String addressLine2, String addressCity, String addressState,
                String addressZip, String addressCountry) {
        // The holder's name and address take part in no check here, so they are not kept.
        // Spaces and hyphens typed between digit groups are not part of the number.
        this.number = number == null ? null : number.replaceAll("[\\s-]", "");
        this.expMonth = expMonth;
        this.expYear = expYear;
        this.cvc = cvc == null ? null : cvc.trim();
    }

    /**
     * Digits only, the brand's length (15 American Express, 14 Diners Club, 16 the others) and a
     * valid Luhn check digit.
     */
    public boolean validateNumber() {
        if (number == null || !number.matches("\\d+")) {
            return false;
        }
        String type = getType();
        int length = AMERICAN_EXPRESS.equals(type) ? 15 : DINERS_CLUB.equals(type) ? 14 : 16;
        if (number.length() != length) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    public boolean validateExpMonth() {
        return expMonth != null && expMonth >= 1 && expMonth <= 12;
    }

    public boolean validateExpYear() {
        return expYear != null && fullYear(expYear) >= Calendar.getInstance().get(Calendar.YEAR);
    }

    /** The card stays valid to the end of its expiry month. */
    public boolean validateExpiryDate() {
        if (!validateExpMonth() || !validateExpYear()) {
            return false;
        }
        Calendar now = Calendar.getInstance();
        return fullYear(expYear) > now.get(Calendar.YEAR) || expMonth >= now.get(Calendar.MONTH) + 1;
    }

    /** 4 digits for American Express, 3 for the others. */
    public boolean validateCVC() {
        if (cvc == null || !cvc.matches("\\d+")) {
            return false;
        }
        return cvc.length() == (AMERICAN_EXPRESS.equals(getType()) ? 4 : 3);
    }

    /** The brand from the number's prefix, or UNKNOWN. */
    public String getType() {
        if (number == null || number.isEmpty()) {
            return UNKNOWN;
        }
        if (hasPrefix("34", "37")) {
            return AMERICAN_EXPRESS;
        } else if (hasPrefix("60", "62", "64", "65")) {
            return DISCOVER;
        } else if (hasPrefix("35")) {
            return JCB;
        } else if (hasPrefix("300", "301", "302", "303", "304", "305", "309", "36", "38", "39")) {
            return DINERS_CLUB;
        } else if (hasPrefix("4")) {
            return VISA;
        } else if (hasPrefix("2221", "2222", "2223", "2224", "2225", "2226", "2227", "2228", "2229",
                "223", "224", "225", "226", "227", "228", "229", "23", "24", "25", "26", "270", "271",
                "2720", "51", "52", "53", "54", "55")) {
            return MASTERCARD;
        }
        return UNKNOWN;
    }

    private boolean hasPrefix(String... prefixes) {
        for (String prefix : prefixes) {
            if (number.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /** A two-digit year (the form sends e.g. 27) is taken in the current century. */
    private static int fullYear(int year) {
        if (year < 100) {
            return Calendar.getInstance().get(Calendar.YEAR) / 100 * 100 + year;
        }
        return year;
    }
}
