/*
 * Builds jsoniter-scala codecs for types carried in JSON as a string, long or double: decoding
 * reads the primitive and validates it with a constructor returning Either, and encoding writes
 * what a deconstructor returns.
 */
package io.bidmachine.rollouts.model.json

import cats.syntax.either._
import com.github.plokhotnyuk.jsoniter_scala.core.{JsonReader, JsonValueCodec, JsonWriter}

object BaseJsoniterCodecs {

  /**
   * decons defaults to toString, so a type can rely on the default only if its toString yields
   * text that cons accepts.
   */
  def deriveFromStringCodec[A](cons: String => Either[String, A], decons: A => String = (a: A) => a.toString): JsonValueCodec[A] =
    new JsonValueCodec[A] {
      // A Left message from cons goes to in.decodeError, so jsoniter reports it as a parse failure
      // at the reader's position instead of returning a value.
      override def decodeValue(in: JsonReader, default: A): A               = cons(in.readString("")).valueOr(msg => in.decodeError(msg))
      override def encodeValue(x: A, out: JsonWriter): Unit                 = out.writeVal(decons(x))
      override val nullValue: A                                             = null.asInstanceOf[A]
    }

  def deriveFromLongCodec[A](cons: Long => Either[String, A], decons: A => Long): JsonValueCodec[A] =
    new JsonValueCodec[A] {
      override def decodeValue(in: JsonReader, default: A): A               = cons(in.readLong()).valueOr(msg => in.decodeError(msg))
      override def encodeValue(x: A, out: JsonWriter): Unit                 = out.writeVal(decons(x))
      override val nullValue: A                                             = null.asInstanceOf[A]
    }

  def deriveFromDoubleCodec[A](cons: Double => Either[String, A], decons: A => Double): JsonValueCodec[A] =
    new JsonValueCodec[A] {
      override def decodeValue(in: JsonReader, default: A): A               = cons(in.readDouble()).valueOr(msg => in.decodeError(msg))
      override def encodeValue(x: A, out: JsonWriter): Unit                 = out.writeVal(decons(x))
      override val nullValue: A                                             = null.asInstanceOf[A]
    }

}
