/*
 * Turns tables stored as segment files into map-reduce input, one split per kept segment, and
 * picks the record reader for each split. Input paths are stored per table under a config key
 * ending in the table tag. listStatus expands those paths into files, and getSplits reads each
 * file's segment index, dropping segments whose scan mode is Negative when segment metadata and a
 * predicate are present. getRecordReader then runs once per split: it writes the split's segment
 * id into the job and builds a reader chosen by the shooter type. For a reduce-side join, the
 * splits of several tables go into one array, each split keeping its own table tag.
 */
package cn.ac.brasavio.mastiff.io.segmentfile;

import cn.ac.brasavio.mastiff.MConstants;
import cn.ac.brasavio.mastiff.etl.ETLUtils;
import cn.ac.brasavio.mastiff.hive.serde.lazy.ClusterAccessor;
import cn.ac.brasavio.mastiff.mapred.MastiffMapReduce;
import cn.ac.brasavio.mastiff.operators.Predicate;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.hadoop.fs.BlockLocation;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.InvalidInputException;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.util.StringUtils;

public class SegmentInputFormat<K, V> extends FileInputFormat<K, V> {
	
       
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public RecordReader<K,V> getRecordReader(InputSplit split, JobConf job, Reporter reporter)
			throws IOException {
		// The cast assumes the split was produced by getSplits, which builds only SegmentSplit
		// objects.
		SegmentSplit ss = (SegmentSplit)split;
		// Written into the job before the reader is built, so the reader and its shooter, both
		// given this job, see the current split's segment id.
		job.setInt("mastiff.segment.id", ss.getSegId());
		// An unset type means NORMAL and matching ignores case; NORMAL, INDEX and ROW choose the
		// three readers, and any other value fails with an IOException.
		String shooterType = job.get("mastiff.shooter.type", "NORMAL");
		if(shooterType.equalsIgnoreCase("NORMAL"))
			return new SegmentRecordReader(split, job, reporter);
		else if(shooterType.equalsIgnoreCase("INDEX"))
			return new SegmentPosRecordReader(split, job, reporter);
		else if(shooterType.equalsIgnoreCase("ROW"))
			return new SegmentRowReader(split, job, reporter);
		else
			throw new IOException("Unknown mastiff shooter type : " + shooterType);
	}

	/**
	 * Returns null when the job holds no predicate for this table, and getSplits treats null as no
	 * pruning; otherwise it returns the scan modes that getSplits reads one per segment, built
	 * from the table's cluster types and the predicate description.
	 */
	protected PageMeta.ScanMode[] getSegmentScanMode(MastiffMapReduce.TableDesc tableDesc, PageMeta[][] segMetas, JobConf job){
		MastiffMapReduce.PredicateDesc predicateDesc = MastiffMapReduce.getPredicateDesc(job, tableDesc);
		if(predicateDesc == null)
			return null;
		else
			return PageMeta.buildSegmentScanMap(segMetas, tableDesc.clusterTypes, predicateDesc.predicateClusters,
						predicateDesc.predicateCols, predicateDesc.predicateTypes, predicateDesc.predicateConstants);
	}
	
	/**
	 * Gives the same kind of result as the other overload, but parses every part of the predicate
	 * from per-tag config strings. Each string is split first by the cluster separator into groups
	 * and then each group by the column separator, so with ';' and ',' the text 'a,b;c' becomes
	 * the groups [a,b] and [c].
	 */
	protected PageMeta.ScanMode[] getSegmentScanMode(byte tag, PageMeta[][] segMetas, JobConf job) {
		String col_sep = job.get("mastiff.predicate.constants.column.separator." + tag);
		String cluster_sep = job.get("mastiff.predicate.constants.cluster.separator." + tag);
		
		// table cluster type
		String str_clusters = job.get("mastiff.table.cluster.types." + tag);
		// Each cluster group lists its columns' data types by enum name, and valueOf throws on a
		// name it does not know.
		StringTokenizer st = new StringTokenizer(str_clusters, cluster_sep);
		List<List<ClusterAccessor.DataType>> clusterTypes = new ArrayList<List<ClusterAccessor.DataType>>();
		
		while (st.hasMoreTokens()) {
			StringTokenizer st1 = new StringTokenizer(st.nextToken(), col_sep);
			List<ClusterAccessor.DataType> types = new ArrayList<ClusterAccessor.DataType>();
			while (st1.hasMoreTokens()) {
				types.add(ClusterAccessor.DataType.valueOf(st1.nextToken()));
			}
			clusterTypes.add(types);
		}
		System.out.println("table has " + clusterTypes.size() + " clusters.");
		
		
		// predicate clusters
		String str_predicateclusters = job.get("mastiff.predicate.clusters." + tag);
		st = new StringTokenizer(str_predicateclusters, cluster_sep);
		// The token count sizes the array, so the i-th predicate cluster lines up with the i-th
		// group of the cols, types and constants strings parsed below.
		int[] predicateClusters = new int[st.countTokens()];
		int i = 0;
		System.out.print("predicate cluster is : ");
		while(st.hasMoreTokens()) {
			predicateClusters[i] = Integer.valueOf(st.nextToken());
			System.out.print(predicateClusters[i]);
			i ++;
		}
		System.out.println();
		
		// predicate cols
		String str_predicatecolumns = job.get("mastiff.predicate.cols." + tag);
		st = new StringTokenizer(str_predicatecolumns, cluster_sep);
		int[][] predicateCols = new int [st.countTokens()] [];
		i = 0;
		while (st.hasMoreTokens()) {
			StringTokenizer st1 = new StringTokenizer(st.nextToken(), col_sep);
			int[] columns = new int[st1.countTokens()];
			int j = 0;
			System.out.println("Predicate cluster "+predicateClusters[i]+" has " + columns.length + " predicate cols.");
			while(st1.hasMoreTokens()) {
				columns[j] = Integer.valueOf(st1.nextToken());
				j ++;
			}
			predicateCols[i] = columns;
			i++;
		}		
		
		// predicate types
		String str_predicatetypes = job.get("mastiff.predicate.types." + tag);
		st = new StringTokenizer(str_predicatetypes, cluster_sep);
		Predicate.Type[][] predicateTypes = new Predicate.Type[st.countTokens()] [ ];
		i = 0;
		while (st.hasMoreTokens()) {
			StringTokenizer st1 = new StringTokenizer(st.nextToken(), col_sep);
			Predicate.Type[] types = new Predicate.Type[st1.countTokens()];
			int j = 0;
			while (st1.hasMoreTokens()) {
				types[j] = Predicate.Type.valueOf(st1.nextToken());
				j++;
			}
			predicateTypes[i] = types;
			i++;
		}
		
		// predicate constants
		String str_predicateobjs = job.get("mastiff.predicate.constants." + tag);
		st = new StringTokenizer(str_predicateobjs, cluster_sep);
		WritableComparable[][] predicateConstants = new WritableComparable[st.countTokens()][ ];
		i = 0;
		while (st.hasMoreTokens()) {
			StringTokenizer st1 = new StringTokenizer(st.nextToken(), col_sep);
			WritableComparable[] constants = new WritableComparable[st1.countTokens()];
			int j = 0;
			while (st1.hasMoreTokens()) {
				// Each constant is parsed with its column's type, looked up through
				// predicateClusters[i] and predicateCols[i][j]. The constants string therefore
				// needs the same group and item layout as the cols string, and those cluster and
				// column numbers must be valid indexes into clusterTypes.
				constants[j] = ClusterAccessor.getWritable(clusterTypes.get(predicateClusters[i]).get(predicateCols[i][j]), st1.nextToken());
			    System.out.print(constants[j] + " ");
				j++;
			}    	
			predicateConstants[i] = constants;
			i++;
		}
		System.out.println();
		
		return PageMeta.buildSegmentScanMap(segMetas, clusterTypes, predicateClusters, predicateCols, predicateTypes, predicateConstants);
	}    
	
	/**
	 * Proxy PathFilter that accepts a path only if all filters given in the
	 * constructor do. Used by listStatus() to apply the built-in
	 * hiddenFileFilter together with a user provided one (if any).
	 */
	private static class MultiPathFilter implements PathFilter {
		private List<PathFilter> filters;

		public MultiPathFilter(List<PathFilter> filters) {
			this.filters = filters;
		}

		/**
		 * A path passes only if every filter accepts it: checking stops at the first rejection,
		 * and an empty list accepts any path.
		 */
		public boolean accept(Path path) {
			for (PathFilter filter : filters) {
				if (!filter.accept(path)) {
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * Lists the files behind one table's input paths. Each path may be a glob; a matched directory
	 * adds its direct children that pass the filters without going deeper, and a matched file is
	 * added as it is. Errors from all paths are collected first, so the single exception names
	 * every missing or empty path.
	 */
	protected FileStatus[] listStatus(JobConf job, byte tag) throws IOException {
		Path[] dirs = getInputPaths(job, tag);
		if (dirs.length == 0) {
			throw new IOException("No input paths specified in job");
		}

		List<FileStatus> result = new ArrayList<FileStatus>();
    	List<IOException> errors = new ArrayList<IOException>();
    
    	// creates a MultiPathFilter with the hiddenFileFilter and the
    	// user provided one (if any).
    	List<PathFilter> filters = new ArrayList<PathFilter>();
    	filters.add(hiddenFileFilter);
    	PathFilter jobFilter = getInputPathFilter(job);
    	if (jobFilter != null) {
    		filters.add(jobFilter);
    	}
    	PathFilter inputFilter = new MultiPathFilter(filters);
    
    	for (Path p: dirs) {
    		FileSystem fs = p.getFileSystem(job); 
    		FileStatus[] matches = fs.globStatus(p, inputFilter);
    		// Null means the path itself does not exist, while an empty array means the pattern
    		// matched nothing after filtering.
    		if (matches == null) {
    			errors.add(new IOException("Input path does not exist: " + p));
    		} else if (matches.length == 0) {
    			errors.add(new IOException("Input Pattern " + p + " matches 0 files"));
    		} else {
    			for (FileStatus globStat: matches) {
    				if (globStat.isDir()) {
    					for(FileStatus stat: fs.listStatus(globStat.getPath(),
    							inputFilter)) {
    						result.add(stat);
    					}          
    				} else {
    					result.add(globStat);
    				}
    			}
    		}
    	}
    
    	if (!errors.isEmpty()) {
    		throw new InvalidInputException(errors);
    	}
    	LOG.info("Total input paths to process : " + result.size()); 
    	return result.toArray(new FileStatus[result.size()]);
    }

	@Override
	public InputSplit[] getSplits(JobConf job, int numSplits) throws IOException {
		// A reduce-side join (tpch Query3_1, Query5_1) reads every table of its join order, each
		// under its own tag.
		String joinTables = job.get("mastiff.join.tables");
		// The value lists table tags as decimal bytes separated by single spaces, e.g. '0 1', and
		// the result joins each table's splits in that order.
		if (joinTables != null) {
			List<InputSplit> splits = new ArrayList<InputSplit>();
			for (String tag : joinTables.split(" "))
				splits.addAll(Arrays.asList(getSplits(job, MastiffMapReduce.getTableDesc(job, Byte.valueOf(tag)), numSplits)));
			return splits.toArray(new InputSplit[splits.size()]);
		}
		// Without that key only one table is split: the join description's big table when a join
		// is configured, otherwise the default tag.
		MastiffMapReduce.JoinDesc joinDesc = MastiffMapReduce.getJoinDesc(job);
		byte bigTableTag = MConstants.DEFAULT_TABLE_TAG;
		if(joinDesc != null)
			bigTableTag = joinDesc.bigTableTag;
		MastiffMapReduce.TableDesc desc = MastiffMapReduce.getTableDesc(job, bigTableTag);
		return getSplits(job, desc, numSplits);
		
	}
	
	/**
	 * Builds one split for each segment of every non-empty input file, leaving out segments that
	 * the predicate marks Negative.
	 */
	public InputSplit[] getSplits(JobConf job, MastiffMapReduce.TableDesc desc, int numSplits)
            throws IOException {
		byte tag = desc.tag;
		FileStatus[] files = listStatus(job, tag);  

		ArrayList<SegmentSplit> splits = new ArrayList<SegmentSplit>();

		boolean withPageMeta = MastiffMapReduce.getReadMastiffPageMeta(job);
        
        for (FileStatus file: files) {
			Path path = file.getPath();
			FileSystem fs = path.getFileSystem(job);
			long fileLen = file.getLen();
			// Skip empty files
			if(fileLen == 0)
				continue;               
                	
			// The file name must parse as a partition number; a ParseException stops split
			// generation as an IOException.
			int fileId = -1;
			try {
				fileId = ETLUtils.getPartitionFromFileName(path.getName());
			} catch (ParseException pe) {
				throw new IOException(StringUtils.stringifyException(pe));
			}
			// segment ids are the file id in the high bits plus the segment index
			int segId = (fileId << 16);
			BlockLocation[] blkLocations = fs.getFileBlockLocations(file, 0, fileLen);

                        // get the index data of this file
			SegmentFile.SegmentIndexReader sir = new SegmentFile.SegmentIndexReader(fs, path, withPageMeta);
			sir.readSegIndex();

			long segmentOffsets[] = sir.getSegOffsets();
			long segmentPMSOffsets[] = sir.getSegPMSOffsets();
			long segmentLengths[] = sir.getSegLengths();
			PageMeta.ScanMode[] segmentScanModes = null;
			
			// Scan modes come from this file's own segment metadata. Null means no segment is
			// pruned, as for a file written without metas.
			if (sir.getSegMetas() != null)
				segmentScanModes = getSegmentScanMode(desc, sir.getSegMetas(), job);
		
			for (int curIdx=0; curIdx < segmentOffsets.length; curIdx++) {
				if (segmentScanModes != null){
					System.out.println("Segment " + curIdx + " is " + segmentScanModes[curIdx]);
				}
				if(segmentScanModes != null && segmentScanModes[curIdx] == PageMeta.ScanMode.Negative)
					continue;
				// The block that holds the segment's start offset supplies the hosts that become
				// the split's locality hints.
				int blkIndex = getBlockIndex(blkLocations, segmentOffsets[curIdx]);
				LOG.info("Add a segment split : offset " + segmentOffsets[curIdx]
                         + " length " + segmentLengths[curIdx]
				         + " : pms offset " + segmentPMSOffsets[curIdx]);
				// Each split covers exactly one segment, so each of the three offset and length
				// arrays holds one element and the split length equals that segment's length.
				splits.add(new SegmentSplit(tag, segId+curIdx, path,
							new long[]{segmentOffsets[curIdx]}, new long[]{segmentPMSOffsets[curIdx]},
							new long[]{segmentLengths[curIdx]}, segmentLengths[curIdx],
							blkLocations[blkIndex].getHosts()) );
			}
		}

		LOG.info("Total # of splits of table " + tag + " : " + splits.size());
		return splits.toArray(new SegmentSplit[splits.size()]);
	}
	
	// setInputPaths
	public static void setInputPaths(JobConf conf, byte tag, String commaSeparatedPaths) {
	    // Replaces any paths stored earlier for this tag, and commas inside braces stay part of
	    // one glob.
	    setInputPaths(conf, tag, StringUtils.stringToPath(getPathStrings(commaSeparatedPaths)));
	}
	
	//addInputPaths 
	  public static void addInputPaths(JobConf conf, byte tag, String commaSeparatedPaths) {
		    // Appends the paths one at a time, leaving any paths already stored for the tag in
		    // place.
		    for (String str : getPathStrings(commaSeparatedPaths)) {
		      addInputPath(conf, tag, new Path(str));
		    }
	  }

	// setInputPaths with a list of paths as parameters                                                     
	public static void setInputPaths(JobConf conf, byte tag, Path... inputPaths) {
	    // Relative paths are resolved against the working directory. At least one path is
	    // required, because the first is read before the loop. Each path is escaped so that a
	    // comma inside it survives the comma-joined value, which getInputPaths splits and
	    // unescapes.
	    Path path = new Path(conf.getWorkingDirectory(), inputPaths[0]);
	    StringBuffer pathsBuf = new StringBuffer(StringUtils.escapeString(path.toString()));
	    for (int i = 1; i < inputPaths.length; i++) {
	      pathsBuf.append(",");
	      path = new Path(conf.getWorkingDirectory(), inputPaths[i]);
	      pathsBuf.append(StringUtils.escapeString(path.toString()));
	    }
	    conf.set("mapred.input.dir."+tag, pathsBuf.toString());
	}
          	 
	// add a Path to the list of inputs for the table with tag
	  public static void addInputPath(JobConf conf, byte tag, Path path ) {
		path = new Path(conf.getWorkingDirectory(), path);
		String dirStr = StringUtils.escapeString(path.toString());
		String dirs = conf.get("mapred.input.dir."+tag);
		conf.set("mapred.input.dir."+tag, dirs == null ? dirStr : dirs + "," + dirStr);
    }
          
	/**
	 * Splits only on commas outside curly braces, so glob alternatives stay whole: 'a,{b,c},d'
	 * gives 'a', '{b,c}' and 'd'. Nested braces are counted, and only the brace that brings the
	 * depth back to zero ends the glob.
	 */
	private static String[] getPathStrings(String commaSeparatedPaths) {
                int length = commaSeparatedPaths.length();
                int curlyOpen = 0;
                int pathStart = 0;
                boolean globPattern = false;
                List<String> pathStrings = new ArrayList<String>();

                for (int i=0; i<length; i++) {
                	char ch = commaSeparatedPaths.charAt(i);
                	switch(ch) {
                	case '{' : {
                		curlyOpen++;
                		if (!globPattern) {
                			globPattern = true;
                		}
                		break;
                	}
                	case '}' : {
                		curlyOpen--;
                		if (curlyOpen == 0 && globPattern) {
                			globPattern = false;
                		}
                		break;
                	}
                	case ',' : {
                		if (!globPattern) {
                			pathStrings.add(commaSeparatedPaths.substring(pathStart, i));
                			pathStart = i + 1 ;
                		}
                		break;
                     }
                	}
                }
                // The text after the last top-level comma is always added as the final path.
                pathStrings.add(commaSeparatedPaths.substring(pathStart, length));

                return pathStrings.toArray(new String[0]);
	}

	public static Path[] getInputPaths(JobConf conf, byte tag) {
                String dirs = conf.get("mapred.input.dir."+tag, "");
                // Splits on unescaped commas and unescapes each part, which reverses the encoding
                // done by setInputPaths and addInputPath.
                String [] list = StringUtils.split(dirs);
                Path[] result = new Path[list.length];
                for (int i = 0; i < list.length; i++) {
                	result[i] = new Path(StringUtils.unEscapeString(list[i]));
                }
                return result;
	}

	/** Excludes hidden files whose names start with '_' or '.'. */
	private static final PathFilter hiddenFileFilter = new PathFilter(){
		// Rejects any name that begins with '_' or '.', so such files and directories are never
		// listed as table data.
		public boolean accept(Path p){
			String name = p.getName(); 
			return !name.startsWith("_") && !name.startsWith("."); 
		}
	}; 
}
