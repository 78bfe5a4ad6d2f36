/*
 * Decides whether two lists of action buttons describe the same layout. It compares the buttons
 * position by position across every placement, pricing, navigation, caption and colour field.
 */
package com.dratebex;

import com.dratebex.model.Models;

import java.util.Objects;

final class ActionButtonLayout {
  private ActionButtonLayout() {}

  /**
   * Buttons are matched by index, so the same buttons in a different order count as a different
   * layout. A null list or a null element throws NullPointerException.
   */
  static boolean same(java.util.List<Models.ActionButton> a, java.util.List<Models.ActionButton> b) {
    if (a.size() != b.size()) return false;
    for (int index = 0; index < a.size(); index++) {
      Models.ActionButton first = a.get(index);
      Models.ActionButton second = b.get(index);
      // Doubles go through Double.compare, so two NaN prices count as equal and 0.0 differs from
      // -0.0. Object fields use Objects.equals, so two nulls match.
      if (first.id != second.id
          || first.actionKind != second.actionKind
          || first.rowIndex != second.rowIndex
          || first.colIndex != second.colIndex
          || first.rowSpan != second.rowSpan
          || first.colSpan != second.colSpan
          || first.productId != second.productId
          || Double.compare(first.productPrice, second.productPrice) != 0
          || Double.compare(first.stockMultiplier, second.stockMultiplier) != 0
          || !Objects.equals(first.priceOverride, second.priceOverride)
          || !Objects.equals(first.pageCode, second.pageCode)
          || !Objects.equals(first.layoutOrientation, second.layoutOrientation)
          || !Objects.equals(first.zoneCode, second.zoneCode)
          || !Objects.equals(first.caption, second.caption)
          || !Objects.equals(first.targetPage, second.targetPage)
          || !Objects.equals(first.functionCode, second.functionCode)
          || !Objects.equals(first.buttonColor, second.buttonColor)
          || !Objects.equals(first.textColor, second.textColor)) {
        return false;
      }
    }
    return true;
  }
}
