/*
 * Writes a segment file of two segments, of 10 and 7 rows, each holding four clusters. The
 * clusters mix fixed and variable lengths, MV and RLE coding, and two compressions. Rows are fed
 * through encoders whose small capacities force several pages per cluster. Each full page goes to
 * SegmentFile.Writer, optionally with a PageMeta of its min, max, first position and row count,
 * and each cluster also gets a segment meta. The tests read the file back through
 * SegmentIndexReader, SegmentReader and ClusterReader, decode the pages, compare them with the
 * generated rows, and also check predicate page skipping, position skipping in an RLE cluster and
 * how an encoder treats an oversized value.
 */
package cn.ac.brasavio.mastiff.io.segmentfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cn.ac.brasavio.mastiff.Chunk;
import cn.ac.brasavio.mastiff.PosChunk;
import cn.ac.brasavio.mastiff.ValPair;
import cn.ac.brasavio.mastiff.etl.ETLUtils;
import cn.ac.brasavio.mastiff.hive.serde.lazy.ClusterAccessor;
import cn.ac.brasavio.mastiff.hive.serde.lazy.ClusterAccessor.DataType;
import cn.ac.brasavio.mastiff.hive.serde.lazy.Row;
import cn.ac.brasavio.mastiff.io.coding.Compression.Algorithm;
import cn.ac.brasavio.mastiff.io.coding.Decoder;
import cn.ac.brasavio.mastiff.io.coding.EnDecode;
import cn.ac.brasavio.mastiff.io.coding.Encoder;
import cn.ac.brasavio.mastiff.io.coding.Encoder.CodingType;
import cn.ac.brasavio.mastiff.io.coding.FixedLenEncoder;
import cn.ac.brasavio.mastiff.io.coding.VarLenEncoder;
import cn.ac.brasavio.mastiff.io.segmentfile.PageMeta.ScanMode;
import cn.ac.brasavio.mastiff.operators.Predicate;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IntWritable;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SegmentFileTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  // fixed MV NONE, variable MV LZO, fixed RLE, variable RLE
  static final DataType[][] TYPES = { { DataType.INT, DataType.DOUBLE },
      { DataType.STRING, DataType.INT }, { DataType.INT }, { DataType.STRING } };
  /**
   * ALGOS, CODINGS and CAPACITIES are indexed by cluster, parallel to TYPES. The decoder must be
   * given the same algorithm when reading back.
   */
  static final Algorithm[] ALGOS = { Algorithm.NONE, Algorithm.LZO, null, Algorithm.NONE };
  static final CodingType[] CODINGS = { CodingType.MV, CodingType.MV, CodingType.RLE,
      CodingType.RLE };
  /**
   * These capacities are small enough that every cluster spans more than one page, which the round
   * trip asserts.
   */
  static final int[] CAPACITIES = { 48, 60, 36, 40 };
  /**
   * Rows per segment. The array's length is the segment count the index must report.
   */
  static final int[] SEGMENT_ROWS = { 10, 7 };

  final Configuration conf = new Configuration();
  final List<List<DataType>> schema = ETLUtils.getSchema(TYPES);

  /** Row i of segment s in cluster c. */
  Row row(int s, int c, int i) {
    Row r = new Row(schema.get(c));
    // Values follow i so each is known when reading back. For s = 0 and i = 5, cluster 0 gets 5
    // and 5.5, cluster 2 gets 5 / 3 = 1, and cluster 3 gets run1. Integer division gives cluster 2
    // runs of three equal rows and cluster 3 runs of four, which the RLE clusters collapse.
    String[][] values = { { "" + i, (s + i) + ".5" }, { "v" + s + "-" + i, "" + (i * 7) },
        { "" + (i / 3) }, { "run" + (i / 4) } };
    for (int k = 0; k < r.size(); k++)
      r.parseValue(k, values[c][k]);
    return r;
  }

  ValPair serialized(ClusterAccessor ca, Row r) throws Exception {
    // A one-element array through which serialize hands back the length of the bytes it produced.
    int[] len = new int[1];
    ValPair vp = new ValPair();
    vp.data = ca.serialize(r, len);
    vp.length = len[0];
    return vp.duplicate();
  }

  PageMeta meta(ClusterAccessor ca, List<Row> rows, int startPos) throws Exception {
    PageMeta pm = new PageMeta();
    // Min and max are chosen by Row.compareTo. Collections.max throws on an empty list, so every
    // row list passed here must hold at least one row.
    pm.max = serialized(ca, Collections.max(rows));
    pm.min = serialized(ca, Collections.min(rows));
    pm.startPos = startPos;
    pm.numPairs = rows.size();
    return pm;
  }

  /** Writes the rows of one cluster page by page, each page with its meta. */
  void writeCluster(SegmentFile.Writer w, int s, int c, boolean withPageMeta) throws Exception {
    ClusterAccessor ca = new ClusterAccessor();
    ca.init(schema.get(c));
    ClusterAccessor metaCa = new ClusterAccessor(ca);
    boolean rle = CODINGS[c] == CodingType.RLE;
    int fixed = ca.getFixedLen();
    // A cluster with a positive fixed length gets a FixedLenEncoder, widened by 8 when the cluster
    // is RLE-coded, so cluster 2's value takes 4 + 8 = 12. Other clusters use VarLenEncoder.
    Encoder enc = fixed > 0 ? new FixedLenEncoder(CAPACITIES[c], fixed + (rle ? 8 : 0), 0, ALGOS[c])
        : new VarLenEncoder(CAPACITIES[c], 0, ALGOS[c]);
    List<Row> all = new ArrayList<Row>();
    List<Row> page = new ArrayList<Row>();
    int pageStart = 0;
    int[] len = new int[1];
    // i advances by the run length, not by one, so each RLE value stands for reps rows.
    for (int i = 0; i < SEGMENT_ROWS[s]; ) {
      Row r = row(s, c, i);
      int reps = 1;
      // In cluster 2 of segment 0, i = 0 gives reps = 3, because rows 1 and 2 equal row 0 and row
      // 3 holds 1. Only RLE clusters merge rows; under MV, reps stays 1.
      while (rle && i + reps < SEGMENT_ROWS[s] && row(s, c, i + reps).compareTo(r) == 0)
        reps++;
      ValPair vp = new ValPair();
      vp.data = rle ? ca.serialize(r, i, reps, len) : ca.serialize(r, len);
      vp.length = len[0];
      // A run is stored at the position of its first row.
      vp.pos = i;
      // When the encoder refuses, the current page is written with the meta of the rows already in
      // it. The encoder is then emptied, and pageStart moves past those rows. The same value is
      // offered again to the empty page, which, as the last test shows for VarLenEncoder, takes a
      // first value whatever its size.
      while (!enc.append(vp)) {
        w.append(enc.getPage(), 0, enc.getPageLen(),
            withPageMeta ? meta(metaCa, page, pageStart) : null);
        enc.reset();
        pageStart += page.size();
        page.clear();
      }
      // The row is added once for each position it covers. This way page and segment metas count
      // rows, not runs, and pageStart stays a row position.
      for (int k = 0; k < reps; k++) {
        page.add(r);
        all.add(r);
      }
      i += reps;
    }
    // The last page is never full, so it is written after the loop. The segment meta spans all
    // rows from position 0.
    w.append(enc.getPage(), 0, enc.getPageLen(), withPageMeta ? meta(metaCa, page, pageStart) : null);
    if (withPageMeta)
      w.addSegmentMeta(c, meta(metaCa, all, 0));
  }

  Path writeFile(String name, boolean withPageMeta) throws Exception {
    FileSystem fs = FileSystem.getLocal(conf);
    Path path = new Path(new File(tmp.getRoot(), name).getPath());
    SegmentFile.Writer w = new SegmentFile.Writer(fs, path, schema, withPageMeta);
    for (int s = 0; s < SEGMENT_ROWS.length; s++) {
      // The writer is driven in this nesting: beginSegment, then beginCluster and finishCluster
      // around each cluster's pages in order, then finishSegment, and finally close.
      w.beginSegment();
      for (int c = 0; c < TYPES.length; c++) {
        w.beginCluster();
        writeCluster(w, s, c, withPageMeta);
        w.finishCluster();
      }
      w.finishSegment();
    }
    w.close();
    return path;
  }

  SegmentFile.SegmentReader openSegment(Path path, int s, boolean withPageMeta) throws Exception {
    FileSystem fs = FileSystem.getLocal(conf);
    SegmentFile.SegmentIndexReader sir = new SegmentFile.SegmentIndexReader(fs, path, withPageMeta);
    // readSegIndex fills the per-segment offsets, lengths and page-meta offsets that the getters
    // below return.
    sir.readSegIndex();
    assertEquals(SEGMENT_ROWS.length, sir.getSegOffsets().length);
    SegmentFile.SegmentReader sr = new SegmentFile.SegmentReader(conf, fs, path, s, 4096,
        sir.getSegOffsets()[s], sir.getSegLengths()[s], sir.getSegPMSOffsets()[s], withPageMeta);
    sr.loadPMS();
    return sr;
  }

  /** "pos:values" of every row a page holds, as the decoder hands them out. */
  static void decode(byte[] page, Decoder dec, ClusterAccessor ca, List<String> out)
      throws Exception {
    // The whole page is decoded. Each ValPair is deserialized into the accessor and its columns
    // are read back from it, giving for example 4:4,4.5, with a trailing comma.
    dec.reset(page, 0, page.length);
    while (dec.hasNextChunk()) {
      Chunk chunk = dec.nextChunk();
      while (chunk.hasNext()) {
        ValPair vp = chunk.next();
        ca.deserialize(vp);
        StringBuilder sb = new StringBuilder(vp.pos + ":");
        for (int k = 0; k < ca.getNumColumns(); k++)
          sb.append(ca.getValue(k)).append(',');
        out.add(sb.toString());
      }
    }
    // Once hasNextChunk is false, nextChunk must return null.
    assertNull(dec.nextChunk());
  }

  @Test
  public void roundTripWithAndWithoutPageMetas() throws Exception {
    for (boolean withPageMeta : new boolean[] { true, false }) {
      Path path = writeFile("mastiff-segfile-0000" + (withPageMeta ? 1 : 0), withPageMeta);
      for (int s = 0; s < SEGMENT_ROWS.length; s++) {
        SegmentFile.SegmentReader sr = openSegment(path, s, withPageMeta);
        for (int c = 0; c < TYPES.length; c++) {
          ClusterAccessor ca = new ClusterAccessor();
          ca.init(schema.get(c));
          List<String> expected = new ArrayList<String>();
          // Expected holds one entry per row position, RLE clusters included, so the decoder has
          // to hand a run back as one ValPair per position.
          for (int i = 0; i < SEGMENT_ROWS[s]; i++) {
            StringBuilder sb = new StringBuilder(i + ":");
            Row r = row(s, c, i);
            for (int k = 0; k < r.size(); k++)
              sb.append(r.getValue(k)).append(',');
            expected.add(sb.toString());
          }
          SegmentFile.ClusterReader cr = sr.newClusterReader(c, true);
          Decoder dec = EnDecode.getDecoder(-1, ca.getFixedLen(), ALGOS[c], CODINGS[c]);
          List<String> actual = new ArrayList<String>();
          byte[] page;
          byte[] first = null;
          while ((page = cr.nextPage()) != null) {
            // The first page is kept so it can be compared by identity with a second reader's
            // first page.
            first = first == null ? page : first;
            decode(page, dec, ca, actual);
          }
          assertEquals("segment " + s + " cluster " + c, expected, actual);
          // After draining, the page id equals the page count. The last position is 9 or 6 with
          // page metas, and -1 without.
          assertTrue(cr.getNumPages() > 1);
          assertEquals(cr.getNumPages(), cr.getCurPageId());
          assertEquals(withPageMeta ? SEGMENT_ROWS[s] - 1 : -1, cr.getLastPos());
          // a second reader of the cluster gets the cached page
          assertSame(first, sr.newClusterReader(c, false).nextPage());
        }
        sr.close();
      }
    }
  }

  @Test
  public void predicatePageSkipAndPositionSkip() throws Exception {
    Path path = writeFile("mastiff-segfile-00000", true);
    SegmentFile.SegmentReader sr = openSegment(path, 0, true);
    ClusterAccessor[] accessors = new ClusterAccessor[TYPES.length];
    for (int c = 0; c < TYPES.length; c++) {
      accessors[c] = new ClusterAccessor();
      accessors[c].init(schema.get(c));
    }
    // cluster 0 holds 0..9 in pages of three: only the page of rows 3..5 may hold 4
    sr.buildScanMap(ETLUtils.generateConstantDesc(0, new int[] { 0 },
        new Predicate.Type[] { Predicate.Type.EQ }, new Object[] { new IntWritable(4) }),
        accessors);
    SegmentFile.ClusterReader cr = sr.newClusterReader(0, false);
    ScanMode[] mode = new ScanMode[1];
    PosChunk[] pos = new PosChunk[1];
    // The reader hands back the one page the scan map kept, writing its mode and row range into
    // the one-element arrays.
    byte[] page = cr.nextPredicatePagePos(mode, pos);
    assertEquals(ScanMode.Rough, mode[0]);
    assertEquals(3, pos[0].begin());
    assertEquals(5, pos[0].end());
    List<String> rows = new ArrayList<String>();
    // 12 is the width of cluster 0's INT and DOUBLE. The cluster was written without compression.
    decode(page, EnDecode.getDecoder(-1, 12, Algorithm.NONE, CodingType.MV), accessors[0], rows);
    assertEquals(Arrays.asList("3:3,3.5,", "4:4,4.5,", "5:5,5.5,"), rows);
    // No later page of cluster 0 can hold 4, so the value-mode call on the same reader finds
    // nothing.
    assertNull(cr.nextPredicatePageValue(mode));

    // the RLE cluster 2 has runs 0-2, 3-5 | 6-8, 9: position 7 lies on its second page
    cr = sr.newClusterReader(2, false);
    Decoder dec = EnDecode.getDecoder(-1, 4, null, CodingType.RLE);
    // skipToPosAndGetPage loads the page holding position 7. Page ids count from 1 here, so the
    // second page has id 2.
    dec.reset(cr.skipToPosAndGetPage(7), 0, 0);
    assertEquals(2, cr.getCurPageId());
    // Position 7 lies inside the run 6..8, so the skip stops at that run, which begins before 7.
    assertTrue(dec.skipToPos(7));
    Chunk run = dec.nextChunk();
    assertEquals(6, run.beginPos());
    assertEquals(8, run.endPos());
    sr.close();
  }

  @Test
  public void encoderTakesFirstValueAlwaysThenRefusesWhenFull() throws Exception {
    // A 100-byte value, larger than the capacity of 40 given to the encoders below.
    ValPair big = new ValPair();
    big.data = new byte[100];
    big.length = 100;
    big.pos = 5;
    for (Algorithm algo : new Algorithm[] { null, Algorithm.LZO }) {
      Encoder enc = new VarLenEncoder(40, 0, algo);
      assertNull(enc.getPage());
      // The first value is taken even though it exceeds the capacity, so a page never stays empty;
      // the second value is refused.
      assertTrue(enc.append(big));
      assertFalse(enc.append(big));
      // The decoder is given exactly getPageLen bytes of the page.
      byte[] page = Arrays.copyOf(enc.getPage(), enc.getPageLen());
      Decoder dec = EnDecode.getDecoder(-1, -1, algo, CodingType.MV);
      dec.reset(page, 0, page.length);
      Chunk chunk = dec.nextChunk();
      assertEquals(1, chunk.getNumPairs());
      assertEquals(5, chunk.begin().pos);
      assertEquals(100, chunk.begin().length);
      enc.reset();
      // After reset the encoder again has no page, as before the first append.
      assertNull(enc.getPage());
    }
  }
}
