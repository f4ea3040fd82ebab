/*
 * Names each windowed output file after its window's start. The date placeholders in the output
 * directory are filled in UTC, and Beam's default policy then appends window, pane and shard to
 * the prefix. A fresh default policy is built from the four fields on every call, so the object
 * holds no other state. Unwindowed names are refused.
 */
package com.pridatec.datacollector.proto.utils;

import org.apache.beam.sdk.io.DefaultFilenamePolicy;
import org.apache.beam.sdk.io.FileBasedSink;
import org.apache.beam.sdk.io.fs.ResourceId;
import org.apache.beam.sdk.options.ValueProvider.StaticValueProvider;
import org.apache.beam.sdk.transforms.windowing.BoundedWindow;
import org.apache.beam.sdk.transforms.windowing.IntervalWindow;
import org.apache.beam.sdk.transforms.windowing.PaneInfo;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Names windowed files: YYYY, MM, DD and HH folders of the output directory become the window's start (UTC),
 * and the file is the prefix, a dash, the window, the pane, the shard and the suffix.
 */
public class WindowedFilenamePolicy extends FileBasedSink.FilenamePolicy {
   private final String outputDirectory;
   private final String prefix;
   private final String shardTemplate;
   private final String suffix;

   public WindowedFilenamePolicy(String outputDirectory, String prefix, String shardTemplate, String suffix) {
      this.outputDirectory = outputDirectory;
      this.prefix = prefix;
      this.shardTemplate = shardTemplate;
      this.suffix = suffix;
   }

   @Override
   public ResourceId windowedFilename(int shardNumber, int numShards, BoundedWindow window, PaneInfo paneInfo,
                                      FileBasedSink.OutputFileHints outputFileHints) {
      // Only IntervalWindow is handled; any other window type fails this cast. Converting to UTC
      // keeps folder names independent of the worker's time zone.
      DateTime start = ((IntervalWindow) window).start().toDateTime(DateTimeZone.UTC);
      // Only tokens bounded by slashes are replaced, so a folder such as HHDD is left alone. A
      // start at 06:10 UTC turns /HH/ into /06/.
      String directory = outputDirectory
            .replace("/YYYY/", start.toString("/yyyy/"))
            .replace("/MM/", start.toString("/MM/"))
            .replace("/DD/", start.toString("/dd/"))
            .replace("/HH/", start.toString("/HH/"));
      // The directory must end with a slash, since the prefix is appended directly. The dash
      // separates the prefix from the window text that the default policy adds.
      ResourceId base = FileBasedSink.convertToFileResourceIfPossible(directory + prefix + "-");
      // The final true selects the windowed form of the default names. A null shardTemplate lets
      // that policy use its own template.
      return DefaultFilenamePolicy.fromStandardParameters(StaticValueProvider.of(base), shardTemplate, suffix, true)
            .windowedFilename(shardNumber, numShards, window, paneInfo, outputFileHints);
   }

   @Override
   public ResourceId unwindowedFilename(int shardNumber, int numShards, FileBasedSink.OutputFileHints outputFileHints) {
      throw new UnsupportedOperationException("WindowedFilenamePolicy names windowed writes only");
   }
}
