/*
 * Defines the flow table's nine-column schema and how it is split into three column clusters, each
 * with its own page size, compression algorithm and coding type. FlowEtl passes these arrays to
 * the ETL mapper and reducer, and Query1 uses flowTableDesc and the cluster types. The arrays are
 * read together by cluster index, so cluster i's entry must line up across flowClusterTypes,
 * flowColumnsMapping, flowPageSize, flowAlgorithm and flowCodingType.
 */
package cn.ac.brasavio.mastiff.flow;

import cn.ac.brasavio.mastiff.etl.ETLUtils;
import cn.ac.brasavio.mastiff.hive.serde.lazy.ClusterAccessor;
import cn.ac.brasavio.mastiff.io.coding.Compression;
import cn.ac.brasavio.mastiff.io.coding.Encoder;
import cn.ac.brasavio.mastiff.mapred.MastiffMapReduce;

public class FlowCatalog {
  /*
   * 表结构
   * tup_type         int4        
   * evtime           int8 
   * synflag          int4 
   * elemcnt          int4           
   * uid              int4 
   * sid              int4 
   * app              int4 
   * in_bytes         int4 
   * out_bytes        int4
   */
  //数据类型
  public static ClusterAccessor.DataType[][] flowTypes = {
    { ClusterAccessor.DataType.INT, ClusterAccessor.DataType.LONG, ClusterAccessor.DataType.INT,
      ClusterAccessor.DataType.INT, ClusterAccessor.DataType.INT, ClusterAccessor.DataType.INT,
      ClusterAccessor.DataType.INT, ClusterAccessor.DataType.INT, ClusterAccessor.DataType.INT }
  };
  
  //聚簇情况
  public static ClusterAccessor.DataType[][] flowClusterTypes = {
    { ClusterAccessor.DataType.INT, ClusterAccessor.DataType.LONG, ClusterAccessor.DataType.INT,
      ClusterAccessor.DataType.INT },
    { ClusterAccessor.DataType.INT },
    { ClusterAccessor.DataType.INT, ClusterAccessor.DataType.INT, ClusterAccessor.DataType.INT,
      ClusterAccessor.DataType.INT }
  };
  
  //每列数据属于哪个聚簇
  public static int[][] flowColumnsMapping = {
    { 0, 1, 2, 3 },
    { 4 },
    { 5, 6, 7, 8 }
  };
  
  //页大小、压缩算法与编码方式
  public static int[] flowPageSize = {512 * 1024, 2048 * 1024, 2048 * 1024 };
  /**
   * Cluster 0 gets null here while clusters 1 and 2 get LZO; there is one slot per cluster, in the
   * same order as flowClusterTypes.
   */
  public static Compression.Algorithm[] flowAlgorithm = {null, Compression.Algorithm.LZO, Compression.Algorithm.LZO};
  public static Encoder.CodingType[] flowCodingType = {
    Encoder.CodingType.RLE, Encoder.CodingType.MV, Encoder.CodingType.MV };
  
  //flow表结构类
  public static MastiffMapReduce.TableDesc flowTableDesc;

  static {
    // Built once when the class loads, and only the cluster types, algorithms and coding types are
    // set. The last two are the same array objects as the fields above, so changing an element of
    // either array also changes this descriptor.
    flowTableDesc = new MastiffMapReduce.TableDesc();
    flowTableDesc.clusterTypes = ETLUtils.getSchema(flowClusterTypes);
    flowTableDesc.clusterAlgos = flowAlgorithm;
    flowTableDesc.clusterCodingTypes = flowCodingType;
  }
}
