/*
 * Defines an immutable protobuf message that carries an alarm action, a member ID and an alarm
 * type, together with a companion that encodes and decodes it. writeTo and serializedSize emit
 * fields 1 to 3 only when they differ from zero, then emit any retained unknown fields. parseFrom
 * reverses this by dispatching on wire tags and keeping every tag it does not recognise. The
 * companion also provides descriptor lookups, a descriptor-based Reads, lenses and the nested
 * AlarmAction enum. That enum's Unrecognized case holds out-of-range numbers, so they survive a
 * decode followed by a re-encode.
 */
package io.bidmachine.rollouts.pb.etcdserverpb.rpc

@SerialVersionUID(0L)
final case class AlarmRequest(
    action: io.bidmachine.rollouts.pb.etcdserverpb.rpc.AlarmRequest.AlarmAction = io.bidmachine.rollouts.pb.etcdserverpb.rpc.AlarmRequest.AlarmAction.GET,
    memberID: _root_.scala.Long = 0L,
    alarm: io.bidmachine.rollouts.pb.etcdserverpb.rpc.AlarmType = io.bidmachine.rollouts.pb.etcdserverpb.rpc.AlarmType.NONE,
    unknownFields: _root_.scalapb.UnknownFieldSet = _root_.scalapb.UnknownFieldSet.empty
    ) extends scalapb.GeneratedMessage with scalapb.lenses.Updatable[AlarmRequest] {
    @transient
    private[this] var __serializedSizeCachedValue: _root_.scala.Int = 0
    /**
     * Must apply the same zero tests as writeTo, or serializedSize would disagree with the number
     * of bytes actually written.
     */
    private[this] def __computeSerializedValue(): _root_.scala.Int = {
      var __size = 0
      
      {
        val __value = action.value
        // Zero is the proto3 default and is left off the wire, so it costs nothing. An
        // Unrecognized action with a non-zero raw number is still counted.
        if (__value != 0) {
          __size += _root_.com.google.protobuf.CodedOutputStream.computeEnumSize(1, __value)
        }
      };
      
      {
        val __value = memberID
        if (__value != 0L) {
          // Example: a memberID of 300 costs one tag byte plus a two-byte varint, which is 3 bytes
          // in all.
          __size += _root_.com.google.protobuf.CodedOutputStream.computeUInt64Size(2, __value)
        }
      };
      
      {
        val __value = alarm.value
        if (__value != 0) {
          __size += _root_.com.google.protobuf.CodedOutputStream.computeEnumSize(3, __value)
        }
      };
      // Unknown fields are counted and later written so that re-encoding a parsed message keeps
      // fields this type does not declare.
      __size += unknownFields.serializedSize
      __size
    }
    override def serializedSize: _root_.scala.Int = {
      var __size = __serializedSizeCachedValue
      // 0 means "not yet computed". A message whose real size is 0 (all defaults and no unknown
      // fields) therefore recomputes on every call, and each call gives the same result.
      if (__size == 0) {
        __size = __computeSerializedValue()
        __serializedSizeCachedValue = __size
      }
      __size
    }
    
    /**
     * Writes fields in ascending number order, using exactly the non-zero tests of the size
     * computation.
     */
    def writeTo(`_output__`: _root_.com.google.protobuf.CodedOutputStream): _root_.scala.Unit = {
      {
        val __v = action.value
        if (__v != 0) {
          _output__.writeEnum(1, __v)
        }
      };
      {
        val __v = memberID
        if (__v != 0L) {
          _output__.writeUInt64(2, __v)
        }
      };
      {
        val __v = alarm.value
        if (__v != 0) {
          _output__.writeEnum(3, __v)
        }
      };
      unknownFields.writeTo(_output__)
    }
    def withAction(__v: io.bidmachine.rollouts.pb.etcdserverpb.rpc.AlarmRequest.AlarmAction): AlarmRequest = copy(action = __v)
    def withMemberID(__v: _root_.scala.Long): AlarmRequest = copy(memberID = __v)
    def withAlarm(__v: io.bidmachine.rollouts.pb.etcdserverpb.rpc.AlarmType): AlarmRequest = copy(alarm = __v)
    def withUnknownFields(__v: _root_.scalapb.UnknownFieldSet): AlarmRequest = copy(unknownFields = __v)
    /**
     * Returns a copy with unknown fields cleared, so a later writeTo emits only fields 1 to 3.
     */
    def discardUnknownFields: AlarmRequest = copy(unknownFields = _root_.scalapb.UnknownFieldSet.empty)
    /**
     * Returns the Java enum value descriptor or the boxed Long, or null when the field holds its
     * default. Because the match is unchecked, any number other than 1, 2 or 3 throws MatchError.
     */
    def getFieldByNumber(__fieldNumber: _root_.scala.Int): _root_.scala.Any = {
      (__fieldNumber: @_root_.scala.unchecked) match {
        case 1 => {
          val __t = action.javaValueDescriptor
          if (__t.getNumber() != 0) __t else null
        }
        case 2 => {
          val __t = memberID
          if (__t != 0L) __t else null
        }
        case 3 => {
          val __t = alarm.javaValueDescriptor
          if (__t.getNumber() != 0) __t else null
        }
      }
    }
    def getField(__field: _root_.scalapb.descriptors.FieldDescriptor): _root_.scalapb.descriptors.PValue = {
      // Rejects a descriptor that belongs to a different message type before matching on its
      // number.
      _root_.scala.Predef.require(__field.containingMessage eq companion.scalaDescriptor)
      (__field.number: @_root_.scala.unchecked) match {
        // Unlike getFieldByNumber, default values are returned as real values here and never as
        // null.
        case 1 => _root_.scalapb.descriptors.PEnum(action.scalaValueDescriptor)
        case 2 => _root_.scalapb.descriptors.PLong(memberID)
        case 3 => _root_.scalapb.descriptors.PEnum(alarm.scalaValueDescriptor)
      }
    }
    def toProtoString: _root_.scala.Predef.String = _root_.scalapb.TextFormat.printToUnicodeString(this)
    def companion: io.bidmachine.rollouts.pb.etcdserverpb.rpc.AlarmRequest.type = io.bidmachine.rollouts.pb.etcdserverpb.rpc.AlarmRequest
    // @@protoc_insertion_point(GeneratedMessage[etcdserverpb.AlarmRequest])
}

object AlarmRequest extends scalapb.GeneratedMessageCompanion[io.bidmachine.rollouts.pb.etcdserverpb.rpc.AlarmRequest] {
  implicit def messageCompanion: scalapb.GeneratedMessageCompanion[io.bidmachine.rollouts.pb.etcdserverpb.rpc.AlarmRequest] = this
  def parseFrom(`_input__`: _root_.com.google.protobuf.CodedInputStream): io.bidmachine.rollouts.pb.etcdserverpb.rpc.AlarmRequest = {
    var __action: io.bidmachine.rollouts.pb.etcdserverpb.rpc.AlarmRequest.AlarmAction = io.bidmachine.rollouts.pb.etcdserverpb.rpc.AlarmRequest.AlarmAction.GET
    var __memberID: _root_.scala.Long = 0L
    var __alarm: io.bidmachine.rollouts.pb.etcdserverpb.rpc.AlarmType = io.bidmachine.rollouts.pb.etcdserverpb.rpc.AlarmType.NONE
    // The builder is created only when the first unknown tag appears. A message without unknown
    // tags then ends up with UnknownFieldSet.empty.
    var `_unknownFields__`: _root_.scalapb.UnknownFieldSet.Builder = null
    var _done__ = false
    while (!_done__) {
      // readTag returns 0 at end of input, and that value is what ends the loop.
      val _tag__ = _input__.readTag()
      _tag__ match {
        case 0 => _done__ = true
        // Tag 8 is field 1 with the varint wire type (1 << 3 | 0), and 16 and 24 are fields 2 and
        // 3 in the same way. If a tag repeats, the later value overwrites the earlier one.
        case 8 =>
          __action = io.bidmachine.rollouts.pb.etcdserverpb.rpc.AlarmRequest.AlarmAction.fromValue(_input__.readEnum())
        case 16 =>
          __memberID = _input__.readUInt64()
        case 24 =>
          __alarm = io.bidmachine.rollouts.pb.etcdserverpb.rpc.AlarmType.fromValue(_input__.readEnum())
        // Any other tag is stored as an unknown field rather than dropped. This includes a known
        // field number that arrives with a different wire type.
        case tag =>
          if (_unknownFields__ == null) {
            _unknownFields__ = new _root_.scalapb.UnknownFieldSet.Builder()
          }
          _unknownFields__.parseField(tag, _input__)
      }
    }
    io.bidmachine.rollouts.pb.etcdserverpb.rpc.AlarmRequest(
        action = __action,
        memberID = __memberID,
        alarm = __alarm,
        unknownFields = if (_unknownFields__ == null) _root_.scalapb.UnknownFieldSet.empty else _unknownFields__.result()
    )
  }
  implicit def messageReads: _root_.scalapb.descriptors.Reads[io.bidmachine.rollouts.pb.etcdserverpb.rpc.AlarmRequest] = _root_.scalapb.descriptors.Reads{
    case _root_.scalapb.descriptors.PMessage(__fieldsMap) =>
      // Every field descriptor in the map must belong to this message's descriptor, otherwise
      // require fails with the given message.
      _root_.scala.Predef.require(__fieldsMap.keys.forall(_.containingMessage eq scalaDescriptor), "FieldDescriptor does not match message type.")
      // A field missing from the map falls back to its default, GET, 0 or NONE. Enum numbers go
      // through fromValue, so an unknown number becomes Unrecognized.
      io.bidmachine.rollouts.pb.etcdserverpb.rpc.AlarmRequest(
        action = io.bidmachine.rollouts.pb.etcdserverpb.rpc.AlarmRequest.AlarmAction.fromValue(__fieldsMap.get(scalaDescriptor.findFieldByNumber(1).get).map(_.as[_root_.scalapb.descriptors.EnumValueDescriptor]).getOrElse(io.bidmachine.rollouts.pb.etcdserverpb.rpc.AlarmRequest.AlarmAction.GET.scalaValueDescriptor).number),
        memberID = __fieldsMap.get(scalaDescriptor.findFieldByNumber(2).get).map(_.as[_root_.scala.Long]).getOrElse(0L),
        alarm = io.bidmachine.rollouts.pb.etcdserverpb.rpc.AlarmType.fromValue(__fieldsMap.get(scalaDescriptor.findFieldByNumber(3).get).map(_.as[_root_.scalapb.descriptors.EnumValueDescriptor]).getOrElse(io.bidmachine.rollouts.pb.etcdserverpb.rpc.AlarmType.NONE.scalaValueDescriptor).number)
      )
    // Any PValue other than PMessage is rejected with this exception.
    case _ => throw new RuntimeException("Expected PMessage")
  }
  def javaDescriptor: _root_.com.google.protobuf.Descriptors.Descriptor = RpcProto.javaDescriptor.getMessageTypes().get(48)
  def scalaDescriptor: _root_.scalapb.descriptors.Descriptor = RpcProto.scalaDescriptor.messages(48)
  /**
   * The message has no message-typed fields, so every call throws MatchError.
   */
  def messageCompanionForFieldNumber(__number: _root_.scala.Int): _root_.scalapb.GeneratedMessageCompanion[_] = {
    throw new MatchError(__number)
  }
  lazy val nestedMessagesCompanions: Seq[_root_.scalapb.GeneratedMessageCompanion[_ <: _root_.scalapb.GeneratedMessage]] = Seq.empty
  /**
   * Only fields 1 and 3 are enums. Any other number throws MatchError.
   */
  def enumCompanionForFieldNumber(__fieldNumber: _root_.scala.Int): _root_.scalapb.GeneratedEnumCompanion[_] = {
    (__fieldNumber: @_root_.scala.unchecked) match {
      case 1 => io.bidmachine.rollouts.pb.etcdserverpb.rpc.AlarmRequest.AlarmAction
      case 3 => io.bidmachine.rollouts.pb.etcdserverpb.rpc.AlarmType
    }
  }
  /**
   * Holds GET, 0, NONE and no unknown fields, and encodes to zero bytes.
   */
  lazy val defaultInstance = io.bidmachine.rollouts.pb.etcdserverpb.rpc.AlarmRequest(
  )
  /**
   * value is the number written on the wire. The is* flags are false here and are overridden to
   * true only by the matching case object.
   */
  sealed abstract class AlarmAction(val value: _root_.scala.Int) extends _root_.scalapb.GeneratedEnum {
    type EnumType = io.bidmachine.rollouts.pb.etcdserverpb.rpc.AlarmRequest.AlarmAction
    def isGet: _root_.scala.Boolean = false
    def isActivate: _root_.scala.Boolean = false
    def isDeactivate: _root_.scala.Boolean = false
    def companion: _root_.scalapb.GeneratedEnumCompanion[AlarmAction] = io.bidmachine.rollouts.pb.etcdserverpb.rpc.AlarmRequest.AlarmAction
    /**
     * Recognized is mixed into GET, ACTIVATE and DEACTIVATE only, so the cast succeeds whenever
     * isUnrecognized is false.
     */
    final def asRecognized: _root_.scala.Option[io.bidmachine.rollouts.pb.etcdserverpb.rpc.AlarmRequest.AlarmAction.Recognized] = if (isUnrecognized) _root_.scala.None else _root_.scala.Some(this.asInstanceOf[io.bidmachine.rollouts.pb.etcdserverpb.rpc.AlarmRequest.AlarmAction.Recognized])
  }
  
  object AlarmAction extends _root_.scalapb.GeneratedEnumCompanion[AlarmAction] {
    sealed trait Recognized extends AlarmAction
    implicit def enumCompanion: _root_.scalapb.GeneratedEnumCompanion[AlarmAction] = this
    
    @SerialVersionUID(0L)
    case object GET extends AlarmAction(0) with AlarmAction.Recognized {
      val index = 0
      val name = "GET"
      override def isGet: _root_.scala.Boolean = true
    }
    
    @SerialVersionUID(0L)
    case object ACTIVATE extends AlarmAction(1) with AlarmAction.Recognized {
      val index = 1
      val name = "ACTIVATE"
      override def isActivate: _root_.scala.Boolean = true
    }
    
    @SerialVersionUID(0L)
    case object DEACTIVATE extends AlarmAction(2) with AlarmAction.Recognized {
      val index = 2
      val name = "DEACTIVATE"
      override def isDeactivate: _root_.scala.Boolean = true
    }
    
    /**
     * Keeps the raw number so that writeTo re-emits it unchanged. For example, fromValue(7) yields
     * Unrecognized(7) with value 7.
     */
    @SerialVersionUID(0L)
    final case class Unrecognized(unrecognizedValue: _root_.scala.Int) extends AlarmAction(unrecognizedValue) with _root_.scalapb.UnrecognizedEnum
    
    /**
     * Lists only the three named cases, in number order. Unrecognized values are never included.
     */
    lazy val values: scala.collection.immutable.Seq[io.bidmachine.rollouts.pb.etcdserverpb.rpc.AlarmRequest.AlarmAction.Recognized] = scala.collection.immutable.Seq(GET, ACTIVATE, DEACTIVATE)
    /**
     * Maps 0, 1 and 2 to the named cases and wraps every other Int, including negatives, in
     * Unrecognized instead of failing.
     */
    def fromValue(__value: _root_.scala.Int): AlarmAction = __value match {
      case 0 => GET
      case 1 => ACTIVATE
      case 2 => DEACTIVATE
      case __other => Unrecognized(__other)
    }
    /**
     * The enum descriptor is looked up as the first enum type nested in the AlarmRequest
     * descriptor.
     */
    def javaDescriptor: _root_.com.google.protobuf.Descriptors.EnumDescriptor = io.bidmachine.rollouts.pb.etcdserverpb.rpc.AlarmRequest.javaDescriptor.getEnumTypes().get(0)
    def scalaDescriptor: _root_.scalapb.descriptors.EnumDescriptor = io.bidmachine.rollouts.pb.etcdserverpb.rpc.AlarmRequest.scalaDescriptor.enums(0)
  }
  
  /**
   * Extends a lens that focuses on an AlarmRequest inside some outer message, so each field can be
   * read or replaced through copy without rebuilding the outer value by hand.
   */
  implicit class AlarmRequestLens[UpperPB](_l: _root_.scalapb.lenses.Lens[UpperPB, io.bidmachine.rollouts.pb.etcdserverpb.rpc.AlarmRequest]) extends _root_.scalapb.lenses.ObjectLens[UpperPB, io.bidmachine.rollouts.pb.etcdserverpb.rpc.AlarmRequest](_l) {
    def action: _root_.scalapb.lenses.Lens[UpperPB, io.bidmachine.rollouts.pb.etcdserverpb.rpc.AlarmRequest.AlarmAction] = field(_.action)((c_, f_) => c_.copy(action = f_))
    def memberID: _root_.scalapb.lenses.Lens[UpperPB, _root_.scala.Long] = field(_.memberID)((c_, f_) => c_.copy(memberID = f_))
    def alarm: _root_.scalapb.lenses.Lens[UpperPB, io.bidmachine.rollouts.pb.etcdserverpb.rpc.AlarmType] = field(_.alarm)((c_, f_) => c_.copy(alarm = f_))
  }
  final val ACTION_FIELD_NUMBER = 1
  final val MEMBERID_FIELD_NUMBER = 2
  final val ALARM_FIELD_NUMBER = 3
  /**
   * Builds a message from positional field values. Unknown fields are left at their empty default.
   */
  def of(
    action: io.bidmachine.rollouts.pb.etcdserverpb.rpc.AlarmRequest.AlarmAction,
    memberID: _root_.scala.Long,
    alarm: io.bidmachine.rollouts.pb.etcdserverpb.rpc.AlarmType
  ): _root_.io.bidmachine.rollouts.pb.etcdserverpb.rpc.AlarmRequest = _root_.io.bidmachine.rollouts.pb.etcdserverpb.rpc.AlarmRequest(
    action,
    memberID,
    alarm
  )
  // @@protoc_insertion_point(GeneratedMessageCompanion[etcdserverpb.AlarmRequest])
}
