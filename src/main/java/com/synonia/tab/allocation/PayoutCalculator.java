/*
 * Works out each person's share of a bill from the BillSplitSession.INSTANCE singleton, reading
 * the session on every call. getSubtotalOwing splits each item's price among its owners by rank.
 * getBirthdayShare pools the item shares of birthday people and splits that pool among everyone
 * else. getPreTipTotal adds a weighted share of tax plus included tip minus discounts, getTipShare
 * splits the user tip by the same weights, and getGrandTotalOwing adds the person's balance. Rank
 * order comes from ParityComparator, so it decides who gets the leftover cents.
 */
package com.synonia.tab.allocation;

import com.synonia.tab.BillAmounts;
import com.synonia.tab.BillItem;
import com.synonia.tab.BillSplitSession;
import com.synonia.tab.Person;
import com.synonia.tab.PersonList;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.Comparator;

public class PayoutCalculator {

  /**
   * Birthday people get nothing here. The item shares of all birthday people are pooled and split
   * among the others by rank.
   */
  public static Float getBirthdayShare(Person person) {
    if (person.isBirthday()) {
      return 0f;
    }

    PersonList group = new PersonList();
    Float birthdayItemsTotal = 0f;
    for (Person p : BillSplitSession.INSTANCE.people) {
      if (p.isBirthday()) {
        // The birthday person's own item shares feed the pool, even though getBaseSubtotal returns
        // zero for them.
        birthdayItemsTotal += getSubtotalOwing(p);
      } else {
        group.add(p);
      }
    }
    if (group.isEmpty()) {
      return 0f;
    }
    BigDecimal share = splitByRank(birthdayItemsTotal, person, group);
    return share.floatValue();
  }

  /**
   * splitAmount returns the amounts ascending, so higher ranks get the larger amounts: 10.00 among
   * 3 gives 3.33, 3.33 and 3.34. Zero amounts are dropped, which can leave fewer amounts than
   * people. For example, 0.02 among 5 gives [0.01, 0.01], so ranks 2 to 4 get zero.
   */
  private static BigDecimal splitByRank(Float amount,
      Person person, PersonList group) {
    PersonList ranked_group = sortByRank(group, amount);
    int rank = ranked_group.indexOfId(person.getUserId());
    if (rank < 0) {
      return BigDecimal.ZERO;
    }
    BigDecimal[] balances = AmountSplitter.splitAmount(amount, ranked_group.size());
    if (rank < balances.length) {
      return balances[rank];
    }
    return BigDecimal.ZERO;
  }

  /**
   * The people are sorted in a new PersonList built from group.
   */
  private static PersonList sortByRank(PersonList group, Float amount) {
    PersonList ranked_group = new PersonList(group);
    Collections.sort(ranked_group, new ParityComparator(amount));
    return ranked_group;
  }

  /**
   * A birthday person owes only their balance.
   */
  public static Float getGrandTotalOwing(Person person) {
    Float total = 0f;
    if (!person.isBirthday()) {
      total += getPreTipTotal(person) + getTipShare(person);
    }
    total += person.getBalance();
    return total;
  }

  private static Float getBaseSubtotal(Person person) {
    if (person.isBirthday()) {
      return 0f;
    }
    return getSubtotalOwing(person) + getBirthdayShare(person);
  }

  public static Float getPreTipTotal(Person person) {
    if (person.isBirthday()) {
      return 0f;
    }
    final BillSplitSession session = BillSplitSession.INSTANCE;
    final BillAmounts totals = session.totals;
    // extras is negative when discounts exceed tax plus included tip, and the shares then reduce
    // each pre-tip total.
    final Float discounts =
        Float.valueOf(totals.getDiscounts())
        , includedTip = Float.valueOf(totals.getIncludedTip())
        , extras = Float.valueOf(totals.getTax()) + includedTip - discounts;
    BigDecimal share = splitByWeight(extras, person, session.people);
    return getBaseSubtotal(person) + share.floatValue();
  }

  /**
   * Each person's weight is getSubtotalFraction. While any item is unassigned, shares are rounded
   * one by one and need not add up to amount. Otherwise they are balanced to amount by the cent, and
   * zero-weight people, such as birthday people, stay at zero.
   */
  private static BigDecimal splitByWeight(Float amount, Person person, PersonList group) {
    PersonList ranked_group = sortByRank(group, amount);
    // On this path, equal weights of one third on 10.00 give 3.33 each, 9.99 in all.
    if (BillSplitSession.INSTANCE.countUnassignedItems() > 0) {
      for (Person p : ranked_group) {
        if (p.getUserId() == person.getUserId()) {
          return AmountSplitter.toScaledDecimal(getSubtotalFraction(p) * amount);
        }
      }
      return BigDecimal.ZERO;
    }
    Float[] floats = new Float[ranked_group.size()];
    int i = 0, rank = -1;
    for (Person p : ranked_group) {
      floats[i] = getSubtotalFraction(p) * amount;
      if (p.getUserId() == person.getUserId()) {
        rank = i;
      }
      i += 1;
    }
    if (rank < 0) {
      return BigDecimal.ZERO;
    }
    // ignore_zeros keeps zero-weight people at 0.00 while cents are added or removed.
    BigDecimal[] amounts = AmountSplitter.allocateAmounts(floats, amount, true);
    return amounts[rank];
  }

  public static Float getSubtotalOwing(Person person) {
    Float total = 0f;
    for (BillItem item : BillSplitSession.INSTANCE.items) {
      if (item.hasOwner(person.getUserId())) {
        PersonList group = item.getOwners();
        // A dollar sign is stripped before parsing. Any other non-numeric text makes Float.valueOf
        // throw NumberFormatException.
        final String amount_str = item.getAmount().replace("$", "");
        Float amount = Float.valueOf(amount_str);
        BigDecimal share = splitByRank(amount, person, group);
        total += share.floatValue();
      }
    }
    return total;
  }

  /**
   * Example: a base subtotal of 10 on a 40 subtotal give 0.25, so an 8.00 tip yields 2.00. A
   * non-positive subtotal gives zero.
   */
  private static Float getSubtotalFraction(Person person) {
    if (person.isBirthday()) {
      return 0f;
    }
    final BillAmounts totals = BillSplitSession.INSTANCE.totals;
    final Float subtotal = Float.valueOf(totals.getSubtotal());
    if (subtotal <= 0f) {
      return 0f;
    }
    return getBaseSubtotal(person) / subtotal;
  }

  public static Float getTipShare(Person person) {
    if (person.isBirthday()) {
      return 0f;
    }
    final BillSplitSession session = BillSplitSession.INSTANCE;
    final Float tip = Float.valueOf(session.totals.getUserTip());
    BigDecimal share = splitByWeight(tip, person, session.people);
    return share.floatValue();
  }

  /**
   * Rounds the amount HALF_UP to a whole number. An even result sorts by ascending user id, an odd
   * one by descending user id. For example, 10.00 and 9.99 both round to 10, so the highest id
   * ranks last and takes the largest split; 11.00 reverses the order.
   */
  private static class ParityComparator implements Comparator<Person> {

    private final boolean evenAmount;

    ParityComparator(Float amount) {
      evenAmount = new BigDecimal(amount.doubleValue())
          .setScale(0, RoundingMode.HALF_UP).intValue() % 2 == 0;
    }

    @Override
    public int compare(Person p1, Person p2) {
      if (p1.getUserId() == p2.getUserId()) {
        return 0;
      }
      if (evenAmount) {
        return p1.getUserId() >= p2.getUserId() ? 1 : -1;
      }
      return p1.getUserId() <= p2.getUserId() ? 1 : -1;
    }
  }

}
