/*
 * Checks the card rules: type detection from a number's first digits, the spacing each type uses
 * in the field, the Luhn checksum, and the checks for number, expiry and CVV. The CardValidator
 * checks answer true or false and also colour the EditText they are given. Each field therefore
 * starts white, and a red text colour afterwards marks the input found invalid. Robolectric
 * supplies the Android views.
 */
package net.melronex.appcore.validation;

import android.graphics.Color;
import android.widget.EditText;

import net.melronex.appcore.validation.CardTypes.CardType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CardRulesTest {
    /**
     * Every constant declared from Visa through JCB, inclusive, in the enum's order; detection may
     * pick any of them.
     */
    private static final Set<CardType> ALL = EnumSet.range(CardType.Visa, CardType.JCB);

    /**
     * White is set first, so a red colour afterwards can only come from the check under test.
     */
    private static EditText field(String text) {
        EditText field = new EditText(RuntimeEnvironment.getApplication());
        field.setText(text);
        field.setTextColor(Color.WHITE);
        return field;
    }

    @Test
    public void detectionByPrefix() {
        // undecided while a range could still match; a match; the longest matching range wins; no range matches
        assertEquals(CardType.YetUnknown, CardType.fromNumber("5", ALL));
        assertEquals(CardType.Visa, CardType.fromNumber("411111", ALL));
        assertEquals(CardType.Discover, CardType.fromNumber("622126", ALL));
        assertEquals(CardType.Invalid, CardType.fromNumber("2721", ALL));
        // only allowed types are detected or kept open
        assertEquals(CardType.Invalid, CardType.fromNumber("5105", EnumSet.of(CardType.Visa)));
    }

    @Test
    public void spacingAndLength() {
        // a full number as the field shows it: its length, its spaces after digits (spacePositions)
        // and at characters (where the cursor skips)
        CardType type = CardType.AmericanExpress;
        // "3782 822463 10005" is 17 characters, 15 digits and 2 spaces, so the two lengths
        // together must count the spaces too.
        assertEquals("3782 822463 10005".length(), type.baseLength() + type.extraLength());
        // Spaces follow the 4th and the 10th digit: 3782 | 822463 | 10005.
        assertEquals(new HashSet<>(Arrays.asList(4, 10)), type.spacePositions());
        // As character indexes of the shown text, the same spaces sit at 4 and 11, because the
        // first space shifts the second by one (4 digits + 1 space + 6 digits = 11).
        assertEquals(new HashSet<>(Arrays.asList(4, 11)), type.cursorSkipPositions());
    }

    @Test
    public void numberChecksWithLuhn() {
        // Luhn on 79927398713 works from the right. Every second digit is doubled, with 9 taken
        // off doubles over 9 (1→2, 8→7, 3→6, 2→4, 9→9), and the others are kept (3, 7, 9, 7, 9,
        // 7). The sum is 28 + 42 = 70, a multiple of ten.
        assertTrue(CardValidator.isLuhnValid(79927398713L));
        // A last digit of 0 instead of 3 lowers the sum by 3 to 67, which fails.
        assertFalse(CardValidator.isLuhnValid(79927398710L));
        assertTrue(CardValidator.isLuhnStringValid("4111111111111111"));
        assertFalse(CardValidator.isLuhnStringValid("4111111111111112"));
        // The string form also rejects an empty string and any character that is not a digit.
        assertFalse(CardValidator.isLuhnStringValid(""));
        assertFalse(CardValidator.isLuhnStringValid("4111-1111"));
        // Twenty nines pass the digit sum itself: ten kept nines give 90, and ten doubled ones
        // give 18 - 9 = 9 each, another 90. The false here comes from something other than the
        // checksum; twenty digits also exceed the nineteen a long can hold.
        assertFalse(CardValidator.isLuhnStringValid("99999999999999999999"));

        // Each row holds the number as the field shows it, spaces included, the type already
        // detected, and the expected answer.
        Object[][] cases = {
                // number as typed, type, valid
                {"4111 1111 1111 1111", CardType.Visa, true},
                {"4222 2222 2222 2", CardType.Visa, true},          // 13 digits, within Visa's range
                {"4111 1111 1111 1112", CardType.Visa, false},      // Luhn
                {"4111 1111 111", CardType.Visa, false},            // too short
                {"3782 822463 10005", CardType.AmericanExpress, true},
                {"3782 822463 1000", CardType.AmericanExpress, false},  // one fixed length
                {"6200 0000 0000 0001", CardType.UnionPay, true},   // no Luhn for UnionPay
                {"6200 0000 0000 0001 0000", CardType.UnionPay, false}, // 20 digits
                {"3530 1113 3330 0000", CardType.JCB, false},       // JCB not allowed below
                {"", CardType.Visa, false},
        };
        // JCB is left out, so its row must fail on the allowed set.
        Set<CardType> allowed = EnumSet.of(CardType.Visa, CardType.AmericanExpress, CardType.UnionPay);
        for (Object[] c : cases) {
            String typed = (String) c[0];
            boolean valid = (Boolean) c[2];
            EditText number = field(typed);
            // The row's text is the failure message, naming the case that broke.
            assertEquals(typed, valid, CardValidator.isCardNumberValid(null, number, (CardType) c[1], allowed));
            // An empty field is checked only for its answer, not its colour.
            if (!typed.isEmpty())
                assertEquals(typed, valid ? Color.WHITE : Color.RED, number.getCurrentTextColor());
        }

        EditText number = field("1234");
        // An Invalid type fails and marks the number red, while YetUnknown with nothing typed
        // counts as valid, so an empty form is not flagged.
        assertFalse(CardValidator.isCardTypeValid(null, number, CardType.Invalid));
        assertEquals(Color.RED, number.getCurrentTextColor());
        assertTrue(CardValidator.isCardTypeValid(null, field(""), CardType.YetUnknown));
    }

    @Test
    public void expiry() {
        Calendar now = Calendar.getInstance();
        // Calendar months start at 0, hence the +1. Month and year are both written as two digits,
        // as the fields hold them, with the year reduced by % 100.
        String thisMonth = String.format(Locale.US, "%02d", now.get(Calendar.MONTH) + 1);
        String thisYear = String.format(Locale.US, "%02d", now.get(Calendar.YEAR) % 100);
        // Stepping back a month after reading this one lets the calendar roll the year over. In
        // January the previous month is 12 of the year before, which is why its year is read
        // again.
        now.add(Calendar.MONTH, -1);
        String lastMonth = String.format(Locale.US, "%02d", now.get(Calendar.MONTH) + 1);
        String lastMonthsYear = String.format(Locale.US, "%02d", now.get(Calendar.YEAR) % 100);

        // The current month still counts as valid. An expired date marks both fields red, a
        // malformed part marks only its own field, and a blank field leaves both uncoloured.
        String[][] cases = {
                // month, year, valid, month red, year red
                {thisMonth, thisYear, "true", "false", "false"},
                {"12", "99", "true", "false", "false"},
                {lastMonth, lastMonthsYear, "false", "true", "true"},
                {"01", "20", "false", "true", "true"},
                {"x1", "30", "false", "true", "false"},     // bad month
                {"01", "3y", "false", "false", "true"},     // bad year
                {"13", "30", "false", "true", "false"},     // no such month
                {"1", "20", "false", "true", "true"},       // one-digit month
                {"", "30", "false", "false", "false"},      // not filled in yet
                {"01", "", "false", "false", "false"},
        };
        for (String[] c : cases) {
            EditText month = field(c[0]), year = field(c[1]);
            String what = c[0] + "/" + c[1];
            // The year field is passed before the month field.
            assertEquals(what, Boolean.parseBoolean(c[2]), CardValidator.isExpiryValid(null, year, month));
            assertEquals(what, Boolean.parseBoolean(c[3]), month.getCurrentTextColor() == Color.RED);
            assertEquals(what, Boolean.parseBoolean(c[4]), year.getCurrentTextColor() == Color.RED);
        }
    }

    @Test
    public void cvvLengthPerType() {
        // Visa takes exactly three digits and MasterCard rejects four. American Express accepts
        // three or four, while two, five or none fail.
        assertTrue(CardValidator.isCvvValid(null, field("123"), CardType.Visa));
        assertFalse(CardValidator.isCvvValid(null, field("12"), CardType.Visa));
        assertFalse(CardValidator.isCvvValid(null, field("1234"), CardType.MasterCard));
        assertFalse(CardValidator.isCvvValid(null, field(""), CardType.Visa));
        assertTrue(CardValidator.isCvvValid(null, field("1234"), CardType.AmericanExpress));
        assertTrue(CardValidator.isCvvValid(null, field("123"), CardType.AmericanExpress));
        assertFalse(CardValidator.isCvvValid(null, field("12"), CardType.AmericanExpress));
        assertFalse(CardValidator.isCvvValid(null, field("12345"), CardType.AmericanExpress));
    }
}
