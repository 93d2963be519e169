package io.bidmachine.rollouts.targeting.parser

import fastparse._
import fastparse.NoWhitespace._
import io.bidmachine.rollouts.targeting.ast.Attr
import io.bidmachine.rollouts.targeting.ast.Value._

/**
 * Tokens of the rule language, in the forms that the printer in the targeting package object
 * writes them. None of them consumes a newline: expr handles line structure itself.
 */
object lex {

  private def wordChar[X: P]: P[Unit] = P(CharIn("a-zA-Z0-9_"))

  private def digits[X: P]: P[Unit] = P(CharsWhileIn("0-9"))

  def attr[X: P]: P[Attr] = P((CharIn("a-zA-Z_") ~ CharsWhileIn("a-zA-Z0-9_.", 0)).!).map(Attr)

  // Whole words only, so "in" does not match the start of "instance".
  def kw[X: P](s: String): P[Unit] = P(s ~ !wordChar)

  def none[X: P]: P[NoneValue.type] = P(kw("None")).map(_ => NoneValue)

  def string[X: P]: P[StringValue] = P("\"" ~ CharsWhile(_ != '"', 0).! ~ "\"").map(StringValue)

  def boolean[X: P]: P[BoolValue] = P(kw("true").map(_ => BoolValue.True) | kw("false").map(_ => BoolValue.False))

  // Double.toString forms: an optional sign, a fraction and an exponent, e.g. -1.5 or 1.0E10.
  def numeric[X: P]: P[NumericValue] =
    P((CharIn("+\\-").? ~ digits ~ ("." ~ digits).? ~ (CharIn("eE") ~ CharIn("+\\-").? ~ digits).?).!)
      .map(s => NumericValue(s.toDouble))
}
