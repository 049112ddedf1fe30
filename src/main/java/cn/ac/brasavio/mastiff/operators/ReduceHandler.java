package cn.ac.brasavio.mastiff.operators;

import cn.ac.brasavio.mastiff.hive.serde.lazy.ClusterAccessor.DataType;
import cn.ac.brasavio.mastiff.hive.serde.lazy.Row;
import cn.ac.brasavio.mastiff.operators.Aggregations.AggFunction;
import cn.ac.brasavio.mastiff.operators.Aggregations.CountFunc;
import cn.ac.brasavio.mastiff.operators.Aggregations.GroupByValue;

import java.io.IOException;
import java.util.ArrayList;

/**
 * One handler per tag. aggFuncs and aggCols are parallel: entry i of each belongs together, and a
 * distinct handler gets one extra trailing entry in both.
 */
public class ReduceHandler {
	final byte tag;
	final DataType[] rowTypes;
	final int[] keyCols;
	final int distinctKey;
	final int[] aggCols;
	final AggFunction[] aggFuncs;//a set of aggregation functions.
	DataType[] keyTypes;
	DataType[] aggTypes;
	final boolean isJustDistinct;
	final boolean isDistinct;
	ArrayList<Object> curKeys;
	GroupByValue[] aggregations;
	
	/**
	 * For Group By:aggCols only cover the column group.
	 * @param t a tag of this handler.
	 * @param rowT a set of data types.
	 * @param keyC key columns.
	 * @param distinctK the distinct key column.
	 * @param aggC aggregation object columns that are in the same column group as distinct key.
	 * @param aggF aggregation functions.
	 * @throws IOException if no aggregation function is given and there is no distinct key.
	 */
	public ReduceHandler(byte t, DataType[] rowT, int[] keyC, int distinctK,
			int[] aggC, AggFunction[] aggF) throws IOException 
	{
		tag = t;
		rowTypes = rowT;
		keyCols = keyC;
		distinctKey = distinctK;
		
		// A handler with no aggregation function is accepted only when it has a distinct key; a
		// negative distinctK means there is none.
		isJustDistinct = (aggF.length == 0) ? true : false;
		isDistinct = (distinctK >= 0) ? true : false;
		if(isJustDistinct && !isDistinct) {
			throw new IOException("No Aggregation Function is defined in a distinct handler.");
		}
		
		if(isDistinct) {
			// a distinct handler additionally counts over the first key column
			aggFuncs = new AggFunction[aggF.length + 1];
			System.arraycopy(aggF, 0, aggFuncs, 0, aggF.length);
			aggFuncs[aggF.length] = new CountFunc();
			// aggCols stays the same length as aggFuncs, so the appended CountFunc reads keyC[0];
			// keyC must not be empty here. Example: columns {3,5} and keyC {1} give aggCols
			// {3,5,1}.
			aggCols = new int[aggC.length + 1];
			System.arraycopy(aggC, 0, aggCols, 0, aggC.length);
			aggCols[aggC.length] = keyC[0];
		} else {
			aggFuncs = aggF;
			aggCols = aggC;
		}
	}
	
	/**
	 * extract all types required by this aggregation handler.
	 */
	public void initialize() {
		// Must run before getKeyDataTypes or getAggDataTypes, which return null until then. Every
		// index in keyCols and aggCols must be valid in rowTypes.
		keyTypes = new DataType[keyCols.length];
		for(int i = 0; i < keyCols.length; i++) {
			keyTypes[i] = rowTypes[keyCols[i]];
		}
		aggTypes = new DataType[aggCols.length];
		for(int i = 0; i < aggCols.length; i++) {
			aggTypes[i] = rowTypes[aggCols[i]];
		}
	}
	
	public DataType getDistinctKeyType() {
		if(isDistinct) {
			return rowTypes[distinctKey];
		}
		return null;
	}
	
	public DataType[] getAggDataTypes() {
		return aggTypes;
	}
	
	public DataType[] getKeyDataTypes() {
		return keyTypes;
	}
	
	public AggFunction[] getAggFuncs() {
		return aggFuncs;
	}
	
	public int[] getAggCols() {
		return aggCols;
	}
	
	/**
	 * Get a list of key Objects, including: tag, group-by keys.
	 * @param row A input row.
	 * @return ArrayList<Object> keys;
	 */
	public ArrayList<Object> getKeyObjects(Row row) {
		ArrayList<Object> keyObjects = new ArrayList<Object>(keyCols.length + 2);
		keyObjects.add(tag);
		for(int i = 0; i < keyCols.length; i++) {
			keyObjects.add(row.getValue(i));
		}
		return keyObjects;
	}
	
	public Object getDistinctObject(Row row) {
		if(isDistinct) {
			return row.getValue(distinctKey);
		}
		return null;
	}
	
	/**
	 * Create a fresh GroupByValue for each aggregation function, typed by that function.
	 * @param row an input row.
	 * @return the new aggregation values.
	 */
	public GroupByValue[] newAggregations(Row row) {
		GroupByValue[] values = new GroupByValue[aggFuncs.length];
		for(int i = 0; i < aggFuncs.length; i++) {
			values[i] = new GroupByValue(aggFuncs[i].getType());
		}
		return values;
	}
	
	/**
	 * The loop bound comes from oldAggs, so aggs and aggFuncs must be at least that long.
	 */
	public void mergeAggregations(GroupByValue[] aggs, GroupByValue[] oldAggs) {
		for(int i = 0; i < oldAggs.length; i++) {
			aggFuncs[i].merge(aggs[i], oldAggs[i]);
		}
	}
	
	public void printAggregations(GroupByValue[] aggs) {
		for(int i = 0; i < aggFuncs.length; i++) {
			aggFuncs[i].print(aggs[i], System.out);
		}
	}
	
	/**
	 * Judge whether row is equal to current keys.
	 * TODO: optimize it with a more efficient way!
	 * @param row an input row.
	 * @return boolean
	 */
	public boolean equalsToCurrentKeys(Row row) {
		// With no current keys yet, or a null row, the result is a mismatch, so the caller starts
		// a new group.
		if(curKeys == null || row == null) {
			return false;
		}
		boolean success = true;
		for(int i = 0; i < keyCols.length; i++) {
			Object o = curKeys.get(i + 1);//0 holds the tag.
			Object ro = row.getValue(i);
			// Two nulls count as equal keys; a null against a non-null does not.
			if(o == null && ro == null) {
				continue;
			} else if(o == null && ro != null) {
					return false;
			} else if(o != null && ro == null) {
				return false;
			}
			
			success = o.equals(ro);
			if(!success)
				return false;
		}
		return success;
	}
	
	/**
	 * Every element of values must be non-null.
	 */
	public void resetAggregations(GroupByValue[] values) {
		for(GroupByValue val : values) {
			val.reset();
		}
	}
	
	public byte getTag() {
		return tag;
	}
	
	public boolean isJustDistinct() {
		return isJustDistinct;
	}
	
	public boolean isDistinct() {
		return isDistinct;
	}
	
}
