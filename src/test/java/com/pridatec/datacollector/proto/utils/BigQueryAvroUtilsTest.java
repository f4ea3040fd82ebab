/*
 * Builds the Avro error schema from the sample proto's schema plus the error fields, and checks
 * that a loosely typed row converts into a valid record of it.
 */
package com.pridatec.datacollector.proto.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.api.services.bigquery.model.TableRow;
import com.pridatec.datacollector.proto.config.LogicalFields;
import com.pridatec.datacollector.proto.sample.SampleEvent;
import com.pridatec.dataflow.commons.gcp.bigquery.Table;
import com.pridatec.dataflow.commons.utils.ProtoUtils;

import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.junit.jupiter.api.Test;

class BigQueryAvroUtilsTest {

   @Test
   void rowBecomesRecordOfErrorSchema() {
      Schema schema = BigQueryAvroUtils.toGenericAvroSchema("demo-project:ds.t_avro_schema",
            Table.addFieldsToSchema(ProtoUtils.getSchema(SampleEvent.class), LogicalFields.getErrorFields()).getFields());
      // Proto fields come first, then the error fields in the order LogicalFields gives them.
      assertEquals("[id, count, location, tags, topic, errors, proto, pubsub_timestamp]",
            schema.getFields().stream().map(Schema.Field::name).toList().toString());

      // as decoded by Beam: numbers as Integer or String, the nested row as a map, id and location.longitude missing
      TableRow row = new TableRow().set("count", "12345678901").set("location", Map.of("latitude", 52))
            .set("tags", List.of("a", "b")).set("topic", "projects/p/topics/t").set("pubsub_timestamp", 1765434715);
      // The count text goes through Long.parseLong, since 12345678901 exceeds int range, and the
      // Integer 52 becomes 52.0 through Number.doubleValue.
      GenericRecord record = BigQueryAvroUtils.toAvroRecord(schema, row);

      // Passes only if each value fits its branch; the missing id and longitude are legal nulls in
      // their unions.
      assertTrue(GenericData.get().validate(schema, record));
      assertNull(record.get("id"));
      assertEquals(12345678901L, record.get("count"));
      assertEquals(52.0, ((GenericRecord) record.get("location")).get("latitude"));
      assertNull(((GenericRecord) record.get("location")).get("longitude"));
      assertEquals(List.of("a", "b"), record.get("tags"));
      assertEquals(1765434715L, record.get("pubsub_timestamp"));
      // An empty row still gives tags an empty list, because arrays have no null branch.
      assertEquals(List.of(), BigQueryAvroUtils.toAvroRecord(schema, new TableRow()).get("tags"));
   }
}
