/*
 * Supplies the extra BigQuery fields appended to event schemas. getAll gives the pubsub_timestamp
 * column, and getErrorFields gives topic, errors and proto string columns followed by those same
 * logical fields. Both collections are public static and filled lazily on first use, so every
 * caller in the JVM shares them.
 */
package com.pridatec.datacollector.proto.config;

import com.google.cloud.bigquery.Field;
import com.google.cloud.bigquery.LegacySQLTypeName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LogicalFields {

    /**
     * Keyed by logical role, not column name; fill stores one entry, under "dayPartitioningField".
     */
    public static Map<String, Field> fields = new HashMap<String, Field>();
    public static List<Field> errorFields = new ArrayList<Field>();

    public static Map<String, Field> fill() {
        Field dayPartitioningField = Field.newBuilder("pubsub_timestamp", LegacySQLTypeName.TIMESTAMP)
                .setMode(Field.Mode.NULLABLE)
                .setDescription("PubSub Timestamp")
                .build();

        // Using a fixed key means repeated fill calls overwrite the entry instead of adding
        // duplicates.
        fields.put("dayPartitioningField", dayPartitioningField);
        return fields;
    }

    public static List<Field> getAll() {
        if (fields.isEmpty()) {
            fill();
        }

        // Returns a new list each call, so callers can extend it without touching the shared map.
        return new ArrayList<Field>(fields.values());
    }

    public static List<Field> getErrorFields() {
        // Filled only while empty, so later calls return the same contents without adding the
        // fields again.
        if (errorFields.isEmpty()) {
            Field pubSubTopic = Field.newBuilder("topic", LegacySQLTypeName.STRING)
                    .setMode(Field.Mode.NULLABLE)
                    .setDescription("PubSub Topic")
                    .build();
            errorFields.add(pubSubTopic);

            Field errors = Field.newBuilder("errors", LegacySQLTypeName.STRING)
                    .setMode(Field.Mode.NULLABLE)
                    .setDescription("Errors encountered on insert to Bigquery table")
                    .build();
            errorFields.add(errors);

            Field proto = Field.newBuilder("proto", LegacySQLTypeName.STRING)
                    .setMode(Field.Mode.NULLABLE)
                    .setDescription("Name of the contract used")
                    .build();

            errorFields.add(proto);
            // Final order is topic, errors, proto, pubsub_timestamp.
            errorFields.addAll(LogicalFields.getAll());
        }

        // Returns the shared list itself, so anything added to it by a caller shows up in every
        // later result.
        return errorFields;
    }
}
