/*
 * Decodes a segment file cluster by cluster through the storage readers and rebuilds whole rows.
 * For each segment, every cluster's pages are decoded into chunks of value pairs. Each value is
 * placed in its table column of row pos through columnsMapping, and a running max and min are
 * kept. After each cluster, the segment's PageMeta must match the decoded count, max and min.
 * segments keeps the segment count of the last file read, for tests to check afterwards.
 */
package cn.ac.brasavio.mastiff.etl;

import static org.junit.Assert.assertEquals;

import cn.ac.brasavio.mastiff.Chunk;
import cn.ac.brasavio.mastiff.ValPair;
import cn.ac.brasavio.mastiff.hive.serde.lazy.ClusterAccessor;
import cn.ac.brasavio.mastiff.hive.serde.lazy.Row;
import cn.ac.brasavio.mastiff.io.coding.Decoder;
import cn.ac.brasavio.mastiff.io.coding.EnDecode;
import cn.ac.brasavio.mastiff.io.segmentfile.PageMeta;
import cn.ac.brasavio.mastiff.io.segmentfile.SegmentFile;
import cn.ac.brasavio.mastiff.mapred.MastiffMapReduce;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapred.JobConf;

/** Reads a segment file back through the storage readers, as text lines in table column order. */
public class Segments {
  static int segments;

  /** Every row of every segment; each segment meta must hold its cluster's true max, min, rows. */
  public static List<String> read(Path file, MastiffMapReduce.TableDesc desc, int numFields,
      String delimiter) throws Exception {
    JobConf conf = new JobConf();
    FileSystem fs = FileSystem.getLocal(conf);
    SegmentFile.SegmentIndexReader sir = new SegmentFile.SegmentIndexReader(fs, file);
    sir.readSegIndex();
    long[] offsets = sir.getSegOffsets();
    segments = offsets.length;
    List<String> lines = new ArrayList<String>();
    for (int s = 0; s < offsets.length; s++) {
      SegmentFile.SegmentReader sr = new SegmentFile.SegmentReader(conf, fs, file, s, 1 << 20,
          offsets[s], sir.getSegLengths()[s], sir.getSegPMSOffsets()[s]);
      sr.loadPMS();
      List<String[]> rows = new ArrayList<String[]>();
      for (int c = 0; c < desc.clusterTypes.size(); c++) {
        ClusterAccessor ca = new ClusterAccessor();
        ca.init(desc.clusterTypes.get(c));
        Row value = new Row(desc.clusterTypes.get(c));
        Row max = null, min = null;
        Decoder d = EnDecode.getDecoder(-1, ca.getFixedLen(), desc.clusterAlgos[c],
            desc.clusterCodingTypes[c]);
        SegmentFile.ClusterReader cr = sr.newClusterReader(c, false);
        // pos restarts at 0 for every cluster, so each cluster fills the same rows 0 to n-1.
        int pos = 0;
        for (byte[] page = cr.nextPage(); page != null; page = cr.nextPage()) {
          d.reset(page, 0, page.length);
          while (d.hasNextChunk()) {
            Chunk chunk = d.nextChunk();
            for (ValPair vp = chunk.next(); vp != null; vp = chunk.next()) {
              // Positions must be dense and start at 0 within a cluster.
              assertEquals(pos, vp.pos);
              ca.deserialize(vp, value);
              // The first cluster creates the rows; later clusters fill more columns of rows that
              // already exist.
              if (rows.size() <= pos) rows.add(new String[numFields]);
              for (int j = 0; j < value.size(); j++) {
                // columnsMapping[c][j] is the table column of cluster value j. With LoadersTest's
                // map "0 2|1|3", cluster 0's second value goes to column 2.
                rows.get(pos)[desc.columnsMapping[c][j]] = value.get(j).getObject().toString();
              }
              // The first value seeds both max and min with copies, since value is overwritten for
              // each pair.
              if (max == null) {
                max = value.duplicate();
                min = value.duplicate();
              } else {
                value.compareAndSetMaxMin(max, min);
              }
              pos++;
            }
          }
        }
        PageMeta meta = sir.getSegMetas()[s][c];
        // The segment meta's pair count must equal the number of values decoded for this cluster.
        assertEquals(pos, meta.numPairs);
        ca.deserialize(meta.max, value);
        assertEquals(max.toString(), value.toString());
        ca.deserialize(meta.min, value);
        assertEquals(min.toString(), value.toString());
      }
      sr.close();
      // Rows are joined only after all clusters are read, so each line holds every column. A
      // column no cluster filled would print as "null".
      for (String[] row : rows) {
        lines.add(String.join(delimiter, row));
      }
    }
    return lines;
  }
}
