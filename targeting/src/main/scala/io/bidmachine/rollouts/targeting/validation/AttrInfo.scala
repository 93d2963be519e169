/*
 * Describes a targeting attribute for rule validation: its type and permitted values.
 */
package io.bidmachine.rollouts.targeting.validation

import io.bidmachine.rollouts.targeting.ast.Value

/**
 * An empty allowedValues set lets validation accept any value.
 */
final case class AttrInfo(tpe: AttributeType, allowedValues: Set[Value], priority: Int)
