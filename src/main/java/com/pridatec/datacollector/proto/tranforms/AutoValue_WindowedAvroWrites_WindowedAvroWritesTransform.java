/*
 * Immutable value class that holds the six settings of the windowed Avro write transform. The
 * constructor rejects any null setting. Each accessor returns its field unchanged, and equals and
 * hashCode are built from all six fields in the same order, so two transforms with the same
 * settings compare equal and hash alike.
 */
package com.pridatec.datacollector.proto.tranforms;

import org.apache.avro.Schema;
import org.joda.time.Duration;

final class AutoValue_WindowedAvroWrites_WindowedAvroWritesTransform extends WindowedAvroWrites.WindowedAvroWritesTransform {

  private final Schema schema;
  private final Duration windowDuration;
  private final String outputDirectory;
  private final String fileNamePrefix;
  private final String tempLocation;
  private final Boolean reassignTimestamp;

  /**
   * Each argument is checked in declaration order. The first null one throws a
   * NullPointerException that names it, so later fields are never assigned.
   */
  AutoValue_WindowedAvroWrites_WindowedAvroWritesTransform(
      Schema schema,
      Duration windowDuration,
      String outputDirectory,
      String fileNamePrefix,
      String tempLocation,
      Boolean reassignTimestamp) {
    if (schema == null) {
      throw new NullPointerException("Null schema");
    }
    this.schema = schema;
    if (windowDuration == null) {
      throw new NullPointerException("Null windowDuration");
    }
    this.windowDuration = windowDuration;
    if (outputDirectory == null) {
      throw new NullPointerException("Null outputDirectory");
    }
    this.outputDirectory = outputDirectory;
    if (fileNamePrefix == null) {
      throw new NullPointerException("Null fileNamePrefix");
    }
    this.fileNamePrefix = fileNamePrefix;
    if (tempLocation == null) {
      throw new NullPointerException("Null tempLocation");
    }
    this.tempLocation = tempLocation;
    if (reassignTimestamp == null) {
      throw new NullPointerException("Null reassignTimestamp");
    }
    this.reassignTimestamp = reassignTimestamp;
  }

  /**
   * The accessors let expand read the settings. Because every field is final and non-null, they
   * never return null.
   */
  @Override
  Schema schema() {
    return schema;
  }

  @Override
  Duration windowDuration() {
    return windowDuration;
  }

  @Override
  String outputDirectory() {
    return outputDirectory;
  }

  @Override
  String fileNamePrefix() {
    return fileNamePrefix;
  }

  @Override
  String tempLocation() {
    return tempLocation;
  }

  @Override
  Boolean reassignTimestamp() {
    return reassignTimestamp;
  }

  /**
   * Accepts any WindowedAvroWritesTransform and compares the other object through its accessors.
   * Each field's equals is used, so two schemas match by value rather than by identity.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // For a non-transform argument, including null, instanceof is false and the method returns
    // false.
    if (o instanceof WindowedAvroWrites.WindowedAvroWritesTransform) {
      WindowedAvroWrites.WindowedAvroWritesTransform that = (WindowedAvroWrites.WindowedAvroWritesTransform) o;
      return this.schema.equals(that.schema())
          && this.windowDuration.equals(that.windowDuration())
          && this.outputDirectory.equals(that.outputDirectory())
          && this.fileNamePrefix.equals(that.fileNamePrefix())
          && this.tempLocation.equals(that.tempLocation())
          && this.reassignTimestamp.equals(that.reassignTimestamp());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starting at 1, each step multiplies by 1000003 and then XORs in the next field's hash. After
    // the first field h$ is 1000003 ^ schema.hashCode(), and so on. Int overflow simply wraps
    // around.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= schema.hashCode();
    h$ *= 1000003;
    h$ ^= windowDuration.hashCode();
    h$ *= 1000003;
    h$ ^= outputDirectory.hashCode();
    h$ *= 1000003;
    h$ ^= fileNamePrefix.hashCode();
    h$ *= 1000003;
    h$ ^= tempLocation.hashCode();
    h$ *= 1000003;
    // The fields are folded in the same order that equals compares them. Reordering them changes
    // the hash values but keeps equal objects hashing alike.
    h$ ^= reassignTimestamp.hashCode();
    return h$;
  }

}
