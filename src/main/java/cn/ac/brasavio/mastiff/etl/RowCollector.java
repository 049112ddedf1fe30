/*
 * Buffers incoming rows and writes them out as one segment per flush, with each cluster written in
 * turn as encoded pages. collect projects each row onto every cluster's reusable Row and
 * serializes it only to add up the byte count. outputSegment projects the buffered rows again, one
 * cluster at a time, and feeds them to a ClusterWriter, which pushes them into an Encoder and
 * flushes full pages to writer with their PageMeta. tmpLength is an out-parameter shared by every
 * serialize call, so each length must be read before the next serialize call overwrites it.
 */
package cn.ac.brasavio.mastiff.etl;

import cn.ac.brasavio.mastiff.ValPair;
import cn.ac.brasavio.mastiff.hive.serde.lazy.ClusterAccessor;
import cn.ac.brasavio.mastiff.hive.serde.lazy.Row;
import cn.ac.brasavio.mastiff.io.coding.EnDecode;
import cn.ac.brasavio.mastiff.io.coding.Encoder;
import cn.ac.brasavio.mastiff.io.segmentfile.PageMeta;
import cn.ac.brasavio.mastiff.mapred.MastiffMapReduce;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.Reporter;

/**
 * Collect rows and output segment file: rows are kept until their serialized size reaches
 * mastiff.pagebuffer.mb, then the segment is written cluster by cluster, page by page.
 */
public class RowCollector extends AbstractSegmentCollector {
  private final List<Row> collected = new ArrayList<Row>();
  private final long maxBytes;
  private long collectedBytes = 0;
  private final int numClusters;
  private final ClusterAccessor[] accessors;
  private final Row[] rows;
  /**
   * Each serialize call writes its byte length into slot 0, and append and meta read it from
   * there.
   */
  private final int[] tmpLength = new int[1];

  public RowCollector(JobConf job, MastiffMapReduce.TableDesc desc, Reporter r) throws IOException {
    super(job, desc, r);
    // Shifting by 20 turns megabytes into bytes, so the default 256 gives 268,435,456. The cast to
    // long comes first so that settings of 2048 or more do not overflow an int.
    maxBytes = ((long) job.getInt("mastiff.pagebuffer.mb", 256)) << 20;
    numClusters = desc.clusterTypes.size();
    accessors = new ClusterAccessor[numClusters];
    rows = new Row[numClusters];
    for (int i = 0; i < numClusters; ++i) {
      accessors[i] = new ClusterAccessor();
      accessors[i].init(desc.clusterTypes.get(i));
      rows[i] = new Row(desc.clusterTypes.get(i));
    }
  }

  public TYPE getType() {
    return TYPE.ROW;
  }

  public void reset() {
    collected.clear();
    collectedBytes = 0;
  }

  public void close() throws IOException {
    outputSegment();
    writer.close();
  }

  public void collect(Row row) throws IOException {
    reporter.progress();
    collected.add(row.duplicate());
    // The buffer's size is the sum of each cluster projection's serialized length. The check runs
    // after the row is added, so a segment can exceed maxBytes by up to one row.
    for (int i = 0; i < numClusters; ++i) {
      project(row, i);
      accessors[i].serialize(rows[i], tmpLength);
      collectedBytes += tmpLength[0];
    }
    if (collectedBytes >= maxBytes) {
      outputSegment();
      reset();
    }
  }

  /**
   * Copies the columns listed in columnsMapping[i] into rows[i] in mapping order, overwriting the
   * previous projection. A mapping of {3, 0} puts column 3 in slot 0 and column 0 in slot 1.
   */
  private void project(Row row, int i) {
    int j = 0;
    for (int col : tableDesc.columnsMapping[i]) {
      rows[i].setValue(j++, row.getValue(col));
    }
  }

  private void outputSegment() throws IOException {
    // This guard keeps close, or a flush right after reset, from writing an empty segment.
    if (collected.isEmpty()) {
      return;
    }
    writer.beginSegment();
    for (int i = 0; i < numClusters; ++i) {
      writer.beginCluster();
      boolean rle = tableDesc.clusterCodingTypes[i] == Encoder.CodingType.RLE;
      // As in MastiffETL: RLE pages are not compressed and RLE pairs carry start and repeats.
      int fixedLen = accessors[i].getFixedLen();
      // Compressed pages may collect scaleRatio times pagesize of raw bytes, so LZO with ratio 2
      // gets 2 * pagesize. RLE pages and clusters without an algorithm get pagesize itself.
      Encoder encoder = EnDecode.getEncoder(
          (rle || tableDesc.clusterAlgos[i] == null) ? pagesize
              : tableDesc.clusterAlgos[i].getScaleRatio() * pagesize,
          fixedLen + (rle && fixedLen > 0 ? 8 : 0), 0, rle ? null : tableDesc.clusterAlgos[i]);
      ClusterWriter cw = new ClusterWriter(i, encoder);
      Row prev = null;
      // For RLE, prev holds the current run's value and runStart holds its first row position. For
      // values A, A, B, the run A (start 0, reps 2) is appended at pos 2.
      int runStart = 0;
      for (int pos = 0; pos < collected.size(); ++pos) {
        project(collected.get(pos), i);
        if (!rle) {
          cw.append(rows[i], accessors[i].serialize(rows[i], tmpLength), pos, 1);
        } else if (prev == null) {
          prev = rows[i].duplicate();
        } else if (prev.compareTo(rows[i]) != 0) {
          cw.append(prev, accessors[i].serialize(prev, runStart, pos - runStart, tmpLength),
              runStart, pos - runStart);
          prev.copy(rows[i]);
          runStart = pos;
        }
      }
      // The loop appends a run only when the value changes, so the last run is appended here.
      // collected is non-empty, so prev is set.
      if (rle) {
        cw.append(prev, accessors[i].serialize(prev, runStart, collected.size() - runStart,
            tmpLength), runStart, collected.size() - runStart);
      }
      // Flushes the partly filled last page. outputPage does nothing when the encoder is empty.
      cw.outputPage();
      // The cluster's segment meta spans positions 0 to collected.size() - 1, bounded by the
      // maxima and minima merged over all of its pages.
      writer.addSegmentMeta(i, cw.meta(cw.segMax, cw.segMin, 0, collected.size()));
      writer.finishCluster();
    }
    writer.finishSegment();
  }

  /**
   * Fills one cluster's pages and keeps their and the segment's max and min.
   */
  private class ClusterWriter {
    final int cluster;
    final Encoder encoder;
    final ClusterAccessor backup;
    final ValPair vp = new ValPair();
    Row max, min, segMax, segMin;
    /**
     * startPos is the first row position of the page being filled. numPairs counts rows, not
     * encoder entries, so an RLE run of 5 adds 5.
     */
    int startPos = 0;
    int numPairs = 0;

    ClusterWriter(int cluster, Encoder encoder) {
      this.cluster = cluster;
      this.encoder = encoder;
      // Used only by meta to serialize page and segment bounds.
      this.backup = new ClusterAccessor(accessors[cluster]);
    }

    void append(Row value, byte[] data, int pos, int reps) throws IOException {
      vp.data = data;
      vp.offset = 0;
      vp.length = tmpLength[0];
      vp.pos = pos;
      // When the encoder refuses a value because its page is full, that page is written and the
      // value is retried on the emptied encoder.
      while (!encoder.append(vp)) {
        outputPage();
      }
      // max and min are null at the start of each page, so the page's first value seeds them.
      if (max == null) {
        max = value.duplicate();
        min = value.duplicate();
      } else {
        value.compareAndSetMaxMin(max, min);
      }
      numPairs += reps;
    }

    void outputPage() throws IOException {
      byte[] page = encoder.getPage();
      int pageLen = encoder.getPageLen();
      if (page == null || pageLen <= 0) {
        return;
      }
      writer.append(page, 0, pageLen, meta(max, min, startPos, numPairs));
      if (segMax == null) {
        segMax = max;
        segMin = min;
      } else {
        Row.updateMaxMins(segMax, segMin, max, min);
      }
      max = min = null;
      // A page of 100 rows that starts at 0 makes the next page start at 100.
      startPos += numPairs;
      numPairs = 0;
      encoder.reset();
      incrNumPages(cluster, 1);
    }

    PageMeta meta(Row max, Row min, int startPos, int numPairs) throws IOException {
      PageMeta pm = new PageMeta();
      ValPair bound = new ValPair();
      bound.data = backup.serialize(max, tmpLength);
      bound.length = tmpLength[0];
      // The same bound object is refilled for min, so max is duplicated first.
      pm.max = bound.duplicate();
      bound.data = backup.serialize(min, tmpLength);
      bound.length = tmpLength[0];
      pm.min = bound.duplicate();
      pm.startPos = startPos;
      pm.numPairs = numPairs;
      return pm;
    }
  }
}
