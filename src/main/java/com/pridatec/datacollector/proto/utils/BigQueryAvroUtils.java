/*
 * Turns a BigQuery field list into an Avro record schema, and fills records of that schema from
 * BigQuery rows. toGenericAvroSchema walks the fields recursively. toAvroValue then walks the
 * resulting schema alongside the row's nested maps and lists, so the two must stay in step. Every
 * union that toGenericAvroSchema builds has null first and the value type second, which is the
 * layout the UNION case relies on.
 */
package com.pridatec.datacollector.proto.utils;

import com.google.api.services.bigquery.model.TableRow;
import com.google.cloud.bigquery.Field;
import com.google.cloud.bigquery.StandardSQLTypeName;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;

/** Maps BigQuery fields and rows to Avro schemas and records. */
public class BigQueryAvroUtils {

   /**
    * STRUCT fields become nested records named after the field. REPEATED wraps the type in an
    * array, REQUIRED keeps it bare, and any other mode (NULLABLE or unset) makes a null-first
    * union so a missing value can be written as null.
    */
   public static Schema toGenericAvroSchema(String name, List<Field> fields) {
      List<Schema.Field> avroFields = new ArrayList<>();
      for (Field field : fields) {
         Schema type = field.getType().getStandardType() == StandardSQLTypeName.STRUCT
               ? toGenericAvroSchema(field.getName(), field.getSubFields())
               : Schema.create(toAvroType(field.getType().getStandardType()));
         if (field.getMode() == Field.Mode.REPEATED) {
            type = Schema.createArray(type);
         } else if (field.getMode() != Field.Mode.REQUIRED) {
            type = Schema.createUnion(Schema.create(Schema.Type.NULL), type);
         }
         avroFields.add(new Schema.Field(field.getName(), type, field.getDescription(), (Object) null));
      }
      // The record gets no doc and no namespace, and isError is false.
      return Schema.createRecord(name, null, null, false, avroFields);
   }

   /**
    * TIMESTAMP maps to long, so its row value must be a number or decimal integer text. NUMERIC,
    * DATE, DATETIME and every other unlisted type fall back to string.
    */
   private static Schema.Type toAvroType(StandardSQLTypeName type) {
      switch (type) {
         case INT64: case TIMESTAMP: return Schema.Type.LONG;
         case FLOAT64: return Schema.Type.DOUBLE;
         case BOOL: return Schema.Type.BOOLEAN;
         case BYTES: return Schema.Type.BYTES;
         default: return Schema.Type.STRING;
      }
   }

   /** The record of the schema holding the row's values; numbers may come as Integer, Long or String. */
   public static GenericRecord toAvroRecord(Schema schema, TableRow row) {
      return (GenericRecord) toAvroValue(schema, row);
   }

   /**
    * Example: a nullable INT64 field has the schema union(null, long). The value "12345678901"
    * passes the UNION case into LONG and becomes 12345678901L, while null stops at the union and
    * stays null.
    */
   private static Object toAvroValue(Schema schema, Object value) {
      switch (schema.getType()) {
         case UNION:
            return value == null ? null : toAvroValue(schema.getTypes().get(1), value);
         case ARRAY:
            List<Object> values = new ArrayList<>();
            // A null list, as for a repeated field absent from the row, gives an empty array
            // rather than null, because an array schema has no null branch.
            for (Object element : value == null ? Collections.emptyList() : (List<?>) value) {
               values.add(toAvroValue(schema.getElementType(), element));
            }
            return values;
         case RECORD:
            GenericRecord record = new GenericData.Record(schema);
            for (Schema.Field field : schema.getFields()) {
               // Each schema field is looked up by name in the row's map. Keys not in the schema
               // are ignored, and absent keys reach the field's union as null.
               record.put(field.name(), toAvroValue(field.schema(), ((Map<?, ?>) value).get(field.name())));
            }
            return record;
         case LONG:
            return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
         case DOUBLE:
            return value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(value.toString());
         case BOOLEAN:
            // Any text other than "true", ignoring case, becomes false.
            return Boolean.parseBoolean(value.toString());
         case BYTES:
            // Expects standard Base64 text, the form ProtoUtils.getTableRow gives to bytes.
            return ByteBuffer.wrap(Base64.getDecoder().decode(value.toString()));
         default:
            return value.toString();
      }
   }
}
