/*
 * Turns rows from a key operator, and optionally from several value operators, into serialized
 * shuffle key/value pairs. Call setKeyProjection and setKeyOperator before next(); value output
 * also needs setValueProjection, which allocates the per-operator chunk arrays, and then
 * setValueOperator. Each next() consumes one key row and, if value operators are set, one row from
 * each of them, in lockstep.
 */
package cn.ac.brasavio.mastiff.operators;

import cn.ac.brasavio.mastiff.Chunk;
import cn.ac.brasavio.mastiff.ValPair;
import cn.ac.brasavio.mastiff.hive.serde.lazy.ClusterAccessor;
import cn.ac.brasavio.mastiff.hive.serde.lazy.Row;

import java.io.IOException;

import org.apache.hadoop.io.BytesWritable;

public class ReduceSinkWriter0 {
	ClusterAccessor keyCA;
	int[] keyProjs;
	Operator keyOp;
	Chunk keyBlk = null;
	ValPair keyVp = null;
	ClusterAccessor outputKeyCA;
	Row keyRow;
	
	ClusterAccessor[] valueCAs;
	int[][] valueProjs;
	Operator[] valueOps;
	Chunk[] valueBlks;
	ValPair[] valueVps;
	ClusterAccessor outputValueCA;
	Row valueRow;
	/**
	 * One-element out-parameter that each serialize call fills with the byte length of its result;
	 * the key and the value calls share it.
	 */
	int []length;
	byte tag;
	
	public ReduceSinkWriter0(byte t) {
		length = new int[1];
		valueCAs = null;
		valueProjs = null;
		valueOps = null;
		valueBlks = null;
		valueVps  = null;
		tag = t;
	}
	
	public void setKeyProjection(ClusterAccessor ca, int[] keyCols, ClusterAccessor outputCA) {
		keyCA = ca;
		keyProjs = keyCols;
		outputKeyCA = outputCA;
		keyRow = new Row(outputKeyCA.getColumns());
	}
	
	public void setValueProjection(ClusterAccessor[] cas, int[][] valueCols, ClusterAccessor outputCA) {
		valueCAs = cas;
		valueProjs = valueCols;
		valueBlks = new Chunk[cas.length];
		valueVps = new ValPair[cas.length];
		outputValueCA = outputCA;
		valueRow = new Row(outputValueCA.getColumns());
	}
	
	public void setKeyOperator(Operator op) {
		keyOp = op;
	}
	
	public void setValueOperator(Operator[] op) {
		valueOps = op;
	}
	
	public boolean next(MastiffKey key, BytesWritable value) throws OperationException, IOException {
		while(true) {
			// Refill the key chunk until it has a row; a null chunk from keyOp means the key input
			// is finished.
			while(keyBlk == null || !keyBlk.hasNext()) {
				keyBlk = keyOp.nextValueChunk(Operator.OutputType.NORMAL);
				if(keyBlk == null) {
					return false;
				}
			}
			
			keyVp = keyBlk.next();
			keyCA.deserialize(keyVp);
			int idx = 0;
			int myHashCode = 0;
			for(int col : keyProjs) {
				// don't consider null
				myHashCode = myHashCode * 31 + keyCA.getWritableObject(col).hashCode();
				keyRow.setValue(idx, keyCA.getValue(col));
				idx++;
			}
			
			byte[] keyData = outputKeyCA.serialize(keyRow, length, this.tag);
			key.setHashCode(myHashCode);
			key.set(keyData, 0, length[0]);
			
			// With no value operators, the value is emptied and only the key carries data.
			if(valueOps == null) {
				value.setSize(0);
				return true;
			}
			
			idx = 0;
			// idx keeps counting across operators, so each operator's projected columns follow the
			// previous operator's columns in valueRow; if any value input ends, next() returns
			// false even though the key row was already consumed.
			for(int i = 0; i < valueOps.length; i++) {
				while(valueBlks[i] == null || !valueBlks[i].hasNext()) {
					valueBlks[i] = valueOps[i].nextValueChunk(Operator.OutputType.NORMAL);
					if(valueBlks[i] == null) {//this input is end.
						return false;
					}
				}
				
				valueVps[i] = valueBlks[i].next();
				valueCAs[i].deserialize(valueVps[i]);
				for(int col : valueProjs[i]) {
					valueRow.setValue(idx, valueCAs[i].getValue(col));
					idx++;
				}
			}
			
			// Values are serialized without the tag, which only the key carries.
			byte[] valueData = outputValueCA.serialize(valueRow, length);
			value.set(valueData, 0, length[0]);
			return true;
		}
	}
}
