/*
 * Turns attribute values and targeting rules into fixed-width bit hashes that share one field
 * layout. Each attribute has a field hasher that maps a value and an operator to a bit pattern of
 * its own width. The pattern is a cut hash code, a run of numeric interval bins, or a
 * fixed-popcount code per allowed variant. HashBuilder places these patterns at increasing offsets
 * in hasher order; the sample overload always uses Eq, while the rules overload uses each rule's
 * operator. HashBuilder.from builds hashers from index attribute settings, keeps them only while
 * they fit in Hash.maxWidth, and logs the layout.
 */
package io.bidmachine.rollouts.sdk.bloom

import com.typesafe.scalalogging.StrictLogging
import io.bidmachine.rollouts.model.Attribute
import io.bidmachine.rollouts.sdk.IndexAttr
import io.bidmachine.rollouts.targeting.ast.*
import io.bidmachine.rollouts.targeting.ast.Value.*
import io.bidmachine.rollouts.targeting.matching.Hash

import scala.annotation.tailrec

/**
 * A hasher that cannot narrow a value or operator falls back to all width bits set.
 */
trait FieldHasher {
  def width: Int
  def hash(value: Option[Value], op: Op): Hash
}

object FieldHasher {

  case class SimpleHasher(override val width: Int) extends FieldHasher {

    override def hash(value: Option[Value], op: Op): Hash =
      (value, op) match {
        case (Some(value: StringValue), Op.Eq) => hashValue(value)
        case (Some(value: BoolValue),   Op.Eq) => hashValue(value)
        case (Some(value: NumericValue),Op.Eq) => hashValue(value)
        case (Some(value: ArrayValue),  Op.In) => hashValue(value)
        case (Some(value: ArrayValue),  Op.Eq) => hashValue(value)
        // None, other operators, and mismatched pairs such as Gt on a string all narrow nothing
        // and set every bit.
        case _ => Hash.allBitsSet(width)
      }

    private def hashValue(value: Value): Hash =
      (value match {
        case StringValue(value)   => Hash.fromLong(value.hashCode)
        // Each element is hashed and cut on its own, then ORed, so ["a","b"] sets the union of
        // both elements' bits.
        case ArrayValue(value)    => value.map(hashValue).foldLeft(Hash.zero)(_ | _)
        case NumericValue(value)  => Hash.fromLong(value.toLong)
        case BoolValue(true)      => Hash.fromLong(1L)
        case BoolValue(false)     => Hash.fromLong(2L)
        case NoneValue            => Hash.allBitsSet(width)
      }).cut(width)

  }

  case class IntervalHasher(min: Double, max: Double, override val width: Int) extends FieldHasher {

    private val eps: Double = 1e-9
    /**
     * Bin size; for min 0, max 100 and width 10 the step is 10.
     */
    private def step: Double = (max - min) / width

    override def hash(value: Option[Value], op: Op): Hash =
      value match {
        case Some(NumericValue(v)) =>
          // Values out of range count as min or max, so they fall in the first or the last bin.
          val n   = math.min(math.max(v, min), max)
          val raw = (n - min) / step
          val eqBin = {
            // eps moves a boundary value such as 30, whose division may give 2.9999999999, into
            // bin 3. The cap sends v == max, where raw equals width, into the last bin.
            val cand = math.floor(raw + eps).toInt
            if (cand >= width) width - 1 else cand
          }
          op match {
            // One bit per bin, e.g. 35 with step 10 sets bit 3.
            case Op.Eq  => Hash.fromLong(1L << eqBin)
            // Larger values can sit in the value's own bin, so it is kept along with every bin above
            // up to the width, which cut keeps.
            case Op.Gt | Op.GtE =>
              // For eqBin 3, -1L << 3 sets bit 3 and every higher bit.
              Hash.fromLong(-1L << eqBin).cut(width)
            case Op.Lt  =>
              // Example with step 10 and v 9.95: eqBin is 0, upper is 10 and the gap 0.05 is under
              // 0.1, so thresh is 1 and bits 0 and 1 are set.
              val upper = if (eqBin < width - 1) min + (eqBin + 1) * step else max
              // A value within step/100 of bin 0's upper edge also keeps bin 1.
              val thresh = if (eqBin == 0 && (upper - n) < step/100) 1 else eqBin
              // Smaller values can sit in the value's own bin, so it is kept along with every bin below.
              Hash.allBitsSet(thresh + 1)
            // LtE keeps the same bins as Lt.
            case Op.LtE =>
              val upper = if (eqBin < width - 1) min + (eqBin + 1) * step else max
              val thresh = if (eqBin == 0 && (upper - n) < step/100) 1 else eqBin
              Hash.allBitsSet(thresh + 1)
            case _      => Hash.allBitsSet(width)
          }

        // Non-numeric values set every bit.
        case _ =>
          Hash.allBitsSet(width)
      }

  }

  case class VariantsHasher(allowedValues: Set[Value]) extends FieldHasher {

    /**
     * valueCount and width must stay declared before valueToHash, since vals initialize in order
     * and a later width would still read 0 there.
     */
    private val valueCount = allowedValues.size

    val width: Int = {
      def findMinBits(bits: Int): Int =
        if (combinations(bits, bits / 2) >= valueCount) bits
        else findMinBits(bits + 1)
      // 10 values start at ceil(log2 10) = 4; C(4,2) = 6 is too few, C(5,2) = 10 fits, so width is
      // 5. Booleans give C(1,0) = 1 then C(2,1) = 2, width 2.
      findMinBits(math.max(1, math.ceil(math.log(valueCount) / math.log(2)).toInt))
    }

    private def combinations(n: Int, k: Int): Long =
      if (k < 0 || k > n) 0
      else if (k == 0 || k == n) 1
      else {
        @tailrec def loop(i: Int, acc: Long): Long =
          if (i > k) acc
          else loop(i + 1, acc * (n - i + 1) / i)
        loop(1, 1L)
      }

    override def hash(value: Option[Value], op: Op): Hash =
      (value, op) match {
        case (Some(value), Op.Eq) => valueToHash.getOrElse(value, Hash.allBitsSet(width))
        // An unknown element contributes all bits. An ArrayValue with Eq is caught above and
        // looked up as a whole.
        case (Some(ArrayValue(arr)), Op.In) => arr.map(v => valueToHash.getOrElse(v, Hash.allBitsSet(width))).foldLeft(Hash.zero)(_ | _)
        case _ => Hash.allBitsSet(width)
      }

    private def generateBitsets(bits: Int): Iterator[Hash] = {
      def generate(pos: Int, remaining: Int, current: Long): Iterator[Hash] =
        if (remaining == 0) Iterator(Hash.fromLong(current))
        else if (pos > bits - remaining) Iterator.empty
        else
          // The bit at pos is set first, so bits 2 yields 0b01 then 0b10. The pos check drops
          // branches that can no longer place every remaining one.
          generate(pos + 1, remaining - 1, current | (1L << pos)) ++
          generate(pos + 1, remaining, current)
      // We use half-filled bitsets to have approximately the same number of 0s and 1s.
      val halfBits = bits / 2
      generate(0, halfBits, 0L)
    }

    private val valueToHash: Map[Value, Hash] = {
      val bitsets = generateBitsets(width)
      // Every code has exactly bits/2 ones, so no code's bits lie inside another's. width
      // guarantees enough codes for a distinct one per value, assigned in the Set's iteration
      // order.
      allowedValues.zip(bitsets.toVector).toMap
    }

  }
}

/**
 * HashBuilder maps attribute values to hashes, one field hasher per attribute.
 */
case class HashBuilder(fieldHashers: (Attr, FieldHasher)*) {

  /** Sum of field hasher widths, capped by Hash.maxWidth */
  val width: Int =
    math.min(fieldHashers.map(_._2.width).sum, Hash.maxWidth)

  val fieldsMap: Map[Attr, FieldHasher] =
    // toMap keeps the last hasher of a repeated Attr, while both buildHash folds use every entry.
    fieldHashers.toMap

  def buildHash(sample: Attr => Option[Value]): Hash =
    // Offsets accumulate in hasher order: widths 2, 5 and 10 sit at 0, 2 and 7, and both overloads
    // walk the same order.
    fieldHashers.foldLeft(0 -> Hash.zero) { case ((offset, acc), (attr, hasher)) =>
      val hash = hasher.hash(sample(attr), Op.Eq)
      val hashExpanded = acc.combine(hash, offset, hasher.width)
      (offset + hasher.width, hashExpanded)
    }._2

  /**
   * Constructs a hash value based on the list of `rules`.
   * Fields without a matching rule get all their bits set.
   */
  def buildHash(rules: List[Rule]): Hash =
    fieldHashers.foldLeft(0 -> Hash.zero) { case ((offset, acc), (attr, hasher)) =>
      // Only the first rule naming the attribute is used.
      val hash = rules.find(_.attr == attr)
        .map(rule => hasher.hash(Some(rule.value), rule.op))
        .getOrElse(Hash.allBitsSet(hasher.width))
      val hashExpanded = acc.combine(hash, offset, hasher.width)
      (offset + hasher.width, hashExpanded)
    }._2
}

object HashBuilder extends StrictLogging {

  private val bools: Set[Value] = Set(Value.BoolValue.True, Value.BoolValue.False)

  def from(attributes: Seq[Attribute], indexAttributes: Seq[IndexAttr] = Seq.empty): HashBuilder = {
    import io.bidmachine.rollouts.model.*

    @tailrec def fit(in: Seq[(Attr, FieldHasher)], widthLeft: Int, acc: Seq[(Attr, FieldHasher)] = Vector.empty): Seq[(Attr, FieldHasher)] =
      in.headOption match {
        // Only a prefix is kept: with 3 bits left and widths 5 then 1, neither is taken.
        case Some(h) if h._2.width <= widthLeft =>
          fit(in.tail, widthLeft - h._2.width, acc :+ h)
        case _ => acc
      }

    def toHasher(field: IndexAttr, attributes: Seq[Attribute]): Option[(Attr, FieldHasher)] =
      field match {
        case IndexAttr.Simple(attributeId, width) =>
          Some(Attr(attributeId) -> FieldHasher.SimpleHasher(width))
        case IndexAttr.Bool(attributeId) =>
          Some(Attr(attributeId) -> FieldHasher.VariantsHasher(bools))
        case IndexAttr.Variants(attributeId) =>
          // A missing attribute or absent allowedValues gives None, which flatMap drops; the key
          // is the found attribute's attr.
          attributes.find(_.id.value == attributeId)
            .flatMap {a =>
              a.allowedValues
                .map(set => a.attr -> FieldHasher.VariantsHasher(set))
            }
        case IndexAttr.Interval(attributeId, min, max, width) =>
          Some(Attr(attributeId) -> FieldHasher.IntervalHasher(min, max, width))
      }

    val hashers: Seq[(Attr, FieldHasher)] = fit(
      indexAttributes.flatMap(toHasher(_, attributes)),
      Hash.maxWidth
    )

    logger.info(
      "Using [{}] hashers of total width [{}]: [{}]",
      hashers.size,
      hashers.map(_._2.width).sum,
      hashers.map { case (a, f) => s"${a.id}:${f.width}" }.mkString(", ")
    )
    // fit already limited the total, so the width cap in the class is not reached here.
    apply(hashers: _*)
  }
}
