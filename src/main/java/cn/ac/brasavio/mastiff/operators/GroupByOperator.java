/*
 * Computes aggregates over column data pulled chunk by chunk from child operators, either over all
 * rows (no grouping) or per group whose keys come from a separate group-key operator. The grouping
 * constructor takes any aggregation that lives in the group-key cluster out of the per-cluster
 * lists, so it is read from the group-key chunk itself; this case is marked by current index -1.
 * nextValueChunk drives the work: it pulls the first input chunks, calls the subclass's produce()
 * to fill the output chunks, and hands out one aggregated chunk and one group-key chunk per
 * produce() round. When a cluster yields nothing it moves the current-aggregation fields on to the
 * next cluster.
 */
package cn.ac.brasavio.mastiff.operators;

import cn.ac.brasavio.mastiff.Chunk;
import cn.ac.brasavio.mastiff.ChunkIterator;
import cn.ac.brasavio.mastiff.PosChunk;
import cn.ac.brasavio.mastiff.ValPair;
import cn.ac.brasavio.mastiff.hive.serde.lazy.ClusterAccessor;
import cn.ac.brasavio.mastiff.hive.serde.lazy.ClusterAccessor.DataType;
import cn.ac.brasavio.mastiff.hive.serde.lazy.Row;
import cn.ac.brasavio.mastiff.io.BasicChunk;
import cn.ac.brasavio.mastiff.operators.Aggregations.AggFunction;
import cn.ac.brasavio.mastiff.operators.Aggregations.GroupByType;
import cn.ac.brasavio.mastiff.operators.Aggregations.GroupByValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class GroupByOperator implements Operator {
  protected static final Log LOG = LogFactory.getLog(Operator.class);

  // group by type
  GroupByType type;

  // group key(s) operator
  Operator opGrp;
  // cols of group key in group by cluster
  int grpCols[];

  // cols of aggregation in group by cluster
  int[] aggColsInGrpCluster = null;
  //the cluster accessor of pos cluster which need agg.
  ClusterAccessor aggCAInGrpCluster;

  // operator on which need aggregation
  List<Operator> opAggs;
  // cols of pos on which need aggregation
  List<int[]> aggCols;
  // pos cluster which group by is in
  int grpCluster;
  // pos cluster on which need aggregation
  List<Integer> aggCluster;
  // aggregation functions on which need aggregation
  List<AggFunction[]> aggFuncs;

  //agg cluster accessors
  List<ClusterAccessor> aggCAs;

  /**
   * Set only by the grouping constructor when an aggregation targets grpCluster; if several do,
   * the last one in the input lists wins. A non-null value makes init start at index -1 instead of
   * 0.
   */
  AggFunction[] aggFuncsInGrpCluster = null;

  // blocks buffer
  Chunk grpBlockIn;
  /**
   * Current aggregation input; when aggregating the group-key cluster it is the same object as
   * grpBlockIn, otherwise it comes from curAggOp and is replaced as the process methods exhaust
   * it.
   */
  Chunk aggBlockIn;
  /**
   * Both flags are set together after each produce() and cleared as the matching output is handed
   * out; produce() runs again only once both are false.
   */
  boolean hasAggBlkLeft;
  boolean hasGrpBlkLeft;

  /**
   * Created once by initBlkOut; the same two objects are returned to callers on every round.
   */
  BasicChunk aggBlkOut;
  BasicChunk grpBlkOut;

  // blocks cursor
  int curPos;
  // initialized
  private boolean blksInitialized;

  /**
   * Current aggregation target: curAggClusterIdx -1 means the group-key cluster read through
   * opGrp, 0 and up index the opAggs, aggCols, aggFuncs and aggCAs lists, and the four fields
   * beside it are loaded from that entry.
   */
  Operator curAggOp = null;
  int curAggClusterIdx = -1;
  int[] curAggCols = null;
  AggFunction[] curAggFuncs = null;
  ClusterAccessor curAggCA = null;

  ClusterAccessor grpCA = null;
  ClusterAccessor prevGrpCA = null;

  // group by key expression evaluator
  ExpressionEvaluator grpEvaluator = null;
  /**
   * Built only when a key evaluator is given: the old row holds the raw key column types, the new
   * row the types grpEvaluator.transfer maps them to.
   */
  Row newGrpProjectionRow = null;
  Row oldGrpProjectionRow = null;

  /**
   * Aggregation without GROUP BY: the lists are kept as given and init starts at entry 0, so they
   * must hold at least one entry.
   */
  public GroupByOperator(List<Operator> opAggs,
      List<int[]> aggColumns,
      List<Integer> aggregationClusters,
      List<AggFunction[]> aggregationFunctions,
      List<ClusterAccessor> clusterAccessors) {

    this.opAggs = opAggs;
    this.aggCols = aggColumns;
    this.aggCluster = aggregationClusters;
    this.aggFuncs = aggregationFunctions;
    this.aggCAs = clusterAccessors;

    type = GroupByType.NONE; // no group by

    init();
  }

  /**
   * Rewinds this operator's cursor state through init, then resets every child, so the next
   * nextValueChunk pulls input from the reset children again.
   */
  public void reset() throws OperationException, IOException {
    init();

    if (opAggs != null) {
      for (Operator op : opAggs) {
        op.reset();
      }
    }

    if (opGrp != null) {
      opGrp.reset();
    }
  }

  public void close() throws IOException {
    if (opAggs != null) {
      for (Operator op : opAggs) {
        op.close();
      }
    }

    if (opGrp != null) {
      opGrp.close();
    }
  }

  /**
   * Grouping constructor: aggregations are split by cluster, keeping the others in their relative
   * order. Example: clusters [2, 5, 7] with grpCluster 5 leave list entries for 2 and 7, while the
   * entry at index 1 goes to the InGrpCluster fields.
   */
  public GroupByOperator(List<Operator> opAggs,
      List<int[]> aggCols,
      List<Integer> aggCluster,
      List<AggFunction[]> aggFuncs,
      List<ClusterAccessor> clusterAccessors,
      Operator opGrp,
      int[] grpCols,
      int grpCluster,
      ClusterAccessor grpCA,
      ExpressionEvaluator grpEvaluator) {

    int i = 0;

    List<Operator> newOpAggs = new ArrayList<Operator>();
    List<int[]> newAggCols = new ArrayList<int[]>();
    List<Integer> newAggCluster = new ArrayList<Integer>();
    List<AggFunction[]> newAggFuncs = new ArrayList<AggFunction[]>();
    List<ClusterAccessor> newAggCAs = new ArrayList<ClusterAccessor>();

    for (int cluster : aggCluster) {
      if (cluster == grpCluster) {
        aggColsInGrpCluster = aggCols.get(i);
        aggFuncsInGrpCluster = aggFuncs.get(i);
        aggCAInGrpCluster =  clusterAccessors.get(i);
      } else {
        newOpAggs.add(opAggs.get(i));
        newAggCols.add(aggCols.get(i));
        newAggCluster.add(aggCluster.get(i));
        newAggFuncs.add(aggFuncs.get(i));
        newAggCAs.add(clusterAccessors.get(i));
      }
      i++;
    }

    this.opAggs = newOpAggs;
    this.aggCols = newAggCols;
    this.aggCluster = newAggCluster;
    this.aggFuncs = newAggFuncs;
    this.aggCAs = newAggCAs;

    this.opGrp = opGrp;
    this.grpCols = grpCols;
    this.grpCluster = grpCluster;
    this.grpCA = grpCA;
    this.prevGrpCA = new ClusterAccessor(this.grpCA);

    if (grpEvaluator != null) {
      this.grpEvaluator = grpEvaluator;

      // Takes the first grpCols.length column types of grpCA, then lets the evaluator derive the
      // projected key types from them.
      List<DataType> oldGrpProj = new ArrayList<DataType>(grpCols.length);
      for (i = 0; i < grpCols.length; i++) {
        oldGrpProj.add(grpCA.getColumns().get(i));
      }
      oldGrpProjectionRow = new Row(oldGrpProj);

      List<DataType> newGrpProj = grpEvaluator.transfer(oldGrpProj);
      newGrpProjectionRow = new Row(newGrpProj);
    }

    type = GroupByType.GROUPBY_IN_OTHERCLUSTER;

    init();
  }

  /**
   * Clears per-run state and points the current aggregation at the group-key cluster (-1) when it
   * carries aggregations, else at list entry 0.
   */
  private void init() {
    hasAggBlkLeft = hasGrpBlkLeft = false;
    blksInitialized = false;
    curPos = 0;

    aggBlkOut = null;
    grpBlkOut = null;

    aggBlockIn = null;
    grpBlockIn = null;

    if (aggFuncsInGrpCluster != null) {
      curAggClusterIdx = -1;
      curAggCols = aggColsInGrpCluster;
      curAggFuncs = aggFuncsInGrpCluster;
      curAggOp = opGrp;
      curAggCA = aggCAInGrpCluster;
    } else {
      curAggClusterIdx = 0;
      curAggCols = aggCols.get(curAggClusterIdx);
      curAggFuncs = aggFuncs.get(curAggClusterIdx);
      curAggOp = opAggs.get(curAggClusterIdx);
      curAggCA = aggCAs.get(curAggClusterIdx);
    }

  }

  /**
   * The group-key chunk and the aggregation chunk must both be present or both absent, as the
   * asserts check. When aggregating the group-key cluster one chunk serves both roles, so it is
   * fetched only once.
   */
  private void initBlkIn() throws OperationException, IOException {
    LOG.info("GroupBy : Cluster " + curAggClusterIdx + " initializing input blocks.");

    if (this.type == GroupByType.NONE) {
      aggBlockIn = curAggOp.nextValueChunk(OutputType.NORMAL);
    } else {
      grpBlockIn = opGrp.nextValueChunk(OutputType.GROUPBYKEY);

      if (curAggClusterIdx == -1 && aggColsInGrpCluster != null) {
        aggBlockIn = grpBlockIn;
      } else {
        aggBlockIn = curAggOp.nextValueChunk(OutputType.NORMAL);
      }
    }

    assert(grpBlockIn != null ||  aggBlockIn == null);
    assert(grpBlockIn == null || aggBlockIn != null);
  }

  /**
   * grpBlkOut is seeded with a duplicate of the first pair of the group input, or left null when
   * there is no group input or no first pair; that null, once handed out, makes nextValueChunk
   * move to the next cluster.
   */
  private void initBlkOut() {
    LOG.info("GroupBy : Cluster " + curAggClusterIdx + " initializing output blocks.");

    if (aggBlkOut == null) {
      aggBlkOut = new BasicChunk(0, true, true, null);
    }

    if (grpBlkOut == null) {
      if (grpBlockIn == null || grpBlockIn.begin() == null) {
        grpBlkOut = null;
      } else {
        grpBlkOut = new BasicChunk(0, true, true, grpBlockIn.begin().duplicate());
      }
    }
  }

  /**
   * Subclass hook called from nextValueBlock, with aggBlockIn already non-null, to fill aggBlkOut
   * and, when grouping, grpBlkOut.
   */
  protected abstract void produce()
      throws OperationException, IOException;

  /**
   * One accumulator array per non-group cluster, each entry typed by that cluster's matching
   * function.
   */
  protected List<GroupByValue[]> generateGroupByValues() {
    int numAggClusters = aggFuncs.size();
    List<GroupByValue []> values =
        new ArrayList<GroupByValue[]>(numAggClusters);

    for (int i = 0; i < numAggClusters; i++) {
      AggFunction[] funcs = aggFuncs.get(i);
      GroupByValue[] valueArray = new GroupByValue[funcs.length];

      for (int j = 0; j < valueArray.length; j++) {
        valueArray[j] = new GroupByValue(funcs[j].getType());
      }

      values.add(valueArray);
    }

    return values;
  }

  /**
   * Builds accumulators from curAggFuncs, the current cluster's functions, whatever clusterId is
   * passed.
   */
  protected GroupByValue[] generateGroupByValues(int clusterId) {
    GroupByValue[] values = new GroupByValue[curAggFuncs.length];

    for (int i = 0; i < curAggFuncs.length; i++) {
      values[i] = new GroupByValue(curAggFuncs[i].getType());
    }

    return values;
  }

  /**
   * Consumes every remaining chunk of curAggOp into grpValues; a single-value chunk stands for
   * getNumPairs rows of one value, so it is applied once with that count instead of pair by pair.
   * Needs aggBlockIn non-null on entry and leaves it null.
   */
  protected void aggregationWithoutGroupBy(GroupByValue[] grpValues)
      throws OperationException, IOException {

    do {
      if (aggBlockIn.isSingleChunk()) {
        ValPair aggPair = aggBlockIn.next();
        int count = aggBlockIn.getNumPairs();
        update(grpValues, aggPair, count);
      } else {
        while (aggBlockIn.hasNext()) {
          ValPair aggPair = aggBlockIn.next();
          update(grpValues, aggPair, 1);
        }
      }
      aggBlockIn = curAggOp.nextValueChunk(OutputType.NORMAL);
    } while (aggBlockIn != null);
  }

  /**
   * Applies function i to column curAggCols[i] of the pair, weighted by count; curAggFuncs must be
   * at least as long as curAggCols.
   */
  protected void update(GroupByValue[] values, ValPair pair, int count) {
    for (int i = 0; i < curAggCols.length; i++) {
      curAggFuncs[i].update(values[i], pair, curAggCA, curAggCols[i], count);
    }
  }

  /**
   * Feeds the group's rows start..end from single-value chunks, which may straddle group
   * boundaries. Example: a 5-row group with 3 rows left in the current chunk adds 3 and fetches
   * the next chunk; with 10 left there, it adds the remaining 2 and moves the chunk index on so
   * the next group begins after them.
   */
  protected void processGroupByInOtherClusterSingleValue(
      GroupByValue[] values, int start, int end) throws OperationException, IOException {

    int grpLength = end - start + 1;
    int rowProcessed = 0;

    while (rowProcessed < grpLength) {
      int aggLength = aggBlockIn.getNumPairs() - aggBlockIn.getCurrentIdx();
      ValPair aggPair = aggBlockIn.next();

      // An exact fit also fetches the next chunk here, so the following group starts on a fresh
      // one.
      if ((rowProcessed + aggLength) <= grpLength) {
        update(values, aggPair, aggLength);
        rowProcessed += aggLength;
        aggBlockIn = curAggOp.nextValueChunk(OutputType.NORMAL);
      } else {
        int count = grpLength - rowProcessed;
        update(values, aggPair, count);
        rowProcessed = grpLength;
        aggBlockIn.skipToIdx(aggBlockIn.getCurrentIdx() + count - 1);
      }
    }
  }

  /**
   * Iterator position kept across calls because a multi-value chunk can end partway through a
   * group or hold several groups.
   */
  private ChunkIterator iter;
  private int iterPairs;
  private int iterIdx;

  /**
   * Feeds rows start..end pair by pair from multi-value chunks. Example: a 4-row group with the
   * iterator at 6 of 8 pairs takes 2 pairs, fetches the next chunk, takes 2 more and leaves
   * iterIdx at 2 for the following group.
   */
  protected void processGroupByInOtherClusterMultiValues(
      GroupByValue[] values, int start, int end) throws OperationException, IOException {

    int grpLength = end - start + 1;
    int rowProcessed = 0;

    while (rowProcessed < grpLength) {
      if (iter == null) {
        iter = aggBlockIn.iterator();
        iterPairs = iter.getNumPairs();
        iterIdx = 0;
      }

      // Strict comparison: when the iterator holds exactly the rows still needed they are taken
      // below without fetching; the following call then finds zero pairs left and fetches on its
      // first pass.
      if ((iterPairs - iterIdx + rowProcessed) < grpLength) {
        rowProcessed += iterPairs - iterIdx;

        for (int i = iterIdx; i < iterPairs; i++) {
          update(values, iter.getPairByIdx(i), 1);
          iterIdx++;
        }

        aggBlockIn = curAggOp.nextValueChunk(OutputType.NORMAL);
        if (aggBlockIn != null) {
          iter = aggBlockIn.iterator();
          iterPairs = iter.getNumPairs();
          iterIdx = 0;
        }
      } else {
        for (int i = 0; i < (grpLength - rowProcessed); i++) {
          update(values, iter.getPairByIdx(iterIdx), 1);
          rowProcessed++;
          iterIdx++;
        }
      }
    }
  }

  /**
   * Adds rows start..end of one group to values. For the group-key cluster the aggregated columns
   * sit in the key pair itself, so that pair is counted end-start+1 times; other clusters read
   * rows from aggBlockIn, single-value and multi-value chunks each by their own method.
   */
  protected void processAggBlock(GroupByValue[] values, ValPair blkKey,
      int start, int end) throws OperationException, IOException {

    if (type != GroupByType.NONE) {
      if (curAggClusterIdx == -1) {
        update(values, blkKey, end - start + 1);
      } else if (curAggClusterIdx >= 0) {
        if (aggBlockIn.isSingleChunk()) {
          processGroupByInOtherClusterSingleValue(values, start, end);
        } else {
          processGroupByInOtherClusterMultiValues(values, start, end);
        }
      } else {
        assert(false);
      }
    } else {
      assert(false);
    }
  }

  /**
   * Returns null when the first pull finds no aggregation input, or when it hands out a grpBlkOut
   * that was never created. When grouping, each produce() round must be drained by one NORMAL and
   * one GROUPBYKEY request in either order, and asking for the same kind twice throws; without
   * grouping every call runs produce() and returns aggBlkOut.
   */
  protected Chunk nextValueBlock(int clusterIdx, OutputType output)
      throws OperationException, IOException {

    if (!blksInitialized) {
      initBlkIn();

      if (aggBlockIn == null) {
        return null;
      }

      initBlkOut();
      blksInitialized = true;
    }

    if (!hasAggBlkLeft && !hasGrpBlkLeft) {
      produce();
      hasAggBlkLeft = hasGrpBlkLeft = true;
    }

    if (type == GroupByType.NONE) {
      hasAggBlkLeft = hasGrpBlkLeft = false;
      return aggBlkOut;
    }

    if (output == OutputType.NORMAL && hasAggBlkLeft) {
      hasAggBlkLeft = false;
      return aggBlkOut;
    } else if (output == OutputType.GROUPBYKEY && hasGrpBlkLeft) {
      hasGrpBlkLeft = false;
      return grpBlkOut;
    } else if (hasAggBlkLeft) {
      throw new OperationException(
          "Aggregation: consumed group key block but haven't consumed aggregated block.");
    } else {
      throw new OperationException(
          "Aggregation: consumed aggregated block but haven't consumed group key block.");
    }

  }

  @Override
  public int endPos() throws OperationException {
    throw new OperationException("GroupByOperator does not implment endPos().");
  }

  @Override
  public PosChunk nextPosChunk(int whichCluster) throws OperationException {
    throw new OperationException("GroupByOperator does not genrate pos blocks.");
  }

  /**
   * While nextValueBlock returns null, moves to the next aggregation cluster and loads its
   * columns, functions, operator and accessor before retrying; returns null once the index passes
   * the last cluster. Example: starting at -1 with two other clusters, null results move the index
   * to 0, then 1, then stop at 2.
   */
  @Override
  public Chunk nextValueChunk(OutputType output)
      throws OperationException, IOException {
    Chunk blk = null;

    while ((blk = nextValueBlock(curAggClusterIdx, output)) == null) {
      curAggClusterIdx++;

      if (curAggClusterIdx >= aggCluster.size()) {
        break;
      }

      curAggCols = aggCols.get(curAggClusterIdx);
      curAggFuncs = aggFuncs.get(curAggClusterIdx);
      curAggOp = opAggs.get(curAggClusterIdx);
      curAggCA = aggCAs.get(curAggClusterIdx);
    }

    return blk;
  }

  @Override
  public Chunk nextValueChunkAtPos(int pos) throws OperationException {
    throw new OperationException("GroupByOperator does not genrate blocks" +
        " at a specified position.");
  }

}
