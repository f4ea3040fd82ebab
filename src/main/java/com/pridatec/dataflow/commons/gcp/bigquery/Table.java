/*
 * Helpers for BigQuery tables: they extend a schema, format the table spec string, and create or
 * update a table through the client from Dataset.client.
 */
package com.pridatec.dataflow.commons.gcp.bigquery;

import com.google.cloud.bigquery.BigQuery;
import com.google.cloud.bigquery.Field;
import com.google.cloud.bigquery.Schema;
import com.google.cloud.bigquery.StandardTableDefinition;
import com.google.cloud.bigquery.TableId;
import com.google.cloud.bigquery.TableInfo;
import com.google.cloud.bigquery.TimePartitioning;

import java.util.ArrayList;
import java.util.List;

public class Table {

   /**
    * The schema's own fields come first, then the given ones, each list keeping its order.
    */
   public static Schema addFieldsToSchema(Schema schema, List<Field> fields) {
      List<Field> all = new ArrayList<>(schema.getFields());
      all.addAll(fields);
      return Schema.of(all);
   }

   /** The table spec that BigQueryIO takes: project:dataset.table */
   public static String getTableName(String project, String dataset, String table) {
      // Example: project p, dataset d and table t give "p:d.t".
      return project + ":" + dataset + "." + table;
   }

   /** Creates the day-partitioned table, or updates its schema and description when it exists. */
   public static void createOrUpdate(String project, String dataset, String table, String description,
                                     String partitionField, boolean requirePartitionFilter, Schema schema) {
      BigQuery bigQuery = Dataset.client(project);
      TableId tableId = TableId.of(project, dataset, table);
      com.google.cloud.bigquery.Table existing = bigQuery.getTable(tableId);
      // For an existing table only the schema and description change. Its partitioning and
      // partition-filter setting stay as they are, so partitionField and requirePartitionFilter
      // have no effect here.
      if (existing != null) {
         StandardTableDefinition definition = existing.<StandardTableDefinition>getDefinition().toBuilder().setSchema(schema).build();
         existing.toBuilder().setDefinition(definition).setDescription(description).build().update();
         return;
      }
      // New tables are partitioned by day on partitionField, so that field must be a column of the
      // schema.
      StandardTableDefinition definition = StandardTableDefinition.newBuilder()
            .setSchema(schema)
            .setTimePartitioning(TimePartitioning.newBuilder(TimePartitioning.Type.DAY).setField(partitionField).build())
            .build();
      bigQuery.create(TableInfo.newBuilder(tableId, definition)
            .setDescription(description)
            .setRequirePartitionFilter(requirePartitionFilter)
            .build());
   }
}
