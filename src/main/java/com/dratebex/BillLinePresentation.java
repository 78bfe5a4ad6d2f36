/*
 * Merges bill lines that are the same item at the same per-unit price, discount and modifiers into
 * display groups, keeping the order each item first appears. A group shows as one summed line and
 * can map a modifier index or line id back to its members.
 */
package com.dratebex;

import com.dratebex.model.Models;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

final class BillLinePresentation {
  private BillLinePresentation() {}

  /**
   * Lines with equal ItemKeys join the first group made for that key. The returned list holds each
   * group once, in first-seen order.
   */
  static List<Group> group(List<Models.BillLine> lines) {
    Map<ItemKey, Group> itemGroups = new LinkedHashMap<>();
    List<Group> groups = new ArrayList<>();
    for (Models.BillLine line : lines) {
      // Zero-quantity lines, negative product ids and charge lines always stand alone. Skipping
      // zero quantity also keeps ItemKey from dividing the discount by zero.
      if (line.qty == 0 || line.productId < 0 || BillCharge.isCharge(line.discountCaption)) {
        groups.add(new Group(line));
        continue;
      }
      // The key uses the discount per unit, so a qty 1 line with 0.50 off and a qty 2 line with
      // 1.00 off both give 0.50 and merge. Refunds never merge with sales because the quantity
      // sign is part of the key.
      ItemKey key = new ItemKey(line);
      Group group = itemGroups.get(key);
      if (group == null) {
        group = new Group(line);
        itemGroups.put(key, group);
        groups.add(group);
      } else {
        group.members.add(line);
      }
    }
    return groups;
  }

  static final class Group {
    final List<Models.BillLine> members = new ArrayList<>();

    Group(Models.BillLine first) { members.add(first); }

    /**
     * The index follows the order display() shows. A lone member is shown as itself, so its own
     * list order is used. Merged groups use the sorted order.
     */
    Models.BillLineModifier modifierAt(Models.BillLine line, int index) {
      List<Models.BillLineModifier> modifiers =
          members.size() == 1 ? line.modifiers : orderedModifiers(line);
      return modifiers.get(index);
    }

    boolean containsLine(int lineId) {
      return members.stream().anyMatch(line -> line.id == lineId);
    }

    /**
     * Descriptive fields come from the first member. Quantities and money totals are summed over
     * all members.
     */
    Models.BillLine display() {
      Models.BillLine first = members.get(0);
      if (members.size() == 1) return first;
      Models.BillLine summary = new Models.BillLine();
      summary.productName = first.productName;
      summary.productId = first.productId;
      summary.unitPrice = first.unitPrice;
      summary.discountCaption = first.discountCaption;
      summary.stockDisposition = first.stockDisposition;
      for (Models.BillLineModifier source : orderedModifiers(first)) {
        Models.BillLineModifier modifier = new Models.BillLineModifier();
        modifier.modifierName = source.modifierName;
        modifier.qty = source.qty;
        summary.modifiers.add(modifier);
      }
      for (Models.BillLine line : members) {
        summary.qty += line.qty;
        // A zero baseLineTotal falls back to qty times unit price: qty 2 at 3.50 adds 7.00.
        summary.baseLineTotal += line.baseLineTotal != 0 ? line.baseLineTotal : line.qty * line.unitPrice;
        summary.discountAmount += line.discountAmount;
        summary.lineTotal += line.lineTotal;
        // Every member has the same modifier key list, so the sorted lists line up by index.
        // Modifier qty is copied once, and only lineTotal is summed.
        List<Models.BillLineModifier> modifiers = orderedModifiers(line);
        for (int i = 0; i < modifiers.size(); i++) {
          summary.modifiers.get(i).lineTotal += modifiers.get(i).lineTotal;
        }
      }
      return summary;
    }
  }

  /**
   * Record equality on these components decides which lines merge, so adding a component splits
   * groups that merged before.
   */
  private record ItemKey(
      int productId,
      String productName,
      double unitPrice,
      double taxRate,
      double stockMultiplier,
      String discountCaption,
      double discountPerUnit,
      boolean negativeQty,
      int originalSaleLineId,
      String stockDisposition,
      List<ModifierKey> modifiers) {
    ItemKey(Models.BillLine line) {
      this(
          line.productId,
          line.productName,
          line.unitPrice,
          line.taxRate,
          line.stockMultiplier,
          line.discountCaption,
          line.discountAmount / line.qty,
          line.qty < 0,
          line.originalSaleLineId,
          line.stockDisposition,
          orderedModifiers(line).stream().map(ModifierKey::new).collect(Collectors.toList()));
    }
  }

  /**
   * Null codes and names become empty strings so sorting and equality never meet null.
   */
  private record ModifierKey(int id, String code, String name, double qty, double unitPrice) {
    ModifierKey(Models.BillLineModifier modifier) {
      this(
          modifier.modifierId,
          Objects.toString(modifier.modifierCode, ""),
          Objects.toString(modifier.modifierName, ""),
          modifier.qty,
          modifier.priceDelta);
    }
  }

  /**
   * Sorts a copy, so the line's own modifier order is left unchanged.
   */
  private static List<Models.BillLineModifier> orderedModifiers(Models.BillLine line) {
    List<Models.BillLineModifier> modifiers = new ArrayList<>(line.modifiers);
    modifiers.sort(
        Comparator.comparing(ModifierKey::new, MODIFIER_ORDER));
    return modifiers;
  }

  private static final Comparator<ModifierKey> MODIFIER_ORDER =
      Comparator.comparingInt(ModifierKey::id)
          .thenComparing(ModifierKey::code)
          .thenComparing(ModifierKey::name)
          .thenComparingDouble(ModifierKey::qty)
          .thenComparingDouble(ModifierKey::unitPrice);
}
