/*
 * Tests one row of a cluster against a conjunction of column-versus-constant comparisons: evaluate
 * deserializes the ValPair through the accessor, then compares each target column with its
 * constant and returns false at the first comparison that fails.
 */
package cn.ac.brasavio.mastiff.operators;

import cn.ac.brasavio.mastiff.ValPair;
import cn.ac.brasavio.mastiff.hive.serde.lazy.ClusterAccessor;

/* only support ==, >=, <=, <, > now */
public class Predicate {
  ExprConstantDesc desc;
  ClusterAccessor ca;
  /**
   * Number of comparisons, taken from desc.cols; desc.predicates and desc.constants are read at
   * the same indexes.
   */
  int size;

  public Predicate(ExprConstantDesc desc, ClusterAccessor ca) {
    this.desc = desc;
    this.ca = ca;
    size = desc.cols.size();
  }

  /**
   * With size 0 the loop never runs and the row passes.
   */
  boolean evaluate(ValPair pair) {
    ca.deserialize(pair);

    boolean success = true;
    for (int i = 0; i < size; i++) {
      Type type = desc.predicates.get(i);
      Comparable constant = (Comparable) desc.constants.get(i);
      int targetCol = desc.cols.get(i).intValue();
      @SuppressWarnings("rawtypes")
      int cmp = ca.getWritableObject(targetCol).compareTo(constant);

      switch (type) {
      case LT: // <
        success = (cmp < 0) ? true : false;
        break;
      case LT_EQ: // <=
        success = (cmp <= 0) ? true : false;
        break;
      case EQ: // ==
        success = (cmp == 0) ? true : false;
        break;
      case GT_EQ: // >=
        success = (cmp >= 0) ? true : false;
        break;
      case GT: // >
        success = (cmp > 0) ? true : false;
        break;
      default:
        throw new UnsupportedOperationException(
          "Do not support other predicate out (>, <, >=, <=, =).");
      }
      // short circuit
      if (!success)
        return false;
    }
    return true;
  }

  public enum Type {
    LT, // <
    LT_EQ, // <=
    EQ, // ==
    GT_EQ, // >=
    GT;
  }
}
