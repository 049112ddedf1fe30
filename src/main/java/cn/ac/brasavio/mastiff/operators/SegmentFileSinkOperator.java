/*
 * Writes rows into a segment file by serializing each row, appending it to an encoder page and
 * flushing full pages to the writer. outputPage opens a segment and a cluster before the first
 * page of a segment and finishes both once the bytes written reach segmentCapacity. close()
 * flushes the last partial page and finishes any segment still open.
 */
package cn.ac.brasavio.mastiff.operators;

import cn.ac.brasavio.mastiff.ValPair;
import cn.ac.brasavio.mastiff.hive.serde.lazy.ClusterAccessor;
import cn.ac.brasavio.mastiff.hive.serde.lazy.Row;
import cn.ac.brasavio.mastiff.io.coding.Encoder;
import cn.ac.brasavio.mastiff.io.segmentfile.SegmentFile;

import java.io.IOException;

public class SegmentFileSinkOperator extends FileSinkOperator {
	ClusterAccessor outputCA;
  	Encoder outputCompressor;
  	SegmentFile.Writer writer;
  	long segmentCapacity;
  	private ValPair vp = new ValPair();
  	private int[] length = new int[1];
  	/**
  	 * Bytes of pages written to the currently open segment; zero means no segment is open.
  	 */
  	private long curSegSize;
  	
  	public SegmentFileSinkOperator(ClusterAccessor ca, Encoder compressor,   	
  			SegmentFile.Writer writer, long segmentCapacity) {
  		outputCA = ca;
  		outputCompressor = compressor;
  		this.writer = writer;
  		this.segmentCapacity = segmentCapacity;
  		
  		vp.offset = 0;
  		vp.pos = 0;
  		
  		curSegSize = 0;
  	}

	@Override
	public void sink(Row row) throws IOException {
		vp.data = outputCA.serialize(row, length);
		vp.length = length[0];
		// append returns false when the current page is full, so the page is flushed and the same
		// row is retried.
		while(!outputCompressor.append(vp)) {
			outputPage();
		}
		// pos counts rows within the current segment and restarts at zero when a segment is
		// finished.
		vp.pos ++;
	}

	@Override
	public void close() throws IOException {
		outputPage();
		if(curSegSize != 0) {//need to finish last cluster and last segment when closing;
			writer.finishCluster();
			writer.finishSegment();
		}
		writer.close();
	}
	
	/**
	 * Output current page into a file.
	 * A page is maintained by a cluster that is contained in a segment. 
	 * @throws IOException
	 */
	protected void outputPage() throws IOException {
		byte[] page = outputCompressor.getPage();
		int pageLen = outputCompressor.getPageLen();
		if(page == null || pageLen <= 0) {
			return;
		}
		if(curSegSize == 0) {
			writer.beginSegment();
			writer.beginCluster();
		}
		writer.append(page,0,pageLen,null);
		curSegSize += pageLen;
		outputCompressor.reset();
		// The check runs after the append, so a segment can exceed its capacity by up to one page:
		// with a capacity of 1000 and 400-byte pages, the segment closes after the third page at
		// 1200 bytes.
		if(curSegSize >= segmentCapacity ) {
			writer.finishCluster();
			writer.finishSegment();
			curSegSize = 0;
			vp.pos = 0;
		}
	}

}
