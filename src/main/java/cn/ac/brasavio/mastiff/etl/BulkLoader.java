/*
 * Runs a map/reduce job that loads delimited text files into segment files, as a command-line
 * Hadoop Tool. run parses the options, loads the table configuration file into the job and submits
 * the job, waiting for it to finish. In configure, the mapper checks that each cluster has an
 * algorithm and a coding type, rewrites DATE columns to LONG storage and works out a page size per
 * cluster before handing everything to the ETL base class. For each input line the mapper then
 * splits it into fields, turns DATE fields into epoch seconds and BYTE fields into one character
 * code. The reducer applies the same DATE-to-LONG rewrite so its schema matches what the mapper
 * wrote.
 */
package cn.ac.brasavio.mastiff.etl;

import cn.ac.brasavio.mastiff.MConstants;
import cn.ac.brasavio.mastiff.hive.serde.lazy.ClusterAccessor;
import cn.ac.brasavio.mastiff.hive.serde.lazy.Row;
import cn.ac.brasavio.mastiff.io.coding.Encoder;
import cn.ac.brasavio.mastiff.mapred.MastiffMapReduce;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * This is the class used for bulk-loading a table into segment files.
 */
public class BulkLoader extends Configured implements Tool {
  
  final static Log LOG = LogFactory.getLog(BulkLoader.class);

  static class BulkLoaderMapper extends MastiffETL.MastiffEtlMapper {
    String delimiter;
    /**
     * Declared types as configured, kept with DATE intact so extractRow knows which fields to
     * parse as dates.
     */
    ClusterAccessor.DataType originalTableSchema[][];
    SimpleDateFormat dateFormatter;
    String dateformat;
    /**
     * Field count taken from the first schema row; extractRow reads exactly this many tokens per
     * line.
     */
    int numFields;
    @Override
    @SuppressWarnings({ "unchecked", "deprecation" })
    public void configure(JobConf job) {
      super.configure(job);

      MastiffMapReduce.TableDesc desc = MastiffMapReduce.getTableDesc(job, MConstants.DEFAULT_TABLE_TAG);

      if (desc == null) {
        throw new RuntimeException("No table defined in a bulk-loading job.");
      }
      
      int numClusters = desc.clusterTypes.size();
      
      // Each cluster needs one algorithm and one coding type; a length mismatch stops the task in
      // configure, before any row is read.
      if (numClusters != desc.clusterAlgos.length) {
        throw new RuntimeException("Please check the cluster algorithms, " + 
          desc.clusterAlgos.length + " algorithms provided while there are " +
          numClusters + " clusters.");
      }
      
      if (numClusters != desc.clusterCodingTypes.length) {
        throw new RuntimeException("Please check the cluster coding types, " + 
          desc.clusterCodingTypes.length + " coding types provided while there are " +
          numClusters + " clusters.");
      }

      this.numFields = desc.tableSchema[0].length;
      this.originalTableSchema = desc.tableSchema;
      
      // DATE类型的数据按LONG类型来存储，因此需要修改tableSchema和clusterTypes
      ClusterAccessor.DataType storageSchema[][] = new ClusterAccessor.DataType[originalTableSchema.length][];
      for (int i = 0; i < originalTableSchema.length; i++) {
        storageSchema[i] = new ClusterAccessor.DataType[originalTableSchema[i].length];
        for (int j = 0; j < storageSchema[i].length; j++) {
          if (originalTableSchema[i][j] == ClusterAccessor.DataType.DATE) {
            storageSchema[i][j] = ClusterAccessor.DataType.LONG;
          } else {
            storageSchema[i][j] = originalTableSchema[i][j];
          }
        }
      }
      // Changes the description's cluster type lists in place, so ETLUtils.getSchema below sees
      // LONG for former DATE columns.
      for (int i = 0; i < desc.clusterTypes.size(); i++) {
        for (int j = 0; j < desc.clusterTypes.get(i).size(); j++) {
          if (desc.clusterTypes.get(i).get(j) == ClusterAccessor.DataType.DATE) {
            desc.clusterTypes.get(i).set(j, ClusterAccessor.DataType.LONG);
          }
        }
      }
      int pagesize = MastiffMapReduce.getTablePageSize(job);

      
      int[] cluster_pages = new int[numClusters];
      for (int i = 0; i < numClusters; i++) {
        if (desc.clusterCodingTypes[i] == Encoder.CodingType.RLE) {
          // RLE clusters use the plain page size
          cluster_pages[i] = pagesize;
        } else {
          // With an algorithm, the page size is multiplied by its scale ratio: a 524288-byte page
          // with ratio 4 gives 2097152. A null algorithm keeps the plain page size.
          cluster_pages[i] = (desc.clusterAlgos[i] == null ? pagesize :
            desc.clusterAlgos[i].getScaleRatio() * pagesize);
        }
      }

      preConfigure(job, storageSchema, ETLUtils.getSchema(desc.clusterTypes),
        cluster_pages, desc.clusterAlgos, desc.clusterCodingTypes,
        desc.columnsMapping);
      delimiter = MastiffMapReduce.getTableDelimiter(job);
      dateformat = MastiffMapReduce.getDateTypeFormat(job);
      dateFormatter = new SimpleDateFormat(dateformat);
    }

    @Override
    protected boolean extractRow(Object value, Row row) {
      Text text = (Text) value;
      // StringTokenizer treats a run of delimiters as one, so an empty field produces no token and
      // is not counted.
      StringTokenizer st = new StringTokenizer(text.toString(),
          delimiter);
      // Lines with fewer tokens than fields are rejected; extra tokens past numFields are ignored.
      if (st.countTokens() < numFields) {
        return false;
      }
      String token;
      for (int i = 0; i < numFields; i++) {
        token = st.nextToken();
        // Column types are read from the first schema row only.
        if (originalTableSchema[0][i] == ClusterAccessor.DataType.DATE) {
          try {
          Date date = dateFormatter.parse(token);
          // Milliseconds are divided by 1000, so the stored LONG is whole seconds since the epoch,
          // matching the LONG storage type set in configure.
          long time = date.getTime() / 1000;
          row.setValue(i, time);
          } catch (ParseException e) {
            return false;
          }
        } else if (originalTableSchema[0][i] == ClusterAccessor.DataType.BYTE) {
          // Only the first character is kept, as its char code narrowed to a byte: the token "A"
          // stores 65.
          byte b = (byte)token.charAt(0);
          row.setValue(i, b);
        } else {
          row.parseValue(i, token);
        }
      }
      return true;
    }
  }

  static class BulkLoaderReducer extends MastiffETL.MastiffEtlReducer {
    @Override
    public void configure(JobConf job) {
      super.configure(job);
      @SuppressWarnings("unchecked")
      MastiffMapReduce.TableDesc desc = MastiffMapReduce.getTableDesc(job, MConstants.DEFAULT_TABLE_TAG);
      if (desc == null) {
        throw new RuntimeException("No table defined in a bulk-loading job.");
      }
      // Same DATE-to-LONG rewrite as the mapper's configure, so the reducer's schema agrees with
      // the rows it receives.
      for (int i = 0; i < desc.clusterTypes.size(); i++) {
        for (int j = 0; j < desc.clusterTypes.get(i).size(); j++) {
          if (desc.clusterTypes.get(i).get(j) == ClusterAccessor.DataType.DATE) {
            desc.clusterTypes.get(i).set(j, ClusterAccessor.DataType.LONG);
          }
        }
      }
      preConfigure(job, ETLUtils.getSchema(desc.clusterTypes));
    }
  }

  static int printUsage() {
    System.out
        .println("BulkLoader [-m <maps>] " +
        		"[-r <reduces>] " +
        		"[--tblconfig <configfile>] <input> <output>");
    ToolRunner.printGenericCommandUsage(System.out);
    // Returned by run as the error result, which main passes to System.exit.
    return -1;
  }

  /**
   * Parses the arguments and submits the bulk-loading map/reduce job.
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public int run(String[] args) throws Exception {
    JobConf conf = new JobConf(getConf(), BulkLoader.class);
    conf.setJobName("select count(distinct qq)... from qq_users");
    // this is blocksize
    conf.setLong("dfs.block.size", 64*1024*1024L);
    MastiffETL.initETLTool(conf, BulkLoaderMapper.class, BulkLoaderReducer.class);

    String configFile = null;
    List<String> other_args = new ArrayList<String>();
    for (int i = 0; i < args.length; ++i) {
      try {
        if ("-m".equals(args[i])) {
          // The ++i consumes the option's value; if the option is the last argument, args[++i]
          // throws and the handler below reports it.
          conf.setNumMapTasks(Integer.parseInt(args[++i]));
        } else if ("-r".equals(args[i])) {
          conf.setNumReduceTasks(Integer.parseInt(args[++i]));
        } else if ("--tblconfig".equals(args[i])) {
          configFile = args[++i];
        } else {
          other_args.add(args[i]);
        }
      } catch (NumberFormatException except) {
        // After ++i, args[i] is the bad value itself, so "-m x" reports "x".
        System.out.println("ERROR: Integer expected instead of " + args[i]);
        return printUsage();
      } catch (ArrayIndexOutOfBoundsException except) {
        // i was already incremented past the end, so args[i - 1] is the option that lacked its
        // value, e.g. "-r" given last.
        System.out.println("ERROR: Required parameter missing from " + args[i - 1]);
        return printUsage();
      }
    }
    
    // Make sure there are exactly 2 parameters left: input & output.
    if (other_args.size() != 2) {
      System.out.println("ERROR: Wrong number of parameters: " + other_args.size() + " instead of 2.");
      return printUsage();
    }
    
    if (configFile == null) {
      System.out.println("ERROR: No table configure file provided.");
      return printUsage();
    }

    // A negative result from parsing the configuration file is treated as failure, and the job is
    // not submitted.
    if (MastiffMapReduce.parseTableConfigureFile(configFile, conf) < 0) {
      System.out.println("ERROR: Parse table configure file failed. Please check it.");
      return printUsage();
    }

    FileInputFormat.setInputPaths(conf, other_args.get(0));
    FileOutputFormat.setOutputPath(conf, new Path(other_args.get(1)));

    // Blocks until the job finishes and throws if it fails, so 0 is returned only after a
    // successful run.
    JobClient.runJob(conf);
    return 0;
  }

  public static void main(String[] args) throws Exception {
    int res = ToolRunner.run(new Configuration(), new BulkLoader(),
        args);
    System.exit(res);
  }

}
