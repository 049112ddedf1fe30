/*
 * Provides binary searches over sorted 4-byte integers in a byte buffer or an int array, plus a
 * lookup of the page that covers a position.
 */
package cn.ac.brasavio.mastiff.utils;

import cn.ac.brasavio.mastiff.io.segmentfile.PageMeta;

import java.util.List;

public class Utils {
  /**
   * Find the greater or equal entry's beginning position
   */
  public static int findGT(byte[] buf, int offset, int length, int value) {
    int begin = offset;
    // end is the byte position of the last 4-byte entry, not one past the range.
    int end = offset + length - 4;

    while (begin < end) {
      // Rounds the midpoint down to a multiple of 4; for begin 8 and end 20: 28/4 = 7, /2 = 3, *4
      // = 12. Alignment is to absolute positions, so entries line up only when offset is a
      // multiple of 4.
      int mid = (begin + end) / 4 / 2 * 4;
      int mid_value = Bytes.toInt(buf, mid);
      if (mid_value == value) {
        return mid;
      } else if (mid_value < value) {
        begin = mid + 4;
      } else {
        end = mid;
      }
    }
    // The loop can stop on an entry still below value, so this step yields the first entry >=
    // value; for entries 3, 5, 7 and value 9, the result is offset + 12, one past the range.
    if (Bytes.toInt(buf, begin) < value) {
      begin += 4;
    }
    return begin;
  }

  public static int findGT(int[] array, int offset, int length, int value) {
    int begin = offset;
    int end = offset + length  - 1;

    while (begin < end) {
      int mid = (begin + end) / 2;
      if (array[mid] == value) {
        return mid;
      } else if (array[mid] < value) {
        begin = mid + 1;
      } else {
        end = mid;
      }
    }
    // Same final step in element units, so a result of offset + length means every element is
    // below value.
    if (array[begin] < value) {
      begin += 1;
    }
    return begin;
  }

  /**
   * Find the less or equal entry's beginning position
   */
  public static int findLT(byte[] buf, int offset, int length, int value) {
    int begin = offset;
    int end = offset + length - 4;

    while (begin < end) {
      int mid = (begin + end) / 4 / 2 * 4;
      int mid_value = Bytes.toInt(buf, mid);
      if (mid_value == value) {
        return mid;
      } else if (mid_value < value) {
        begin = mid + 4;
      } else {
        // Unlike findGT, end moves below mid, and the step after the loop moves back one entry, so
        // the result is offset - 4 when every entry exceeds value.
        end = mid - 4;
      }
    }
    if (Bytes.toInt(buf, begin) > value) {
      begin -= 4;
    }
    return begin;
  }

  public static int findLT(int[] array, int offset, int length, int value) {
    int begin = offset;
    int end = offset + length  - 1;

    while (begin < end) {
      int mid = (begin + end) / 2;
      if (array[mid] == value) {
        return mid;
      } else if (array[mid] < value) {
        begin = mid + 1;
      } else {
        end = mid - 1;
      }
    }
    if (array[begin] > value) {
      begin -= 1;
    }
    return begin;
  }

  /**
   * Binary search for the page whose position range contains pos;
   * returns -1 if no such page exists.
   */
  public static int findTargetPos(List<PageMeta> pmList, int begin, int end,
      int pos) {
    // begin and end are inclusive list indices, and the pages must be sorted by startPos; a page
    // covers startPos up to but not including startPos + numPairs.
    while (begin <= end) {
      int mid = (begin + end) / 2;
      PageMeta pm = pmList.get(mid);
      if (pos >= pm.startPos && pos < pm.startPos + pm.numPairs) {
        return mid;
      } else if (pos < pm.startPos) {
        end = mid - 1;
      } else {
        begin = mid + 1;
      }
    }

    return -1;
  }
}
