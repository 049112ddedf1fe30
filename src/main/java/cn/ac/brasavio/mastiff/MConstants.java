/*
 * Holds shared constants for the table-loading and query code: field and cluster separators, text
 * markers for null values, size defaults, and configuration keys each paired with its default
 * value where one is given.
 */
package cn.ac.brasavio.mastiff;

public interface MConstants {

  public static final String UTF8_ENCODING = "UTF-8";
  
  /**
   * One mebibyte, 1024 * 1024 = 1048576 bytes.
   */
  public static final int MB = 1024 * 1024;
  
  /**
   * Tag passed by the bulk loader to look up the single table description it loads.
   */
  public static final byte DEFAULT_TABLE_TAG = -1;

  public static final String CLUSTER_SEP = "|";
  public static final String COLUMN_SEP = " ";
  
  public static final String KV_SEP = ",";
  
  public static final String NULLSTRING = "null";
  public static final String NULLNUMBER = "-1";
  public static final String NULLBOOL = "0";
  
  /**
   * Shared zero-length array; as a static constant it is visible to every user, so its contents
   * must not be relied on to change.
   */
  public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];
  
  // IO
  public static final String SEGMENT_BUFFERSIZE_CONF = "mastiff.segmentreader.buffer.size";
  
  public static final int DEFAULT_SEGMENT_BUFSIZE = 1024*1024;
  
  /**
   * Default page size, 512 * 1024 = 524288 bytes.
   */
  public static final int DEFAULT_PAGESIZE = 512*1024;
  
  // ETL
  public static final String ETL_TABLESCHEMA_STR = "mastiff.table.schema";
  public static final String ETL_TABLECLUSTERS_STR = "mastiff.table.clusters";
  public static final String ETL_TABLECLUSTER_ALGORITHMS_STR = "mastiff.table.algorithms";
  public static final String ETL_TABLECLUSTER_CODINGTYPES_STR = "mastiff.table.codingtypes";
  public static final String ETL_TABLE_COLUMNMAP_STR = "mastiff.table.columns.map";
  public static final String ETL_TABLE_PAGESIZE_STR = "mastiff.table.page.size";
  public static final String ETL_TABLE_DELIMITER_STR = "mastiff.table.delimiter";
  public static final String DEFAULT_TIME_FORMAT = "yyyy-MM-dd";

  // MapJoin
  public static final String MAPJOIN_CACHE_NUMROWS = "mastiff.mapjoin.cache.numrows";
  
  public static final int DEFAULT_MAPJOIN_CACHE_NUMROWS = 25000;
  
  public static final String MASTIFF_REPORT_INTERVAL = "mastiff.report.interval";
  public static final int DEFAULT_MASTIFF_REPORT_INTERVAL = 1000;
  
  public static final String MASTIFF_MAPJOIN_SIZE = "mastiff.mapjoin.size.key";
  public static final int DEFAULT_MASTIFF_MAPJOIN_SIZE = 10000;

  // MastiffETL Debug thresholds
  public static final int MASTIFF_DEBUG_ROWS = 500000;
}
