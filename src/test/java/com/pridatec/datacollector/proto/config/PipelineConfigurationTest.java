/*
 * Checks that configuration parses both from the shipped config.yaml resource and from a JSON
 * argument.
 */
package com.pridatec.datacollector.proto.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PipelineConfigurationTest {

   @Test
   void readsShippedYamlAndJsonArgument() {
      PipelineConfiguration yaml = PipelineConfiguration.fromPath(getClass().getClassLoader().getResourceAsStream("config.yaml"));
      // A dataset absent from the YAML prints as null.
      assertEquals("[Event{projectName='demo-project', topicName='sample_events', "
            + "proto='com.pridatec.datacollector.proto.sample.SampleEvent', dataSet='null'}]", yaml.events.toString());

      // The argument uses single quotes and holds keys such as owner and version beyond those read
      // here; the test expects it to parse regardless.
      PipelineConfiguration json = PipelineConfiguration.fromArgConfig(
            "{'events': [{'projectName': 'p', 'topicName': 't', 'proto': 'x.Y', 'dataSet': 'd', 'owner': 'unknown'}], 'version': 2}");
      assertEquals("d", json.events.get(0).dataSet);
      assertEquals("x.Y", json.events.get(0).proto);
   }
}
