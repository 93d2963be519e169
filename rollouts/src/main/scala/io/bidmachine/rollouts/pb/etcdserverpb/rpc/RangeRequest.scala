/*
 * Represents a range query over a key-value store as an immutable protobuf message, and converts
 * it to and from the protobuf binary wire format and ScalaPB's descriptor-based field values.
 * Writing runs through serializedSize and writeTo, which both skip any field holding its default
 * (empty bytes, zero, false, or an enum whose number is 0), so a default field costs no bytes.
 * parseFrom in the companion reverses this by starting every field at its default and overwriting
 * it for each tag read. Tags that match no known field are kept in unknownFields and written back
 * last, and the nested SortOrder and SortTarget enums wrap any unnamed number in Unrecognized, so
 * neither kind of value is lost on a parse-and-write round trip.
 */
package io.bidmachine.rollouts.pb.etcdserverpb.rpc

/**
 * RangeRequest gets the keys in the range from the key-value store.
 */
@SerialVersionUID(0L)
final case class RangeRequest(
    key: _root_.com.google.protobuf.ByteString = _root_.com.google.protobuf.ByteString.EMPTY,
    rangeEnd: _root_.com.google.protobuf.ByteString = _root_.com.google.protobuf.ByteString.EMPTY,
    limit: _root_.scala.Long = 0L,
    revision: _root_.scala.Long = 0L,
    sortOrder: io.bidmachine.rollouts.pb.etcdserverpb.rpc.RangeRequest.SortOrder = io.bidmachine.rollouts.pb.etcdserverpb.rpc.RangeRequest.SortOrder.NONE,
    sortTarget: io.bidmachine.rollouts.pb.etcdserverpb.rpc.RangeRequest.SortTarget = io.bidmachine.rollouts.pb.etcdserverpb.rpc.RangeRequest.SortTarget.KEY,
    serializable: _root_.scala.Boolean = false,
    keysOnly: _root_.scala.Boolean = false,
    countOnly: _root_.scala.Boolean = false,
    minModRevision: _root_.scala.Long = 0L,
    maxModRevision: _root_.scala.Long = 0L,
    minCreateRevision: _root_.scala.Long = 0L,
    maxCreateRevision: _root_.scala.Long = 0L,
    unknownFields: _root_.scalapb.UnknownFieldSet = _root_.scalapb.UnknownFieldSet.empty
    ) extends scalapb.GeneratedMessage with scalapb.lenses.Updatable[RangeRequest] {
    
    @transient
    private[this] var __serializedSizeCachedValue: _root_.scala.Int = 0
    /**
     * Sums the encoded size of each non-default field plus the unknown fields, using the same skip
     * tests as writeTo. The two must stay in step, or the size reported for this message will not
     * match the bytes actually written. Each computed size covers the tag and the value, and for
     * bytes fields also the length prefix.
     */
    private[this] def __computeSerializedValue(): _root_.scala.Int = {
      var __size = 0
      
      {
        // An empty ByteString is the default and is left out entirely, matching writeTo and the
        // EMPTY value that parseFrom keeps when the field is absent.
        val __value = key
        if (!__value.isEmpty) {
          __size += _root_.com.google.protobuf.CodedOutputStream.computeBytesSize(1, __value)
        }
      };
      
      {
        val __value = rangeEnd
        if (!__value.isEmpty) {
          __size += _root_.com.google.protobuf.CodedOutputStream.computeBytesSize(2, __value)
        }
      };
      
      {
        // Int64 fields are varint encoded, so small positive values take one or two bytes while
        // any negative long takes the full ten; zero is skipped as the default.
        val __value = limit
        if (__value != 0L) {
          __size += _root_.com.google.protobuf.CodedOutputStream.computeInt64Size(3, __value)
        }
      };
      
      {
        val __value = revision
        if (__value != 0L) {
          __size += _root_.com.google.protobuf.CodedOutputStream.computeInt64Size(4, __value)
        }
      };
      
      {
        // Enums are sized by their wire number, not by the case object: the default NONE (0) is
        // skipped, while an Unrecognized(7) still counts because its number is not 0.
        val __value = sortOrder.value
        if (__value != 0) {
          __size += _root_.com.google.protobuf.CodedOutputStream.computeEnumSize(5, __value)
        }
      };
      
      {
        val __value = sortTarget.value
        if (__value != 0) {
          __size += _root_.com.google.protobuf.CodedOutputStream.computeEnumSize(6, __value)
        }
      };
      
      {
        // Only true is encoded for boolean fields; false is the default and adds nothing.
        val __value = serializable
        if (__value != false) {
          __size += _root_.com.google.protobuf.CodedOutputStream.computeBoolSize(7, __value)
        }
      };
      
      {
        val __value = keysOnly
        if (__value != false) {
          __size += _root_.com.google.protobuf.CodedOutputStream.computeBoolSize(8, __value)
        }
      };
      
      {
        val __value = countOnly
        if (__value != false) {
          __size += _root_.com.google.protobuf.CodedOutputStream.computeBoolSize(9, __value)
        }
      };
      
      {
        val __value = minModRevision
        if (__value != 0L) {
          __size += _root_.com.google.protobuf.CodedOutputStream.computeInt64Size(10, __value)
        }
      };
      
      {
        val __value = maxModRevision
        if (__value != 0L) {
          __size += _root_.com.google.protobuf.CodedOutputStream.computeInt64Size(11, __value)
        }
      };
      
      {
        val __value = minCreateRevision
        if (__value != 0L) {
          __size += _root_.com.google.protobuf.CodedOutputStream.computeInt64Size(12, __value)
        }
      };
      
      {
        val __value = maxCreateRevision
        if (__value != 0L) {
          __size += _root_.com.google.protobuf.CodedOutputStream.computeInt64Size(13, __value)
        }
      };
      // Unknown fields are counted last, mirroring writeTo, which emits them after all known
      // fields.
      __size += unknownFields.serializedSize
      __size
    }
    /**
     * Returns the cached size, or computes and stores it. A message whose true size is 0, such as
     * the default instance, leaves the cache at 0 and so recomputes on every call; this costs only
     * time, and the result is the same.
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
     * Writes each non-default field in ascending field-number order, then the unknown fields. It
     * writes no length prefix for the message itself, so any framing is left to the caller.
     */
    def writeTo(`_output__`: _root_.com.google.protobuf.CodedOutputStream): _root_.scala.Unit = {
      {
        val __v = key
        if (!__v.isEmpty) {
          // writeBytes emits the tag, then the byte length, then the raw bytes.
          _output__.writeBytes(1, __v)
        }
      };
      {
        val __v = rangeEnd
        if (!__v.isEmpty) {
          _output__.writeBytes(2, __v)
        }
      };
      {
        val __v = limit
        if (__v != 0L) {
          _output__.writeInt64(3, __v)
        }
      };
      {
        val __v = revision
        if (__v != 0L) {
          _output__.writeInt64(4, __v)
        }
      };
      {
        val __v = sortOrder.value
        if (__v != 0) {
          _output__.writeEnum(5, __v)
        }
      };
      {
        val __v = sortTarget.value
        if (__v != 0) {
          _output__.writeEnum(6, __v)
        }
      };
      {
        val __v = serializable
        if (__v != false) {
          _output__.writeBool(7, __v)
        }
      };
      {
        val __v = keysOnly
        if (__v != false) {
          _output__.writeBool(8, __v)
        }
      };
      {
        val __v = countOnly
        if (__v != false) {
          _output__.writeBool(9, __v)
        }
      };
      {
        val __v = minModRevision
        if (__v != 0L) {
          _output__.writeInt64(10, __v)
        }
      };
      {
        val __v = maxModRevision
        if (__v != 0L) {
          _output__.writeInt64(11, __v)
        }
      };
      {
        val __v = minCreateRevision
        if (__v != 0L) {
          _output__.writeInt64(12, __v)
        }
      };
      {
        val __v = maxCreateRevision
        if (__v != 0L) {
          _output__.writeInt64(13, __v)
        }
      };
      // Unknown fields go after the known ones, so an unknown field that preceded known fields in
      // the input comes out later after a round trip, though every decoded value is unchanged.
      unknownFields.writeTo(_output__)
    }
    /**
     * Each with-method returns a changed copy and leaves this instance untouched, so code still
     * holding the old instance keeps seeing the old values.
     */
    def withKey(__v: _root_.com.google.protobuf.ByteString): RangeRequest = copy(key = __v)
    def withRangeEnd(__v: _root_.com.google.protobuf.ByteString): RangeRequest = copy(rangeEnd = __v)
    def withLimit(__v: _root_.scala.Long): RangeRequest = copy(limit = __v)
    def withRevision(__v: _root_.scala.Long): RangeRequest = copy(revision = __v)
    def withSortOrder(__v: io.bidmachine.rollouts.pb.etcdserverpb.rpc.RangeRequest.SortOrder): RangeRequest = copy(sortOrder = __v)
    def withSortTarget(__v: io.bidmachine.rollouts.pb.etcdserverpb.rpc.RangeRequest.SortTarget): RangeRequest = copy(sortTarget = __v)
    def withSerializable(__v: _root_.scala.Boolean): RangeRequest = copy(serializable = __v)
    def withKeysOnly(__v: _root_.scala.Boolean): RangeRequest = copy(keysOnly = __v)
    def withCountOnly(__v: _root_.scala.Boolean): RangeRequest = copy(countOnly = __v)
    def withMinModRevision(__v: _root_.scala.Long): RangeRequest = copy(minModRevision = __v)
    def withMaxModRevision(__v: _root_.scala.Long): RangeRequest = copy(maxModRevision = __v)
    def withMinCreateRevision(__v: _root_.scala.Long): RangeRequest = copy(minCreateRevision = __v)
    def withMaxCreateRevision(__v: _root_.scala.Long): RangeRequest = copy(maxCreateRevision = __v)
    /**
     * Replaces the whole set of preserved unknown fields rather than merging into it.
     */
    def withUnknownFields(__v: _root_.scalapb.UnknownFieldSet) = copy(unknownFields = __v)
    /**
     * Drops the preserved unknown fields, so a later writeTo emits only the known fields that are
     * non-default.
     */
    def discardUnknownFields = copy(unknownFields = _root_.scalapb.UnknownFieldSet.empty)
    /**
     * Returns the raw value for a field number, or null when the field holds its default, which
     * lets a caller tell a set value from a default one. A number outside 1 to 13 matches no case
     * and throws a MatchError.
     */
    def getFieldByNumber(__fieldNumber: _root_.scala.Int): _root_.scala.Any = {
      (__fieldNumber: @_root_.scala.unchecked) match {
        case 1 => {
          val __t = key
          // The != against EMPTY compares ByteString contents, so any zero-length value maps to
          // null.
          if (__t != _root_.com.google.protobuf.ByteString.EMPTY) __t else null
        }
        case 2 => {
          val __t = rangeEnd
          if (__t != _root_.com.google.protobuf.ByteString.EMPTY) __t else null
        }
        case 3 => {
          val __t = limit
          if (__t != 0L) __t else null
        }
        case 4 => {
          val __t = revision
          if (__t != 0L) __t else null
        }
        // Enum fields come back as Java value descriptors, or null when the number is 0, so a
        // sortTarget of KEY is reported as null exactly like an unset field.
        case 5 => {
          val __t = sortOrder.javaValueDescriptor
          if (__t.getNumber() != 0) __t else null
        }
        case 6 => {
          val __t = sortTarget.javaValueDescriptor
          if (__t.getNumber() != 0) __t else null
        }
        case 7 => {
          val __t = serializable
          if (__t != false) __t else null
        }
        case 8 => {
          val __t = keysOnly
          if (__t != false) __t else null
        }
        case 9 => {
          val __t = countOnly
          if (__t != false) __t else null
        }
        case 10 => {
          val __t = minModRevision
          if (__t != 0L) __t else null
        }
        case 11 => {
          val __t = maxModRevision
          if (__t != 0L) __t else null
        }
        case 12 => {
          val __t = minCreateRevision
          if (__t != 0L) __t else null
        }
        case 13 => {
          val __t = maxCreateRevision
          if (__t != 0L) __t else null
        }
      }
    }
    /**
     * Returns the field as a ScalaPB PValue and, unlike getFieldByNumber, always includes
     * defaults: a limit of 0 gives PLong(0), not null.
     */
    def getField(__field: _root_.scalapb.descriptors.FieldDescriptor): _root_.scalapb.descriptors.PValue = {
      // The descriptor must belong to this message type, compared by reference. A descriptor from
      // another message fails with IllegalArgumentException before its number is read, since a
      // field number only has meaning within one message.
      _root_.scala.Predef.require(__field.containingMessage eq companion.scalaDescriptor)
      (__field.number: @_root_.scala.unchecked) match {
        case 1 => _root_.scalapb.descriptors.PByteString(key)
        case 2 => _root_.scalapb.descriptors.PByteString(rangeEnd)
        case 3 => _root_.scalapb.descriptors.PLong(limit)
        case 4 => _root_.scalapb.descriptors.PLong(revision)
        case 5 => _root_.scalapb.descriptors.PEnum(sortOrder.scalaValueDescriptor)
        case 6 => _root_.scalapb.descriptors.PEnum(sortTarget.scalaValueDescriptor)
        case 7 => _root_.scalapb.descriptors.PBoolean(serializable)
        case 8 => _root_.scalapb.descriptors.PBoolean(keysOnly)
        case 9 => _root_.scalapb.descriptors.PBoolean(countOnly)
        case 10 => _root_.scalapb.descriptors.PLong(minModRevision)
        case 11 => _root_.scalapb.descriptors.PLong(maxModRevision)
        case 12 => _root_.scalapb.descriptors.PLong(minCreateRevision)
        case 13 => _root_.scalapb.descriptors.PLong(maxCreateRevision)
      }
    }
    /**
     * Renders the message in protobuf text format, keeping non-ASCII characters as Unicode rather
     * than escaping them.
     */
    def toProtoString: _root_.scala.Predef.String = _root_.scalapb.TextFormat.printToUnicodeString(this)
    def companion: io.bidmachine.rollouts.pb.etcdserverpb.rpc.RangeRequest.type = io.bidmachine.rollouts.pb.etcdserverpb.rpc.RangeRequest
    // @@protoc_insertion_point(GeneratedMessage[etcdserverpb.RangeRequest])
}

/**
 * Builds instances four ways: from the wire through parseFrom, from descriptor values through
 * messageReads, from defaults through defaultInstance, and positionally through of.
 */
object RangeRequest extends scalapb.GeneratedMessageCompanion[io.bidmachine.rollouts.pb.etcdserverpb.rpc.RangeRequest] {
  implicit def messageCompanion: scalapb.GeneratedMessageCompanion[io.bidmachine.rollouts.pb.etcdserverpb.rpc.RangeRequest] = this
  /**
   * Reads tags until the stream returns 0, then builds one message from the last value seen for
   * each field. Each known tag is (field number << 3) | wire type, so 10 is field 1 with wire type
   * 2 (length-delimited) and 24 is field 3 with wire type 0 (varint). A known field that appears
   * twice simply has its earlier value overwritten.
   */
  def parseFrom(`_input__`: _root_.com.google.protobuf.CodedInputStream): io.bidmachine.rollouts.pb.etcdserverpb.rpc.RangeRequest = {
    var __key: _root_.com.google.protobuf.ByteString = _root_.com.google.protobuf.ByteString.EMPTY
    var __rangeEnd: _root_.com.google.protobuf.ByteString = _root_.com.google.protobuf.ByteString.EMPTY
    var __limit: _root_.scala.Long = 0L
    var __revision: _root_.scala.Long = 0L
    var __sortOrder: io.bidmachine.rollouts.pb.etcdserverpb.rpc.RangeRequest.SortOrder = io.bidmachine.rollouts.pb.etcdserverpb.rpc.RangeRequest.SortOrder.NONE
    var __sortTarget: io.bidmachine.rollouts.pb.etcdserverpb.rpc.RangeRequest.SortTarget = io.bidmachine.rollouts.pb.etcdserverpb.rpc.RangeRequest.SortTarget.KEY
    var __serializable: _root_.scala.Boolean = false
    var __keysOnly: _root_.scala.Boolean = false
    var __countOnly: _root_.scala.Boolean = false
    var __minModRevision: _root_.scala.Long = 0L
    var __maxModRevision: _root_.scala.Long = 0L
    var __minCreateRevision: _root_.scala.Long = 0L
    var __maxCreateRevision: _root_.scala.Long = 0L
    // Stays null until the first unknown tag, so a message with none allocates no builder and ends
    // with UnknownFieldSet.empty.
    var `_unknownFields__`: _root_.scalapb.UnknownFieldSet.Builder = null
    var _done__ = false
    // Malformed input, such as a truncated varint, throws from the reader calls inside this loop,
    // and no partial message is returned.
    while (!_done__) {
      val _tag__ = _input__.readTag()
      _tag__ match {
        // readTag returns 0 both at end of input and at a limit set for an embedded message, so
        // this loop ends correctly for top-level and nested parses alike.
        case 0 => _done__ = true
        // readBytes reads a length prefix and then that many bytes, so a zero-length value leaves
        // the field equal to its empty default.
        case 10 =>
          __key = _input__.readBytes()
        case 18 =>
          __rangeEnd = _input__.readBytes()
        // readInt64 decodes the varint as a signed long, so the ten-byte varint written for -1
        // comes back as -1.
        case 24 =>
          __limit = _input__.readInt64()
        case 32 =>
          __revision = _input__.readInt64()
        // readEnum returns the raw number and fromValue maps it. A number with no case object,
        // such as 9, becomes Unrecognized(9) instead of failing, and writeTo later emits it
        // unchanged.
        case 40 =>
          __sortOrder = io.bidmachine.rollouts.pb.etcdserverpb.rpc.RangeRequest.SortOrder.fromValue(_input__.readEnum())
        case 48 =>
          __sortTarget = io.bidmachine.rollouts.pb.etcdserverpb.rpc.RangeRequest.SortTarget.fromValue(_input__.readEnum())
        case 56 =>
          __serializable = _input__.readBool()
        case 64 =>
          __keysOnly = _input__.readBool()
        case 72 =>
          __countOnly = _input__.readBool()
        case 80 =>
          __minModRevision = _input__.readInt64()
        case 88 =>
          __maxModRevision = _input__.readInt64()
        case 96 =>
          __minCreateRevision = _input__.readInt64()
        case 104 =>
          __maxCreateRevision = _input__.readInt64()
        // Any other tag goes to the unknown-field builder. This includes a known field number sent
        // with an unexpected wire type: field 3 sent as length-delimited arrives as tag 26 and
        // lands here, not in limit.
        case tag =>
          if (_unknownFields__ == null) {
            _unknownFields__ = new _root_.scalapb.UnknownFieldSet.Builder()
          }
          _unknownFields__.parseField(tag, _input__)
      }
    }
    // Fields whose tag never appeared keep the defaults assigned above, which match both the case
    // class defaults and defaultInstance.
    io.bidmachine.rollouts.pb.etcdserverpb.rpc.RangeRequest(
        key = __key,
        rangeEnd = __rangeEnd,
        limit = __limit,
        revision = __revision,
        sortOrder = __sortOrder,
        sortTarget = __sortTarget,
        serializable = __serializable,
        keysOnly = __keysOnly,
        countOnly = __countOnly,
        minModRevision = __minModRevision,
        maxModRevision = __maxModRevision,
        minCreateRevision = __minCreateRevision,
        maxCreateRevision = __maxCreateRevision,
        unknownFields = if (_unknownFields__ == null) _root_.scalapb.UnknownFieldSet.empty else _unknownFields__.result()
    )
  }
  /**
   * Builds a message from a PMessage that maps field descriptors to values; a field missing from
   * the map takes its default. Any PValue other than a PMessage fails with a RuntimeException.
   */
  implicit def messageReads: _root_.scalapb.descriptors.Reads[io.bidmachine.rollouts.pb.etcdserverpb.rpc.RangeRequest] = _root_.scalapb.descriptors.Reads{
    case _root_.scalapb.descriptors.PMessage(__fieldsMap) =>
      // Every key must be a field of this message's descriptor, checked by reference, or require
      // throws with the message shown.
      _root_.scala.Predef.require(__fieldsMap.keys.forall(_.containingMessage eq scalaDescriptor), "FieldDescriptor does not match message type.")
      // Enum fields are read as value descriptors and turned back into case objects through their
      // number and fromValue, so an absent sortTarget becomes KEY by way of its descriptor's
      // number 0.
      io.bidmachine.rollouts.pb.etcdserverpb.rpc.RangeRequest(
        key = __fieldsMap.get(scalaDescriptor.findFieldByNumber(1).get).map(_.as[_root_.com.google.protobuf.ByteString]).getOrElse(_root_.com.google.protobuf.ByteString.EMPTY),
        rangeEnd = __fieldsMap.get(scalaDescriptor.findFieldByNumber(2).get).map(_.as[_root_.com.google.protobuf.ByteString]).getOrElse(_root_.com.google.protobuf.ByteString.EMPTY),
        limit = __fieldsMap.get(scalaDescriptor.findFieldByNumber(3).get).map(_.as[_root_.scala.Long]).getOrElse(0L),
        revision = __fieldsMap.get(scalaDescriptor.findFieldByNumber(4).get).map(_.as[_root_.scala.Long]).getOrElse(0L),
        sortOrder = io.bidmachine.rollouts.pb.etcdserverpb.rpc.RangeRequest.SortOrder.fromValue(__fieldsMap.get(scalaDescriptor.findFieldByNumber(5).get).map(_.as[_root_.scalapb.descriptors.EnumValueDescriptor]).getOrElse(io.bidmachine.rollouts.pb.etcdserverpb.rpc.RangeRequest.SortOrder.NONE.scalaValueDescriptor).number),
        sortTarget = io.bidmachine.rollouts.pb.etcdserverpb.rpc.RangeRequest.SortTarget.fromValue(__fieldsMap.get(scalaDescriptor.findFieldByNumber(6).get).map(_.as[_root_.scalapb.descriptors.EnumValueDescriptor]).getOrElse(io.bidmachine.rollouts.pb.etcdserverpb.rpc.RangeRequest.SortTarget.KEY.scalaValueDescriptor).number),
        serializable = __fieldsMap.get(scalaDescriptor.findFieldByNumber(7).get).map(_.as[_root_.scala.Boolean]).getOrElse(false),
        keysOnly = __fieldsMap.get(scalaDescriptor.findFieldByNumber(8).get).map(_.as[_root_.scala.Boolean]).getOrElse(false),
        countOnly = __fieldsMap.get(scalaDescriptor.findFieldByNumber(9).get).map(_.as[_root_.scala.Boolean]).getOrElse(false),
        minModRevision = __fieldsMap.get(scalaDescriptor.findFieldByNumber(10).get).map(_.as[_root_.scala.Long]).getOrElse(0L),
        maxModRevision = __fieldsMap.get(scalaDescriptor.findFieldByNumber(11).get).map(_.as[_root_.scala.Long]).getOrElse(0L),
        minCreateRevision = __fieldsMap.get(scalaDescriptor.findFieldByNumber(12).get).map(_.as[_root_.scala.Long]).getOrElse(0L),
        maxCreateRevision = __fieldsMap.get(scalaDescriptor.findFieldByNumber(13).get).map(_.as[_root_.scala.Long]).getOrElse(0L)
      )
    case _ => throw new RuntimeException("Expected PMessage")
  }
  /**
   * Both descriptors are looked up by position in the file's message list, so they depend on this
   * message staying at index 1, in the same order on the Java and Scala sides.
   */
  def javaDescriptor: _root_.com.google.protobuf.Descriptors.Descriptor = RpcProto.javaDescriptor.getMessageTypes().get(1)
  def scalaDescriptor: _root_.scalapb.descriptors.Descriptor = RpcProto.scalaDescriptor.messages(1)
  /**
   * No field of this message is itself a message, so every field number ends in a MatchError here.
   */
  def messageCompanionForFieldNumber(__number: _root_.scala.Int): _root_.scalapb.GeneratedMessageCompanion[_] = throw new MatchError(__number)
  lazy val nestedMessagesCompanions: Seq[_root_.scalapb.GeneratedMessageCompanion[_ <: _root_.scalapb.GeneratedMessage]] = Seq.empty
  /**
   * Only fields 5 and 6 hold enums; any other number throws a MatchError.
   */
  def enumCompanionForFieldNumber(__fieldNumber: _root_.scala.Int): _root_.scalapb.GeneratedEnumCompanion[_] = {
    (__fieldNumber: @_root_.scala.unchecked) match {
      case 5 => io.bidmachine.rollouts.pb.etcdserverpb.rpc.RangeRequest.SortOrder
      case 6 => io.bidmachine.rollouts.pb.etcdserverpb.rpc.RangeRequest.SortTarget
    }
  }
  /**
   * Holds every field at its default and equals RangeRequest(); it is lazy, so it is built on
   * first use. Its serializedSize is 0, and writing it emits no bytes.
   */
  lazy val defaultInstance = io.bidmachine.rollouts.pb.etcdserverpb.rpc.RangeRequest(
    key = _root_.com.google.protobuf.ByteString.EMPTY,
    rangeEnd = _root_.com.google.protobuf.ByteString.EMPTY,
    limit = 0L,
    revision = 0L,
    sortOrder = io.bidmachine.rollouts.pb.etcdserverpb.rpc.RangeRequest.SortOrder.NONE,
    sortTarget = io.bidmachine.rollouts.pb.etcdserverpb.rpc.RangeRequest.SortTarget.KEY,
    serializable = false,
    keysOnly = false,
    countOnly = false,
    minModRevision = 0L,
    maxModRevision = 0L,
    minCreateRevision = 0L,
    maxCreateRevision = 0L
  )
  /**
   * Base of the sort-order enum. value is the wire number that writeTo writes and fromValue reads
   * back, and each is-method returns false unless a case object overrides its own.
   */
  sealed abstract class SortOrder(val value: _root_.scala.Int) extends _root_.scalapb.GeneratedEnum {
    type EnumType = SortOrder
    def isNone: _root_.scala.Boolean = false
    def isAscend: _root_.scala.Boolean = false
    def isDescend: _root_.scala.Boolean = false
    def companion: _root_.scalapb.GeneratedEnumCompanion[SortOrder] = io.bidmachine.rollouts.pb.etcdserverpb.rpc.RangeRequest.SortOrder
    /**
     * Narrows to the Recognized subtype when the value has a case object and gives None for
     * Unrecognized, so a caller can match exhaustively on the named orders.
     */
    final def asRecognized: _root_.scala.Option[io.bidmachine.rollouts.pb.etcdserverpb.rpc.RangeRequest.SortOrder.Recognized] = if (isUnrecognized) _root_.scala.None else _root_.scala.Some(this.asInstanceOf[io.bidmachine.rollouts.pb.etcdserverpb.rpc.RangeRequest.SortOrder.Recognized])
  }
  
  /**
   * fromValue and values here are the only mapping between wire numbers and case objects, so a new
   * order needs a case object, an entry in values and a case in fromValue.
   */
  object SortOrder extends _root_.scalapb.GeneratedEnumCompanion[SortOrder] {
    sealed trait Recognized extends SortOrder
    implicit def enumCompanion: _root_.scalapb.GeneratedEnumCompanion[SortOrder] = this
    
    @SerialVersionUID(0L)
    case object NONE extends SortOrder(0) with SortOrder.Recognized {
      /**
       * index is the case's position in values, and here it happens to equal the wire number
       * value.
       */
      val index = 0
      val name = "NONE"
      override def isNone: _root_.scala.Boolean = true
    }
    
    @SerialVersionUID(0L)
    case object ASCEND extends SortOrder(1) with SortOrder.Recognized {
      val index = 1
      val name = "ASCEND"
      override def isAscend: _root_.scala.Boolean = true
    }
    
    @SerialVersionUID(0L)
    case object DESCEND extends SortOrder(2) with SortOrder.Recognized {
      val index = 2
      val name = "DESCEND"
      override def isDescend: _root_.scala.Boolean = true
    }
    
    /**
     * Keeps a number that has no named case, such as 5, so that it round-trips. It is not listed
     * in values, and its asRecognized is None.
     */
    @SerialVersionUID(0L)
    final case class Unrecognized(unrecognizedValue: _root_.scala.Int) extends SortOrder(unrecognizedValue) with _root_.scalapb.UnrecognizedEnum
    
    /**
     * Holds only the named cases, in wire-number order; Unrecognized values never appear here.
     */
    lazy val values: scala.collection.immutable.Seq[Recognized] = scala.collection.immutable.Seq(NONE, ASCEND, DESCEND)
    /**
     * Covers every Int: 0 to 2 map to the named cases, and any other number, negatives included,
     * gives a new Unrecognized.
     */
    def fromValue(__value: _root_.scala.Int): SortOrder = __value match {
      case 0 => NONE
      case 1 => ASCEND
      case 2 => DESCEND
      case __other => Unrecognized(__other)
    }
    /**
     * Enum descriptors are found by position among this message's nested enums: 0 for SortOrder
     * and 1 for SortTarget.
     */
    def javaDescriptor: _root_.com.google.protobuf.Descriptors.EnumDescriptor = io.bidmachine.rollouts.pb.etcdserverpb.rpc.RangeRequest.javaDescriptor.getEnumTypes().get(0)
    def scalaDescriptor: _root_.scalapb.descriptors.EnumDescriptor = io.bidmachine.rollouts.pb.etcdserverpb.rpc.RangeRequest.scalaDescriptor.enums(0)
  }
  /**
   * Base of the sort-target enum, built like SortOrder. KEY has number 0, so it is the default and
   * is left off the wire.
   */
  sealed abstract class SortTarget(val value: _root_.scala.Int) extends _root_.scalapb.GeneratedEnum {
    type EnumType = SortTarget
    def isKey: _root_.scala.Boolean = false
    def isVersion: _root_.scala.Boolean = false
    def isCreate: _root_.scala.Boolean = false
    def isMod: _root_.scala.Boolean = false
    def isValue: _root_.scala.Boolean = false
    def companion: _root_.scalapb.GeneratedEnumCompanion[SortTarget] = io.bidmachine.rollouts.pb.etcdserverpb.rpc.RangeRequest.SortTarget
    final def asRecognized: _root_.scala.Option[io.bidmachine.rollouts.pb.etcdserverpb.rpc.RangeRequest.SortTarget.Recognized] = if (isUnrecognized) _root_.scala.None else _root_.scala.Some(this.asInstanceOf[io.bidmachine.rollouts.pb.etcdserverpb.rpc.RangeRequest.SortTarget.Recognized])
  }
  
  /**
   * Maps wire numbers 0 to 4 to KEY, VERSION, CREATE, MOD and VALUE; any other number stays as
   * Unrecognized.
   */
  object SortTarget extends _root_.scalapb.GeneratedEnumCompanion[SortTarget] {
    sealed trait Recognized extends SortTarget
    implicit def enumCompanion: _root_.scalapb.GeneratedEnumCompanion[SortTarget] = this
    
    @SerialVersionUID(0L)
    case object KEY extends SortTarget(0) with SortTarget.Recognized {
      val index = 0
      val name = "KEY"
      override def isKey: _root_.scala.Boolean = true
    }
    
    @SerialVersionUID(0L)
    case object VERSION extends SortTarget(1) with SortTarget.Recognized {
      val index = 1
      val name = "VERSION"
      override def isVersion: _root_.scala.Boolean = true
    }
    
    @SerialVersionUID(0L)
    case object CREATE extends SortTarget(2) with SortTarget.Recognized {
      val index = 2
      val name = "CREATE"
      override def isCreate: _root_.scala.Boolean = true
    }
    
    @SerialVersionUID(0L)
    case object MOD extends SortTarget(3) with SortTarget.Recognized {
      val index = 3
      val name = "MOD"
      override def isMod: _root_.scala.Boolean = true
    }
    
    @SerialVersionUID(0L)
    case object VALUE extends SortTarget(4) with SortTarget.Recognized {
      val index = 4
      val name = "VALUE"
      override def isValue: _root_.scala.Boolean = true
    }
    
    @SerialVersionUID(0L)
    final case class Unrecognized(unrecognizedValue: _root_.scala.Int) extends SortTarget(unrecognizedValue) with _root_.scalapb.UnrecognizedEnum
    
    lazy val values: scala.collection.immutable.Seq[Recognized] = scala.collection.immutable.Seq(KEY, VERSION, CREATE, MOD, VALUE)
    /**
     * For example, 3 gives MOD and 5 gives Unrecognized(5), which writeTo emits again because 5 is
     * not 0.
     */
    def fromValue(__value: _root_.scala.Int): SortTarget = __value match {
      case 0 => KEY
      case 1 => VERSION
      case 2 => CREATE
      case 3 => MOD
      case 4 => VALUE
      case __other => Unrecognized(__other)
    }
    def javaDescriptor: _root_.com.google.protobuf.Descriptors.EnumDescriptor = io.bidmachine.rollouts.pb.etcdserverpb.rpc.RangeRequest.javaDescriptor.getEnumTypes().get(1)
    def scalaDescriptor: _root_.scalapb.descriptors.EnumDescriptor = io.bidmachine.rollouts.pb.etcdserverpb.rpc.RangeRequest.scalaDescriptor.enums(1)
  }
  /**
   * Extends a lens that focuses on a RangeRequest inside a larger type UpperPB down to a single
   * field, so an update returns a new UpperPB with only that field changed. Each field lens reads
   * through the accessor and writes through copy, leaving unknown fields as they are.
   */
  implicit class RangeRequestLens[UpperPB](_l: _root_.scalapb.lenses.Lens[UpperPB, io.bidmachine.rollouts.pb.etcdserverpb.rpc.RangeRequest]) extends _root_.scalapb.lenses.ObjectLens[UpperPB, io.bidmachine.rollouts.pb.etcdserverpb.rpc.RangeRequest](_l) {
    def key: _root_.scalapb.lenses.Lens[UpperPB, _root_.com.google.protobuf.ByteString] = field(_.key)((c_, f_) => c_.copy(key = f_))
    def rangeEnd: _root_.scalapb.lenses.Lens[UpperPB, _root_.com.google.protobuf.ByteString] = field(_.rangeEnd)((c_, f_) => c_.copy(rangeEnd = f_))
    def limit: _root_.scalapb.lenses.Lens[UpperPB, _root_.scala.Long] = field(_.limit)((c_, f_) => c_.copy(limit = f_))
    def revision: _root_.scalapb.lenses.Lens[UpperPB, _root_.scala.Long] = field(_.revision)((c_, f_) => c_.copy(revision = f_))
    def sortOrder: _root_.scalapb.lenses.Lens[UpperPB, io.bidmachine.rollouts.pb.etcdserverpb.rpc.RangeRequest.SortOrder] = field(_.sortOrder)((c_, f_) => c_.copy(sortOrder = f_))
    def sortTarget: _root_.scalapb.lenses.Lens[UpperPB, io.bidmachine.rollouts.pb.etcdserverpb.rpc.RangeRequest.SortTarget] = field(_.sortTarget)((c_, f_) => c_.copy(sortTarget = f_))
    def serializable: _root_.scalapb.lenses.Lens[UpperPB, _root_.scala.Boolean] = field(_.serializable)((c_, f_) => c_.copy(serializable = f_))
    def keysOnly: _root_.scalapb.lenses.Lens[UpperPB, _root_.scala.Boolean] = field(_.keysOnly)((c_, f_) => c_.copy(keysOnly = f_))
    def countOnly: _root_.scalapb.lenses.Lens[UpperPB, _root_.scala.Boolean] = field(_.countOnly)((c_, f_) => c_.copy(countOnly = f_))
    def minModRevision: _root_.scalapb.lenses.Lens[UpperPB, _root_.scala.Long] = field(_.minModRevision)((c_, f_) => c_.copy(minModRevision = f_))
    def maxModRevision: _root_.scalapb.lenses.Lens[UpperPB, _root_.scala.Long] = field(_.maxModRevision)((c_, f_) => c_.copy(maxModRevision = f_))
    def minCreateRevision: _root_.scalapb.lenses.Lens[UpperPB, _root_.scala.Long] = field(_.minCreateRevision)((c_, f_) => c_.copy(minCreateRevision = f_))
    def maxCreateRevision: _root_.scalapb.lenses.Lens[UpperPB, _root_.scala.Long] = field(_.maxCreateRevision)((c_, f_) => c_.copy(maxCreateRevision = f_))
  }
  /**
   * Each constant equals the field number used in writeTo and getField, and in parseFrom's tag
   * cases as the tag divided by 8.
   */
  final val KEY_FIELD_NUMBER = 1
  final val RANGE_END_FIELD_NUMBER = 2
  final val LIMIT_FIELD_NUMBER = 3
  final val REVISION_FIELD_NUMBER = 4
  final val SORT_ORDER_FIELD_NUMBER = 5
  final val SORT_TARGET_FIELD_NUMBER = 6
  final val SERIALIZABLE_FIELD_NUMBER = 7
  final val KEYS_ONLY_FIELD_NUMBER = 8
  final val COUNT_ONLY_FIELD_NUMBER = 9
  final val MIN_MOD_REVISION_FIELD_NUMBER = 10
  final val MAX_MOD_REVISION_FIELD_NUMBER = 11
  final val MIN_CREATE_REVISION_FIELD_NUMBER = 12
  final val MAX_CREATE_REVISION_FIELD_NUMBER = 13
  
  /**
   * Positional factory that takes all thirteen fields with no defaults, so every call must supply
   * each one. unknownFields is not a parameter, so the result's unknownFields is always empty.
   */
  def of(
    key: _root_.com.google.protobuf.ByteString,
    rangeEnd: _root_.com.google.protobuf.ByteString,
    limit: _root_.scala.Long,
    revision: _root_.scala.Long,
    sortOrder: io.bidmachine.rollouts.pb.etcdserverpb.rpc.RangeRequest.SortOrder,
    sortTarget: io.bidmachine.rollouts.pb.etcdserverpb.rpc.RangeRequest.SortTarget,
    serializable: _root_.scala.Boolean,
    keysOnly: _root_.scala.Boolean,
    countOnly: _root_.scala.Boolean,
    minModRevision: _root_.scala.Long,
    maxModRevision: _root_.scala.Long,
    minCreateRevision: _root_.scala.Long,
    maxCreateRevision: _root_.scala.Long
  ): _root_.io.bidmachine.rollouts.pb.etcdserverpb.rpc.RangeRequest = _root_.io.bidmachine.rollouts.pb.etcdserverpb.rpc.RangeRequest(
    key,
    rangeEnd,
    limit,
    revision,
    sortOrder,
    sortTarget,
    serializable,
    keysOnly,
    countOnly,
    minModRevision,
    maxModRevision,
    minCreateRevision,
    maxCreateRevision
  )
  // @@protoc_insertion_point(GeneratedMessageCompanion[etcdserverpb.RangeRequest])
}
