package io.bidmachine.rollouts.model

final case class Variable(id: VariableId, value: VariableValue)

object Variable {
  implicit class VariableOps(private val variables: List[Variable]) extends AnyVal {
    /**
     * A later variable replaces an earlier one with the same id.
     */
    def asMap(): Map[VariableId, Variable] = variables.map(v => v.id -> v).toMap
  }
}
