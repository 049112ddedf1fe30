/*
 * Stores, for one cluster, each page's file offset and, when withPageMeta is set, its PageMeta.
 * The stream holds a page count and then, per page, the PageMeta (if enabled) followed by the
 * offset as a long. The flag itself is not written, so a reader must be built with the same
 * withPageMeta value the writer used.
 */
package cn.ac.brasavio.mastiff.io.segmentfile;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.io.Writable;

public class PageMetaList implements Writable {

  /**
   * Remains null when withPageMeta is false, both after construction and after readFields.
   */
  List<PageMeta> metaList = null;
  List<Long> offsetList = null;
  boolean withPageMeta;

  public PageMetaList(boolean withPageMeta) {
    this.withPageMeta = withPageMeta;
  }

  /**
   * When withPageMeta is set, metalist needs at least as many entries as offsetlist, because write
   * indexes it by the offset count.
   */
  public void setMetaList(List<PageMeta> metalist, List<Long> offsetlist) {
    metaList = metalist;
    offsetList = offsetlist;
  }

  public List<PageMeta> getMetaList() {
    return metaList;
  }

  public List<Long> getOffsetList() {
    return offsetList;
  }

  @Override
  public void readFields(DataInput in) throws IOException {
    int pages = in.readInt();
    offsetList = new ArrayList<Long>(pages);
    if (withPageMeta) {
      metaList = new ArrayList<PageMeta>(pages);
    }
    for (int i = 0; i < pages; i++) {
      PageMeta pm = null;
      if (withPageMeta) {
        pm = new PageMeta();
        pm.readFields(in);
        metaList.add(pm);
      }
      long offset = in.readLong();
      offsetList.add(offset);
    }
  }

  @Override
  public void write(DataOutput out) throws IOException {
    // The page count comes from offsetList, so it is required even when page meta is enabled.
    int pages = offsetList.size();
    out.writeInt(pages);
    for (int i = 0; i < pages; i++) {
      if (withPageMeta) {
        metaList.get(i).write(out);
      }
      out.writeLong(offsetList.get(i));
    }
  }

}
