/*
 * Abstract operator whose next fills a caller-supplied Row and reports through its boolean result
 * whether a row was produced.
 */
package cn.ac.brasavio.mastiff.operators;

import cn.ac.brasavio.mastiff.hive.serde.lazy.Row;

import java.io.IOException;

public abstract class Materializer extends DummyOperator {

  public abstract boolean next(Row row)
      throws IOException, OperationException;

}
