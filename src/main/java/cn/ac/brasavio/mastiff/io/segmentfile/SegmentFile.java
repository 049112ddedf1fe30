package cn.ac.brasavio.mastiff.io.segmentfile;

import cn.ac.brasavio.mastiff.PosChunk;
import cn.ac.brasavio.mastiff.hive.serde.lazy.ClusterAccessor;
import cn.ac.brasavio.mastiff.hive.serde.lazy.ClusterAccessor.DataType;
import cn.ac.brasavio.mastiff.io.PosRLEChunk;
import cn.ac.brasavio.mastiff.io.segmentfile.PageMeta.ScanMode;
import cn.ac.brasavio.mastiff.operators.ExprDesc;
import cn.ac.brasavio.mastiff.operators.Predicate;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapred.Reporter;

/**
 * A segment file is a run of segments followed by the segment index and a trailer. A segment holds
 * the pages of its clusters in cluster order, then its PageMetaSection (the PMS: per cluster the
 * page offsets, with a PageMeta per page when page metas are on). A page ends where the next page
 * of the segment starts, the last one at the PMS. The index is an int count, then per segment long
 * offset, long length (up to the end of its PMS), long PMS offset and, with page metas, the
 * segment meta of each cluster (int count, PageMetas). The trailer is long index offset, boolean
 * withPageMeta.
 */
public class SegmentFile {
  static final int TRAILER_LEN = 9;

  public static class Writer {
    FSDataOutputStream out;
    int numClusters;
    boolean withPageMeta;
    long segOffset;
    List<PageMetaList> clusters = new ArrayList<PageMetaList>();
    PageMeta[] segMeta;
    List<long[]> segments = new ArrayList<long[]>();
    List<PageMeta[]> segMetas = new ArrayList<PageMeta[]>();

    /**
     * Creates the file and writes nothing until a page is appended.
     */
    public Writer(FileSystem fs, Path path, List<List<DataType>> clusterTypes,
        boolean withPageMeta) throws IOException {
      this.out = fs.create(path);
      this.numClusters = clusterTypes.size();
      this.withPageMeta = withPageMeta;
    }

    public void beginSegment() throws IOException {
      segOffset = out.getPos();
      clusters.clear();
      segMeta = new PageMeta[numClusters];
    }

    public void beginCluster() throws IOException {
      PageMetaList pml = new PageMetaList(withPageMeta);
      pml.setMetaList(new ArrayList<PageMeta>(), new ArrayList<Long>());
      clusters.add(pml);
    }

    /**
     * Writes a page of the current cluster. pm is copied; it may be null without page metas.
     */
    public void append(byte[] b, int off, int len, PageMeta pm) throws IOException {
      PageMetaList pml = clusters.get(clusters.size() - 1);
      pml.getOffsetList().add(out.getPos());
      if (withPageMeta) {
        pml.getMetaList().add(pm.duplicate());
      }
      out.write(b, off, len);
    }

    /**
     * Sets the meta of a whole cluster of the current segment (startPos 0, numPairs its rows).
     */
    public void addSegmentMeta(int cluster, PageMeta pm) throws IOException {
      segMeta[cluster] = pm.duplicate();
    }

    public void finishCluster() throws IOException {
    }

    public void finishSegment() throws IOException {
      long pmsOffset = out.getPos();
      PageMetaSection pms = new PageMetaSection(withPageMeta);
      pms.setPageMetaLists(clusters.toArray(new PageMetaList[clusters.size()]));
      pms.write(out);
      segments.add(new long[] { segOffset, out.getPos() - segOffset, pmsOffset });
      segMetas.add(segMeta);
    }

    public void close() throws IOException {
      long indexOffset = out.getPos();
      out.writeInt(segments.size());
      for (int i = 0; i < segments.size(); i++) {
        for (long l : segments.get(i)) {
          out.writeLong(l);
        }
        if (withPageMeta) {
          out.writeInt(segMetas.get(i).length);
          for (PageMeta pm : segMetas.get(i)) {
            pm.write(out);
          }
        }
      }
      out.writeLong(indexOffset);
      out.writeBoolean(withPageMeta);
      out.close();
    }
  }

  public static class SegmentIndexReader {
    FileSystem fs;
    Path path;
    long[] segOffsets;
    long[] segLengths;
    long[] segPMSOffsets;
    PageMeta[][] segMetas;

    public SegmentIndexReader(FileSystem fs, Path path) {
      this(fs, path, true);
    }

    /**
     * The file's own flag tells whether it holds metas; withPageMeta is not needed to read it.
     */
    public SegmentIndexReader(FileSystem fs, Path path, boolean withPageMeta) {
      this.fs = fs;
      this.path = path;
    }

    public void readSegIndex() throws IOException {
      long fileLen = fs.getFileStatus(path).getLen();
      FSDataInputStream in = fs.open(path);
      try {
        in.seek(fileLen - TRAILER_LEN);
        long indexOffset = in.readLong();
        boolean withPageMeta = in.readBoolean();
        in.seek(indexOffset);
        int n = in.readInt();
        segOffsets = new long[n];
        segLengths = new long[n];
        segPMSOffsets = new long[n];
        segMetas = withPageMeta ? new PageMeta[n][] : null;
        for (int i = 0; i < n; i++) {
          segOffsets[i] = in.readLong();
          segLengths[i] = in.readLong();
          segPMSOffsets[i] = in.readLong();
          if (withPageMeta) {
            segMetas[i] = new PageMeta[in.readInt()];
            for (int c = 0; c < segMetas[i].length; c++) {
              segMetas[i][c] = new PageMeta();
              segMetas[i][c].readFields(in);
            }
          }
        }
      } finally {
        in.close();
      }
    }

    public long[] getSegOffsets() {
      return segOffsets;
    }

    public long[] getSegLengths() {
      return segLengths;
    }

    public long[] getSegPMSOffsets() {
      return segPMSOffsets;
    }

    /**
     * [segment][cluster], or null when the file has no page metas.
     */
    public PageMeta[][] getSegMetas() {
      return segMetas;
    }
  }

  public static class SegmentReader {
    FSDataInputStream in;
    long pmsOffset;
    boolean withPageMeta;
    Reporter reporter;
    PageMetaSection pms;
    long[] clusterEnds;
    PageCache[] caches;
    Map<Integer, ScanMode[]> scanMap;

    public SegmentReader(Configuration conf, FileSystem fs, Path path, int segId,
        int ioBufSize, long segOffset, long segLength, long pmsOffset) throws IOException {
      this(conf, fs, path, segId, ioBufSize, segOffset, segLength, pmsOffset, true);
    }

    public SegmentReader(Configuration conf, FileSystem fs, Path path, int segId,
        int ioBufSize, long segOffset, long segLength, long pmsOffset,
        boolean withPageMeta) throws IOException {
      this.in = fs.open(path, ioBufSize);
      this.pmsOffset = pmsOffset;
      this.withPageMeta = withPageMeta;
    }

    public void initReporter(Reporter reporter) {
      this.reporter = reporter;
    }

    /**
     * Reads the PMS; the last page of each cluster ends where the next cluster's pages begin.
     */
    public void loadPMS() throws IOException {
      in.seek(pmsOffset);
      pms = new PageMetaSection(withPageMeta);
      pms.readFields(in);
      PageMetaList[] lists = pms.getPageMetaLists();
      clusterEnds = new long[lists.length];
      caches = new PageCache[lists.length];
      long end = pmsOffset;
      for (int c = lists.length - 1; c >= 0; c--) {
        clusterEnds[c] = end;
        if (!lists[c].getOffsetList().isEmpty()) {
          end = lists[c].getOffsetList().get(0);
        }
      }
    }

    /**
     * Computes the page scan modes of the clusters expr tests; nothing without page metas.
     */
    public void buildScanMap(ExprDesc expr, ClusterAccessor[] accessors) {
      if (!withPageMeta)
        return;
      pms.setClusterAccessors(accessors);
      scanMap = pms.computeScanMap(expr);
    }

    public void clearScanMap() {
      scanMap = null;
    }

    public ClusterReader newClusterReader(int cluster, boolean cachePage) {
      if (caches[cluster] == null) {
        caches[cluster] = new SimplePageCache();
      }
      return new ClusterReader(this, cluster, cachePage);
    }

    public void close() throws IOException {
      in.close();
    }
  }

  public static class ClusterReader {
    SegmentReader sr;
    int cluster;
    boolean cachePage;
    Reporter reporter;
    List<Long> offsets;
    List<PageMeta> metas;
    int curPage = 0;

    ClusterReader(SegmentReader sr, int cluster, boolean cachePage) {
      this.sr = sr;
      this.cluster = cluster;
      this.cachePage = cachePage;
      this.offsets = sr.pms.getPageMetaLists()[cluster].getOffsetList();
      this.metas = sr.pms.getPageMetaLists()[cluster].getMetaList();
    }

    public void initReporter(Reporter reporter) {
      this.reporter = reporter;
    }

    /**
     * Reads page i whole, from the cluster's page cache when it is there.
     */
    private byte[] readPage(int i) throws IOException {
      PageCache cache = sr.caches[cluster];
      ByteBuffer cached = cache.getPage(i);
      if (cached != null)
        return cached.array();
      long off = offsets.get(i);
      long end = i + 1 < offsets.size() ? offsets.get(i + 1) : sr.clusterEnds[cluster];
      byte[] page = new byte[(int) (end - off)];
      sr.in.readFully(off, page);
      if (cachePage)
        cache.cachePage(i, ByteBuffer.wrap(page));
      if (reporter != null)
        reporter.progress();
      return page;
    }

    /** Scan mode of page i: Rough without a scan map for this cluster. */
    private ScanMode modeOf(int i) {
      ScanMode[] modes = sr.scanMap == null ? null : sr.scanMap.get(cluster);
      return modes == null ? ScanMode.Rough : modes[i];
    }

    public byte[] nextPage() throws IOException {
      if (curPage >= offsets.size())
        return null;
      return readPage(curPage++);
    }

    /**
     * The next page that the scan map does not rule out.
     */
    public byte[] nextPage(Predicate predicate) throws IOException {
      return nextPredicatePageValue(new ScanMode[1]);
    }

    /**
     * The first unread page whose last row is at or after pos.
     */
    public byte[] skipToPosAndGetPage(int pos) throws IOException {
      if (metas != null) {
        while (curPage < metas.size()
            && metas.get(curPage).startPos + metas.get(curPage).numPairs <= pos)
          curPage++;
      }
      return nextPage();
    }

    /**
     * Skips pages the scan map marks Negative and gives the next page's mode in m[0].
     */
    public byte[] nextPredicatePageValue(ScanMode[] m) throws IOException {
      while (curPage < offsets.size() && modeOf(curPage) == ScanMode.Negative)
        curPage++;
      if (curPage >= offsets.size())
        return null;
      m[0] = modeOf(curPage);
      return nextPage();
    }

    /**
     * As nextPredicatePageValue, with p[0] the positions of the page's rows (null without page
     * metas).
     */
    public byte[] nextPredicatePagePos(ScanMode[] m, PosChunk[] p) throws IOException {
      byte[] page = nextPredicatePageValue(m);
      p[0] = null;
      if (page != null && metas != null) {
        PageMeta pm = metas.get(curPage - 1);
        PosRLEChunk pc = new PosRLEChunk();
        pc.setTriple(null, pm.startPos, pm.numPairs);
        p[0] = pc;
      }
      return page;
    }

    /**
     * The cluster's last row position, -1 without pages or page metas.
     */
    public int getLastPos() {
      if (metas == null || metas.isEmpty())
        return -1;
      PageMeta last = metas.get(metas.size() - 1);
      return last.startPos + last.numPairs - 1;
    }

    public int getCurPageId() {
      return curPage;
    }

    public int getNumPages() {
      return offsets.size();
    }

    public void setCachePage(boolean cachePage) {
      this.cachePage = cachePage;
    }

    public boolean isPageCached() {
      return cachePage;
    }
  }
}
