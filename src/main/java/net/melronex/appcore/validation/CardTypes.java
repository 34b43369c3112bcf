package net.melronex.appcore.validation;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Payment card schemes, told apart by the leading digits (IIN ranges) of the card number.
 */
public class CardTypes {

    public enum CardType {
        //                min  max  cvv  luhn   IIN ranges (inclusive, equal length)       spaces after digit
        Visa(             13,  16,  3,   true,  new String[] {"4", "4"},                     4, 8, 12),
        Maestro(          12,  19,  3,   true,  new String[] {"5018", "5018", "5020", "5020", "5038", "5038",
                                                              "5893", "5893", "6304", "6304", "6759", "6759",
                                                              "6761", "6763"},            4, 8, 12, 16),
        MasterCard(       16,  16,  3,   true,  new String[] {"51", "55", "2221", "2720"},   4, 8, 12),
        AmericanExpress(  15,  15,  4,   true,  new String[] {"34", "34", "37", "37"},       4, 10),
        DinersClub(       14,  14,  3,   true,  new String[] {"300", "305", "3095", "3095", "36", "36",
                                                              "38", "39"},                 4, 10),
        Discover(         16,  16,  3,   true,  new String[] {"6011", "6011", "644", "649", "65", "65",
                                                              "622126", "622925"},         4, 8, 12),
        // UnionPay numbers are not bound to pass the Luhn check
        UnionPay(         16,  19,  3,   false, new String[] {"62", "62"},                   4, 8, 12, 16),
        JCB(              16,  16,  3,   true,  new String[] {"3528", "3589"},               4, 8, 12),
        // no allowed scheme starts with these digits; the field still takes the longest number
        Invalid(          12,  19,  3,   false, new String[0],                               4, 8, 12, 16),
        // the digits so far still fit more than one scheme (or none has been typed yet)
        YetUnknown(       12,  19,  3,   false, new String[0],                               4, 8, 12, 16);

        private final int minLength;
        private final int maxLength;
        private final int cvvLength;
        private final boolean luhnCheck;
        private final String[] ranges;
        private final Set<Integer> spacePositions;
        private final Set<Integer> cursorSkipPositions;

        CardType(int minLength, int maxLength, int cvvLength, boolean luhnCheck, String[] ranges, int... spaces) {
            this.minLength = minLength;
            this.maxLength = maxLength;
            this.cvvLength = cvvLength;
            this.luhnCheck = luhnCheck;
            this.ranges = ranges;
            Set<Integer> spacePositions = new HashSet<>();
            Set<Integer> cursorSkipPositions = new HashSet<>();
            for (int i = 0; i < spaces.length; i++) {
                spacePositions.add(spaces[i]);
                // index of the space in the formatted text: its digit position plus the spaces before it
                cursorSkipPositions.add(spaces[i] + i);
            }
            this.spacePositions = Collections.unmodifiableSet(spacePositions);
            this.cursorSkipPositions = Collections.unmodifiableSet(cursorSkipPositions);
        }

        /** Fewest digits of a valid number. */
        public int getMinLength() {
            return minLength;
        }

        /** Most digits of a valid number. */
        public int getMaxLength() {
            return maxLength;
        }

        public int getCvvLength() {
            return cvvLength;
        }

        public boolean usesLuhnCheck() {
            return luhnCheck;
        }

        /** Digits of a complete number as the input field takes it. */
        public int baseLength() {
            return maxLength;
        }

        /** Spaces within a complete formatted number. */
        public int extraLength() {
            int count = 0;
            for (int position : spacePositions) {
                if (position < baseLength()) ++count;
            }
            return count;
        }

        /** 1-based digit positions that a space follows in the formatted number. */
        public Set<Integer> spacePositions() {
            return spacePositions;
        }

        /** Cursor positions (character indices of the formatted number) at which a space sits. */
        public Set<Integer> cursorSkipPositions() {
            return cursorSkipPositions;
        }

        /**
         * Detects the scheme from the leading digits. YetUnknown while an allowed scheme could still
         * match once more digits follow; otherwise the allowed scheme with the longest matching
         * range, or Invalid when none matches.
         */
        public static CardType fromNumber(String firstDigits, Set<CardType> allowed) {
            CardType best = Invalid;
            int bestLength = 0;
            for (CardType type : values()) {
                if (!allowed.contains(type)) continue;
                for (int i = 0; i + 1 < type.ranges.length; i += 2) {
                    String low = type.ranges[i];
                    String high = type.ranges[i + 1];
                    int length = low.length();
                    if (firstDigits.length() < length) {
                        // too few digits: undecided if they are the start of a number in range
                        int known = firstDigits.length();
                        if (firstDigits.compareTo(low.substring(0, known)) >= 0 &&
                                firstDigits.compareTo(high.substring(0, known)) <= 0) {
                            return YetUnknown;
                        }
                    } else {
                        String prefix = firstDigits.substring(0, length);
                        if (prefix.compareTo(low) >= 0 && prefix.compareTo(high) <= 0 && length > bestLength) {
                            best = type;
                            bestLength = length;
                        }
                    }
                }
            }
            return best;
        }
    }
}
