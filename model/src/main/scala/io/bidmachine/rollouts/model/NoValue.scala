/*
 * A variable value that records only its value type, with no payload.
 */
package io.bidmachine.rollouts.model

case class NoValue(valueType: VariableValueType) extends VariableValue
