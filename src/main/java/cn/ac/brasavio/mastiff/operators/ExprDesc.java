package cn.ac.brasavio.mastiff.operators;

import java.util.List;

/**
 * Basic Expression that consist of Constant Expressions connected
 * by OP(and, or)
 *
 */
public class ExprDesc {
	public enum OP { AND, OR };

	/**
	 * Joins the sub-expressions in expressions. It stays null when the no-argument constructor is
	 * used.
	 */
	protected OP op;
	protected List<ExprDesc> expressions;
	
	public ExprDesc() {
	}
	public ExprDesc(OP op) {
		this.op = op;
	}

	public void setExpressions(List<ExprDesc> expressions) {
		this.expressions = expressions; 
	}
	
	public List<ExprDesc>  getExpressions () { return expressions; }
	public OP getOP() { return op; }
}
