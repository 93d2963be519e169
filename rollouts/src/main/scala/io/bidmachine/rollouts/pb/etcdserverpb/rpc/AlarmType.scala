/*
 * Models the protobuf AlarmType enum as a sealed hierarchy: three recognized case objects map to
 * the wire integers 0, 1 and 2, and an Unrecognized wrapper keeps any other integer. Decoding goes
 * through fromValue, while asRecognized and the isX predicates let callers branch without matching
 * on Unrecognized.
 */
package io.bidmachine.rollouts.pb.etcdserverpb.rpc

sealed abstract class AlarmType(val value: _root_.scala.Int) extends _root_.scalapb.GeneratedEnum with Product with Serializable {
  type EnumType = AlarmType

  def isNone: _root_.scala.Boolean = false

  def isNospace: _root_.scala.Boolean = false

  def isCorrupt: _root_.scala.Boolean = false

  def companion: _root_.scalapb.GeneratedEnumCompanion[AlarmType] = AlarmType

  /**
   * Unrecognized instances return None; all other instances are one of the Recognized case
   * objects, so the cast holds. For example, Unrecognized(7) gives None and NOSPACE gives
   * Some(NOSPACE).
   */
  final def asRecognized: _root_.scala.Option[AlarmType.Recognized] = if (isUnrecognized) _root_.scala.None else _root_.scala.Some(this.asInstanceOf[AlarmType.Recognized])
}

object AlarmType extends _root_.scalapb.GeneratedEnumCompanion[AlarmType] {
  implicit def enumCompanion: _root_.scalapb.GeneratedEnumCompanion[AlarmType] = this

  sealed trait Recognized extends AlarmType

  @SerialVersionUID(0L)
  case object NONE extends AlarmType(0) with AlarmType.Recognized {
    val index = 0
    val name = "NONE"
    override def isNone: _root_.scala.Boolean = true
  }
  
  @SerialVersionUID(0L)
  case object NOSPACE extends AlarmType(1) with AlarmType.Recognized {
    val index = 1
    val name = "NOSPACE"
    override def isNospace: _root_.scala.Boolean = true
  }
  
  @SerialVersionUID(0L)
  case object CORRUPT extends AlarmType(2) with AlarmType.Recognized {
    val index = 2
    val name = "CORRUPT"
    override def isCorrupt: _root_.scala.Boolean = true
  }
  
  @SerialVersionUID(0L)
  final case class Unrecognized(unrecognizedValue: _root_.scala.Int) extends AlarmType(unrecognizedValue) with _root_.scalapb.UnrecognizedEnum

  /**
   * Lists only the recognized members, in wire order, so Unrecognized never appears here.
   */
  lazy val values: scala.collection.immutable.Seq[Recognized] = scala.collection.immutable.Seq(NONE, NOSPACE, CORRUPT)
  def fromValue(__value: _root_.scala.Int): AlarmType = __value match {
    case 0 => NONE
    case 1 => NOSPACE
    case 2 => CORRUPT
    // Any other integer, such as 5 or -1, is kept rather than rejected, so it can be encoded again
    // unchanged.
    case __other => Unrecognized(__other)
  }

  /**
   * Both descriptors take the enum at index 0 of RpcProto, so this mapping depends on AlarmType
   * being declared first there.
   */
  def javaDescriptor: _root_.com.google.protobuf.Descriptors.EnumDescriptor = RpcProto.javaDescriptor.getEnumTypes().get(0)

  def scalaDescriptor: _root_.scalapb.descriptors.EnumDescriptor = RpcProto.scalaDescriptor.enums(0)
  
}
