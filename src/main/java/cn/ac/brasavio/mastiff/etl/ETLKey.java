/*
 * Serves as a byte-array sort key whose hash code is set by the caller instead of computed from
 * its bytes, so hashCode() fails until setHashCode() has run; a freshly deserialized key cannot be
 * hashed. The nested Comparator sorts serialized keys without building ETLKey objects: it skips
 * the length prefix and reads each sorted column as a typed writable, so the first unequal column
 * decides the order. setConf() must run before compare(), because it builds the per-column
 * writables from the first cluster's types and the ETL sorted-column list.
 */
package cn.ac.brasavio.mastiff.etl;

import cn.ac.brasavio.mastiff.hive.serde.lazy.ClusterAccessor;
import cn.ac.brasavio.mastiff.mapred.MastiffMapReduce;

import java.io.IOException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configurable;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.DataInputBuffer;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.io.WritableComparator;
import org.apache.hadoop.util.StringUtils;

public class ETLKey extends BytesWritable {
  /**
   * Size of the int length prefix that BytesWritable writes before its payload.
   */
  private static int LENGTH_SIZE = 4;  
	
  /**
   * Starts false, and reading fields does not set it.
   */
  boolean hashCodeValid = false;

  protected int myHashCode;

  public void setHashCode(int myHashCode ) {
    this.hashCodeValid = true;
    this.myHashCode = myHashCode;
  }

  /**
   * The key's bytes play no part; the value comes only from setHashCode().
   */
  public int hashCode() {
    if (!hashCodeValid) {
      throw new RuntimeException("Cannot get hashCode() from deserialized "
          + ETLKey.class);
    }

    return myHashCode;
  }
	
  public static class Comparator extends WritableComparator implements
      Configurable {
    static final Log LOG = LogFactory.getLog(Comparator.class);

    /**
     * One reusable writable per sorted column for each side, so deserializing allocates nothing
     * per comparison.
     */
    WritableComparable[] comparables1, comparables2;
    int numCols;

    public Comparator() {
      super(ETLKey.class);
    }

    DataInputBuffer inBuf1 = new DataInputBuffer();
    DataInputBuffer inBuf2 = new DataInputBuffer();
    Configuration conf;

    @Override
    public int compare(byte[] b1, int s1, int l1, byte[] b2, int s2, int l2) {
      // The offset moves past the 4-byte length prefix and the length shrinks by the same amount,
      // leaving only the column data.
      inBuf1.reset(b1, s1+LENGTH_SIZE, l1-LENGTH_SIZE);
      inBuf2.reset(b2, s2+LENGTH_SIZE, l2-LENGTH_SIZE);

      // Columns are read and compared in sorted-column order, so for columns (a, b) the value of b
      // only matters when a is equal.
      for (int i = 0; i < numCols; i++) {
        try {
          comparables1[i].readFields(inBuf1);
          comparables2[i].readFields(inBuf2);

          int cmp = comparables1[i].compareTo(comparables2[i]);
          if (cmp == 0) {
            continue;
          } else {
            return cmp;
          }

        } catch (IOException ie) {
          // A failed read is logged and the loop goes on to the next column.
          LOG.info(StringUtils.stringifyException(ie));
        }
      }

      // Reached only when every column compared equal, or when numCols is 0.
      return 0;
    }

    @Override
    public Configuration getConf() {
      return conf;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void setConf(Configuration conf) {
      this.conf = conf;

      List<List<ClusterAccessor.DataType>> dataTypes = MastiffMapReduce
          .getTableClusterTypes(conf);
      // Also fixes numCols, which bounds the loop in compare().
      int[] sortedCols = MastiffETL.getETLSortedColumns(conf);
      numCols = sortedCols.length;
      comparables1 = new WritableComparable[numCols];
      comparables2 = new WritableComparable[numCols];

      for (int i = 0; i < numCols; i++) {
        // Column types come from the first cluster's schema only, indexed by table column number.
        comparables1[i] = ClusterAccessor.getWritable(dataTypes.get(0).get(
            sortedCols[i]));
        comparables2[i] = ClusterAccessor.getWritable(dataTypes.get(0).get(
            sortedCols[i]));
      }
    }
  }
	
}
