/*
 * Common base for the ETL collectors that write a task's output as one segment file. The
 * constructor reads page size and page-meta settings from the job, sets up the local and raw local
 * filesystems and a local set of counters, and opens a SegmentFile.Writer under the job output
 * directory named after this task's partition. The static factory returns the page or row
 * collector for the requested type, and subclasses call incrNumPages to count pages both locally
 * and through the task's reporter.
 */
package cn.ac.brasavio.mastiff.etl;

import cn.ac.brasavio.mastiff.io.segmentfile.SegmentFile;
import cn.ac.brasavio.mastiff.mapred.MastiffMapReduce;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.LocalFileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapred.Counters;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.Reporter;

abstract public class AbstractSegmentCollector implements ISegmentCollector {
  static final Log LOG = LogFactory.getLog(AbstractSegmentCollector.class);

  final JobConf job;
  final Reporter reporter;
  /**
   * These counters live in a Counters object built in the constructor, so they are separate from
   * the counters sent through the reporter.
   */
  final Counters.Counter nonCompressedBytesCounter;
  final Counters.Counter compressedBytesCounter;
  final Counters.Counter numPagesCounter;

  final boolean withPageMeta;
  final int pagesize;
  final FileSystem localFs;
  final FileSystem rfs;
  final SegmentFile.Writer writer;
  final MastiffMapReduce.TableDesc tableDesc;

  /**
   * Picks the concrete collector: PAGE gives a PageCollector, ROW gives a RowCollector, and any
   * other value fails with an IOException.
   */
  public static ISegmentCollector getSegmentCollector(TYPE type, JobConf job,
      MastiffMapReduce.TableDesc desc, Reporter reporter) throws IOException {
    switch (type) {
    case PAGE:
      return new PageCollector(job, desc, reporter);
    case ROW:
      return new RowCollector(job, desc, reporter);
    default:
      throw new IOException("Unknown collector type.");
    }
  }

  enum Counter {
    NONCOMPRESSED_BYTES, COMPRESSED_BYTES, NUM_PAGES
  }

  public AbstractSegmentCollector(JobConf job, MastiffMapReduce.TableDesc desc, Reporter reporter)
      throws IOException {
    this.job = job;
    this.tableDesc = desc;
    this.reporter = reporter;

    this.localFs = FileSystem.getLocal(job);
    // The cast requires FileSystem.getLocal to return a LocalFileSystem; getRaw then gives the
    // underlying local filesystem without its checksum layer.
    this.rfs = ((LocalFileSystem) localFs).getRaw();

    // The table's page size; getTablePageSize defaults to MConstants.DEFAULT_PAGESIZE's 512 KB.
    this.pagesize = MastiffMapReduce.getTablePageSize(job);
    LOG.info("mastiff.table.page.size = " + pagesize);

    // Whether pages carry metadata; the same flag is passed to the writer below.
    this.withPageMeta = MastiffMapReduce.getReadMastiffPageMeta(job);
    LOG.info("mastiff.readpagemata = " + withPageMeta);

    Counters counters = new Counters();
    this.nonCompressedBytesCounter = counters
        .findCounter(Counter.NONCOMPRESSED_BYTES);
    this.compressedBytesCounter = counters
        .findCounter(Counter.COMPRESSED_BYTES);
    this.numPagesCounter = counters.findCounter(Counter.NUM_PAGES);

    Path outputDir = FileOutputFormat.getOutputPath(job);
    // The file name comes from ETLUtils.getPartition(job), so each task writes its own file under
    // the job output directory.
    String filename = ETLUtils
        .getOutputName(ETLUtils.getPartition(job));
    FileSystem fs = outputDir.getFileSystem(job);
    Path outputPath = new Path(outputDir, filename);
    // The writer receives the cluster type lists from the table description, so the file's cluster
    // layout follows them.
    writer = new SegmentFile.Writer(fs, outputPath, desc.clusterTypes, withPageMeta);
    LOG.info("Write to file " + outputPath);
  }

  /**
   * Adds the pages to the local total and to a per-cluster counter reported to the job. Cluster
   * ids below 16 index the ClusterPageCounter values in order, so cluster 3 uses values()[3]; any
   * larger id, such as 20, is added to OTHERCLUSTERS instead.
   */
  protected void incrNumPages(int clusterId, int numPages) {
    numPagesCounter.increment(numPages);
    if (clusterId < 16) {
      reporter.incrCounter(MastiffETL.ClusterPageCounter.values()[clusterId], numPages);
    } else {
      reporter.incrCounter(MastiffETL.ClusterPageCounter.OTHERCLUSTERS, numPages);
    }
  }

}
