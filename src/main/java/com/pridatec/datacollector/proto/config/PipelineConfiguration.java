/*
 * Holds the event list, bound by Jackson into the public events field. Each event names a Pub/Sub
 * project and topic, a protobuf class name and an optional dataset. fromPath parses YAML from a
 * stream, and fromArgConfig parses JSON from a string that allows single quotes and ignores
 * unknown keys. Both wrap any parse failure in a RuntimeException.
 */
package com.pridatec.datacollector.proto.config;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.InputStream;
import java.util.List;

public class PipelineConfiguration {
   /**
    * Used by the pipeline whenever an event's dataSet is null.
    */
   public static final String DEFAULT_DATASET = "event_streams";

   public static class Event {
      public String projectName;
      public String topicName;
      public String proto;
      /**
       * Stays null when the key is omitted from the config.
       */
      public String dataSet;

      @Override
      public String toString() {
         final StringBuilder sb = new StringBuilder("Event{");
         sb.append("projectName='").append(projectName).append('\'');
         sb.append(", topicName='").append(topicName).append('\'');
         sb.append(", proto='").append(proto).append('\'');
         sb.append(", dataSet='").append(dataSet).append('\'');
         sb.append('}');
         return sb.toString();
      }
   }

   /**
    * Stays null if the config has no events key.
    */
   public List<Event> events;

   public static PipelineConfiguration fromArgConfig(String in) {
      final ObjectMapper mapper = new ObjectMapper();
      // Single quotes let JSON passed on a command line, e.g. {'events':[...]}, avoid escaped
      // double quotes.
      mapper.configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true);
      mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

      try {
         return mapper.readValue(in, PipelineConfiguration.class);
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   public static PipelineConfiguration fromPath(InputStream in) {
      // This mapper keeps Jackson's default of failing on unknown properties, unlike
      // fromArgConfig.
      final ObjectMapper mapper = new ObjectMapper(new YAMLFactory());

      try {
         return mapper.readValue(in, PipelineConfiguration.class);
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }
}
