package cn.ac.brasavio.mastiff.operators;

import cn.ac.brasavio.mastiff.io.coding.Decoder;
import cn.ac.brasavio.mastiff.io.segmentfile.SegmentFile.ClusterReader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * may reside in tableScan Operator
 * when decompress data, it depends on the compression type
 * and clusterData type.
 *
 */
public abstract class FileScanOperator implements Operator {

  protected static final Log LOG = LogFactory.getLog(FileScanOperator.class);
 
  /**
   * The constructor stores none of its arguments, so a subclass that needs the reader, sorted
   * column or decoder must keep them itself.
   */
  public FileScanOperator(int opIdx, ClusterReader creader, int sortedCol, Decoder decompressor) {
  }
}
