package kd.swc.hcdm.business.enums;

import java.util.ArrayList;
import java.util.List;

import kd.swc.hcdm.business.policy.salarystandard.IPreDataPolicy;

/**
 * The ways the name designer numbers new grade or rank names: by number (1, 2, 3 ...), by letter
 * (A, B, ... Z, AA, AB ...) or by Roman numeral (I, II, III ...). Row n (1-based, counting the rows
 * that already exist) gets the n-th mark between prefix and suffix, e.g. prefix "P", suffix "级" and
 * two existing rows give "P3级" for the next row by number.
 */
public enum SalaryStandardPreDataPolicyType {

    NUMBER {
        @Override
        String mark(int n) {
            return String.valueOf(n);
        }
    },

    LETTER {
        @Override
        String mark(int n) {
            StringBuilder sb = new StringBuilder();
            int value = n;
            while (value > 0) {
                // This is base 26 with no zero digit: 1 gives A, 26 gives Z, 27 gives AA and 28
                // gives AB. n of 0 or less gives "".
                int rest = (value - 1) % 26;
                sb.insert(0, (char) ('A' + rest));
                value = (value - 1) / 26;
            }
            return sb.toString();
        }
    },

    ROMAN {
        @Override
        String mark(int n) {
            // Greedy subtraction from the largest value: 14 gives X then IV, "XIV". n of 0 or less
            // gives "". Values of 4000 and above just repeat M.
            int[] values = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
            String[] symbols = {"M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I"};
            StringBuilder sb = new StringBuilder();
            int value = n;
            for (int i = 0; i < values.length; i++) {
                while (value >= values[i]) {
                    sb.append(symbols[i]);
                    value -= values[i];
                }
            }
            return sb.toString();
        }
    };

    /**
     * The mark of the n-th row (1-based).
     */
    abstract String mark(int n);

    /**
     * The stored value of the policy: its constant name.
     */
    public String getName() {
        // The stored value is the constant name, so renaming a constant breaks stored data.
        return name();
    }

    /**
     * The policy that names new rows with this type's marks.
     */
    public IPreDataPolicy getPreDataPolicy() {
        return (rowCount, count, prefix, suffix) -> {
            // Math.max keeps a negative count from giving a negative capacity, which ArrayList
            // rejects. A count of 0 or less gives an empty list.
            List<String> names = new ArrayList<>(Math.max(count, 0));
            for (int i = 1; i <= count; i++) {
                // Marks continue after the existing rows: rowCount 2 and count 2 give marks 3 and
                // 4. A null prefix or suffix counts as "".
                names.add((prefix == null ? "" : prefix) + mark(rowCount + i) + (suffix == null ? "" : suffix));
            }
            return names;
        };
    }
}
