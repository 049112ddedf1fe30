package cn.ac.brasavio.mastiff.operators;

import java.util.List;

/**
 * Constant Expression where columns compare with constants.
 * Assume the columns in a group are already sorted according to the predicate column.
 * Each group can only be one predicate.
 * Does not support multiple predicates in a group.
 *
 */
public class ExprConstantDesc extends ExprDesc {
	protected int cluster;
	protected List<Integer> cols; 
	protected List<Predicate.Type> predicates;
	protected List<Object> constants;
	
	/**
	 * The lists are parallel: cols[i] is compared with constants[i] by predicates[i], so all three
	 * must be the same length. They are stored as given, not copied.
	 */
	public void set(int cluster, List<Integer> cols, List<Predicate.Type> predicates, List<Object> constants) {
	  this.cluster = cluster;
	  this.cols = cols;
	  this.predicates = predicates;
	  this.constants = constants;
	}

	/**
	 * Get the cluster ID whose sorted predicate column 
	 * is being compared with constant 
	 * @return cluster index
	 */
	public int getCluster() { return cluster; }
	
	/**
	 * column index to be compared, len = predicates.len
	 * NOTE: cols[index] compare with constants[index] by predicates[index]
	 * Assume the cols are already sorted.
	 * @return column indices
	 */
	public List<Integer> getColumns() { return cols; }

	/**
	 * predicates for cols, len = cols.len
	 * @return predicate for each column
	 */
	public List<Predicate.Type> getPredicates() { return predicates; }
	
	/**
     * care of the type, please. e.g. Int != Long
	 * @return constants
	 */
	public List<Object>  getConstants () { return constants; }

}
