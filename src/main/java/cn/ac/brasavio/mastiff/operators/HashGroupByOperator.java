/*
 * Groups input by hashing its group-by key. The first produce() call reads every chunk from opGrp
 * and looks up or creates an array of GroupByValue accumulators for each key in a HashMap. It
 * hands each run of equal keys to processAggBlock as an inclusive position range. Each later
 * produce() call emits one map entry: the key goes through grpBlkOut and the evaluated aggregates
 * through aggBlkOut, both stamped with a rising curPos. Exhausting the entries releases all this
 * state; close() and reset() clear the map so the next produce() rebuilds it.
 */
package cn.ac.brasavio.mastiff.operators;

import cn.ac.brasavio.mastiff.ChunkIterator;
import cn.ac.brasavio.mastiff.RowedValPair;
import cn.ac.brasavio.mastiff.ValPair;
import cn.ac.brasavio.mastiff.hive.serde.lazy.ClusterAccessor;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HashGroupByOperator extends GroupByOperator {
  /**
   * Stored keys come from grpKey.duplicate() because grpKey itself is reused as scratch for every
   * input pair. The map is null until produce() builds it.
   */
  protected HashMap<ValPair, Aggregations.GroupByValue[]> aggregationMap = null;
  /**
   * A non-null entry set is what tells produce() the map has already been built for this pass.
   */
  private Set<Map.Entry<ValPair, Aggregations.GroupByValue[]>> entries = null;
  private Iterator<Map.Entry<ValPair, Aggregations.GroupByValue[]>> entryIter;

  public HashGroupByOperator(List<Operator> opAggs, List<int[]> aggCols,
      List<Integer> aggCluster, List<Aggregations.AggFunction[]> aggFuncs,
      List<ClusterAccessor> aggCAs, Operator opGrp, int[] grpCols,
      int grpCluster, ClusterAccessor grpCA) {
    super(opAggs, aggCols, aggCluster, aggFuncs, aggCAs, opGrp, grpCols,
        grpCluster, grpCA, null);
  }

  public HashGroupByOperator(List<Operator> opAggs, List<int[]> aggCols,
      List<Integer> aggCluster, List<Aggregations.AggFunction[]> aggFuncs,
      List<ClusterAccessor> aggCAs, Operator opGrp, int[] grpCols,
      int grpCluster, ClusterAccessor grpCA, ExpressionEvaluator grpEvaluator) {
    super(opAggs, aggCols, aggCluster, aggFuncs, aggCAs, opGrp, grpCols,
        grpCluster, grpCA, grpEvaluator);
  }

  public HashGroupByOperator(List<Operator> opAggs, List<int[]> aggCols,
      List<Integer> aggCluster, List<Aggregations.AggFunction[]> aggFuncs,
      List<ClusterAccessor> aggCAs) {
    super(opAggs, aggCols, aggCluster, aggFuncs, aggCAs);
  }

  @Override
  public void close() throws IOException {
    super.close();
    if (aggregationMap != null) {
      aggregationMap.clear();
    }
    aggregationMap = null;
    entries = null;
  }

  @Override
  public void reset() throws OperationException, IOException {
    super.reset();
    if (aggregationMap != null) {
      aggregationMap.clear();
    }
    aggregationMap = null;
    entries = null;
  }

  @Override
  protected void produce() throws OperationException, IOException {
    // The whole group-key input is consumed here before the first group is emitted.
    if (entries == null) {
      aggregationMap = new HashMap<ValPair, Aggregations.GroupByValue[]>();
      initializeMap();
      entries = aggregationMap.entrySet();
      entryIter = entries.iterator();
    }
    if (entryIter.hasNext()) {
      Map.Entry<ValPair, Aggregations.GroupByValue[]> entry = entryIter.next();

      ValPair grpKey = entry.getKey();
      // The stored key's pos is overwritten with the output position, so emitted groups get
      // consecutive positions starting at curPos.
      grpKey.pos = curPos;
      grpBlkOut.setValue(grpKey);
      grpBlkOut.reset();

      ValPair aggPair = Aggregations.GroupByValue.evaluate(entry.getValue(), curAggFuncs);

      aggPair.pos = curPos;
      aggBlkOut.setValue(aggPair);
      aggBlkOut.reset();

      curPos++;
    } else {
      // On exhaustion the map and both output blocks are dropped.
      entryIter = null;
      entries = null;
      aggregationMap = null;
      grpBlkOut = null;
      aggBlkOut = null;
    }
  }

  protected void initializeMap() throws OperationException, IOException {
    ValPair grpKey = null;

    // With an evaluator, keys compare by their evaluated projection row, so a RowedValPair holding
    // a row buffer is used; without one the raw pair is compared.
    if (grpEvaluator != null) {
      grpKey = new RowedValPair();
      ((RowedValPair) grpKey).setRow(newGrpProjectionRow.duplicate());
    } else {
      grpKey = new ValPair();
    }

    // iterPairs and iterIdx track the read position inside a multi-pair chunk; single-chunk blocks
    // are handled as one range and don't use them.
    int iterPairs = 0, iterIdx = 0;
    if (!grpBlockIn.isSingleChunk()) {
      ChunkIterator iter = grpBlockIn.iterator();
      iterPairs = iter.getNumPairs();
      iterIdx = 0;
    }
    boolean finishedInBlk = false;
    while (grpBlockIn != null) {
      // A new chunk is pulled when the current one reports no data, or when finishedInBlk says the
      // run scanning below already consumed all its pairs.
      while (!grpBlockIn.hasNext() || finishedInBlk) {
        finishedInBlk = false;
        grpBlockIn = opGrp.nextValueChunk(Operator.OutputType.GROUPBYKEY);
        if (grpBlockIn == null)
          break;
        if (!grpBlockIn.isSingleChunk()) {
          ChunkIterator iter = grpBlockIn.iterator();
          iterPairs = iter.getNumPairs();
          iterIdx = 0;
        }
      }
      if (grpBlockIn == null)
        break;

      ValPair tmpVP = grpBlockIn.next();
      grpKey.copy(tmpVP);
      if (grpEvaluator != null) {
        grpCA.projectionTo(tmpVP, grpCols, oldGrpProjectionRow);
        grpEvaluator.evaluateTo(oldGrpProjectionRow,
            ((RowedValPair) grpKey).getRow());
      }
      ++iterIdx;

      // The lookup uses grpKey's current contents, so it must follow the copy and the evaluation
      // above.
      Aggregations.GroupByValue[] aggValues = aggregationMap.get(grpKey);
      if (aggValues == null) {
        aggValues = this.generateGroupByValues(curAggClusterIdx);
        aggregationMap.put(grpKey.duplicate(), aggValues);
      }
      // The run starts at the key's own position; ranges passed to processAggBlock are inclusive
      // at both ends.
      int grpBegin = grpKey.pos;
      if (grpBlockIn.isSingleChunk()) {
        // A single chunk spans its key over getNumPairs consecutive positions, e.g. pos 10 with 4
        // pairs gives range 10..13.
        int grpEnd = grpBlockIn.getNumPairs() + grpBegin - 1;
        finishedInBlk = true;
        processAggBlock(aggValues, grpKey, grpBegin, grpEnd);
      } else {
        int blkBegin = grpBegin;
        // Extends the run while later pairs compare equal to the key; iterIdx stops at the first
        // differing pair or at iterPairs.
        for (; iterIdx < iterPairs; ++iterIdx) {
          int cmp = 0;
          if (grpEvaluator != null) {
            grpCA.projectionTo(grpBlockIn.getPairByIdx(iterIdx), grpCols,
                oldGrpProjectionRow);
            grpEvaluator.evaluateTo(oldGrpProjectionRow, newGrpProjectionRow);
            cmp = ((RowedValPair) grpKey).getRow().compareTo(
                newGrpProjectionRow);
          } else {
            cmp = grpKey.compareTo(grpBlockIn.getPairByIdx(iterIdx));
          }

          if (cmp != 0)
            break;
        }
        // Positions are taken as pair indices offset from blkBegin. For example, with blkBegin
        // 100, if pairs 0..2 match and pair 3 differs, iterIdx is 3 and the range is 100..102.
        processAggBlock(aggValues, grpKey, grpBegin, iterIdx + blkBegin - 1);
        // Each remaining run in the same chunk starts a new key, does its own accumulator lookup,
        // and is scanned the same way.
        while (iterIdx < iterPairs) {
          grpBegin = iterIdx + blkBegin;
          tmpVP = grpBlockIn.getPairByIdx(iterIdx);
          grpKey.copy(tmpVP);
          if (grpEvaluator != null) {
            grpCA.projectionTo(tmpVP, grpCols, oldGrpProjectionRow);
            grpEvaluator.evaluateTo(oldGrpProjectionRow,
                ((RowedValPair) grpKey).getRow());
          }
          ++iterIdx;

          aggValues = aggregationMap.get(grpKey);
          if (aggValues == null) {
            aggValues = this.generateGroupByValues(curAggClusterIdx);
            aggregationMap.put(grpKey.duplicate(), aggValues);
          }

          for (; iterIdx < iterPairs; ++iterIdx) {
            int cmp = 0;
            if (grpEvaluator != null) {
              grpCA.projectionTo(grpBlockIn.getPairByIdx(iterIdx), grpCols,
                  oldGrpProjectionRow);
              grpEvaluator.evaluateTo(oldGrpProjectionRow, newGrpProjectionRow);
              cmp = ((RowedValPair) grpKey).getRow().compareTo(
                  newGrpProjectionRow);
            } else {
              cmp = grpKey.compareTo(grpBlockIn.getPairByIdx(iterIdx));
            }
            if (cmp != 0)
              break;
          }
          processAggBlock(aggValues, grpKey, grpBegin, iterIdx + blkBegin - 1);
        }
        // Marks the chunk consumed so the outer loop fetches the next one.
        finishedInBlk = true;
      }
    }
  }
}
