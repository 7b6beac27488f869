/*
 * Rounds float amounts to cents and then adjusts them one cent at a time until they add up exactly
 * to a target total. allocateAmounts rounds each value HALF_UP to two places and compares their
 * sum with the rounded goal. While they differ, it adds a cent to the smallest item or takes one
 * from the largest. splitAmount builds equal fractions of a total, balances them through allocate,
 * sorts them ascending and drops every non-positive entry.
 */
package com.synonia.tab.allocation;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;

public class AmountSplitter {

  private static final BigDecimal STEP = new BigDecimal("0.01");

  public static BigDecimal[] allocate(Float[] amounts, Float total) {
    return allocateAmounts(amounts, total, false);
  }

  /**
   * The value goes through Float.toString, so the float's short decimal form is rounded rather
   * than its binary expansion. For example, 3.335f becomes "3.335" and then 3.34.
   */
  static BigDecimal toScaledDecimal(float f) {
    return new BigDecimal(Float.toString(f)).setScale(2, RoundingMode.HALF_UP);
  }

  public static BigDecimal[] allocateAmounts(Float[] amounts, Float total, boolean ignore_zeros) {
    final BigDecimal goal = toScaledDecimal(total);
    BigDecimal[] items = new BigDecimal[amounts.length];
    for (int i = 0; i < amounts.length; i++) {
      items[i] = toScaledDecimal(amounts[i]);
    }
    BigDecimal sum = sum(items);
    // With ignore_zeros set and an all-zero sum, the items come back as rounded, because there is
    // no nonzero item to adjust.
    if (ignore_zeros) {
      if (sum.compareTo(BigDecimal.ZERO) == 0) {
        return items;
      }
    }
    // The direction is fixed once. Each pass moves sum by exactly 0.01, so the loop runs |goal -
    // sum| / 0.01 times. For example, three items of 3.33 against a goal of 10.00 sum to 9.99, and
    // one pass lifts index 0 to 3.34.
    final boolean need_increase = sum.compareTo(goal) < 0;
    // nudge items one cent at a time until they add up to the goal
    while (sum.compareTo(goal) != 0) {
      if (need_increase) {
        // Ties go to the lowest index because both searches replace their pick only on a strict
        // comparison.
        int i = indexOfMin(items, ignore_zeros);
        items[i] = items[i].add(STEP);
        sum = sum.add(STEP);
      } else {
        int i = indexOfMax(items, ignore_zeros);
        items[i] = items[i].subtract(STEP);
        sum = sum.subtract(STEP);
      }
    }
    return items;
  }

  public static BigDecimal[] splitAmount(Float total, int count) {
    if (total <= 0 || count <= 0) {
      return new BigDecimal[0];
    }
    // Example: 0.02 split 5 ways gives 0.004 each, which rounds to 0.00. Two passes then give 0.01
    // to indexes 0 and 1, and after sorting and trimming the result is [0.01, 0.01].
    Float[] fractions = new Float[count];
    final Float fraction = total / count;
    Arrays.fill(fractions, fraction);
    BigDecimal[] amounts = allocate(fractions, total);
    Arrays.sort(amounts);
    int first_positive_index = -1;
    for (int i = 0; i < amounts.length; i++) {
      if (amounts[i].compareTo(BigDecimal.ZERO) > 0) {
        first_positive_index = i;
        break;
      }
    }
    if (first_positive_index < 0) {
      return new BigDecimal[0];
    }
    return Arrays.copyOfRange(amounts, first_positive_index, amounts.length);
  }

  /**
   * Returns -1 for a null or empty array, or when ignore_zeros skips every item.
   */
  private static int indexOfMax(BigDecimal[] amounts, boolean ignore_zeros) {
    if (amounts == null || amounts.length == 0) {
      return -1;
    }
    int max_i = -1;
    for (int i = 0; i < amounts.length; i++) {
      if (ignore_zeros && amounts[i].compareTo(BigDecimal.ZERO) == 0) {
        continue;
      }
      if (max_i == -1 || amounts[i].compareTo(amounts[max_i]) > 0) {
        max_i = i;
      }
    }
    return max_i;
  }

  private static int indexOfMin(BigDecimal[] amounts, boolean ignore_zeros) {
    if (amounts == null || amounts.length == 0) {
      return -1;
    }
    int min_i = -1;
    for (int i = 0; i < amounts.length; i++) {
      if (ignore_zeros && amounts[i].compareTo(BigDecimal.ZERO) == 0) {
        continue;
      }
      if (min_i == -1 || amounts[i].compareTo(amounts[min_i]) < 0) {
        min_i = i;
      }
    }
    return min_i;
  }

  private static BigDecimal sum(BigDecimal[] amounts) {
    BigDecimal sum = BigDecimal.ZERO;
    for (BigDecimal am : amounts) {
      sum = sum.add(am);
    }
    return sum;
  }

}
