/*
 * Builds a Beam transform that groups GenericRecords into fixed time windows and writes each
 * window to a single Avro file. It can first restamp every record with the current UTC time, so
 * windows follow processing time instead of event time. The static create methods hand the
 * settings to WindowedAvroWritesTransform, whose expand chains three steps: optional restamp,
 * windowing, then the windowed AvroIO write.
 */
package com.pridatec.datacollector.proto.tranforms;

import com.google.auto.value.AutoValue;
import com.pridatec.datacollector.proto.utils.WindowedFilenamePolicy;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericRecord;
import org.apache.beam.sdk.extensions.avro.coders.AvroCoder;
import org.apache.beam.sdk.extensions.avro.io.AvroIO;
import org.apache.beam.sdk.io.FileBasedSink;
import org.apache.beam.sdk.options.ValueProvider;
import org.apache.beam.sdk.transforms.DoFn;
import org.apache.beam.sdk.transforms.PTransform;
import org.apache.beam.sdk.transforms.ParDo;
import org.apache.beam.sdk.transforms.windowing.AfterWatermark;
import org.apache.beam.sdk.transforms.windowing.FixedWindows;
import org.apache.beam.sdk.transforms.windowing.Repeatedly;
import org.apache.beam.sdk.transforms.windowing.Window;
import org.apache.beam.sdk.values.PCollection;
import org.apache.beam.sdk.values.PDone;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;

/**
 * Writes generic records into windowed Avro files.
 */
public class WindowedAvroWrites {

  /**
   * Passes all six settings straight to the value class.
   */
  public static PTransform<PCollection<GenericRecord>, PDone> create(Schema schema, Duration windowDuration, String outputDirectory, String fileNamePrefix, String tempLocation, Boolean reassignTimestamp) {
    return WindowedAvroWritesTransform.create(schema, windowDuration, outputDirectory, fileNamePrefix, tempLocation, reassignTimestamp);
  }

  /**
   * The five-argument form keeps each record's existing timestamp by passing false.
   */
  public static PTransform<PCollection<GenericRecord>, PDone> create(Schema schema, Duration windowDuration, String outputDirectory, String fileNamePrefix, String tempLocation) {
    return create(schema, windowDuration, outputDirectory, fileNamePrefix, tempLocation,false);
  }

  /**
   * Replaces each record's event timestamp with wall-clock UTC time at processing, so records
   * arriving together land in the same window.
   */
  private static class ReassignTimestampFn extends DoFn<GenericRecord, GenericRecord> {
    @ProcessElement
    public void processElement(ProcessContext context) {
      context.outputWithTimestamp(context.element(), DateTime.now(DateTimeZone.UTC).toInstant());
    }
  }

  @AutoValue
  abstract static class WindowedAvroWritesTransform
      extends PTransform<PCollection<GenericRecord>, PDone> {


    /**
     * Any null argument raises a NullPointerException here, from the constructor of the value
     * class.
     */
    public static WindowedAvroWritesTransform create(Schema schema, Duration windowDuration, String outputDirectory, String fileNamePrefix, String tempLocation, Boolean reassignTimestamp) {
      return new AutoValue_WindowedAvroWrites_WindowedAvroWritesTransform(
              schema,
              windowDuration,
              outputDirectory,
              fileNamePrefix,
              tempLocation,
              reassignTimestamp);
    }

    abstract Schema schema();
    abstract Duration windowDuration();
    abstract String outputDirectory();
    abstract String fileNamePrefix();
    abstract String tempLocation();
    abstract Boolean reassignTimestamp();

    /**
     * Returns PDone because the write is the last step, with no collection left to consume.
     */
    @Override
    public PDone expand(PCollection<GenericRecord> input) {
      // When restamping, setCoder gives the ParDo output an AvroCoder for the schema. Each fixed
      // window, for example a five-minute span from 12:00 to 12:05, fires once when the watermark
      // passes its end. Fired panes are discarded and allowed lateness is zero, so records
      // arriving after that are dropped. Each window is then written as one shard, named by
      // WindowedFilenamePolicy from the output directory, prefix and ".avro" suffix. The temp
      // directory string is turned into a file resource before the write uses it.
      return (reassignTimestamp() ?
              input.apply("Output with current timestamp", ParDo.of(new ReassignTimestampFn())).setCoder(AvroCoder.of(schema())) :
              input)
              .apply("Windowing messages", Window.<GenericRecord>into(FixedWindows.of(windowDuration()))
                .triggering(Repeatedly.forever(AfterWatermark.pastEndOfWindow()))
                .discardingFiredPanes()
                .withAllowedLateness(Duration.ZERO))
              .apply("Write Avro files", AvroIO.writeGenericRecords(schema())
                .to(new WindowedFilenamePolicy(outputDirectory(), fileNamePrefix(), null, ".avro"))
                .withTempDirectory(ValueProvider.NestedValueProvider.of(
                  ValueProvider.StaticValueProvider.of(tempLocation()),
                  path ->
                          FileBasedSink.convertToFileResourceIfPossible(path)))
                .withNumShards(1)
                .withWindowedWrites());
        }
  }
}
