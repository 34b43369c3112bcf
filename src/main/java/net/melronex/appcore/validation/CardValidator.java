/*
 * Static checks for payment card form input: Luhn checksum, expiry date, card type, number length
 * and CVV length. The EditText checks read the field text and return false when they reject it,
 * and several of them also turn the offending field red. Nothing here turns a field back to its
 * normal colour. isCardNumberValid runs the length, type and checksum checks in turn, reaching
 * isLuhnValid through isLuhnStringValid, which parses the digits into a long.
 */
package net.melronex.appcore.validation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.widget.EditText;

import java.util.Calendar;
import java.util.Collection;

@SuppressLint("ResourceAsColor")
public class CardValidator {
    /**
     * Doubles every second digit from the right and subtracts 9 from doubled values above 9. For
     * example, 59 gives 9 + (10 - 9) = 10, a multiple of 10, so it is valid. Leading zeros are
     * lost in the long but add nothing to the sum anyway.
     */
    public static boolean isLuhnValid(long number) {
        String digits = String.valueOf(number);
        boolean alternate = false;
        int sum = 0;
        // from least significant to most significant
        for (int i = digits.length() - 1; i >= 0; --i) {
            int d = Integer.parseInt(digits.substring(i, i + 1));
            if (alternate) {
                d *= 2;
                if (d > 9) {
                    d -= 9;
                }
            }
            sum += d;
            alternate = !alternate;
        }
        return (sum % 10) == 0;
    }

    public static boolean isExpiryValid(Context context, EditText expYear, EditText expMonth) {
        if (isBlank(expYear.getText().toString()))
            return false;
        if (isBlank(expMonth.getText().toString()))
            return false;
        // A one-digit month is read as its two-digit form, "1" as "01", as the form pads it
        String creditExp = (expMonth.length() == 1 ? "0" : "") + expMonth.getText().toString() + "/"
                + expYear.getText().toString();
        // Only text of at least five characters is checked. The month is the first two characters
        // and the year is the two after the slash, read as 20YY, so "03/27" means March 2027.
        // Shorter text such as "01/5" skips every check and returns true.
        if (creditExp.length() > 4) {
            String mm = creditExp.substring(0, 2);
            String yearStr = creditExp.substring(3, 5);
            boolean error = false;
            Calendar now = Calendar.getInstance();
            Calendar cal = Calendar.getInstance();
            // From the first day, so that a month shorter than today's day does not roll over
            cal.set(Calendar.DATE, 1);
            try {
                int month = Integer.parseInt(mm);
                // An out-of-range month is thrown into the same catch as a parse failure, so both
                // mark the month field red.
                if (month < 1 || month > 12)
                    throw new NumberFormatException(mm);
                month -= 1; // 0 indexed
                cal.set(Calendar.MONTH, month);
            } catch (NumberFormatException e) {
                expMonth.setTextColor(Color.RED);
                error = true;
            }

            try {
                int yearVal = Integer.parseInt(yearStr);
                yearVal += 2000;
                cal.set(Calendar.YEAR, yearVal);
            } catch (NumberFormatException e) {
                expYear.setTextColor(Color.RED);
                error = true;
            }
            // Both fields are parsed before this return, so each bad one is marked red, not just
            // the first.
            if (error) {
                return false;
            }

            // the card stays valid until the end of the expiry month
            int maxDate = cal.getActualMaximum(Calendar.DATE);
            // For a February in a leap year this moves the date to day 29 at 23:59. Only a current
            // time later than that rejects the card.
            cal.set(Calendar.DATE, maxDate);
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);

            if (cal.before(now)) {
                expMonth.setTextColor(Color.RED);
                expYear.setTextColor(Color.RED);
                return false;
            }
        }
        return true;
    }

    public static boolean isCardTypeValid(Context context, EditText cardNumber, CardTypes.CardType cardType) {
        if(cardType == CardTypes.CardType.Invalid) {
            cardNumber.setTextColor(Color.RED);
            return false;
        }
        return true;
    }

    public static boolean isCardNumberValid(Context context, EditText cardNumber, CardTypes.CardType cardType, Collection<CardTypes.CardType> allowedCardTypes) {
        // Clears any earlier error indicator on the field before checking again.
        cardNumber.setError(null);
        if (isBlank(cardNumber.getText().toString()))
            return false;
        // Spaces between digit groups are stripped before measuring, so "1234 5678" counts as 8
        // digits.
        String cardNumberStr = cardNumber.getText().toString().replaceAll("\\s", "");
        // A type with one fixed length needs exactly that length; otherwise the length only has to
        // lie within the type's range.
        if (cardType.getMinLength() == cardType.getMaxLength() && cardType.getMaxLength()!=cardNumberStr.length()) {
            cardNumber.setTextColor(Color.RED);
            return false;
        }
        int cardNumberLen = cardNumberStr.length();
        if ( cardNumberLen < cardType.getMinLength() ||
                cardNumberLen > cardType.getMaxLength()) {
            cardNumber.setTextColor(Color.RED);
            return false;
        }
        // Selected card type allowed?
        if(!allowedCardTypes.contains(cardType)) {
            cardNumber.setTextColor(Color.RED);
            return false;
        }
        if(cardType.usesLuhnCheck()) {
            if (!isLuhnStringValid(cardNumberStr)) {
                cardNumber.setTextColor(Color.RED);
                return false;
            }
        }
        return true;
    }

    public static boolean isLuhnStringValid(String cardNumberStr) {
        if (TextUtils.isEmpty(cardNumberStr)) {
            return false;
        }
        try {
            // Text too long for a long, or containing non-digits, fails parsing and counts as
            // invalid.
            long cardNumber = Long.parseLong(cardNumberStr);
            return isLuhnValid(cardNumber);
        } catch (NumberFormatException e) {
            return false;
        }
    }


    public static boolean isCvvValid(Context context, EditText cvv, CardTypes.CardType cardType) {
        if (isBlank(cvv.getText().toString()))
            return false;
        // American Express accepts its own CVV length or one less, while every other type needs
        // exactly three characters; blank input is already rejected above.
        if (cardType == CardTypes.CardType.AmericanExpress) {
            if (cvv.length() != CardTypes.CardType.AmericanExpress.getCvvLength() &&
                    cvv.length() != (CardTypes.CardType.AmericanExpress.getCvvLength() - 1)) {
                return false;
            }
        } else {
            if (cvv.getText().length() != 3) {
                return false;
            }
        }
        return true;
    }

    private static boolean isBlank(String s) {
        return TextUtils.isEmpty(s);
    }
}
