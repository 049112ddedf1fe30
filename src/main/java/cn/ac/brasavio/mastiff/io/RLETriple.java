/*
 * Holds one run: a value pair repeated numReps times over positions startPos through startPos +
 * numReps - 1.
 */
package cn.ac.brasavio.mastiff.io;

import cn.ac.brasavio.mastiff.ValPair;

/**
 * triple for rle, which only respresents a run of data
 * 
 */

public class RLETriple {
  public ValPair pair;
  public int startPos;
  public int numReps;

  public RLETriple(ValPair pair_, int startPos_, int numReps_) {
    pair = pair_;
    startPos = startPos_;
    numReps = numReps_;
  }

  public void setTriple(ValPair pair_, int startPos_, int numReps_) {
    pair = pair_;
    startPos = startPos_;
    numReps = numReps_;
  }

  /**
   * A null pair marks the triple as holding no run, and isNull tests for it.
   */
  public void setNull() {
    pair = null;
  }

  public boolean isNull() {
    if (pair == null)
      return true;
    return false;
  }

}
