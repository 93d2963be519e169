/*
 * Looks up an attribute, giving its value or None.
 */
package io.bidmachine.rollouts.targeting

import io.bidmachine.rollouts.targeting.ast.{ Attr, Value }

trait Attributes extends (Attr => Option[Value])
