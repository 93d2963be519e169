/*
 * Defines a protobuf message that holds an event type (PUT or DELETE), an optional current
 * key/value entry and an optional previous entry, along with its enum, binary encoding and
 * decoding, and descriptor-based reflection. Encoding runs through serializedSize, which caches
 * the byte count, and then writeTo, which writes fields in number order and uses each nested
 * entry's serializedSize for its length prefix. Decoding goes through the companion's parseFrom
 * for binary input, or messageReads for the PMessage form. Instances are immutable: the with/clear
 * methods and the lenses return modified copies.
 */
package io.bidmachine.rollouts.pb.mvccpb.kv

/** @param kv
  *   key/value entry
  */
@SerialVersionUID(0L)
final case class Event(
    `type`: io.bidmachine.rollouts.pb.mvccpb.kv.Event.EventType = io.bidmachine.rollouts.pb.mvccpb.kv.Event.EventType.PUT,
    kv: _root_.scala.Option[io.bidmachine.rollouts.pb.mvccpb.kv.KeyValue] = _root_.scala.None,
    prevKv: _root_.scala.Option[io.bidmachine.rollouts.pb.mvccpb.kv.KeyValue] = _root_.scala.None,
    unknownFields: _root_.scalapb.UnknownFieldSet = _root_.scalapb.UnknownFieldSet.empty
    ) extends scalapb.GeneratedMessage with scalapb.lenses.Updatable[Event] {
    /**
     * Zero here means "not yet computed". A message with every field at its default encodes to
     * zero bytes, so its size is recomputed on each call. Being transient, the cache starts at
     * zero again after Java deserialization.
     */
    @transient
    private[this] var __serializedSizeCachedValue: _root_.scala.Int = 0
    private[this] def __computeSerializedValue(): _root_.scala.Int = {
      var __size = 0
      
      {
        // Under proto3 rules the enum's default number 0 (PUT) is left off the wire, so a PUT
        // event adds nothing here. computeEnumSize counts the tag as well as the varint.
        val __value = `type`.value
        if (__value != 0) {
          __size += _root_.com.google.protobuf.CodedOutputStream.computeEnumSize(1, __value)
        }
      }
      if (kv.isDefined) {
        val __value = kv.get
        // The leading 1 is the one-byte tag for field 2, length-delimited. For example, a 10-byte
        // entry costs 1 + 1 (length varint) + 10 = 12 bytes.
        __size += 1 + _root_.com.google.protobuf.CodedOutputStream.computeUInt32SizeNoTag(__value.serializedSize) + __value.serializedSize
      }
      if (prevKv.isDefined) {
        val __value = prevKv.get
        __size += 1 + _root_.com.google.protobuf.CodedOutputStream.computeUInt32SizeNoTag(__value.serializedSize) + __value.serializedSize
      }
      // Unknown fields kept from parsing are counted, so they survive a round trip.
      __size += unknownFields.serializedSize
      __size
    }
    /**
     * writeTo and the length prefixes of enclosing messages rely on this value, so it must match
     * exactly what writeTo emits.
     */
    override def serializedSize: _root_.scala.Int = {
      var __size = __serializedSizeCachedValue
      if (__size == 0) {
        __size = __computeSerializedValue()
        __serializedSizeCachedValue = __size
      }
      __size
    }
    /**
     * Fields are written in ascending number order, with unknown fields last. The conditions here
     * must mirror those in __computeSerializedValue.
     */
    def writeTo(`_output__`: _root_.com.google.protobuf.CodedOutputStream): _root_.scala.Unit = {
      {
        val __v = `type`.value
        if (__v != 0) {
          _output__.writeEnum(1, __v)
        }
      };
      kv.foreach { __v =>
        val __m = __v
        // Tag (2, 2) means field 2 with wire type 2 (length-delimited). The length prefix comes
        // before the body so that a reader can bound the nested parse.
        _output__.writeTag(2, 2)
        _output__.writeUInt32NoTag(__m.serializedSize)
        __m.writeTo(_output__)
      };
      prevKv.foreach { __v =>
        val __m = __v
        _output__.writeTag(3, 2)
        _output__.writeUInt32NoTag(__m.serializedSize)
        __m.writeTo(_output__)
      };
      unknownFields.writeTo(_output__)
    }
    def withType(__v: io.bidmachine.rollouts.pb.mvccpb.kv.Event.EventType): Event = copy(`type` = __v)
    /**
     * When no entry is set, this returns KeyValue's default instance rather than None, so callers
     * cannot tell "absent" from "empty" through this accessor.
     */
    def getKv: io.bidmachine.rollouts.pb.mvccpb.kv.KeyValue = kv.getOrElse(io.bidmachine.rollouts.pb.mvccpb.kv.KeyValue.defaultInstance)
    def clearKv: Event = copy(kv = _root_.scala.None)
    /**
     * Option(__v) turns a null argument into None, so passing null has the same effect as clearKv.
     */
    def withKv(__v: io.bidmachine.rollouts.pb.mvccpb.kv.KeyValue): Event = copy(kv = Option(__v))
    def getPrevKv: io.bidmachine.rollouts.pb.mvccpb.kv.KeyValue = prevKv.getOrElse(io.bidmachine.rollouts.pb.mvccpb.kv.KeyValue.defaultInstance)
    def clearPrevKv: Event = copy(prevKv = _root_.scala.None)
    def withPrevKv(__v: io.bidmachine.rollouts.pb.mvccpb.kv.KeyValue): Event = copy(prevKv = Option(__v))
    def withUnknownFields(__v: _root_.scalapb.UnknownFieldSet) = copy(unknownFields = __v)
    def discardUnknownFields = copy(unknownFields = _root_.scalapb.UnknownFieldSet.empty)
    /**
     * Returns null for a PUT type or an absent entry, in line with proto3 presence. Any number
     * other than 1, 2 or 3 throws a MatchError.
     */
    def getFieldByNumber(__fieldNumber: _root_.scala.Int): _root_.scala.Any = {
      (__fieldNumber: @_root_.scala.unchecked) match {
        case 1 => {
          val __t = `type`.javaValueDescriptor
          if (__t.getNumber() != 0) __t else null
        }
        case 2 => kv.orNull
        case 3 => prevKv.orNull
      }
    }
    def getField(__field: _root_.scalapb.descriptors.FieldDescriptor): _root_.scalapb.descriptors.PValue = {
      // Rejects descriptors that belong to some other message type, so a field with a matching
      // number from another message cannot be read by mistake.
      _root_.scala.Predef.require(__field.containingMessage eq companion.scalaDescriptor)
      (__field.number: @_root_.scala.unchecked) match {
        case 1 => _root_.scalapb.descriptors.PEnum(`type`.scalaValueDescriptor)
        // An absent entry is reported as PEmpty instead of a default message.
        case 2 => kv.map(_.toPMessage).getOrElse(_root_.scalapb.descriptors.PEmpty)
        case 3 => prevKv.map(_.toPMessage).getOrElse(_root_.scalapb.descriptors.PEmpty)
      }
    }
    def toProtoString: _root_.scala.Predef.String = _root_.scalapb.TextFormat.printToUnicodeString(this)
    def companion: io.bidmachine.rollouts.pb.mvccpb.kv.Event.type = io.bidmachine.rollouts.pb.mvccpb.kv.Event
}

object Event extends scalapb.GeneratedMessageCompanion[io.bidmachine.rollouts.pb.mvccpb.kv.Event] {
  implicit def messageCompanion: scalapb.GeneratedMessageCompanion[io.bidmachine.rollouts.pb.mvccpb.kv.Event] = this
  /**
   * Reads tags until 0, which marks the end of the input. Fields may come in any order, and any
   * field may repeat.
   */
  def parseFrom(`_input__`: _root_.com.google.protobuf.CodedInputStream): io.bidmachine.rollouts.pb.mvccpb.kv.Event = {
    var __type: io.bidmachine.rollouts.pb.mvccpb.kv.Event.EventType = io.bidmachine.rollouts.pb.mvccpb.kv.Event.EventType.PUT
    var __kv: _root_.scala.Option[io.bidmachine.rollouts.pb.mvccpb.kv.KeyValue] = _root_.scala.None
    var __prevKv: _root_.scala.Option[io.bidmachine.rollouts.pb.mvccpb.kv.KeyValue] = _root_.scala.None
    var `_unknownFields__`: _root_.scalapb.UnknownFieldSet.Builder = null
    var _done__ = false
    while (!_done__) {
      val _tag__ = _input__.readTag()
      _tag__ match {
        case 0 => _done__ = true
        // Tag 8 is field 1 as a varint. If the field repeats, the last value wins, and unknown
        // numbers become Unrecognized.
        case 8 =>
          __type = io.bidmachine.rollouts.pb.mvccpb.kv.Event.EventType.fromValue(_input__.readEnum())
        // Tag 18 is field 2, length-delimited. When the field appears again, the fold merges the
        // new bytes into the entry already read rather than replacing it.
        case 18 =>
          __kv = Option(__kv.fold(_root_.scalapb.LiteParser.readMessage[io.bidmachine.rollouts.pb.mvccpb.kv.KeyValue](_input__))(_root_.scalapb.LiteParser.readMessage(_input__, _)))
        // Tag 26 is field 3, handled with the same merge rule as field 2.
        case 26 =>
          __prevKv = Option(__prevKv.fold(_root_.scalapb.LiteParser.readMessage[io.bidmachine.rollouts.pb.mvccpb.kv.KeyValue](_input__))(_root_.scalapb.LiteParser.readMessage(_input__, _)))
        case tag =>
          // The builder is created only when an unknown tag appears, so messages that have none
          // share UnknownFieldSet.empty.
          if (`_unknownFields__` == null) {
            `_unknownFields__` = new _root_.scalapb.UnknownFieldSet.Builder()
          }
          `_unknownFields__`.parseField(tag, _input__)
      }
    }
    io.bidmachine.rollouts.pb.mvccpb.kv.Event(
        `type` = __type,
        kv = __kv,
        prevKv = __prevKv,
        unknownFields = if (`_unknownFields__` == null) _root_.scalapb.UnknownFieldSet.empty else `_unknownFields__`.result()
    )
  }
  /**
   * Builds an Event from a PMessage map. A missing type falls back to PUT, missing entries become
   * None, and any other PValue throws.
   */
  implicit def messageReads: _root_.scalapb.descriptors.Reads[io.bidmachine.rollouts.pb.mvccpb.kv.Event] = _root_.scalapb.descriptors.Reads{
    case _root_.scalapb.descriptors.PMessage(__fieldsMap) =>
      _root_.scala.Predef.require(__fieldsMap.keys.forall(_.containingMessage eq scalaDescriptor), "FieldDescriptor does not match message type.")
      io.bidmachine.rollouts.pb.mvccpb.kv.Event(
        `type` = io.bidmachine.rollouts.pb.mvccpb.kv.Event.EventType.fromValue(__fieldsMap.get(scalaDescriptor.findFieldByNumber(1).get).map(_.as[_root_.scalapb.descriptors.EnumValueDescriptor]).getOrElse(io.bidmachine.rollouts.pb.mvccpb.kv.Event.EventType.PUT.scalaValueDescriptor).number),
        kv = __fieldsMap.get(scalaDescriptor.findFieldByNumber(2).get).flatMap(_.as[_root_.scala.Option[io.bidmachine.rollouts.pb.mvccpb.kv.KeyValue]]),
        prevKv = __fieldsMap.get(scalaDescriptor.findFieldByNumber(3).get).flatMap(_.as[_root_.scala.Option[io.bidmachine.rollouts.pb.mvccpb.kv.KeyValue]])
      )
    case _ => throw new RuntimeException("Expected PMessage")
  }
  /**
   * Index 1 picks the second message type declared in KvProto. Both descriptor methods must stay
   * in step with that declaration order.
   */
  def javaDescriptor: _root_.com.google.protobuf.Descriptors.Descriptor = KvProto.javaDescriptor.getMessageTypes().get(1)
  def scalaDescriptor: _root_.scalapb.descriptors.Descriptor = KvProto.scalaDescriptor.messages(1)
  /**
   * Both message fields hold KeyValue. Any other number, including 1, throws a MatchError.
   */
  def messageCompanionForFieldNumber(__number: _root_.scala.Int): _root_.scalapb.GeneratedMessageCompanion[_] = {
    var __out: _root_.scalapb.GeneratedMessageCompanion[_] = null
    (__number: @_root_.scala.unchecked) match {
      case 2 => __out = io.bidmachine.rollouts.pb.mvccpb.kv.KeyValue
      case 3 => __out = io.bidmachine.rollouts.pb.mvccpb.kv.KeyValue
    }
    __out
  }
  lazy val nestedMessagesCompanions: Seq[_root_.scalapb.GeneratedMessageCompanion[_ <: _root_.scalapb.GeneratedMessage]] = Seq.empty
  def enumCompanionForFieldNumber(__fieldNumber: _root_.scala.Int): _root_.scalapb.GeneratedEnumCompanion[_] = {
    (__fieldNumber: @_root_.scala.unchecked) match {
      case 1 => io.bidmachine.rollouts.pb.mvccpb.kv.Event.EventType
    }
  }
  /**
   * Equal to Event() with every field at its default, so it encodes to zero bytes.
   */
  lazy val defaultInstance = io.bidmachine.rollouts.pb.mvccpb.kv.Event(
    `type` = io.bidmachine.rollouts.pb.mvccpb.kv.Event.EventType.PUT,
    kv = _root_.scala.None,
    prevKv = _root_.scala.None
  )
  /**
   * value is the number written on the wire. The isPut and isDelete flags are false here and
   * overridden only by the matching case object.
   */
  sealed abstract class EventType(val value: _root_.scala.Int) extends _root_.scalapb.GeneratedEnum {
    type EnumType = EventType
    def isPut: _root_.scala.Boolean = false
    def isDelete: _root_.scala.Boolean = false
    def companion: _root_.scalapb.GeneratedEnumCompanion[EventType] = io.bidmachine.rollouts.pb.mvccpb.kv.Event.EventType
    /**
     * Returns None for Unrecognized, so callers can match exhaustively on the two known cases.
     */
    final def asRecognized: _root_.scala.Option[io.bidmachine.rollouts.pb.mvccpb.kv.Event.EventType.Recognized] = if (isUnrecognized) _root_.scala.None else _root_.scala.Some(this.asInstanceOf[io.bidmachine.rollouts.pb.mvccpb.kv.Event.EventType.Recognized])
  }
  
  object EventType extends _root_.scalapb.GeneratedEnumCompanion[EventType] {
    sealed trait Recognized extends EventType
    implicit def enumCompanion: _root_.scalapb.GeneratedEnumCompanion[EventType] = this
    @SerialVersionUID(0L)
    case object PUT extends EventType(0) with EventType.Recognized {
      val index = 0
      val name = "PUT"
      override def isPut: _root_.scala.Boolean = true
    }
    
    @SerialVersionUID(0L)
    case object DELETE extends EventType(1) with EventType.Recognized {
      val index = 1
      val name = "DELETE"
      override def isDelete: _root_.scala.Boolean = true
    }
    
    @SerialVersionUID(0L)
    final case class Unrecognized(unrecognizedValue: _root_.scala.Int) extends EventType(unrecognizedValue) with _root_.scalapb.UnrecognizedEnum
    
    lazy val values: scala.collection.immutable.Seq[EventType.Recognized] = scala.collection.immutable.Seq(PUT, DELETE)
    /**
     * Any number other than 0 or 1 becomes Unrecognized instead of failing. For example,
     * fromValue(5) gives Unrecognized(5).
     */
    def fromValue(__value: _root_.scala.Int): EventType = __value match {
      case 0 => PUT
      case 1 => DELETE
      case __other => Unrecognized(__other)
    }
    def javaDescriptor: _root_.com.google.protobuf.Descriptors.EnumDescriptor = io.bidmachine.rollouts.pb.mvccpb.kv.Event.javaDescriptor.getEnumTypes().get(0)
    def scalaDescriptor: _root_.scalapb.descriptors.EnumDescriptor = io.bidmachine.rollouts.pb.mvccpb.kv.Event.scalaDescriptor.enums(0)
  }
  implicit class EventLens[UpperPB](_l: _root_.scalapb.lenses.Lens[UpperPB, io.bidmachine.rollouts.pb.mvccpb.kv.Event]) extends _root_.scalapb.lenses.ObjectLens[UpperPB, io.bidmachine.rollouts.pb.mvccpb.kv.Event](_l) {
    def `type`: _root_.scalapb.lenses.Lens[UpperPB, io.bidmachine.rollouts.pb.mvccpb.kv.Event.EventType] = field(_.`type`)((c_, f_) => c_.copy(`type` = f_))
    /**
     * Reading through this lens gives the default entry when none is set, and writing always
     * stores Some. Use optionalKv to read or clear the absent case.
     */
    def kv: _root_.scalapb.lenses.Lens[UpperPB, io.bidmachine.rollouts.pb.mvccpb.kv.KeyValue] = field(_.getKv)((c_, f_) => c_.copy(kv = Option(f_)))
    def optionalKv: _root_.scalapb.lenses.Lens[UpperPB, _root_.scala.Option[io.bidmachine.rollouts.pb.mvccpb.kv.KeyValue]] = field(_.kv)((c_, f_) => c_.copy(kv = f_))
    def prevKv: _root_.scalapb.lenses.Lens[UpperPB, io.bidmachine.rollouts.pb.mvccpb.kv.KeyValue] = field(_.getPrevKv)((c_, f_) => c_.copy(prevKv = Option(f_)))
    def optionalPrevKv: _root_.scalapb.lenses.Lens[UpperPB, _root_.scala.Option[io.bidmachine.rollouts.pb.mvccpb.kv.KeyValue]] = field(_.prevKv)((c_, f_) => c_.copy(prevKv = f_))
  }
  final val TYPE_FIELD_NUMBER = 1
  final val KV_FIELD_NUMBER = 2
  final val PREV_KV_FIELD_NUMBER = 3
  /**
   * Positional constructor that leaves unknownFields empty.
   */
  def of(
    `type`: io.bidmachine.rollouts.pb.mvccpb.kv.Event.EventType,
    kv: _root_.scala.Option[io.bidmachine.rollouts.pb.mvccpb.kv.KeyValue],
    prevKv: _root_.scala.Option[io.bidmachine.rollouts.pb.mvccpb.kv.KeyValue]
  ): _root_.io.bidmachine.rollouts.pb.mvccpb.kv.Event = _root_.io.bidmachine.rollouts.pb.mvccpb.kv.Event(
    `type`,
    kv,
    prevKv
  )
}
