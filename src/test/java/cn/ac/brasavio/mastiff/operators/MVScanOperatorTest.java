package cn.ac.brasavio.mastiff.operators;

import static org.junit.Assert.assertEquals;

import cn.ac.brasavio.mastiff.PosChunk;
import cn.ac.brasavio.mastiff.hive.serde.lazy.ClusterAccessor;
import cn.ac.brasavio.mastiff.hive.serde.lazy.ClusterAccessor.DataType;
import cn.ac.brasavio.mastiff.hive.serde.lazy.Row;
import cn.ac.brasavio.mastiff.io.PosRLEChunk;
import cn.ac.brasavio.mastiff.io.coding.EnDecode;
import cn.ac.brasavio.mastiff.io.coding.Encoder.CodingType;
import cn.ac.brasavio.mastiff.io.segmentfile.SegmentFile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MVScanOperatorTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * A position filter whose next range starts past the current page (as an RLE predicate scan
   * hands out single rows) still gets its rows: 10 rows per page, rows 3, 17, 21 and 24 asked.
   */
  @Test
  public void positionFilterReachesRowsOnLaterPages() throws Exception {
    Configuration conf = new Configuration();
    FileSystem fs = FileSystem.getLocal(conf);
    Path path = new Path(tmp.getRoot().getPath(), "seg");
    List<DataType> types = Arrays.asList(DataType.INT);
    ClusterAccessor ca = new ClusterAccessor();
    ca.init(types);
    SegmentFileSinkOperator sink = new SegmentFileSinkOperator(ca,
        EnDecode.getEncoder(52, 4, 0, null),
        new SegmentFile.Writer(fs, path, Arrays.asList(types), false), 1 << 20);
    Row row = new Row(types);
    for (int i = 0; i < 25; i++) {
      row.setValue(0, i * 10);
      sink.sink(row);
    }
    sink.close();

    SegmentFile.SegmentIndexReader sir = new SegmentFile.SegmentIndexReader(fs, path, false);
    sir.readSegIndex();
    SegmentFile.SegmentReader sr = new SegmentFile.SegmentReader(conf, fs, path, 0, 4096,
        sir.getSegOffsets()[0], sir.getSegLengths()[0], sir.getSegPMSOffsets()[0], false);
    sr.loadPMS();
    ScanOperator scan = ScanOperator.getScanOperator(CodingType.MV, 0, 0,
        sr.newClusterReader(0, false), -1, EnDecode.getDecoder(-1, 4, null, CodingType.MV));
    final int[] positions = { 3, 17, 21, 24 };
    scan.setPosFilter(new DummyOperator() {
      int next = 0;

      @Override
      public PosChunk nextPosChunk(int whichCluster) {
        if (next == positions.length)
          return null;
        PosRLEChunk chunk = new PosRLEChunk();
        chunk.setTriple(null, positions[next++], 1);
        return chunk;
      }

      public void reset() {
      }

      public void close() {
      }
    });
    SegmentMaterializer m = new SegmentMaterializer(new Operator[] { scan },
        new ClusterAccessor[] { ca }, new int[][] { { 0 } }, new int[][] { { 0 } });
    List<Object> values = new ArrayList<Object>();
    while (m.next(row)) {
      values.add(row.getValue(0));
    }
    sr.close();
    assertEquals(Arrays.<Object>asList(30, 170, 210, 240), values);
  }
}
