/*
 * Defines seven distinct domain types, each wrapping a refined non-empty string and each with the
 * same two constructors. Callers parse raw input with from, which returns Left with the
 * refinement's message when the input is empty, or use unsafe, which throws in that case.
 */
package io.bidmachine.rollouts.experiment

import _root_.eu.timepit.refined.types.string.NonEmptyString
import io.estatico.newtype.macros.newtype

package object domain {

  /**
   * The newtype macro erases to the wrapped NonEmptyString at runtime, yet the compiler keeps
   * these types from being mixed up.
   */
  @newtype case class ExperimentName(value: NonEmptyString)
  object ExperimentName {
    /**
     * Only emptiness is checked, so a whitespace-only string such as " " is accepted.
     */
    def from(s: String): Either[String, ExperimentName] =
      NonEmptyString.from(s).map(ExperimentName(_))
    /**
     * Throws IllegalArgumentException with from's Left message; a Right value is returned
     * unchanged through identity.
     */
    def unsafe(s: String): ExperimentName =
      from(s).fold(e => throw new IllegalArgumentException(e), identity)
  }

  @newtype case class Owner(value: NonEmptyString)
  object Owner {
    def from(s: String): Either[String, Owner] =
      NonEmptyString.from(s).map(Owner(_))
    def unsafe(s: String): Owner =
      from(s).fold(e => throw new IllegalArgumentException(e), identity)
  }

  @newtype case class Hypothesis(value: NonEmptyString)
  object Hypothesis {
    def from(s: String): Either[String, Hypothesis] =
      NonEmptyString.from(s).map(Hypothesis(_))
    def unsafe(s: String): Hypothesis =
      from(s).fold(e => throw new IllegalArgumentException(e), identity)
  }

  @newtype case class VariantReason(value: NonEmptyString)
  object VariantReason {
    def from(s: String): Either[String, VariantReason] =
      NonEmptyString.from(s).map(VariantReason(_))
    def unsafe(s: String): VariantReason =
      from(s).fold(e => throw new IllegalArgumentException(e), identity)
  }

  @newtype case class TargetReason(value: NonEmptyString)
  object TargetReason {
    def from(s: String): Either[String, TargetReason] =
      NonEmptyString.from(s).map(TargetReason(_))
    def unsafe(s: String): TargetReason =
      from(s).fold(e => throw new IllegalArgumentException(e), identity)
  }

  /**
   * Resource text is checked only for non-emptiness; no format is enforced here.
   */
  @newtype case class Resource(value: NonEmptyString)
  object Resource {
    def from(s: String): Either[String, Resource] =
      NonEmptyString.from(s).map(Resource(_))
    def unsafe(s: String): Resource =
      from(s).fold(e => throw new IllegalArgumentException(e), identity)
  }

  @newtype case class Analysis(value: NonEmptyString)
  object Analysis {
    def from(s: String): Either[String, Analysis] =
      NonEmptyString.from(s).map(Analysis(_))
    def unsafe(s: String): Analysis =
      from(s).fold(e => throw new IllegalArgumentException(e), identity)
  }
}
