/*
 * Runs a map-only join as a shooter. initShooter opens one MultiSegmentMaterializer per table tag,
 * builds a MapJoinOperator from their schemas, loads and closes every table except the big one,
 * and attaches a segment file sink. Each next call then reads one row of the big table and pushes
 * it through the operator, which writes any joined rows to the sink. close shuts the big table and
 * then the operator, which closes the sink. initShooter must run before next, getProgress and
 * close, since they use the fields it sets.
 */
package cn.ac.brasavio.mastiff.operators;

import cn.ac.brasavio.mastiff.etl.ETLUtils;
import cn.ac.brasavio.mastiff.hive.serde.lazy.ClusterAccessor;
import cn.ac.brasavio.mastiff.hive.serde.lazy.ClusterAccessor.DataType;
import cn.ac.brasavio.mastiff.hive.serde.lazy.Row;
import cn.ac.brasavio.mastiff.io.coding.EnDecode;
import cn.ac.brasavio.mastiff.io.coding.Encoder;
import cn.ac.brasavio.mastiff.io.segmentfile.SegmentFile;
import cn.ac.brasavio.mastiff.io.segmentfile.SegmentInputFormat;
import cn.ac.brasavio.mastiff.mapred.MastiffMapReduce;
import cn.ac.brasavio.mastiff.mapred.MastiffMapReduce.JoinDesc;
import cn.ac.brasavio.mastiff.mapred.MastiffMapReduce.TableDesc;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.util.StringUtils;

/**
 * Shooter of a map-only join: the split is a segment of the big table, every other table is read
 * whole into MapJoinOperator's hash tables. Joined rows leave through a segment file sink; the
 * shooter hands no records to the mapper's output.
 */
public class MapJoinShooter implements MastiffShooter<MastiffKey, BytesWritable> {
  Configuration conf;
  MultiSegmentMaterializer bigTable;
  MapJoinOperator joinOp;
  Row row;

  @Override
  public void initShooter(InputSplit split, JobConf job, Reporter reporter)
      throws IOException {
    JoinDesc desc = MastiffMapReduce.getJoinDesc(job);
    // The number of tables is taken from the join order, so tags 0 to orders.length - 1 are
    // expected to cover every table.
    int numTables = desc.orders.length;
    MultiSegmentMaterializer[] tables = new MultiSegmentMaterializer[numTables];
    List<List<DataType>> schemas = new ArrayList<List<DataType>>();
    // Tags are visited in ascending order, so schemas.get(t) is table t's schema, which is how the
    // MapJoinOperator constructor indexes it.
    for (byte tag = 0; tag < numTables; tag++) {
      TableDesc tDesc = MastiffMapReduce.getTableDesc(job, tag);
      // The big table reads only this task's split. Each other table gets its splits from
      // SegmentInputFormat with a requested count of 1.
      InputSplit[] splits = (tag == desc.bigTableTag) ? new InputSplit[] { split }
          : new SegmentInputFormat<MastiffKey, BytesWritable>().getSplits(job, tDesc, 1);
      tables[tag] = new MultiSegmentMaterializer(splits, tDesc, job);
      tables[tag].setReporter(reporter);
      schemas.add(tables[tag].getOutputSchema());
    }
    // The operator has to exist before any load, because load uses the key and value types that
    // its constructor derives from these schemas.
    joinOp = new MapJoinOperator(desc, schemas);
    try {
      for (byte tag = 0; tag < numTables; tag++) {
        if (tag != desc.bigTableTag) {
          // A small table is closed as soon as it is loaded, since its rows now live in the
          // operator's hash table. The big table stays open for next.
          joinOp.load(tag, tables[tag]);
          tables[tag].close();
        }
      }
    } catch (OperationException e) {
      // The error is wrapped because initShooter may throw only IOException.
      throw new IOException(StringUtils.stringifyException(e));
    }
    // The sink is set straight on the operator's field. It must be in place before the first next
    // call, since process sinks through it.
    joinOp.sinkOp = createSink(job, joinOp.outputSchema);
    bigTable = tables[desc.bigTableTag];
    // One row object is reused by every next call. process splits it into the operator's probe key
    // and big-table value.
    row = new Row(bigTable.getOutputSchema());
  }

  /**
   * Built as tpch/Query3_1 builds its segment sink: one cluster of the output columns, no page
   * metas, in a file named by the task's partition under the task's work output path.
   */
  private FileSinkOperator createSink(JobConf job, List<DataType> outputTypes)
      throws IOException {
    // This is the task's work output directory, which Hadoop's output committer promotes when the
    // task commits.
    Path outputDir = FileOutputFormat.getWorkOutputPath(job);
    FileSystem fs = outputDir.getFileSystem(job);
    ClusterAccessor outputCA = new ClusterAccessor();
    outputCA.init(outputTypes);
    // The encoder is sized by the table page size and the fixed length of the single output
    // cluster, and it uses the job's output algorithm.
    Encoder compressor = EnDecode.getEncoder(MastiffMapReduce.getTablePageSize(job),
        outputCA.getFixedLen(), 0, MastiffMapReduce.getOutputAlgorithm(job));
    compressor.reset();
    List<List<DataType>> outputClusters = new ArrayList<List<DataType>>();
    outputClusters.add(outputTypes);
    // The file is named by the task's partition, so each task writes a file of its own.
    Path outputPath = new Path(outputDir, ETLUtils.getOutputName(ETLUtils.getPartition(job)));
    SegmentFile.Writer writer = new SegmentFile.Writer(fs, outputPath, outputClusters, false);
    return new SegmentFileSinkOperator(outputCA, compressor, writer, fs.getDefaultBlockSize());
  }

  /**
   * Joins one big-table row per call; key and value stay empty.
   */
  @Override
  public boolean next(MastiffKey key, BytesWritable value) throws IOException {
    try {
      // End of the big-table split ends the map. Each row that is read returns true, even when it
      // joins to nothing.
      if (!bigTable.next(row))
        return false;
    } catch (OperationException e) {
      throw new IOException(StringUtils.stringifyException(e));
    }
    // One big-table row may sink zero, one or many joined rows.
    joinOp.process(row);
    return true;
  }

  @Override
  public long getPos() throws IOException {
    // No byte position is tracked; progress is reported through getProgress instead.
    return 0;
  }

  @Override
  public float getProgress() throws IOException {
    return bigTable.getProgress();
  }

  @Override
  public void close() throws IOException {
    bigTable.close();
    joinOp.close();
  }

  @Override
  public Configuration getConf() {
    return conf;
  }

  @Override
  public void setConf(Configuration conf) {
    this.conf = conf;
  }
}
