/*
 * Holds the column layouts of three '|'-separated tables, lineitem, orders and customer. Each
 * layout gives the column types, the grouping of columns into clusters, and per-cluster page
 * sizes, compression algorithms and coding types, with sets suffixed 0 and 1 as alternatives.
 * setTableDesc packs a chosen set into a Configuration. The extractRowFrom methods parse one text
 * line into a Row in the column order the type arrays give. Each per-cluster array has as many
 * entries as its table has clusters: nine for lineitem, seven for orders, eight for customer.
 */
package cn.ac.brasavio.mastiff.tpch;

import cn.ac.brasavio.mastiff.etl.ETLUtils;
import cn.ac.brasavio.mastiff.hive.serde.lazy.ClusterAccessor.DataType;
import cn.ac.brasavio.mastiff.hive.serde.lazy.Row;
import cn.ac.brasavio.mastiff.io.coding.Compression.Algorithm;
import cn.ac.brasavio.mastiff.io.coding.Encoder.CodingType;
import cn.ac.brasavio.mastiff.mapred.MastiffMapReduce;

import static cn.ac.brasavio.mastiff.hive.serde.lazy.ClusterAccessor.DataType.BYTE;
import static cn.ac.brasavio.mastiff.hive.serde.lazy.ClusterAccessor.DataType.DOUBLE;
import static cn.ac.brasavio.mastiff.hive.serde.lazy.ClusterAccessor.DataType.INT;
import static cn.ac.brasavio.mastiff.hive.serde.lazy.ClusterAccessor.DataType.STRING;
import static cn.ac.brasavio.mastiff.io.coding.Encoder.CodingType.MV;
import static cn.ac.brasavio.mastiff.io.coding.Encoder.CodingType.RLE;

import java.util.StringTokenizer;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.Text;

/**
 *  TPCH schema definitions
 */
public class TPCHCatalog {

  /**
   * Each entry lists the table columns stored together in one cluster. Every per-cluster array
   * below needs one entry per cluster, in this order.
   */
  public static int[][] lineitemColumnsMapping = {
    {0},
    {1, 2},
    {3},
    {4, 5, 6, 7},
    {8, 9},
    {10},
    {11},
    {12},
    {13, 14, 15}
  };

  /**
   * One row of 16 types in input order; extractRowFromLineItem produces exactly these types.
   */
  public static DataType[][] lineitemTypes = {{INT, INT, INT, INT, INT, DOUBLE, 
	  DOUBLE, DOUBLE, BYTE, BYTE, INT, INT, INT, STRING, STRING, STRING}};

  /**
   * Row i types the columns in lineitemColumnsMapping[i]; for example, row 3 {INT, DOUBLE, DOUBLE,
   * DOUBLE} covers columns 4 to 7.
   */
  public static DataType[][] lineitemClusterTypes = {
    {INT},
    {INT, INT}, 
    {INT},
    {INT, DOUBLE, DOUBLE, DOUBLE}, 
    {BYTE, BYTE},
    {INT},
    {INT},
    {INT},
    {STRING, STRING, STRING}
  };

  /**
   * Bytes per page for each cluster: 2 MB (2,097,152) for most, 8 MB for cluster 3 (four columns)
   * and cluster 8 (three strings), and 512 KB for the two-BYTE cluster 4.
   */
  public static int[] lineitemPageSize = {
	  2 * 1024 * 1024,
	  2 * 1024 * 1024,
	  2 * 1024 * 1024,
	  8 * 1024 * 1024,
	  512 * 1024,
	  2 * 1024 * 1024,
	  2 * 1024 * 1024,
	  2 * 1024 * 1024,
	  8 * 1024 * 1024
	  };

  /**
   * Cluster 4 is the one null entry and the one RLE entry in lineitemCodingType; every other
   * cluster has LZO and MV.
   */
  public static Algorithm[] lineitemAlgorithm = {
	  Algorithm.LZO, 
	  Algorithm.LZO,
	  Algorithm.LZO,
	  Algorithm.LZO,
	  null,
	  Algorithm.LZO,
	  Algorithm.LZO,
	  Algorithm.LZO,
	  Algorithm.LZO
	  };

	public static CodingType[] lineitemCodingType = { 
	  MV, 
	  MV, 
	  MV,
	  MV,
	  RLE,
	  MV,
	  MV,
	  MV,
	  MV
	  };
	
	/**
	 * Set 0 gives every cluster 512 KB pages and a null algorithm. Set 1 uses 1 or 2 MB pages with
	 * LZO throughout. Coding sets 0 and 1 are all MV and all RLE.
	 */
	public static int[] lineitemPageSize0 = {
		  512 * 1024,
		  512 * 1024,
		  512 * 1024,
		  512 * 1024,
		  512 * 1024,
		  512 * 1024,
		  512 * 1024,
		  512 * 1024,
		  512 * 1024
		  };
	public static Algorithm[] lineitemAlgorithm0 = {
		  null, 
		  null,
		  null,
		  null,
		  null,
		  null,
		  null,
		  null,
		  null
		  };
	public static int[] lineitemPageSize1 = {
		  1 * 1024 * 1024, 
		  2 * 1024 * 1024,
		  1 * 1024 * 1024,
		  2 * 1024 * 1024,
		  512 * 1024,
		  1 * 1024 * 1024,
		  1 * 1024 * 1024,
		  1 * 1024 * 1024,
		  2 * 1024 * 1024
		  };
	public static Algorithm[] lineitemAlgorithm1 = {
		  Algorithm.LZO, 
		  Algorithm.LZO,
		  Algorithm.LZO,
		  Algorithm.LZO,
		  Algorithm.LZO,
		  Algorithm.LZO,
		  Algorithm.LZO,
		  Algorithm.LZO,
		  Algorithm.LZO
		  };

	public static CodingType[] lineitemCodingTypes0 = {
	  MV, MV, MV, MV, MV, MV, MV, MV, MV
	};
	public static CodingType[] lineitemCodingTypes1 = { 
	  RLE, RLE, RLE, RLE, RLE, RLE, RLE, RLE, RLE
	};

  public static DataType[][] ordersTypes = {{INT, INT, BYTE, DOUBLE, INT, STRING,
	  STRING, BYTE, STRING}};
  /**
   * Cluster 2 joins the non-adjacent columns 2 and 7, both BYTE, as ordersColumnsMapping lists.
   */
  public static DataType[][] ordersClusterTypes = {{INT}, {INT}, 
	  {BYTE, BYTE}, {DOUBLE}, {INT}, {STRING, STRING}, {STRING}};
  /**
   * O_ORDERKEY 0
   * O_CUSTKEY 1
   */
  public static int[][] ordersColumnsMapping = {{0},
	  {1},
	  {2, 7},
	  {3},
	  {4},
	  {5, 6},
	  {8}
	  };
      
  /**
   * Cluster 5 (two strings) gets 8 MB, cluster 6 gets 4 MB and the BYTE cluster 2 gets 512 KB.
   */
  public static int[] ordersPageSize = {
	  2 * 1024 * 1024, 
	  2 * 1024 * 1024,
	  512 * 1024,
	  2 * 1024 * 1024,
	  1024 * 1024,
	  8 * 1024 * 1024,
	  4 * 1024 * 1024,
	  };
  /**
   * Clusters 2 and 4 are null here and RLE in ordersCodingTypes; the other five are LZO and MV.
   */
  public static Algorithm[] ordersAlgorithm = {
	  Algorithm.LZO, 
	  Algorithm.LZO,
	  null,
	  Algorithm.LZO,
	  null,
	  Algorithm.LZO,
	  Algorithm.LZO
	  };
  
  public static CodingType[] ordersCodingTypes = { 
	  MV, 
	  MV,
	  RLE,
	  MV,
	  RLE,
	  MV,
	  MV	  
	  };
  
	public static int[] ordersPageSize0 = {
		  512 * 1024, 
		  512 * 1024,
		  512 * 1024,
		  512 * 1024,
		  512 * 1024,
		  512 * 1024,
		  512 * 1024
		  };
	public static Algorithm[] ordersAlgorithm0 = {
		  null, 
		  null,
		  null,
		  null,
		  null,
		  null,
		  null
		  };
  
	public static int[] ordersPageSize1 = {
		  1 * 1024 * 1024, 
		  1 * 1024 * 1024,
		  1 * 1024 * 1024,
		  1 * 1024 * 1024,
		  1 * 1024 * 1024,
		  1 * 1024 * 1024,
		  2 * 1024 * 1024
		  };
	public static Algorithm[] ordersAlgorithm1 = {
		  Algorithm.LZO, 
		  Algorithm.LZO,
		  Algorithm.LZO,
		  Algorithm.LZO,
		  Algorithm.LZO,
		  Algorithm.LZO,
		  Algorithm.LZO
		  };
  
	public static CodingType[] ordersCodingTypes0 = { 
		  MV, 
		  MV,
		  MV,
		  MV,
		  MV,
		  MV,
		  MV	  
		  };
	public static CodingType[] ordersCodingTypes1 = { 
		  RLE, 
		  RLE,
		  RLE,
		  RLE,
		  RLE,
		  RLE,
		  RLE	  
		  };
	
  /**
   * Each of the eight columns has its own cluster. Only sets 0 and 1 exist for this table, with no
   * unnumbered default.
   */
  public static DataType[][] customerTypes = {{INT, STRING, STRING, INT, STRING,
	  DOUBLE, STRING, STRING}};
  public static DataType[][] customerClusterTypes = {{INT}, {STRING}, 
	  {STRING}, {INT}, {STRING}, {DOUBLE}, {STRING}, {STRING}};
  /**
   * C_CUSTKEY 0
   * C_NATIONKEY 3
   */
  public static int[][] customerColumnsMapping = {{0},
	  {1},
	  {2},
	  {3},
	  {4},
	  {5},
	  {6},
	  {7},
	  };
  
	public static int[] customerPageSize0 = {
		  512 * 1024, 
		  512 * 1024,
		  512 * 1024,
		  512 * 1024,
		  512 * 1024,
		  512 * 1024,
		  512 * 1024,
		  512 * 1024,
		  };
  
	public static Algorithm[] customerAlgorithm0 = {
		  null, 
		  null,
		  null,
		  null,
		  null,
		  null,
		  null,
		  null
		  };

	public static int[] customerPageSize1 = {
		  2 * 1024 * 1024, 
		  2 * 1024 * 1024,
		  2 * 1024 * 1024,
		  2 * 1024 * 1024,
		  2 * 1024 * 1024,
		  2 * 1024 * 1024,
		  2 * 1024 * 1024,
		  2 * 1024 * 1024,
		  };
  
	public static Algorithm[] customerAlgorithm1 = {
		  Algorithm.LZO, 
		  Algorithm.LZO,
		  Algorithm.LZO,
		  Algorithm.LZO,
		  Algorithm.LZO,
		  Algorithm.LZO,
		  Algorithm.LZO,
		  Algorithm.LZO};
	
	public static CodingType[] customerCodingTypes0 = { 
		  MV, 
		  MV,
		  MV,
		  MV,
		  MV,
		  MV,
		  MV,
		  MV  
		  };
	public static CodingType[] customerCodingTypes1 = { 
		  RLE, 
		  RLE,
		  RLE,
		  RLE,
		  RLE,
		  RLE,
		  RLE,
		  RLE
		  };
  
  /**
   * Stores the description of a table read under tag in one of the layouts above, for
   * SegmentInputFormat.getSplits.
   */
  public static void setTableDesc(Configuration conf, byte tag, DataType[][] clusterTypes,
      Algorithm[] algorithms, CodingType[] codingTypes) {
    // Page sizes are not part of the description. The algorithm and coding arrays are stored as
    // passed, so their order must follow clusterTypes.
    MastiffMapReduce.TableDesc desc = new MastiffMapReduce.TableDesc();
    desc.tag = tag;
    desc.clusterTypes = ETLUtils.getSchema(clusterTypes);
    desc.clusterAlgos = algorithms;
    desc.clusterCodingTypes = codingTypes;
    MastiffMapReduce.setTableDesc(conf, desc);
  }

  public static boolean extractRowFromLineItem(Text value, Row row) {
    StringTokenizer st = new StringTokenizer(value.toString(), "|");
    // Rejects a line with fewer tokens than the row has slots. StringTokenizer drops empty fields,
    // so "1||3" counts as two tokens. Tokens past column 15 are ignored by the loop bound.
    if (st.countTokens() < row.size()) {
      return false;
    }

    // Columns 0-4 become ints, 5-7 doubles, 8-9 the first character as a byte, 10-12 dates via
    // ETLUtils.dateToInt, and 13-15 strings. A malformed number throws NumberFormatException out
    // of the method instead of returning false.
    for (int f = 0; st.hasMoreTokens() && f < 16; f++) {
      String token = st.nextToken();
      if (f < 5) {
        row.setValue(f, Integer.valueOf(token));
      } else if (f >= 5 && f <= 7){
        row.setValue(f, Double.valueOf(token));
      } else if (f >=8 && f <= 9) {
        // The char is narrowed to its low 8 bits; for example, 'N' becomes 78.
        row.setValue(f, (byte)token.charAt(0));
      } else if (f >=10 && f <= 12) {
        int date = ETLUtils.dateToInt(token);
        row.setValue(f, date);
      } else {
        row.setValue(f, token);
      }
    }
    return true;
  }

  public static boolean extractRowFromOrders(Text value, Row row) {
	  StringTokenizer st = new StringTokenizer(value.toString(), "|");
    if (st.countTokens() < row.size()) {
      return false;
	  }
	  // Columns 0-1 become ints, 2 and 7 the first character as a byte, 3 a double, 4 a date via
	  // ETLUtils.dateToInt, and 5, 6 and 8 strings, matching ordersTypes.
	  for (int f = 0; st.hasMoreTokens() && f < 9; f++) {
		  String token = st.nextToken();
		  if (f < 2) {
			  row.setValue(f, Integer.valueOf(token));
		  } else if (f == 2 || f == 7) {
			  row.setValue(f, (byte)token.charAt(0));
		  } else if (f == 3) {
			  row.setValue(f, Double.valueOf(token));
		  } else if (f == 4) {
        int date = ETLUtils.dateToInt(token);
        row.setValue(f, date);
		  }else {
			  row.setValue(f, token);
		  }
	  }
	return true;
   }
    
  public static boolean extractRowFromCustomer(Text value, Row row) {
	  StringTokenizer st = new StringTokenizer(value.toString(), "|");
    if (st.countTokens() < row.size()) {
      return false;
	  }
	  for (int f = 0; st.hasMoreTokens() && f < 9; f++) {
		  String token = st.nextToken();
		  // Columns 0 and 3 become ints, 5 a double and the rest strings, matching customerTypes.
		  switch (f) {
		    case 0:
		    case 3:
		      row.setValue(f, Integer.valueOf(token));
		      break;
		    case 5:
		      row.setValue(f, Double.valueOf(token));
		      break;
		    default:
		      row.setValue(f, token);
		   }
	  }
	return true;
   }    
}
