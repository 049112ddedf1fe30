package cn.ac.brasavio.mastiff.operators;

import cn.ac.brasavio.mastiff.hive.serde.lazy.ClusterAccessor.DataType;
import cn.ac.brasavio.mastiff.hive.serde.lazy.Row;

import java.util.List;

/**
 * handle the expressions, OP(transfer inputTypes to outputTypes, and
 * interact with the Row).
 *
 */
public abstract class ExpressionEvaluator {
  /**
   * 
   * @param inputTypes original input types
   * @return output types after expression evaluation.
   */
  public abstract List<DataType> transfer(List<DataType> inputTypes);
  
  /**
   * change the row datum with evaluation results
   * @param in original row
   * @param out transferred row
   */
  public abstract void evaluateTo(Row in, Row out);
}
