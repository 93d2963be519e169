package io.bidmachine.rollouts.targeting.matching

case class Hash private (
  private val high: Long,
  private val low: Long
) {

  // Writes the lowest `width` bits of `other` into this hash starting at bit `offset`
  def combine(other: Hash, offset: Int, width: Int): Hash = {
    // Bits 64 and above live in `high`, so offset 64 maps to bit 0 of `high`.
    // The mask comes from allBitsSet, which gives a full 64-bit width all ones rather than the 0
    // that (1L << 64) - 1 would be.
    if (offset >= 64) {
      val actualOffset = offset - 64
      val mask         = Hash.allBitsSet(width).low
      val shiftedOther = (other.low & mask) << actualOffset
      val shiftedMask  = mask << actualOffset
      Hash(
        high = (high & ~shiftedMask) | shiftedOther,
        low = low
      )
    } else if (offset + width <= 64) {
      val mask         = Hash.allBitsSet(width).low
      val shiftedOther = (other.low & mask) << offset
      val shiftedMask  = mask << offset
      Hash(
        high = high,
        low = (low & ~shiftedMask) | shiftedOther
      )
    } else {
      // The range spans both halves: split `other` between the top of `low` and the bottom of `high`
      val lowBits  = 64 - offset
      val highBits = width - lowBits
      val lowMask  = (1L << lowBits) - 1
      val highMask = (1L << highBits) - 1
      Hash(
        high = (high & ~highMask) | ((other.low >>> lowBits) & highMask),
        low = (low & ~(lowMask << offset)) | ((other.low & lowMask) << offset)
      )
    }
  }

  def cut(width: Int): Hash = {
    // Widths 128 and 64 are handled apart because JVM shifts use only the low six bits of the
    // count. Otherwise (1L << 64) - 1 would be 0, not all ones.
    if (width == Hash.maxWidth) {
      this
    } else if (width == 64) {
      Hash(
        high = 0,
        low = low
      )
    } else if (width <= 64) {
      Hash(
        high = 0,
        low = low & ((1L << width) - 1)
      )
    } else {
      val highBits = width - 64
      val highMask = (1L << highBits) - 1
      Hash(
        high = high & highMask,
        low = low
      )
    }
  }

  def |(other: Hash): Hash = {
    Hash(
      high = high | other.high,
      low = low | other.low
    )
  }

  def setBit(bit: Int): Hash = {
    // Subtraction binds tighter than <<, so this shifts by bit - 64.
    if (bit >= 64)
      Hash(
        high = high | (1L << bit - 64),
        low = low
      )
    else
      Hash(
        high = high,
        low = low | (1L << bit)
      )
  }

  def checkBit(bit: Int): Boolean = {
    if (bit >= 64)
      (high & (1L << bit - 64)) != 0
    else
      (low & (1L << bit)) != 0
  }

}

object Hash {

  val maxWidth: Int = 128

  // True when every bit set in `hash` is also set in `filter`
  def maybeMatches(hash: Hash, filter: Hash): Boolean = {
    (hash.high | filter.high) == filter.high &&
    (hash.low | filter.low) == filter.low
  }

  def zero: Hash                                       = Hash(0, 0)
  def allBitsSet(width: Int): Hash                     =
    // The same shift rule applies as in `cut`: width 64 or 128 would otherwise yield an empty
    // mask.
    if (width == maxWidth) {
      fromHighAndLow(-1L, -1L)
    } else if (width == 64) {
      fromHighAndLow(0L, -1L)
    } else if (width <= 64) {
      val lowBits = (1L << width) - 1
      fromHighAndLow(0L, lowBits)
    } else {
      val highBits = (1L << (width - 64)) - 1
      fromHighAndLow(highBits, -1L)
    }
  def fromLong(value: Long): Hash                      = Hash(0, value)
  def fromHighAndLow(high: Long, low: Long): Hash      = Hash(high, low)
  def setBit(bit: Int): Hash                           =
    if (bit >= 64)
      Hash(
        high = 1L << bit - 64,
        low = 0
      )
    else
      Hash(
        high = 0,
        low = 1L << bit
      )
}
