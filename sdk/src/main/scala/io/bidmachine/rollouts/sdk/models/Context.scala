/*
 * Pairs a context key with its attribute lookup; hash wraps that lookup together with the hash the
 * given builder computes from it.
 */
package io.bidmachine.rollouts.sdk.models

import io.bidmachine.rollouts.sdk.bloom.HashBuilder
import io.bidmachine.rollouts.targeting.SampleWithHash
import io.bidmachine.rollouts.targeting.ast.*

final case class Context(key: String, attributes: Attr => Option[Value]) {

  def hash(builder: HashBuilder): ContextHashed =
    ContextHashed(key, SampleWithHash(attributes, builder.buildHash(attributes)))

}

final case class ContextHashed(key: String, attributes: SampleWithHash)
