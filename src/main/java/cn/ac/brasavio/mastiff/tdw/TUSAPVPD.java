/*
 * Defines static schema tables for a 65-field comma-separated record, where fields 0 and 1 are
 * strings and fields 2 to 64 are ints, split into 59 clusters. The static initializer fills
 * parallel per-cluster arrays: types, source column mapping, page size, compression algorithm and
 * coding type, all indexed by cluster number. extractRowFromCustomer parses one text line into a
 * Row using the same string/int split.
 */
package cn.ac.brasavio.mastiff.tdw;

import cn.ac.brasavio.mastiff.hive.serde.lazy.ClusterAccessor;
import cn.ac.brasavio.mastiff.hive.serde.lazy.Row;
import cn.ac.brasavio.mastiff.io.coding.Compression;
import cn.ac.brasavio.mastiff.io.coding.Encoder;

import java.util.StringTokenizer;

import org.apache.hadoop.io.Text;

public class TUSAPVPD {
  /**
   * One row of field types, filled in the static block with STRING for indexes 0 and 1 and INT for
   * the rest.
   */
  public static ClusterAccessor.DataType pvTypes[][] = new ClusterAccessor.DataType[1][];
  public static ClusterAccessor.DataType pvClusterTypes[][] = null;
  public static int pvColumnMapping[][] = null;
  public static int pageSizes[] = null;
  public static Compression.Algorithm pvAlgos[] = null;
  public static Encoder.CodingType pvCodingTypes[] = null;

  public static int numClusters = 59;
  public static int numFields = 65;

  static {
    pvTypes[0] = new ClusterAccessor.DataType[numFields];
    for (int i = 0; i < numFields; i++) {
      if (i < 2)
        pvTypes[0][i] = ClusterAccessor.DataType.STRING;
      else
        pvTypes[0][i] = ClusterAccessor.DataType.INT;
    }

    pvClusterTypes = new ClusterAccessor.DataType[numClusters][];
    pvColumnMapping = new int[numClusters][];
    pageSizes = new int[numClusters];
    pvAlgos = new Compression.Algorithm[numClusters];
    pvCodingTypes = new Encoder.CodingType[numClusters];

    // Cluster 0 takes columns 0 and 1, and clusters 1 to 57 each take one column i + 1 (2 to 58).
    // Cluster 58 takes columns 59 to 64, so each of the 65 fields lands in exactly one cluster.
    for (int i = 0; i < numClusters; i++) {
      if (i == 0) {
        // first customer cluster
        pvClusterTypes[i] = new ClusterAccessor.DataType[2];
        pvColumnMapping[i] = new int[2];

        for (int j = 0; j < 2; j++) {
          pvClusterTypes[i][j] = ClusterAccessor.DataType.STRING;
          pvColumnMapping[i][j] = j;
        }

        pageSizes[i] = 4 * 1024 * 1024;

        pvAlgos[i] = Compression.Algorithm.LZO;
        pvCodingTypes[i] = Encoder.CodingType.MV;
      }
      else if(i == 58){
        // last customer cluster

        pvClusterTypes[i] = new ClusterAccessor.DataType[6];
        pvColumnMapping[i] = new int[6];
        
        for (int j = 0; j < 6; j++) {
          pvClusterTypes[i][j] = ClusterAccessor.DataType.INT;
          // For j = 0..5 this gives columns 59..64, the last being numFields - 1.
          pvColumnMapping[i][j] = 59 + j;
        }

        pageSizes[i] = 4 * 1024 * 1024;
        
        pvAlgos[i] = Compression.Algorithm.LZO;
        pvCodingTypes[i] = Encoder.CodingType.MV;
      } 
        else {
        // numbers
        pvClusterTypes[i] = new ClusterAccessor.DataType[1];
        pvColumnMapping[i] = new int[1];
        pvClusterTypes[i][0] = ClusterAccessor.DataType.INT;
        // For example, cluster 1 maps column 2 and cluster 57 maps column 58.
        pvColumnMapping[i][0] = i + 1;

        pageSizes[i] = 512 * 1024;

        // Only clusters 1 and 2 of the single-column clusters get LZO with MV. Clusters 3 to 57
        // get a null algorithm with RLE coding.
        if (i < 3) {
          pvAlgos[i] = Compression.Algorithm.LZO;
          pvCodingTypes[i] = Encoder.CodingType.MV;
        } else {
          pvAlgos[i] = null;
          pvCodingTypes[i] = Encoder.CodingType.RLE;
        }
      }
    }
  }
  
  public static int customerPageSize0[] = {512*1024, 512*1024,512*1024, 512*1024,512*1024, 512*1024,512*1024, 512*1024};



  /**
   * Returns false and leaves row untouched when the line has fewer tokens than row.size(). Tokens
   * past row.size() are ignored. StringTokenizer skips empty tokens, so "a,,b" yields two tokens
   * and shifts every later field one slot left.
   */
  public static boolean extractRowFromCustomer(Text value, Row row) {
    StringTokenizer st = new StringTokenizer(value.toString(), ",");
    if (st.countTokens() < row.size()) {
      return false;
    }

    int i = 0;
    // One token is parsed per row slot. A non-numeric token at position 2 or later throws
    // NumberFormatException.
    while (st.hasMoreTokens() && i < row.size()) {
      String token = st.nextToken();
      if (i < 2)
    	  row.setValue(i, token);
      else
    	  row.setValue(i, Integer.valueOf(token));
      i++;
    }

    return true;
  }
}
