/*
 * Reads only the first segment of a split and emits each materialized row as a serialized key,
 * with the row's ordinal in this shooter as the value. initShooter opens that segment, builds one
 * accessor and scan operator per materialized cluster, assembles the output schema through
 * colMapping, and wraps the scans in a SegmentMaterializer. next pulls rows from it, serializes
 * them into the key with a combined hash code, and numbers them from 0.
 */
package cn.ac.brasavio.mastiff.operators;

import cn.ac.brasavio.mastiff.hive.serde.lazy.ClusterAccessor;
import cn.ac.brasavio.mastiff.hive.serde.lazy.LazyObject;
import cn.ac.brasavio.mastiff.hive.serde.lazy.Row;
import cn.ac.brasavio.mastiff.io.coding.Decoder;
import cn.ac.brasavio.mastiff.io.coding.EnDecode;
import cn.ac.brasavio.mastiff.io.segmentfile.SegmentFile;
import cn.ac.brasavio.mastiff.io.segmentfile.SegmentSplit;
import cn.ac.brasavio.mastiff.mapred.MastiffMapReduce;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.util.StringUtils;

public class CommonIndexShooter implements MastiffPosShooter {
  Configuration conf;
  FileSystem fs;
  SegmentFile.SegmentReader sr;

  MastiffMapReduce.TableDesc desc = null;
  int numClusters;
  ClusterAccessor[] accessors;
  SegmentFile.ClusterReader cr;
  Materializer materializer;
  Row outputRow;
  ClusterAccessor outputCA;
  /**
   * One-element out parameter that receives the serialized length from outputCA.serialize.
   */
  int[] tempLength = new int[1];

  /**
   * Position given to the next emitted row; starts at 0 in initShooter.
   */
  int pos;

  @Override
  public void close() throws IOException {
    // The materializer is closed before the segment reader it reads from.
    if (null != materializer) {
      materializer.close();
      materializer = null;
    }
    if (null != sr) {
      sr.close();
      sr = null;
    }
  }

  @Override
  public long getPos() throws IOException {
    return 0;
  }

  @Override
  public float getProgress() throws IOException {
    // Uses only cr, the reader of the last materialized cluster; e.g. page 3 of 12 gives 0.25.
    return (float) cr.getCurPageId() / cr.getNumPages();
  }

  @Override
  public void initShooter(InputSplit split, JobConf job, Reporter reporter)
          throws IOException {
    SegmentSplit ss = (SegmentSplit) split;

    fs = FileSystem.get(job);
    Path segPath = ss.getPath().makeQualified(fs);
    long[] segOffsets = ss.getSegOffsets();
    long[] segLengths = ss.getSegLengths();
    long[] segPMSOffsets = ss.getSegPmsOffsets();

    // read only the first segment
    sr = new SegmentFile.SegmentReader(job, fs, segPath,
            ss.getSegId(), MastiffMapReduce.getSegmentIOBuffer(job),
            segOffsets[0], segLengths[0], segPMSOffsets[0], MastiffMapReduce.getReadMastiffPageMeta(job));
    sr.initReporter(reporter);

    desc = MastiffMapReduce.getTableDesc(job, ss.getTag());
    if (null == desc) {
      throw new IOException("No table defined in current query. Please check it.");
    }
    this.numClusters = desc.clusterTypes.size();

    sr.loadPMS();

    MastiffMapReduce.MaterializationDesc materializationDesc = MastiffMapReduce.getMaterializationDesc(job, desc);
    // Output width is the sum of all column projections; e.g. projections of 2 and 3 columns give
    // 5 fields.
    int numOutputFields = 0;
    for (int[] columns : materializationDesc.colProjs) {
      numOutputFields += columns.length;
    }

    int numMaterializedClusters = materializationDesc.clusters.length;
    ScanOperator[] scanOps = new ScanOperator[numMaterializedClusters];
    // Indexed by position in the materialized-cluster list, not by cluster index, which is why
    // createScanOperator takes both.
    this.accessors = new ClusterAccessor[numMaterializedClusters];
    ClusterAccessor.DataType[] outputTypes = new ClusterAccessor.DataType[numOutputFields];
    for (int i = 0; i < numMaterializedClusters; i++) {
      int clusterIdx = materializationDesc.clusters[i];
      this.accessors[i] = new ClusterAccessor();
      accessors[i].init(desc.clusterTypes.get(clusterIdx));
      scanOps[i] = createScanOperator(i, clusterIdx, 0, reporter);
      List<ClusterAccessor.DataType> clusterTypes = desc.clusterTypes.get(materializationDesc.clusters[i]);
      for (int j = 0; j < materializationDesc.colProjs[i].length; j++) {
        // colMapping[i][j] gives the output slot for projected column j of materialized cluster i,
        // so outputTypes is filled in output order.
        outputTypes[materializationDesc.colMapping[i][j]] = clusterTypes.get(materializationDesc.colProjs[i][j]);
      }
    }

    this.materializer = new SegmentMaterializer(scanOps, accessors, materializationDesc.colProjs, materializationDesc.colMapping);
    List<ClusterAccessor.DataType> outputSchema = Arrays.asList(outputTypes);
    // One Row is reused for every call to next.
    this.outputRow = new Row(outputSchema);
    this.outputCA = new ClusterAccessor();
    this.outputCA.init(outputSchema);

    pos = 0;
  }

  /**
   * idx selects the accessor, while clusterIdx selects the table-description arrays and the
   * cluster reader.
   */
  private ScanOperator createScanOperator(int idx, int clusterIdx, int opId, Reporter reporter) {
    cr = sr.newClusterReader(clusterIdx, false);
    cr.initReporter(reporter);
    Decoder decompressor = EnDecode.getDecoder(-1,
            accessors[idx].getFixedLen(),
            desc.clusterAlgos[clusterIdx],
            desc.clusterCodingTypes[clusterIdx]);
    return ScanOperator.getScanOperator(desc.clusterCodingTypes[clusterIdx], clusterIdx, opId, cr, -1, decompressor);
  }

  @Override
  public Configuration getConf() {
    if (conf == null) {
      return new Configuration();
    } else {
      return conf;
    }
  }

  public void setConf(Configuration conf) {
    this.conf = conf;
  }

  @Override
  public boolean next(MastiffKey key, IntWritable value) throws IOException {
    try {
      // False once the materializer is exhausted.
      if (!materializer.next(outputRow)) {
        return false;
      }
      // hash code combined over all output fields; relies on each data type's hashCode
      int myHashCode = 0;
      for (LazyObject lo : outputRow) {
        // Combined in the style of List.hashCode; e.g. field hashes 1 and 2 give 31*1 + 2 = 33.
        myHashCode = 31 * myHashCode + lo.getObject().hashCode();
      }
      // Only the first tempLength[0] bytes of the returned array belong to this row.
      byte[] rowData = outputCA.serialize(outputRow, tempLength);
      key.set(rowData, 0, tempLength[0]);
      key.setHashCode(myHashCode);
      // Post-increment, so the first row gets 0.
      value.set(pos++);
      return true;
    } catch (OperationException oe) {
      throw new IOException(StringUtils.stringifyException(oe));
    }
  }
}
