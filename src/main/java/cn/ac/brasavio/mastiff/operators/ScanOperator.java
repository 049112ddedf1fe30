package cn.ac.brasavio.mastiff.operators;

import cn.ac.brasavio.mastiff.Chunk;
import cn.ac.brasavio.mastiff.PosChunk;
import cn.ac.brasavio.mastiff.PosChunkIterator;
import cn.ac.brasavio.mastiff.io.PosedChunk;
import cn.ac.brasavio.mastiff.io.RLEChunk;
import cn.ac.brasavio.mastiff.io.RLETriple;
import cn.ac.brasavio.mastiff.io.coding.Decoder;
import cn.ac.brasavio.mastiff.io.coding.Encoder.CodingType;
import cn.ac.brasavio.mastiff.io.coding.RLEDecoder;
import cn.ac.brasavio.mastiff.io.segmentfile.SegmentFile.ClusterReader;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Users can extend ScanOperator to implement their own sequential scan operators. According to the order to scan a column group, 
 * they need to override nextValueChunk() to offer a Chunk of values in a specified encoding.
 * getScanOperator() returns a scanner matching the encoding of a cluster.
 */
public abstract class ScanOperator implements Operator {
	protected static final Log LOG = LogFactory.getLog(ScanOperator.class);
	protected ClusterReader reader;
	protected Decoder decompressor;
	protected int sortedCol;
	protected Chunk curBlock;
	/**
	 * @param t encoding type
	 * @param clusterIdx
	 * @param opIdx
	 * @param cr a cluster reader.
	 * @param sortedC sorted column offset.
	 * @param dr a decoder reader.
	 * @return a ScanOperator with specified encoding.
	 */
	public static ScanOperator getScanOperator(CodingType t, int clusterIdx, int opIdx, ClusterReader cr, int sortedC, Decoder dr) {
		// Every encoding other than RLE goes to MVScanOperator. When t is RLE, dr must be an
		// RLEDecoder or the cast throws ClassCastException.
		if(t == CodingType.RLE) {
			return new RLEScanOperator(clusterIdx, opIdx, cr, sortedC, (RLEDecoder)dr);
		} else {
			return new MVScanOperator(clusterIdx, opIdx, cr, sortedC, dr);
		}
    }
	protected Operator posFilter = null;
	protected Predicate predicate = null;
	PosChunk curPosBlock ;
	boolean hasPosBlock; //whether context of curPosBlock is still valid.
	int posFilterBegin;//begin position of posFilter
	int posFilterEnd;//end position of posFilter
	int posSkippedTo;// last position that getPageByFilteringPos() has skipped to
	boolean filterPosSorted;
	boolean filterBlkPosSorted;
	boolean filterBlkPosContinue;
	boolean gnnt;//there is possibly a a gap between get next page and pos filter pages. skipToPos is required.
	boolean isPosRLEEncoded;
	RLETriple rleTriple;
	RLEChunk rleBlock;
	boolean usePosedBlock;
	PosedChunk posedBlock;
	PosChunkIterator posIter;
	
	RLETriple rleTripleOut;
	PosChunk posBlkOut;
	int opIdx;
	int clusterIdx;
	
	/**
	 * default constructor
	 */
	public ScanOperator(int clusterIdx, int opIdx, ClusterReader cr, int sortedC, Decoder dr) {
		this.opIdx = opIdx;
		reader = cr;
		decompressor = dr;
		sortedCol = sortedC;
		this.clusterIdx = clusterIdx;
		
		hasPosBlock = false;
		posFilterEnd = -1;
		gnnt = true;
		posSkippedTo = 0;
	}
	
	public ClusterReader getClusterReader() {
		return reader;
	}
	
	public Decoder getDecoder() {
		return decompressor;
	}
	
	public void setClusterReader(ClusterReader cr) {
		reader = cr;
	}
	
	public int getClusterIdx() {
		return clusterIdx;
	}
	
	@Override
	public void reset() throws OperationException, IOException {
		// Restores the constructor's position-filter state, so a rescan starts with a fresh filter
		// lookup.
		hasPosBlock = false;
		posFilterEnd = -1;
		gnnt = true;
		posSkippedTo = 0;
		if(posFilter != null) {
			posFilter.reset();
		}
		decompressor.reset();
	}

	@Override
	public void close() throws IOException {
		if(posFilter != null) {
			posFilter.close();
			posFilter = null;
		}
	}

	@Override
	public int endPos() throws OperationException {
		return reader.getLastPos();
	}
	
	public void setPredicate(Predicate pr) {
		predicate = pr;
	}
	
	public void setPosFilter(Operator op) {
		posFilter = op;
	}
	
	@Override
	public Chunk nextValueChunkAtPos(int pos) throws OperationException, IOException {
		// No scan operator supports random access unless it overrides this.
		throw new UnsupportedOperationException("Do we need to have this random access method?");
	}
	
	protected byte[] readPageFromCluster() throws OperationException, IOException {
		LOG.debug("ScanOperator read a page from cluster.");
		// When both a position filter and a predicate are set, only the position filter is applied
		// here.
		if(posFilter == null && predicate == null) {
			return reader.nextPage();
		} else if(posFilter == null && predicate != null) {
			//predicate based filtering
			return reader.nextPage(predicate);
		} else if(posFilter != null && predicate == null) {
			//filtering based on the position filter
			return getPageByFilteringPos();
		} else if(posFilter != null && predicate != null) {
			//only position filtering is applied here.
			return getPageByFilteringPos();
		}
		throw new UnsupportedOperationException("Not implemented now.");
	}

	/**
	 * Read the next page selected by the position filter.
	 * @return the page the reader should return, or null if the column scan operator has finished its work.
	 * @throws OperationException 
	 * @throws IOException 
	 */
	protected byte[] getPageByFilteringPos() throws OperationException, IOException {
		// posRange[0] receives the begin and posRange[1] the end of the current filter range.
		int[] posRange = new int[2];
		if(!getPosFilterRange(posRange, gnnt)) {//end
			return null;
		}
		// Seeks only when a new range was requested and its begin differs from the last skip
		// target; otherwise it keeps reading sequentially. A single-position range (begin == end)
		// does not update posSkippedTo.
		if(gnnt && posSkippedTo != posRange[0]) {
			if(posRange[0] != posRange[1]) {
				posSkippedTo = posRange[0];
			}
			return reader.skipToPosAndGetPage(posRange[0]);
		} else {
			return reader.nextPage();
		}
	}
	
	/**
	 * get next position range for next to be returned page.
	 * @param posRange
	 * @param nextPosRange
	 * @return true if there is an valid range, false means finish.
	 * @throws OperationException
	 * @throws IOException
	 */
	protected boolean getPosFilterRange(int[] posRange, boolean nextPosRange) throws OperationException, IOException {
		//start to get the filter pos range.
		if(nextPosRange || posFilterEnd == -1) {
			// posFilterEnd == -1 means no range has been loaded yet, so the first call loads one
			// even when nextPosRange is false. A new filter chunk is fetched only when none is
			// held or the current one is used up.
			if(!hasPosBlock || !curPosBlock.hasNext()) {
				curPosBlock = posFilter.nextPosChunk(opIdx);
				if (curPosBlock == null) {//finished, no more to return
					hasPosBlock = false;
					return false;
				}
				// This flag is only ever set to true; nothing here clears it, reset included.
				if(curPosBlock.getType() == PosChunk.TYPE.RLE) {
					isPosRLEEncoded = true;
				}
				filterPosSorted = curPosBlock.isPosSorted();
				filterBlkPosSorted = curPosBlock.isChunkPosSorted();
				filterBlkPosContinue = curPosBlock.isPosContiguous();
			}
			// For a contiguous chunk the end comes from the pair count: begin 100 with 20 pairs
			// gives end 119.
			if(filterBlkPosContinue) {
				posFilterBegin = curPosBlock.begin();
				posFilterEnd = curPosBlock.begin() + curPosBlock.getNumPairs() - 1;
			} else {
				posFilterBegin = curPosBlock.begin();
				posFilterEnd = curPosBlock.end();
			}
		}
		
		// When no new range is requested, the cached range is returned unchanged.
		posRange[0] = posFilterBegin;
		posRange[1] = posFilterEnd;
		//a range is valid only while a filter chunk is present.
		if(curPosBlock != null) {
			return true;
		}
		return false;
		
	}
	
	/**
	 * find next valid position of current decoder based on filtering position
	 */
	protected boolean skipToTargetPos() throws OperationException, IOException {
		// Returns true only if the decoder was before the range begin and skipToPos succeeded. At
		// or past the begin it returns false without moving.
		int begin = decompressor.beginPos();
    	//filtering position.
		int[] posRange = new int[2];
		if(!getPosFilterRange(posRange, false)) {
			return false;
		}
		//current position doesn't beyond the filtering position range?
		if(begin >= posRange[0]) {
			return false;
		} else {
			//skip to the valid position range.
			if(decompressor.skipToPos(posRange[0])) {
				return true;
			}
		}
		//no valid position.
    	return false;
	}
}
