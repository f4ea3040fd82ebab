/*
 * Builds and runs a Beam job that, for each configured event, creates a Pub/Sub subscription, a
 * BigQuery dataset and a table. It then reads protobuf messages from that subscription, turns them
 * into table rows, adds Pub/Sub metadata and appends them to the table. Rows that BigQuery rejects
 * become Avro records with extra error fields and are written in time windows under the error
 * bucket. Options come from the command line, and the event list comes from a YAML classpath
 * resource. In shadow mode names get a "_shadow" suffix or a "shadow/" prefix, and after starting,
 * the job is waited on, cancelled, and its subscriptions and tables are deleted.
 */
package com.pridatec.datacollector.proto;

import com.google.cloud.bigquery.BigQuery;
import com.google.cloud.bigquery.BigQueryOptions;
import com.google.cloud.bigquery.Schema;
import com.google.cloud.bigquery.TableId;
import com.google.cloud.pubsub.v1.SubscriptionAdminClient;
import com.google.protobuf.Message;
import com.google.pubsub.v1.ProjectSubscriptionName;
import com.google.pubsub.v1.ProjectTopicName;
import com.pridatec.datacollector.proto.config.LogicalFields;
import com.pridatec.datacollector.proto.config.PipelineConfiguration;
import com.pridatec.datacollector.proto.dofns.AddPubSubMetadataFn;
import com.pridatec.datacollector.proto.dofns.BigQueryInsertErrorHandler;
import com.pridatec.datacollector.proto.dofns.ProtoToTableRowFn;
import com.pridatec.datacollector.proto.options.DataCollectorProtoPipelineOptions;
import com.pridatec.datacollector.proto.tranforms.WindowedAvroWrites;
import com.pridatec.datacollector.proto.utils.BigQueryAvroUtils;
import com.pridatec.dataflow.commons.gcp.bigquery.Dataset;
import com.pridatec.dataflow.commons.gcp.bigquery.Table;
import com.pridatec.dataflow.commons.gcp.pubsub.Subscription;
import com.pridatec.dataflow.commons.utils.ProtoUtils;
import com.pridatec.dataflow.commons.utils.enums.ConsumingApplication;
import com.pridatec.dataflow.commons.utils.enums.Destination;

import java.util.ArrayList;

import org.apache.avro.generic.GenericRecord;
import org.apache.beam.sdk.Pipeline;
import org.apache.beam.sdk.PipelineResult;
import org.apache.beam.sdk.extensions.avro.coders.AvroCoder;
import org.apache.beam.sdk.io.gcp.bigquery.BigQueryIO;
import org.apache.beam.sdk.io.gcp.bigquery.InsertRetryPolicy;
import org.apache.beam.sdk.io.gcp.bigquery.WriteResult;
import org.apache.beam.sdk.io.gcp.pubsub.PubsubIO;
import org.apache.beam.sdk.options.PipelineOptionsFactory;
import org.apache.beam.sdk.transforms.ParDo;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.Duration;

public class DataCollectorProtoPipeline {

   public static void main(String[] args) throws Exception {
      final Logger log = LogManager.getLogger(DataCollectorProtoPipeline.class);

      // Registering the options interface before parsing lets fromArgs accept its custom flags,
      // and withValidation rejects missing required options at parse time.
      PipelineOptionsFactory.register(DataCollectorProtoPipelineOptions.class);
      DataCollectorProtoPipelineOptions options = PipelineOptionsFactory.fromArgs(args)
            .withValidation()
            .as(DataCollectorProtoPipelineOptions.class);
      log.info("Options are loaded.");
      log.info(options);

      // The config path is looked up as a classpath resource, not a filesystem path, so a missing
      // resource gives a null stream and fromPath fails with a RuntimeException.
      PipelineConfiguration config = PipelineConfiguration.fromPath(DataCollectorProtoPipeline.class.getClassLoader().getResourceAsStream(options.getConfigPath()));
      log.info("Configurations are loaded.");

      // Datasets and tables go to the pipeline's own project, while each subscription is created
      // in the event's projectName.
      String targetProject = options.getProject();
      log.info("Target project: " + options.getProject());

      Pipeline pipeline = Pipeline.create(options);
      log.info("Pipeline is created with options.");

      log.info(config.events.size() + " events found.");
      // Both lists record only what this run creates, so that shadow clean-up after the run can
      // delete exactly those resources.
      ArrayList<ProjectSubscriptionName> subscriptions = new ArrayList<>();
      ArrayList<TableId> tables = new ArrayList<>();
      for (PipelineConfiguration.Event event : config.events) {

         // Throws ClassNotFoundException if the configured class is not on the classpath, and
         // ClassCastException if it is not a protobuf Message.
         Class<? extends Message> protoClass = Class.forName(event.proto).asSubclass(Message.class);
         ProjectTopicName topicName = ProjectTopicName.of(event.projectName, event.topicName);
         log.info("Processing " + event);

         //Create subscription for the event's topic
         String subscriptionNameStr = Subscription.getName(event.topicName, ConsumingApplication.DATACOLLECTOR, Destination.BigQuery);
         // A separate shadow subscription gets its own copy of every message instead of sharing
         // deliveries with the regular subscription on the same topic.
         if (options.getShadowDeployment()) {
            subscriptionNameStr = subscriptionNameStr + "_shadow";
         }
         ProjectSubscriptionName subscriptionName = ProjectSubscriptionName.of(event.projectName, subscriptionNameStr);
         subscriptions.add(subscriptionName);
         Subscription.create(topicName, subscriptionName);
         log.info("TopicName " + topicName + ", SubscriptionName: " + subscriptionName + " created successfully.");

         // Create dataset if doesn't exist.
         String dataSet = event.dataSet != null ? event.dataSet : PipelineConfiguration.DEFAULT_DATASET;
         // dataSet falls back to DEFAULT_DATASET ("event_streams") when the event leaves it unset.
         Dataset.create(targetProject, dataSet);
         log.info("Dataset " + targetProject + ":" + dataSet + " created successfully.");

         // Create table if doesn't exist
         Schema protoSchema = ProtoUtils.getSchema(protoClass);
         // The table schema is the proto-derived schema plus pubsub_timestamp, which
         // createOrUpdate below also names as the partitioning column, so that field must be
         // present here.
         Schema schemaWithAdditionalFields = Table.addFieldsToSchema(protoSchema, LogicalFields.getAll());
         String tableName = event.topicName;
         if (options.getShadowDeployment()) {
            tableName = tableName + "_shadow";
         }
         // The TableId carries no project, so clean-up resolves it against the BigQuery client
         // built with targetProject.
         tables.add(TableId.of(dataSet, tableName));
         Table.createOrUpdate(targetProject, dataSet, tableName, "This table is automatically created by data " +
                 "collection pipeline (Google DataFlow)", "pubsub_timestamp", true, schemaWithAdditionalFields);

         //map schema used for insert errors
         Schema errorSchema = Table.addFieldsToSchema(protoSchema, LogicalFields.getErrorFields());
         // The Avro schema is built from errorSchema (proto fields plus topic, errors, proto,
         // pubsub_timestamp). Its name uses event.topicName rather than tableName, so shadow and
         // regular runs share the same record name.
         org.apache.avro.Schema schemaForAvro =
            BigQueryAvroUtils.toGenericAvroSchema(Table.getTableName(targetProject, dataSet, event.topicName) + "_avro_schema", errorSchema.getFields());

         // Pipeline starts here.
         WriteResult writeResult =pipeline
              .apply("Read from PubSub topic: " + topicName.toString(), PubsubIO.readProtos(protoClass).fromSubscription(subscriptionName.toString()))
              .apply("Transform proto BigQuery TableRow", ParDo.of(new ProtoToTableRowFn()))
              .apply("Add Timestamp", ParDo.of(new AddPubSubMetadataFn()))
              .apply("Write to BQ: " + Table.getTableName(targetProject, dataSet, tableName),
                      BigQueryIO.writeTableRows().withFailedInsertRetryPolicy(InsertRetryPolicy.retryTransientErrors()).withCreateDisposition(BigQueryIO.Write.CreateDisposition.CREATE_NEVER)
                              .withWriteDisposition(BigQueryIO.Write.WriteDisposition.WRITE_APPEND)
                              .withExtendedErrorInfo()
                              .to(Table.getTableName(targetProject, dataSet, tableName)));

         //Store failed inserts on BQ to this location.
         String rootPath = options.getErrorBucket();
         // Normalises the bucket root to one trailing slash: "bucket/errors" becomes
         // "bucket/errors/" and "bucket/errors/" stays unchanged, so appending the folder
         // structure never doubles or drops a separator.
         rootPath += rootPath.endsWith("/") ? "" : "/"; //make sure rootPath ends with /
         // For topic "orders" this gives "pubsub/orders/v1/YYYY/MM/DD/HH/", or
         // "shadow/pubsub/orders/v1/YYYY/MM/DD/HH/" in shadow mode, and it is passed as-is to
         // WindowedAvroWrites.
         String defaultFolderStructure = "pubsub/" +  event.topicName + "/v1/YYYY/MM/DD/HH/";
         if (options.getShadowDeployment()) {
            defaultFolderStructure = "shadow/" + defaultFolderStructure;
         }

         // include proto name in insert error message for reference towards the contract in error file
         writeResult.getFailedInsertsWithErr()
                 .apply("Process failed inserts", ParDo.of(new BigQueryInsertErrorHandler(errorSchema, topicName,event.proto)))
                 .setCoder(AvroCoder.of(GenericRecord.class, schemaForAvro))
                 .apply("write windowed Avro data", WindowedAvroWrites.create(schemaForAvro,
                         Duration.standardMinutes(options.getErrorDurationWindow()),
                     rootPath + defaultFolderStructure,
                     protoClass.getSimpleName(),
                     options.getTempLocation(),
                     true
                         )
                 );
      }

      log.info("Pipeline is starting...");
      // run submits the single graph built by all loop iterations; with an empty events list the
      // pipeline contains no transforms.
      PipelineResult result = pipeline.run();
      // Clean-up order matters: wait up to five minutes, cancel the job, then delete the
      // subscriptions and tables. The job stops reading and writing before its resources
      // disappear.
      if (options.getShadowDeployment()) {
         // Perform clean-up if this is a shadow deployment
         result.waitUntilFinish(Duration.standardMinutes(5));
         // cancel the pipeline
         result.cancel();
         // remove subscriptions
        try (SubscriptionAdminClient subscriptionAdminClient = SubscriptionAdminClient.create()) {
            // Each ProjectSubscriptionName holds its own project, so each subscription is deleted
            // from the project it was created in.
            for (ProjectSubscriptionName s : subscriptions) {
               subscriptionAdminClient.deleteSubscription(s);
            }
        }
        // drop tables
        BigQuery bq = BigQueryOptions.newBuilder().setProjectId(targetProject).build().getService();
        for (TableId tableId : tables) {
           // The BigQuery client's delete returns false for a table that does not exist, and that
           // result is ignored here.
           bq.delete(tableId);
        }
      }

   }
}
