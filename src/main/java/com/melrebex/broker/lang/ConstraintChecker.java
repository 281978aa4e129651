package com.melrebex.broker.lang;

/**
 * 측정을 통해서 특정 항목에 대해 검증 처리를 수행.
 *
 *
 */
public final class ConstraintChecker {

	/**
	 * 스칼라 연산에 대해서 positive 검증을 수행
	 *
	 * @param scalar
	 */
	public final static void assertPositive(int scalar){
		// Zero fails too; only values of 1 or more pass.
		if(scalar <= 0){
			ExceptionGW.filterMessage(
					131071,
					ResourceContext.getBundledMessage(
							"positive.assert.fail",
							String.valueOf(scalar)));
		}
	}

	/**
	 * 두 값에 대해서 equal 검증을 수행
	 *
	 * @param expect
	 * @param value
	 */
	public final static void assertEqual(int expect, int value){
		// Both values go into the message, the expected value first.
		if(value != expect){
			ExceptionGW.filterMessage(
					131071,
					ResourceContext.getBundledMessage(
							"equal.assert.fail",
							String.valueOf(expect),String.valueOf(value)));
		}
	}
}
