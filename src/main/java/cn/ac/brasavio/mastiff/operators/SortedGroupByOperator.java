package cn.ac.brasavio.mastiff.operators;

import cn.ac.brasavio.mastiff.ValPair;
import cn.ac.brasavio.mastiff.hive.serde.lazy.ClusterAccessor;

import java.io.IOException;
import java.util.List;

/**
 * Group-by that merges only consecutive equal keys, so input must arrive sorted by key. Each
 * produce call emits one group: the key to grpBlkOut and its aggregates to aggBlkOut, both at the
 * same curPos.
 */
public class SortedGroupByOperator extends GroupByOperator {
	// group-by value list for processing the aggregation blocks
	private Aggregations.GroupByValue[] grpValues = null;
	// for recording the current key to compare with the next
	private ValPair curGrpPair = new ValPair();

	public SortedGroupByOperator(List<Operator> opAggs, List<int[]> aggCols,
			List<Integer> aggCluster, List<Aggregations.AggFunction[]> aggFuncs,
			List<ClusterAccessor> aggCAs, Operator opGrp, int[] grpCols,
			int grpCluster, ClusterAccessor grpCA) {
		super(opAggs, aggCols, aggCluster, aggFuncs, aggCAs, opGrp, grpCols,
				grpCluster, grpCA, null);
	}

	public SortedGroupByOperator(List<Operator> opAggs, List<int[]> aggCols,
			List<Integer> aggCluster, List<Aggregations.AggFunction[]> aggFuncs,
			List<ClusterAccessor> aggCAs) {
		super(opAggs, aggCols, aggCluster, aggFuncs, aggCAs);
	}

	@Override
	protected void produce() throws OperationException, IOException {

		// if there is no agg block , simply return
		if (aggBlockIn == null) {
			LOG.info("Aggregation has no block to aggregate.");
			// Null output blocks tell the caller that no more groups follow.
			aggBlkOut = null;
			grpBlkOut = null;
			return;
		}

		// For group-by input + aggregation input
		// if group-by block is null and group-by type is not none, return
		// if group-by block is null and group-by type is none, go on
		if (grpBlockIn == null && type != Aggregations.GroupByType.NONE) {
			aggBlkOut = null;
			grpBlkOut = null;
			return;
		}

		// Built once and reused; the aggregate methods reset it before each group.
		if (grpValues == null) {
			grpValues = generateGroupByValues(curAggClusterIdx);
		}

		if (type == Aggregations.GroupByType.NONE) {
			aggregateWithOutGroupBy();
		} else if (grpBlockIn.isSingleChunk()) {
			// deal with the situation that the block of group columns has only
			// one value
			aggregateSingleValueBlocks();
		} else {
			// deal with the situation that the block of group columns has
			// multiple values
			aggregateMultiValueBlocks();
		}
	}

	protected void aggregateWithOutGroupBy() throws OperationException,
			IOException {

		// Without group-by, fresh values are built on every call instead of reusing grpValues.
		Aggregations.GroupByValue[] groupByValues = generateGroupByValues(curAggClusterIdx);

		aggregationWithoutGroupBy(groupByValues);

		// copy the result to the aggregation output block
		ValPair pair = Aggregations.GroupByValue.evaluate(groupByValues, curAggFuncs);
		pair.pos = curPos;
		aggBlkOut.setValue(pair);
		aggBlkOut.reset();

		curPos++;
	}

	protected void aggregateSingleValueBlocks() throws OperationException,
			IOException {

		// reset
		for (Aggregations.GroupByValue grpValue : grpValues) {
			grpValue.reset();
		}

		// fetch the first group-by key
		ValPair pair = grpBlockIn.next();

		if (pair != null) {
			// Each pass consumes one single-value chunk. Consecutive chunks with the same key fold
			// into the same group until input ends or the key changes.
			while (true) {

				// get the [begin, end] pair index; a predicate may leave fewer rows than the run holds
				int grpBegin = grpBlockIn.beginPos();
				int grpEnd = grpBegin + grpBlockIn.getNumPairs() - 1;

				// record the aggregation key, will be used for the next comparison
				curGrpPair.copy(pair);

				processAggBlock(grpValues, pair, grpBegin, grpEnd);

				grpBlockIn = opGrp.nextValueChunk(Operator.OutputType.GROUPBYKEY);

				// With curAggClusterIdx == -1, the aggregates are read from the group-by chunk
				// itself, so aggBlockIn must follow every advance of grpBlockIn.
				if (type != Aggregations.GroupByType.NONE && curAggClusterIdx == -1) {
					aggBlockIn = grpBlockIn;
				}

				// compare
				if (grpBlockIn == null || (pair = grpBlockIn.next()) == null
						|| curGrpPair.compareTo(pair) != 0) {
					break;
				}
			}
		}

		// the last fetched chunk starts the next group, so rewind it
		if (grpBlockIn != null && pair != null) {
			grpBlockIn.reset();
		}

		// get the aggregated values
		ValPair result = Aggregations.GroupByValue.evaluate(grpValues, curAggFuncs);

		// copy the group-by part to the output
		curGrpPair.pos = curPos;
		grpBlkOut.setValue(curGrpPair);
		grpBlkOut.reset();

		// copy the result to the aggregation output block
		result.pos = curPos;
		aggBlkOut.setValue(result);
		aggBlkOut.reset();

		// Group and aggregate outputs share this position, so the rows stay paired.
		curPos++;
	}

	protected void aggregateMultiValueBlocks() throws OperationException,
			IOException {

		// move to the next group-by chunk if the current one is exhausted
		if (!grpBlockIn.hasNext()) {
			grpBlockIn = opGrp.nextValueChunk(Operator.OutputType.GROUPBYKEY);
			// Input is exhausted before a new group starts, so there is nothing to emit.
			if (grpBlockIn == null) {
				grpBlkOut = null;
				aggBlkOut = null;
				return;
			}
			if (type != Aggregations.GroupByType.NONE && curAggClusterIdx == -1) {
				aggBlockIn = grpBlockIn;
			}
		}
		// The copy keeps the group key after grpBlockIn has moved to later chunks.
		curGrpPair.copy(grpBlockIn.next());

		// Counts the equal keys that follow the first one. For example, three equal keys give
		// count 2.
		int count = 0;

		// skip exhausted group-by chunks
		while (!grpBlockIn.hasNext()) {
			grpBlockIn = opGrp.nextValueChunk(Operator.OutputType.GROUPBYKEY);
			if (grpBlockIn == null) {
				break;
			}
			if (type != Aggregations.GroupByType.NONE && curAggClusterIdx == -1) {
				aggBlockIn = grpBlockIn;
			}
		}

		if (grpBlockIn != null) {
			// count the following values equal to the current grpPair
			while (grpBlockIn.hasNext()
					&& grpBlockIn.peek().compareTo(curGrpPair) == 0) {

				// The outer loop continues into the next chunk, so a run of equal keys split
				// across chunks still forms one group.
				while (grpBlockIn.hasNext()
						&& grpBlockIn.peek().compareTo(curGrpPair) == 0) {
					++count;
					grpBlockIn.next();
				}

				if (!grpBlockIn.hasNext()) {
					grpBlockIn = opGrp.nextValueChunk(Operator.OutputType.GROUPBYKEY);
					if (grpBlockIn == null)
						break;
					if (type != Aggregations.GroupByType.NONE && curAggClusterIdx == -1) {
						aggBlockIn = grpBlockIn;
					}
				}
			}
		}
		// Note: must be after the while loop for grpBlockIn to be aligned
		for (Aggregations.GroupByValue grpValue : grpValues) {
			grpValue.reset();
		}

		processAggBlock(grpValues, curGrpPair, 0, count);

		ValPair result = Aggregations.GroupByValue.evaluate(grpValues, curAggFuncs);

		// copy the group-by part to the output
		curGrpPair.pos = curPos;
		grpBlkOut.setValue(curGrpPair);
		grpBlkOut.reset();

		// copy the result to the aggregation output block
		result.pos = curPos;
		aggBlkOut.setValue(result);
		aggBlkOut.reset();

		curPos++;
	}
}
