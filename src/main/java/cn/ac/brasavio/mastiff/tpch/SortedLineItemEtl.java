package cn.ac.brasavio.mastiff.tpch;

import cn.ac.brasavio.mastiff.hive.serde.lazy.ClusterAccessor.DataType;

import static cn.ac.brasavio.mastiff.hive.serde.lazy.ClusterAccessor.DataType.BOOLEAN;
import static cn.ac.brasavio.mastiff.hive.serde.lazy.ClusterAccessor.DataType.BYTE;
import static cn.ac.brasavio.mastiff.hive.serde.lazy.ClusterAccessor.DataType.DOUBLE;
import static cn.ac.brasavio.mastiff.hive.serde.lazy.ClusterAccessor.DataType.INT;
import static cn.ac.brasavio.mastiff.hive.serde.lazy.ClusterAccessor.DataType.STRING;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.util.Tool;

/**
 * Schema of the sorted lineitem table.
 */
public class SortedLineItemEtl extends Configured implements Tool {

  /**
   * One table of sixteen columns; the outer array lets getSchema return one list per table.
   */
  static DataType[][] lineItemTypes = {{INT, INT, INT, INT, INT, DOUBLE, 
	  DOUBLE, DOUBLE, BYTE, BYTE, INT, INT, INT, STRING, STRING, STRING}};

  /**
   * The sort key is column 10 first, then column 2; keyTypes gives their types in the same order.
   */
  static int[] keyColumns = {10, 2};
  DataType[] keyTypes = {INT, INT};
  static DataType[][] clusterTypes = {
    {INT},
    {INT, INT}, 
    {INT},
    {INT, DOUBLE, DOUBLE, DOUBLE}, 
    {BOOLEAN, BYTE},
    {INT},
    {INT},
    {INT},
    {STRING, STRING, STRING}
  };

  /**
   * Cluster i stores the columns listed at index i, typed by clusterTypes[i]; new int[1] is {0},
   * so cluster 0 holds column 0.
   */
  static int[][] columnsMapping = {
    new int[1],
    {1, 2},
    {3},
    {4, 5, 6, 7},
    {8, 9},
    {10},
    {11},
    {12},
    {13, 14, 15}
  };
  
  static List<List<DataType>> getSchema(DataType[][] types) {
    List<List<DataType>> schemaLists = new ArrayList<List<DataType>>();
    for (DataType[] rowTypes: types) {
      List<DataType> schema = new ArrayList<DataType>();
      for (DataType dt: rowTypes) {
        schema.add(dt);
      }
      schemaLists.add(schema);
    }
    return schemaLists;
  }

  public int run(String[] args) throws Exception {
    return 0;
  }
}
