package cn.ac.brasavio.mastiff.operators;

/**
 * Raised by an operator that cannot go on; callers wrap it into an IOException.
 */
public class OperationException extends Exception {
  private static final long serialVersionUID = 1L;

  public OperationException(String msg) {
    super(msg);
  }
}
