package io.bidmachine.rollouts

import eu.timepit.refined.types.string.NonEmptyString
import io.bidmachine.rollouts.targeting.validation.{AttrInfo, AttrInfoProvider}
import io.estatico.newtype.macros.newtype

/**
 * Each wrapper below is a newtype, so at runtime it is the plain String, Double or Long it wraps,
 * and `.value` and string interpolation give the same text.
 */
package object model {

  /**
   * Rejects only the empty string, like the other NonEmptyString wrappers.
   */
  private def nonEmpty[A](s: String)(f: String => A): Either[String, A] =
    NonEmptyString.from(s).map(v => f(v.value))

  /**
   * The value that samplings are derived from for experiments and allocations.
   */
  type EntityId = String

  @newtype case class AttributeId(value: String)
  object AttributeId {
    def from(s: String): Either[String, AttributeId] = nonEmpty(s)(AttributeId(_))
  }

  @newtype case class AudienceId(value: String)

  @newtype case class EnvironmentId(value: String)
  object EnvironmentId {
    def from(s: String): Either[String, EnvironmentId] = nonEmpty(s)(EnvironmentId(_))
    implicit val ordering: Ordering[EnvironmentId] = Ordering.by(_.value)
  }

  @newtype case class EnvironmentName(value: String)
  object EnvironmentName {
    def from(s: String): Either[String, EnvironmentName] = nonEmpty(s)(EnvironmentName(_))
  }

  @newtype case class FeatureId(value: String)
  object FeatureId {
    def from(s: String): Either[String, FeatureId] = nonEmpty(s)(FeatureId(_))
  }

  @newtype case class FeatureName(value: String)
  object FeatureName {
    def from(s: String): Either[String, FeatureName] = nonEmpty(s)(FeatureName(_))
  }

  @newtype case class FeatureDescription(value: String)

  @newtype case class NamespaceId(value: String)
  object NamespaceId {
    def from(s: String): Either[String, NamespaceId] = nonEmpty(s)(NamespaceId(_))
    /**
     * Word characters and hyphens only: the namespace service lists namespaces by that key mask.
     */
    def safeApply(s: String): Either[String, NamespaceId] =
      Either.cond(s.matches("[\\w-]+"), NamespaceId(s), s"Namespace id $s must match [\\w-]+")
  }

  @newtype case class NamespaceName(value: String)
  object NamespaceName {
    def from(s: String): Either[String, NamespaceName] = nonEmpty(s)(NamespaceName(_))
  }

  @newtype case class ScopeId(value: String)
  object ScopeId {
    def from(s: String): Either[String, ScopeId] = nonEmpty(s)(ScopeId(_))
  }

  @newtype case class ScopeName(value: String)
  object ScopeName {
    def from(s: String): Either[String, ScopeName] = nonEmpty(s)(ScopeName(_))
  }

  @newtype case class TagName(value: String)
  object TagName {
    def from(s: String): Either[String, TagName] = nonEmpty(s)(TagName(_))
  }

  @newtype case class VariableId(value: String)

  @newtype case class VariantId(value: String)
  object VariantId {
    def from(s: String): Either[String, VariantId] = nonEmpty(s)(VariantId(_))
  }

  @newtype case class VariantName(value: String)
  object VariantName {
    def from(s: String): Either[String, VariantName] = nonEmpty(s)(VariantName(_))
  }

  @newtype case class ExperimentId(value: EntityId)
  @newtype case class ExplicitExperimentId(value: EntityId)
  @newtype case class ExperimentName(value: String)
  @newtype case class AllocationLabel(value: EntityId)

  /**
   * Traffic share in percent, from 0 to 100.
   */
  @newtype case class Percent(value: Double) {
    def double: Double = value
  }
  object Percent {
    def from(d: Double): Either[String, Percent] =
      Either.cond(d >= 0.0 && d <= 100.0, Percent(d), s"Percent must be in [0, 100], but got $d")
    def unsafe(d: Double): Percent = Percent(d)
  }

  @newtype case class Version(value: Long) {
    def increment: Version = Version(value + 1)
  }
  object Version {
    val Initial: Version = Version(1L)
  }

  /**
   * Priority follows the order of the attributes, so the first attribute goes to the root of a
   * matching tree. Absent allowed values allow any value.
   */
  def attrInfoProvider(attributes: Seq[Attribute]): AttrInfoProvider =
    attributes.zipWithIndex.map { case (a, i) => a.attr -> AttrInfo(a.tpe, a.allowedValues.getOrElse(Set.empty), i) }.toMap.get

  def attributeTyper(attributes: List[Attribute]): AttrInfoProvider = attrInfoProvider(attributes)
}
