/*
 * Defines a row collector that takes rows one at a time, can be reset and closed, and reports
 * whether it works by PAGE or ROW.
 */
package cn.ac.brasavio.mastiff.etl;

import cn.ac.brasavio.mastiff.hive.serde.lazy.Row;

import java.io.IOException;

public interface ISegmentCollector {
  public static enum TYPE {
    PAGE, ROW
  };

  public void reset() throws IOException;
  
	public void close() throws IOException;

	public void collect(Row value) throws IOException;
  
  public TYPE getType();
}
