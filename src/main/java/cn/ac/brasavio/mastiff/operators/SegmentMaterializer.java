/*
 * Builds one output row per next() call by taking the next value from each operator in turn and
 * projecting its columns into the caller's row through the matching accessor. next() stops with
 * false as soon as any operator runs out of chunks. The operators, accessors, projections and
 * column mappings are parallel arrays indexed the same way.
 */
package cn.ac.brasavio.mastiff.operators;

import cn.ac.brasavio.mastiff.Chunk;
import cn.ac.brasavio.mastiff.ValPair;
import cn.ac.brasavio.mastiff.hive.serde.lazy.ClusterAccessor;
import cn.ac.brasavio.mastiff.hive.serde.lazy.Row;

import java.io.IOException;

/**
 * Materialize multiple columns into segment tuples.
 */
public class SegmentMaterializer extends Materializer {

	Operator[] operators;
	ClusterAccessor[] accessors;
	int[][] projs;
	int[][] colMapping;
	Row row;
	
	Chunk[] chunks;
	ValPair[] vps;
	int[] length;
	
	public SegmentMaterializer(Operator[] ops, ClusterAccessor[] cas, int[][] prjs, int[][] colMp) {
		length = new int[1];
			
		operators = ops;
		accessors = cas;
		projs = prjs;
		colMapping = colMp;
		
		// Sized by the accessor count, so ops, cas, prjs and colMp are expected to have equal
		// lengths.
		chunks = new Chunk[cas.length];
		vps = new ValPair[cas.length];
	}
	
	@Override
	public boolean next(Row row) throws OperationException, IOException {
		for(int i = 0; i < operators.length; i++) {
			// Skip empty chunks; a null chunk ends the whole materialization, even if earlier
			// operators already contributed to this row.
			while(chunks[i] == null || !chunks[i].hasNext()) {
				chunks[i] = operators[i].nextValueChunk(Operator.OutputType.NORMAL);
				if(chunks[i] == null) {
					return false;
				}
			}
			vps[i] = chunks[i].next();
			accessors[i].projectionTo(vps[i], projs[i], colMapping[i], row);
		}
		
		return true;
	}

	@Override
	public void reset() throws OperationException, IOException {
		// Cached chunks are dropped so the next call pulls fresh chunks from the reset operators.
		for(int i = 0; i< operators.length; i++) {
			chunks[i] = null;
			vps[i] = null;
			operators[i].reset();
		}
	}

	@Override
	public void close() throws IOException {
		for(Operator op : operators) {
			op.close();
		}
	}

}
