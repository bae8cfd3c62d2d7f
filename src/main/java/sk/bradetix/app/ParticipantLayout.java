package sk.bradetix.app;

import java.util.ArrayList;
import java.util.List;

/** Pure participant-grid ordering and side-deck slot math. */
final class ParticipantLayout {
  /**
   * Always returns exactly `count` cells starting at offset `start`, padded with null.
   */
  static <T> List<T> tablet(List<T> riders, int start, int count) {
    List<T> cells = new ArrayList<>();
    for (int index = start; index < start + count; index++) {
      cells.add(index < riders.size() ? riders.get(index) : null);
    }
    return cells;
  }

  /** Five rows of slots 0–4 (left) or 5–9 (right); above ten riders a second rank adds slots ten further on. */
  static <T> List<T> side(List<T> riders, boolean right) {
    // With 12 riders the left deck pairs slots 0 and 10, 1 and 11, and so on. Missing slots are
    // null.
    int ranks = riders.size() > 10 ? 2 : 1;
    List<T> cells = new ArrayList<>();
    for (int top = 0; top < 5; top++) {
      for (int rank = 0; rank < ranks; rank++) {
        int slot = (right ? 5 : 0) + top + rank * 10;
        cells.add(slot < riders.size() ? riders.get(slot) : null);
      }
    }
    return cells;
  }
}
