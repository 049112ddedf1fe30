/*
 * Collects table rows into encoded pages for each cluster, keeps the finished pages of all
 * clusters in one shared byte buffer, and writes them out as a segment when that buffer or its
 * page index fills or the collector is closed. Each row is split by columnsMapping into one Row
 * per cluster. RLE clusters fold equal consecutive rows into runs, while the other clusters
 * serialize every row, and each serialized pair goes into that cluster's encoder. When an encoder
 * page is full, collectPage moves it into pagebuffer along with an index record and a PageMeta
 * holding its bounds and row positions. When the buffer cannot take a page, the pair is held back.
 * outputSegment then sorts the index by cluster and page id, writes the buffered pages, flushes
 * each cluster's open page and held pair, and adds segment bounds, after which reset clears the
 * per-segment state.
 */
package cn.ac.brasavio.mastiff.etl;

import cn.ac.brasavio.mastiff.MConstants;
import cn.ac.brasavio.mastiff.ValPair;
import cn.ac.brasavio.mastiff.hive.serde.lazy.ClusterAccessor;
import cn.ac.brasavio.mastiff.hive.serde.lazy.Row;
import cn.ac.brasavio.mastiff.io.coding.EnDecode;
import cn.ac.brasavio.mastiff.io.coding.Encoder;
import cn.ac.brasavio.mastiff.io.segmentfile.PageMeta;
import cn.ac.brasavio.mastiff.io.segmentfile.SegmentFile;
import cn.ac.brasavio.mastiff.mapred.MastiffMapReduce;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.util.IndexedSortable;
import org.apache.hadoop.util.IndexedSorter;
import org.apache.hadoop.util.QuickSort;
import org.apache.hadoop.util.ReflectionUtils;

/**
 * Collect pages and output segment file
 */
public class PageCollector extends AbstractSegmentCollector implements IndexedSortable {
  /**
   * Slot positions of the four ints in a page index record: owning cluster, page id within the
   * cluster, byte offset in pagebuffer and page length. RECSIZE is four ints counted in bytes, 16.
   * It sizes the index share of memory and is the stride between records in pageoffsets.
   */
  private static final int CLUSTERID = 0;
  private static final int PAGEID = 1;
  private static final int OFFSET = 2;
  private static final int LENGTH = 3;
  private static final int RECSIZE = (LENGTH+1)*4;
  
  // offset & index of page in segment
  private byte[] pagebuffer;
  /**
   * Index records, one per buffered page, each starting at a multiple of RECSIZE. pageindices
   * holds those starting positions and is the only array the sorter permutes, so records never
   * move.
   */
  private int[] pageoffsets;
  private int[] pageindices;
  /**
   * bufend and idxend are the capacities of pagebuffer and pageindices. buflen and idxlen count
   * what the current segment has filled, and a page is taken only while both still have room.
   */
  private int bufend;
  private int idxend;
  private int buflen;
  private int idxlen;
  
  // index sorter
  private final IndexedSorter sorter;
  
  private int numClusters;
  private ClusterAccessor[] accessors;
  /**
   * Bound serialization in collectPage, outputPage and outputSegmentMeta goes through these, not
   * accessors[i], whose last output vps[i] may still be waiting to be appended.
   */
  private ClusterAccessor[] backups;
  private Row[] rows;
  private Row[] prevRows;
  private Row[] maxs;
  private Row[] mins;
  private Row[] segMaxs;
  private Row[] segMins;
  private Encoder[] encoders;
  private ValPair[] vps;
  private ValPair[] backupVPs;
  private PageMeta[] pms;
  private int[] pageIds;
  private List<PageMeta>[] pmLists;
  private int[] startPoss;
  /**
   * startPoss is the row position where the open RLE run begins, and numReps is its length so far.
   */
  private int[] numReps;
  /**
   * One-element out parameter through which serialize reports the length of the bytes it returns.
   */
  private int[] tmpLength = new int[1];

  /**
   * Set by collectPage when the buffer or index cannot take a page. collect checks it after the
   * whole row, then writes and resets the segment.
   */
  private boolean isSegmentFull;
  /**
   * False for a cluster whose pair in vps[i] could not be appended because the segment filled.
   * processLastPageAndValPair then places that pair in the cluster's final pages.
   */
  private boolean[] isVPCollected;
  private int collectedRows;
  
  /**
   * -1 until the first row arrives, then the start of the current logging interval.
   */
  private long collectedTime = -1;
  private long collectPageTime = 0;
  private long serializeTime = 0;

  public PageCollector(JobConf job, MastiffMapReduce.TableDesc desc, Reporter r) throws IOException {
    super(job, desc, r);
    
    float recper = job.getFloat("mastiff.pagebuffer.record.percent", 0.05f);
    int pbufmb = job.getInt("mastiff.pagebuffer.mb", 256);

    // The record share must lie between 1% and 100% of the buffer memory.
    if (recper > 1.0f || recper < 0.01f) {
      throw new IOException("Invalid \"mastiff.pagebuffer.record.percent\": " + recper);
    }
    // Accepts 0 to 2047 MB, the range whose byte count pbufmb << 20 still fits in an int: 2047 MB
    // is 2,146,435,072 bytes.
    if ((pbufmb & 0x7FF) != pbufmb) {
      throw new IOException("Invalid \"mastiff.pagebuffer.mb\": " + pbufmb);
    }
    
    // The sorter class comes from mastiff.sort.class, with QuickSort as the default, and it sorts
    // this collector through compare and swap.
    sorter = ReflectionUtils.newInstance(
        job.getClass("mastiff.sort.class", QuickSort.class, IndexedSorter.class), job);
    LOG.info("mastiff.pagebuffer.mb = " + pbufmb);
    int maxMemUsage = pbufmb << 20;
    // With the defaults, 256 MB is 268,435,456 bytes, and 5% of that becomes 13,421,760 after
    // rounding down to a multiple of RECSIZE. That gives 838,860 index records, and pagebuffer
    // gets the remaining 255,013,696 bytes.
    int recordCapacity = (int)(maxMemUsage * recper);
    recordCapacity -= recordCapacity % RECSIZE;
    this.pagebuffer = new byte[maxMemUsage - recordCapacity];
    recordCapacity /= RECSIZE;
    this.pageoffsets = new int[recordCapacity * RECSIZE];
    this.pageindices = new int[recordCapacity];
    buflen = 0;
    bufend = pagebuffer.length;
    idxlen = 0;
    idxend = pageindices.length;

    // init sizes the page-meta lists from bufend, so the buffers must exist first.
    init(tableDesc);
    collectedRows = 0;
  }
  
  public TYPE getType() {
    return TYPE.PAGE;
  }
  
  /**
   * Allocates the per-cluster arrays and an accessor, row, encoder and page meta for each cluster.
   * It runs once, while reset later clears only per-segment state.
   */
  private void init(MastiffMapReduce.TableDesc desc) {
    numClusters = desc.clusterTypes.size();
    
    accessors = new ClusterAccessor[numClusters];
    backups = new ClusterAccessor[numClusters];
    rows = new Row[numClusters];
    prevRows = new Row[numClusters];
    maxs = new Row[numClusters];
    mins = new Row[numClusters];
    segMaxs = new Row[numClusters];
    segMins = new Row[numClusters];
    encoders = new Encoder[numClusters];
    vps = new ValPair[numClusters];
    backupVPs = new ValPair[numClusters];
    pms = new PageMeta[numClusters];
    pmLists = new List[numClusters];
    pageIds = new int[numClusters];
    startPoss = new int[numClusters];
    numReps = new int[numClusters];
    isVPCollected = new boolean[numClusters];

    // Initial capacity of each page-meta list is the page count the buffer would hold if split
    // evenly, with a minimum of 16. For example, a 1,000,000-byte buffer with 10,000-byte pages
    // and 4 clusters gives 25.
    int numPagesPerCluster = (int)((float)bufend / pagesize / numClusters);
    if (numPagesPerCluster < 16) numPagesPerCluster = 16;
    
    isSegmentFull = false;
    buflen = 0;
    idxlen = 0;
    for (int i = 0; i < numClusters; ++i) {
      accessors[i] = new ClusterAccessor();
      accessors[i].init(desc.clusterTypes.get(i));
      backups[i] = new ClusterAccessor(accessors[i]);
      rows[i] = new Row(desc.clusterTypes.get(i));
      prevRows[i] = null;
      if (desc.clusterCodingTypes[i] == Encoder.CodingType.RLE) {
        // RLE clusters are encoded without a compression algorithm, as in MastiffETL.
        desc.clusterAlgos[i] = null;
      }
      // RLE pairs also carry a start position and a repeat count, so a fixed length gets 8 extra
      // bytes; a variable-length cluster (-1) keeps the variable-length encoder.
      encoders[i] = EnDecode.getEncoder(
          (desc.clusterAlgos[i] == null ?
              pagesize:
              (desc.clusterAlgos[i].getScaleRatio() * pagesize)),
          // TODO: rep use int currently; It should fit to record type later.
          accessors[i].getFixedLen() + (desc.clusterCodingTypes[i] == Encoder.CodingType.RLE
              && accessors[i].getFixedLen() > 0 ? 8 : 0), 
          0, 
          desc.clusterAlgos[i]);
      vps[i] = new ValPair();
      backupVPs[i] = new ValPair();
      pms[i] = new PageMeta();
      pms[i].startPos = 0;
      pms[i].numPairs = 0;
      pmLists[i] = new ArrayList<PageMeta>(numPagesPerCluster);
      pageIds[i] = 0;
      startPoss[i] = numReps[i] = 0;
    }
  }

  /**
   * Clears per-segment counters, runs, bounds, metas and encoders after a segment is written, so
   * the buffer, index and page ids start again at zero.
   */
  public void reset() {
    collectedRows = 0;
    isSegmentFull = false;
    buflen = 0;
    idxlen = 0;
    for (int i = 0; i < numClusters; ++i) {
      isVPCollected[i] = false;
      prevRows[i] = null;
      segMaxs[i] = segMins[i] = null;
      encoders[i].reset();
      pms[i].startPos = 0;
      pms[i].numPairs = 0;
      pmLists[i].clear();
      pageIds[i] = 0;
      startPoss[i] = numReps[i] = 0;
    }
  }
  
  /**
   * Writes whatever the current segment holds, which does nothing if no row arrived since the last
   * reset, then closes the writer.
   */
  public void close() throws IOException {
    outputSegment();
    if (writer != null) {
      writer.close();
    }
  }

  public Reporter getReporter() {
    return this.reporter;
  }

  /**
   * Splits one row across the clusters and appends each cluster's value to its open page. Every
   * cluster still takes its value even after another cluster fills the segment, so all parts of
   * the row land in the same segment, which is written at the end.
   */
  public void collect(Row row) throws IOException {
    this.reporter.progress();
    
    if (collectedTime == -1) {
      collectedTime = System.currentTimeMillis();
    }

    // Collect row into pages
    ++collectedRows;
    // Every MASTIFF_DEBUG_ROWS rows, logs the elapsed time and the time spent building pages and
    // serializing, then starts a new interval.
    if (collectedRows % MConstants.MASTIFF_DEBUG_ROWS == 0) {
      long curTime = System.currentTimeMillis();
      LOG.info("Have collected "+collectedRows + " rows until now using " 
          + (curTime - collectedTime) + " ms.");
      LOG.info(collectPageTime + " ms used in collecting pages.");
      LOG.info(serializeTime + " ms used in serialization.");
      collectedTime = curTime;
      collectPageTime = 0;
      serializeTime = 0;
    }
    
    for (int i = 0; i < numClusters; ++i) {
      int j = 0;
      // columnsMapping[i] lists the table columns of cluster i in order, and they are copied into
      // that cluster's Row by position.
      int[] columns = tableDesc.columnsMapping[i];
      for (int col : columns) {
        rows[i].setValue(j, row.getValue(col));
        ++j;
      }
      isVPCollected[i] = true;
      if (tableDesc.clusterCodingTypes[i] == Encoder.CodingType.RLE) {
        // The first row of a segment opens a run of one, and nothing is encoded until a different
        // value closes the run.
        if (prevRows[i] == null) {
          prevRows[i] = rows[i].duplicate();
          numReps[i] = 1;
        } else if (prevRows[i].compareTo(rows[i]) != 0) {
          long debugTime = System.currentTimeMillis();
          // A new value closes the run, so the previous value is serialized with its start and
          // repeat count. For example, three equal rows from position 10 give one pair with
          // position 10 and count 3.
          vps[i].data = accessors[i].serialize(prevRows[i], startPoss[i], numReps[i], tmpLength);
          serializeTime += (System.currentTimeMillis() - debugTime);
          vps[i].offset = 0;
          vps[i].length = tmpLength[0];
          vps[i].pos = startPoss[i];
          // When the page is full, collectPage moves it into the buffer and the append is retried
          // on an empty page. If the buffer has no room, the loop stops and the pair stays in
          // vps[i].
          while (isVPCollected[i] && !encoders[i].append(vps[i])) {
            isVPCollected[i] = collectPage(i);
          }
          // Only a stored run updates the page bounds and advances positions. Otherwise prevRows
          // keeps the closed run and rows the new value, both of which processLastPageAndValPair
          // needs.
          if (isVPCollected[i]) {
            if (maxs[i] != null && mins[i] != null) {
              prevRows[i].compareAndSetMaxMin(maxs[i], mins[i]);
            } else {
              maxs[i] = prevRows[i].duplicate();
              mins[i] = prevRows[i].duplicate();
            }
            prevRows[i].copy(rows[i]);
            startPoss[i] += numReps[i];
            pms[i].numPairs += numReps[i];
            numReps[i] = 1;
          }
        } else {
          // An equal value only lengthens the run, and nothing is encoded.
          ++numReps[i];
        }
      } else {
        long debugTime = System.currentTimeMillis();
        vps[i].data = accessors[i].serialize(rows[i], tmpLength);
        serializeTime += (System.currentTimeMillis() - debugTime);
        vps[i].offset = 0;
        vps[i].length = tmpLength[0];
        // Non-RLE pairs take consecutive positions that continue across pages from the open page's
        // start.
        vps[i].pos = pms[i].startPos + pms[i].numPairs;
        while (isVPCollected[i] && !encoders[i].append(vps[i])) {
          isVPCollected[i] = collectPage(i);
        }
        if (isVPCollected[i]) {
          if (maxs[i] != null && mins[i] != null) {
            rows[i].compareAndSetMaxMin(maxs[i], mins[i]);
          } else {
            maxs[i] = rows[i].duplicate();
            mins[i] = rows[i].duplicate();
          }
          ++(pms[i].numPairs);
        }
      }
    }
    
    // output segment
    if (isSegmentFull) {
      // outputSegment must run before reset, since it reads the buffered pages, metas and held
      // pairs that reset discards.
      outputSegment();
      reset();
    }
  }
  
  /**
   * Moves cluster i's open page into the buffer with an index record and a saved copy of its meta,
   * then starts a new page. It also returns true when the encoder has no page bytes. It returns
   * false, and sets isSegmentFull, when the buffer or index lacks room, and in that case the page
   * stays in the encoder.
   */
  private boolean collectPage(int i) throws IOException {
    long debugTime = System.currentTimeMillis();
    byte[] page = encoders[i].getPage();
    int pageLen = encoders[i].getPageLen();
    if (page != null && pageLen > 0) {
      LOG.debug("Try to collect a length " + pageLen + " page.");
      if (buflen + pageLen <= bufend && idxlen + 1 <= idxend) {
        LOG.debug("Collect a page of cluster "+i+" @ slot " + idxlen + " .");
        System.arraycopy(page, 0, pagebuffer, buflen, pageLen);
        pageoffsets[idxlen * RECSIZE + CLUSTERID] = i;
        pageoffsets[idxlen * RECSIZE + PAGEID] = pageIds[i];
        pageoffsets[idxlen * RECSIZE + OFFSET] = buflen;
        pageoffsets[idxlen * RECSIZE + LENGTH] = pageLen;
        // The sorter reorders records by moving only this int.
        pageindices[idxlen] = idxlen * RECSIZE;
        buflen += pageLen;
        ++idxlen;

        backupVPs[i].data = backups[i].serialize(maxs[i], tmpLength);
        backupVPs[i].offset = 0;
        backupVPs[i].length = tmpLength[0];
        pms[i].max = backupVPs[i].duplicate();
        backupVPs[i].data = backups[i].serialize(mins[i], tmpLength);
        backupVPs[i].length = tmpLength[0];
        pms[i].min = backupVPs[i].duplicate();
        // we need to copy pms[i]
        pmLists[i].add(pms[i].duplicate());
        // The first page's bounds become the segment's bounds. The segment alone then holds those
        // rows, because maxs[i] and mins[i] are set to null below.
        if (segMaxs[i] != null && segMins[i] != null) {
          Row.updateMaxMins(segMaxs[i], segMins[i], maxs[i], mins[i]);
        } else {
          segMaxs[i] = maxs[i];
          segMins[i] = mins[i];
        }
        ++(pageIds[i]);
        // The next page starts right after this page's positions. For RLE clusters, numPairs
        // counts the rows covered by runs, not the runs themselves.
        pms[i].startPos += pms[i].numPairs;
        pms[i].numPairs = 0;
        maxs[i] = mins[i] = null;
        encoders[i].reset();
        this.incrNumPages(i, 1);
        
        collectPageTime += (System.currentTimeMillis() - debugTime);
        return true;
      } else {
        LOG.debug("Page buffer is "+buflen+"/"+bufend+", it can't collect a length "+pageLen+" page.");
        LOG.debug("Page indecies is "+idxlen+"/"+idxend+".");
        isSegmentFull = true;
        return false;
      }
    }
    return true;
  }

  /**
   * Does the same bookkeeping as collectPage but sends the page straight to the writer.
   * outputSegment reaches it only while finishing a cluster, after that cluster's buffered pages,
   * so page ids still come out in order.
   */
  private void outputPage(int i, boolean incrPages) throws IOException {
    byte[] page = encoders[i].getPage();
    int pageLen = encoders[i].getPageLen();
    if (page != null && pageLen > 0) {
      LOG.debug("Output page of cluster "+i+" , length is " + pageLen);
      backupVPs[i].data = backups[i].serialize(maxs[i], tmpLength);
      backupVPs[i].offset = 0;
      backupVPs[i].length = tmpLength[0];
      pms[i].max = backupVPs[i].duplicate();
      backupVPs[i].data = backups[i].serialize(mins[i], tmpLength);
      backupVPs[i].length = tmpLength[0];
      pms[i].min = backupVPs[i].duplicate();
      writer.append(page, 0, pageLen, pms[i]);
      if (segMaxs[i] != null && segMins[i] != null) {
        Row.updateMaxMins(segMaxs[i], segMins[i], maxs[i], mins[i]);
      } else {
        segMaxs[i] = maxs[i];
        segMins[i] = mins[i];
      }
      ++(pageIds[i]);
      pms[i].startPos += pms[i].numPairs;
      pms[i].numPairs = 0;
      maxs[i] = mins[i] = null;
      encoders[i].reset();
      if (incrPages) {
        this.incrNumPages(i, 1);
      }
    }
  }
  
  /**
   * Writes the buffered pages grouped by cluster in page id order, then each cluster's remaining
   * pages and segment meta. It returns early when no row was collected.
   */
  private void outputSegment() throws IOException {
    if (collectedRows <= 0) {
      return;
    }

    LOG.info("start to output a full segment of rows "+ collectedRows + ".");
    // sort indices
    if (idxlen > 0) {
      LOG.info("sort all the pages by clusters and its page id.");
      long sortStartTime = System.currentTimeMillis();
      // Sorts only the first idxlen entries of pageindices, which brings each cluster's pages
      // together in page id order.
      sorter.sort(this, 0, idxlen);
      long sortWallTime = System.currentTimeMillis() - sortStartTime;
      LOG.info("sort " + idxlen + " pages using " + sortWallTime + " ms.");
    }

    long writeStartTime = System.currentTimeMillis();
    // Output data
    writer.beginSegment();
    // Output clusters
    int curCluster = 0;
    writer.beginCluster();
    int pagesInCurCluster = 0;
    for (int pi = 0; pi < idxlen; ++pi) {
      int pii = pageindices[pi % pageindices.length];
      // A new cluster id closes the current cluster, and clusters in between are also finished
      // even though they had no buffered pages. For example, with three clusters and pages only
      // from cluster 2, the first record ends cluster 0, the inner loop writes cluster 1, and then
      // cluster 2 begins.
      if (pageoffsets[pii + CLUSTERID] != curCluster) {
        processLastPageAndValPair(curCluster); // We do this only when a cluster is finished.
        outputSegmentMeta(curCluster, writer);
        writer.finishCluster();
        // Process any empty cluster
        ++curCluster;
        while (curCluster < pageoffsets[pii + CLUSTERID]) {
          LOG.info("output partial cluster " + curCluster);
          writer.beginCluster();
          processLastPageAndValPair(curCluster); // We do this only when a cluster is finished.
          outputSegmentMeta(curCluster, writer);
          writer.finishCluster();
          ++curCluster;
        }
        writer.beginCluster();
        pagesInCurCluster = 0;
      }
      // Output a page
      writer.append(pagebuffer, 
          pageoffsets[pii + OFFSET], 
          pageoffsets[pii + LENGTH], 
          pmLists[curCluster].get(pagesInCurCluster++));
    }
    // Output empty clusters
    while (curCluster < numClusters - 1) {
      LOG.info("output partial cluster " + curCluster);
      processLastPageAndValPair(curCluster); // We do this only when a cluster is finished.
      outputSegmentMeta(curCluster, writer);
      writer.finishCluster();
      ++curCluster;
      writer.beginCluster();
    }
    processLastPageAndValPair(curCluster);
    outputSegmentMeta(curCluster, writer);
    writer.finishCluster();
    writer.finishSegment();
    long writeWallTime = System.currentTimeMillis() - writeStartTime;
    LOG.info("Write a segment using " + writeWallTime + " ms.");
  }
  
  /**
   * Builds cluster i's segment-level meta from its segment bounds. It must follow
   * processLastPageAndValPair, whose final output leaves pms[i].startPos equal to the cluster's
   * row count, which is used as numPairs.
   */
  private void outputSegmentMeta(int i, SegmentFile.Writer writer) throws IOException {
    PageMeta pm = new PageMeta();
    backupVPs[i].data = backups[i].serialize(segMaxs[i], tmpLength);
    backupVPs[i].offset = 0;
    backupVPs[i].length = tmpLength[0];
    pm.max = backupVPs[i].duplicate();
    backupVPs[i].data = backups[i].serialize(segMins[i], tmpLength);
    backupVPs[i].length = tmpLength[0];
    pm.min = backupVPs[i].duplicate();
    pm.startPos = 0;
    pm.numPairs = pms[i].startPos;
    writer.addSegmentMeta(i, pm);
  }

  // We do this only when a cluster is finished.
  private void processLastPageAndValPair(int curCluster) throws IOException {
    // Flushes the cluster into the writer in this order: first a pair held back when the segment
    // filled, then the open RLE run, and finally the open page. A page is written whenever the
    // encoder fills, so a cluster can end with several unbuffered pages.
    LOG.info("Processing the last page & value pair of cluster "+curCluster+".");
    if (tableDesc.clusterCodingTypes[curCluster] == Encoder.CodingType.RLE) {
      // A held pair exists only if its append failed. The page it did not fit in is written first,
      // then the pair goes into the emptied encoder, where the append result is not checked, and
      // the row that filled the segment becomes a run of one.
      if (!prevRows[curCluster].equals(rows[curCluster]) && !isVPCollected[curCluster]) {
        outputPage(curCluster, true);
        encoders[curCluster].append(vps[curCluster]);
        if (maxs[curCluster] != null && mins[curCluster] != null) {
          prevRows[curCluster].compareAndSetMaxMin(maxs[curCluster], mins[curCluster]);
        } else {
          maxs[curCluster] = prevRows[curCluster].duplicate();
          mins[curCluster] = prevRows[curCluster].duplicate();
        }
        prevRows[curCluster].copy(rows[curCluster]);
        startPoss[curCluster] += numReps[curCluster];
        pms[curCluster].numPairs += numReps[curCluster];
        numReps[curCluster] = 1;
      }
      // Serializes the open run, which holds at least one row, and writes pages until the run
      // fits.
      vps[curCluster].data = accessors[curCluster].serialize(
          prevRows[curCluster], startPoss[curCluster], numReps[curCluster], tmpLength);
      vps[curCluster].offset = 0;
      vps[curCluster].length = tmpLength[0];
      vps[curCluster].pos = startPoss[curCluster];
      while (!encoders[curCluster].append(vps[curCluster])) {
        outputPage(curCluster, true);
      }
      // As MastiffETL's flush does, the open run counts in the page's bounds and rows.
      if (maxs[curCluster] != null && mins[curCluster] != null) {
        prevRows[curCluster].compareAndSetMaxMin(maxs[curCluster], mins[curCluster]);
      } else {
        maxs[curCluster] = prevRows[curCluster].duplicate();
        mins[curCluster] = prevRows[curCluster].duplicate();
      }
      // The run's rows are counted here because no later value closed the run. The final
      // outputPage then moves startPos past them.
      pms[curCluster].numPairs += numReps[curCluster];
      outputPage(curCluster, true);
    } else {
      // For other codings only a held pair needs placing, and it goes into a new page after the
      // one it did not fit in.
      if (!isVPCollected[curCluster]) {
        outputPage(curCluster, true);
        encoders[curCluster].append(vps[curCluster]);
        if (maxs[curCluster] != null && mins[curCluster] != null) {
          rows[curCluster].compareAndSetMaxMin(maxs[curCluster], mins[curCluster]);
        } else {
          maxs[curCluster] = rows[curCluster].duplicate();
          mins[curCluster] = rows[curCluster].duplicate();
        }
        ++(pms[curCluster].numPairs);
      }
      outputPage(curCluster, true);
    }
  }

  /**
   * Orders index records by cluster id, then by page id. Plain subtraction works because both
   * values are small non-negative counts.
   */
  @Override
  public int compare(int i, int j) {
    int ii = pageindices[i % pageindices.length];
    int jj = pageindices[j % pageindices.length];
    int cmp = pageoffsets[ii + CLUSTERID] - pageoffsets[jj + CLUSTERID];
    if (cmp == 0) {
      return pageoffsets[ii + PAGEID] - pageoffsets[jj + PAGEID];
    }
    return cmp;
  }

  /**
   * Swaps only the record positions in pageindices. The records in pageoffsets stay where
   * collectPage wrote them.
   */
  @Override
  public void swap(int i, int j) {
    i %= pageindices.length;
    j %= pageindices.length;
    int tmp = pageindices[i];
    pageindices[i] = pageindices[j];
    pageindices[j] = tmp;
  }
  
}
