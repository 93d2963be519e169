package io.bidmachine.rollouts.targeting

final case class Hash(value: Long) extends AnyVal {
  /**
   * Overwrites bits offset to offset+width-1 with other's low width bits; width 64 shifts to an empty
   * mask.
   */
  def combine(other: Hash, offset: Int, width: Int): Hash = {
    val mask = (1L << width) - 1
    val shiftedOther = (other.value & mask) << offset
    val shiftedMask = mask << offset
    Hash((value & ~shiftedMask) | shiftedOther)
  }

  def cut(width: Int): Hash = {
    Hash(value & ((1L << width) - 1))
  }
}

object Hash {

  def maybeMatches(hash: Hash, filter: Hash): Boolean = {
    // Filter contains all of the hash's set bits
    (hash.value | filter.value) == filter.value
  }

}
