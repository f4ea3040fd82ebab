/*
 * Checks the folder and file name produced for a one-minute window.
 */
package com.pridatec.datacollector.proto.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.apache.beam.sdk.io.FileBasedSink;
import org.apache.beam.sdk.transforms.windowing.IntervalWindow;
import org.apache.beam.sdk.transforms.windowing.PaneInfo;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.jupiter.api.Test;

class WindowedFilenamePolicyTest {

   @Test
   void namesFolderAndFileAfterWindow() {
      IntervalWindow window = new IntervalWindow(Instant.parse("2026-12-11T06:10:00Z"), Duration.standardMinutes(1));
      PaneInfo pane = PaneInfo.createPane(true, true, PaneInfo.Timing.ON_TIME, 0, 0);
      // HHDD stays as written because only slash-bounded tokens are replaced. The null shard
      // template yields the default pane and shard parts expected below.
      WindowedFilenamePolicy policy = new WindowedFilenamePolicy("/tmp/errors/pubsub/HHDD/v1/YYYY/MM/DD/HH/", "SampleEvent", null, ".avro");
      // Shard 0 of 1 gives 00000-of-00001, and the window's start and end both appear in the name.
      assertEquals("/tmp/errors/pubsub/HHDD/v1/2026/12/11/06/"
                  + "SampleEvent-2026-12-11T06:10:00.000Z-2026-12-11T06:11:00.000Z-pane-0-last-00000-of-00001.avro",
            policy.windowedFilename(0, 1, window, pane, FileBasedSink.CompressionType.UNCOMPRESSED).toString());
   }
}
