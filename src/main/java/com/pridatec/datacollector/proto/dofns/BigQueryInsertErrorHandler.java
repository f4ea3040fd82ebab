/*
 * Turns each failed BigQuery streaming insert into an Avro GenericRecord so the rejected row can
 * be kept. The record is a copy of the row plus the source topic, the insert errors as JSON and
 * the proto name. The BigQuery schema comes in through the constructor and is serialized with the
 * DoFn. The Avro schema is derived from it once per instance in setup, and every later
 * processElement call depends on that.
 */
package com.pridatec.datacollector.proto.dofns;

import com.google.api.services.bigquery.model.TableRow;
import com.google.gson.Gson;
import com.google.pubsub.v1.ProjectTopicName;
import com.pridatec.datacollector.proto.utils.BigQueryAvroUtils;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericRecord;
import org.apache.beam.sdk.io.gcp.bigquery.BigQueryInsertError;
import org.apache.beam.sdk.transforms.DoFn;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BigQueryInsertErrorHandler extends DoFn<BigQueryInsertError, GenericRecord> {
    /**
     * Transient, so it is not serialized with the DoFn. It stays null until setup rebuilds it on
     * the worker.
     */
    private transient Schema avroSchema;
    /**
     * Kept as a serializable field because the Avro schema is rebuilt from it on each worker.
     */
    private com.google.cloud.bigquery.Schema bqSchema;
    private String topicName;
    private String protoName;

    @Setup
    public void setup(){
        // Beam calls setup before any processElement on this instance, so avroSchema is ready by
        // the time rows are converted.
        avroSchema = BigQueryAvroUtils.toGenericAvroSchema("Temporary_avro_schema", bqSchema.getFields());
    }

    public BigQueryInsertErrorHandler(com.google.cloud.bigquery.Schema bqSchema, ProjectTopicName projectTopicName, String proto){
        this.bqSchema = bqSchema;
        // The topic is stored as its string form, so only a String has to travel with the DoFn.
        this.topicName = projectTopicName.toString();
        this.protoName = proto;
    }

    private static final Logger LOG = LoggerFactory.getLogger(BigQueryInsertErrorHandler.class);

    @ProcessElement
    public void processElement(ProcessContext c) throws Exception {
        try {
            LOG.warn("Error:" + c.element().getError() + "prevented following message from being inserted into " + c.element().getTable().getTableId() + " :" + c.element().getRow());

            BigQueryInsertError insertError = c.element();

            // Extend inserted row with the topic name, the insert errors and the proto name
            TableRow insertedRow = insertError.getRow();
            // Clone so that the three added keys do not change the row held by the
            // BigQueryInsertError element.
            TableRow tableRowWithMetadata = insertedRow.clone();

            tableRowWithMetadata.put("topic", topicName);
            // The error list is stored as one JSON string rather than as nested fields.
            tableRowWithMetadata.put("errors", new Gson().toJson(insertError.getError().getErrors()));
            tableRowWithMetadata.put("proto", protoName);

            // The conversion uses the schema built in setup from the constructor's BigQuery
            // schema, not the schema of the failed table.
            GenericRecord avroRecord = BigQueryAvroUtils.toAvroRecord(avroSchema,tableRowWithMetadata);

            c.output(avroRecord);
        } catch (Exception e) {
            LOG.error("An exception occurred in {}: ", this.getClass().getSimpleName(), e.getMessage() + " Payload:" + c.element());
            // Rethrowing fails the element instead of silently dropping the rejected row.
            throw e;
        }
    }
}
