/*
 * Holds one navigation entry: fixed order and nesting level, plus text and target reference that
 * start empty.
 */
package org.geometerplus.fbreader.formats.oeb;

final class NavPoint {
  final int Level;
	final int Order;
  String Text = "";
  String ContentHRef = "";

  NavPoint(int order, int level) {
    Order = order;
    Level = level;
  }
}
