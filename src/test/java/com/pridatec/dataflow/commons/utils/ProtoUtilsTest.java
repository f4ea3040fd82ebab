/*
 * Checks that the schema and the row ProtoUtils derive from SampleEvent agree in names, types and
 * nesting.
 */
package com.pridatec.dataflow.commons.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.api.services.bigquery.model.TableRow;
import com.google.cloud.bigquery.LegacySQLTypeName;
import com.google.cloud.bigquery.Schema;
import com.pridatec.datacollector.proto.sample.Location;
import com.pridatec.datacollector.proto.sample.SampleEvent;

import java.util.List;

import org.junit.jupiter.api.Test;

class ProtoUtilsTest {

   @Test
   void schemaAndRowOfSampleEventAgree() {
      Schema schema = ProtoUtils.getSchema(SampleEvent.class);
      // No field is REQUIRED: scalars and the nested message are NULLABLE, and the list is
      // REPEATED.
      assertEquals("[id STRING NULLABLE, count INTEGER NULLABLE, location RECORD NULLABLE, tags STRING REPEATED]",
            schema.getFields().stream().map(f -> f.getName() + " " + f.getType() + " " + f.getMode()).toList().toString());
      // Nested message fields keep their own types; here a double maps to FLOAT.
      assertEquals(LegacySQLTypeName.FLOAT, schema.getFields().get("location").getSubFields().get("latitude").getType());

      // count comes back as a Long and location as a nested TableRow, the forms getTableRow
      // returns.
      TableRow row = ProtoUtils.getTableRow(SampleEvent.newBuilder().setCount(3)
            .setLocation(Location.newBuilder().setLatitude(52.5)).addTags("a").addTags("b").build());
      // unset fields (id, location.longitude) are left out
      assertEquals(new TableRow().set("count", 3L).set("location", new TableRow().set("latitude", 52.5))
            .set("tags", List.of("a", "b")), row);
   }
}
