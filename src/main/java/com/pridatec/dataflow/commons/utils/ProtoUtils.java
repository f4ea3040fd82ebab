/*
 * Derives a BigQuery schema from a protobuf message class and converts message instances into rows
 * that match it. Both walk the message descriptor recursively: nested message fields become RECORD
 * fields in the schema and nested TableRows in the row. Enums and bytes are typed STRING and BYTES
 * in the schema, and written as value names and Base64 text in the row.
 */
package com.pridatec.dataflow.commons.utils;

import com.google.api.services.bigquery.model.TableRow;
import com.google.cloud.bigquery.Field;
import com.google.cloud.bigquery.FieldList;
import com.google.cloud.bigquery.LegacySQLTypeName;
import com.google.cloud.bigquery.Schema;
import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.EnumValueDescriptor;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Internal;
import com.google.protobuf.Message;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

/** Maps protobuf messages to BigQuery schemas and rows. */
public class ProtoUtils {

   public static Schema getSchema(Class<? extends Message> protoClass) {
      // The class's default instance is used only to read its descriptor.
      return Schema.of(getFields(Internal.getDefaultInstance(protoClass).getDescriptorForType()));
   }

   private static List<Field> getFields(Descriptor descriptor) {
      List<Field> fields = new ArrayList<>();
      for (FieldDescriptor fd : descriptor.getFields()) {
         Field.Builder field = fd.getJavaType() == FieldDescriptor.JavaType.MESSAGE
               ? Field.newBuilder(fd.getName(), LegacySQLTypeName.RECORD, FieldList.of(getFields(fd.getMessageType())))
               : Field.newBuilder(fd.getName(), getType(fd.getJavaType()));
         // Every field is NULLABLE unless repeated and none is REQUIRED, so BigQueryAvroUtils
         // gives each non-repeated field a null-first union.
         fields.add(field.setMode(fd.isRepeated() ? Field.Mode.REPEATED : Field.Mode.NULLABLE).build());
      }
      return fields;
   }

   private static LegacySQLTypeName getType(FieldDescriptor.JavaType javaType) {
      switch (javaType) {
         // Both 32- and 64-bit integers, signed or unsigned, map to INTEGER. Enums and strings
         // fall through to STRING.
         case INT: case LONG: return LegacySQLTypeName.INTEGER;
         case FLOAT: case DOUBLE: return LegacySQLTypeName.FLOAT;
         case BOOLEAN: return LegacySQLTypeName.BOOLEAN;
         case BYTE_STRING: return LegacySQLTypeName.BYTES;
         default: return LegacySQLTypeName.STRING;
      }
   }

   /** The row of the message's set fields, in values that fit {@link #getSchema}. */
   public static TableRow getTableRow(Message message) {
      TableRow row = new TableRow();
      // getAllFields holds only the fields the message reports as set, so unset fields and empty
      // repeated fields get no key in the row.
      for (Map.Entry<FieldDescriptor, Object> entry : message.getAllFields().entrySet()) {
         FieldDescriptor fd = entry.getKey();
         if (fd.isRepeated()) {
            List<Object> values = new ArrayList<>();
            for (Object value : (List<?>) entry.getValue()) {
               values.add(getValue(value));
            }
            row.set(fd.getName(), values);
         } else {
            row.set(fd.getName(), getValue(entry.getValue()));
         }
      }
      return row;
   }

   private static Object getValue(Object value) {
      // Nested messages recurse into getTableRow, giving the nested TableRow that a RECORD field
      // takes.
      if (value instanceof Message) {
         return getTableRow((Message) value);
      }
      if (value instanceof EnumValueDescriptor) {
         return ((EnumValueDescriptor) value).getName();
      }
      if (value instanceof ByteString) {
         // Standard Base64, which BigQueryAvroUtils decodes back for BYTES fields.
         return Base64.getEncoder().encodeToString(((ByteString) value).toByteArray());
      }
      // Strings, boxed numbers and booleans pass through unchanged.
      return value;
   }
}
