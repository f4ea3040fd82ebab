/*
 * Drives the whole pipeline end to end. It starts a node server that answers BigQuery and Pub/Sub
 * calls at BIGQUERY_EMULATOR_HOST, runs main on the DirectRunner, publishes protobuf events over
 * HTTP, and reads the results back through the BigQuery client and the error bucket. The tests
 * share the server, the client and the error bucket, and they run in order: the first lets main
 * create the tables and subscriptions, the second drops fields from those tables, and the third
 * starts a shadow run.
 */
package com.pridatec.datacollector.proto;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.cloud.NoCredentials;
import com.google.cloud.bigquery.BigQuery;
import com.google.cloud.bigquery.BigQueryOptions;
import com.google.cloud.bigquery.Field;
import com.google.cloud.bigquery.FieldValueList;
import com.google.cloud.bigquery.Schema;
import com.google.cloud.bigquery.StandardTableDefinition;
import com.google.cloud.bigquery.Table;
import com.google.cloud.bigquery.TableId;
import com.google.protobuf.Message;
import com.pridatec.datacollector.proto.sample.DeviceEvent;
import com.pridatec.datacollector.proto.sample.Location;
import com.pridatec.datacollector.proto.sample.SampleEvent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.stream.Stream;

import org.apache.avro.file.DataFileReader;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** Runs main on test-config.yaml against the stand-in (stubs/gcp-standin.js), at the address surefire's environment names. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DataCollectorProtoPipelineTest {
   /**
    * The server and every client use this address, which must be host:port; the part after the
    * colon becomes the server's port.
    */
   static final String HOST = System.getenv("BIGQUERY_EMULATOR_HOST");
   /**
    * Path prefix of subscription resources in demo-project.
    */
   static final String SUBSCRIPTIONS = "/v1/projects/demo-project/subscriptions/";
   static Process standIn;
   static BigQuery bigQuery;
   /**
    * Being static, this directory is shared by all tests in the class, so files written in one
    * test are still there in the next.
    */
   @TempDir
   static Path errorBucket;

   @BeforeAll
   static void startStandIn() throws Exception {
      // The server's error stream goes to the test's own, so server failures show in the build
      // output.
      standIn = new ProcessBuilder("node", "stubs/gcp-standin.js", HOST.split(":")[1]).redirectError(ProcessBuilder.Redirect.INHERIT).start();
      // Blocks until the server prints its first line, so no request is sent before it listens.
      new BufferedReader(new InputStreamReader(standIn.getInputStream())).readLine(); // listening
      bigQuery = BigQueryOptions.newBuilder().setHost("http://" + HOST).setProjectId("demo-project")
            .setCredentials(NoCredentials.getInstance()).build().getService();
      // Both topics must exist before main creates subscriptions on them.
      call("PUT", "/v1/projects/demo-project/topics/ingest_samples", 200);
      call("PUT", "/v1/projects/demo-project/topics/ingest_devices", 200);
   }

   @AfterAll
   static void stopStandIn() {
      standIn.destroy();
   }

   /**
    * Each run gets the fixed options plus one extra argument. blockOnRun=false lets main return
    * while the pipeline keeps running, and the error bucket is the temp directory that avroFile
    * searches.
    */
   static void runMain(String more) throws Exception {
      // the error bucket without its trailing slash
      DataCollectorProtoPipeline.main(new String[] {"--runner=DirectRunner", "--project=demo-project", "--blockOnRun=false",
            "--pubsubRootUrl=http://" + HOST, "--bigQueryEndpoint=http://" + HOST, "--configPath=test-config.yaml",
            "--credentialFactoryClass=org.apache.beam.sdk.extensions.gcp.auth.NoopCredentialFactory", "--errorDurationWindow=1",
            "--errorBucket=" + errorBucket, "--tempLocation=" + errorBucket.resolve("tmp"), more});
   }

   /** Sends the request; checks its status unless expected is 0. */
   static HttpResponse<String> call(String method, String path, int expected, String... body) throws Exception {
      // The body parts are joined with no separator, which lets publish splice the Base64 payload
      // into JSON; with no parts the body is empty.
      HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://" + HOST + path))
            .method(method, HttpRequest.BodyPublishers.ofString(String.join("", body))).build(), HttpResponse.BodyHandlers.ofString());
      // The response body is the failure message, so a wrong status shows what the server
      // answered.
      assertTrue(expected == 0 || expected == response.statusCode(), response.body());
      return response;
   }

   static void publish(String topic, Message message) throws Exception {
      // Pub/Sub's REST publish takes the message data as Base64 inside a messages array.
      call("POST", "/v1/projects/demo-project/topics/" + topic + ":publish", 200,
            "{\"messages\":[{\"data\":\"", Base64.getEncoder().encodeToString(message.toByteArray()), "\"}]}");
   }

   /** The table's rows once it exists and holds count of them, within a minute. */
   static List<FieldValueList> rows(String dataset, String table, int count) throws Exception {
      TableId id = TableId.of(dataset, table);
      List<FieldValueList> rows = new ArrayList<>();
      // Polls up to 120 times, 500 ms apart. rows is cleared before each read so every poll holds
      // one fresh listing, and the loop stops once at least count rows are there.
      for (int i = 0; i < 120 && rows.size() < count; i++) {
         Thread.sleep(500);
         rows.clear();
         Table existing = bigQuery.getTable(id);
         if (existing != null) {
            // listTableData needs the table's current schema to decode values.
            bigQuery.listTableData(id, existing.getDefinition().getSchema()).iterateAll().forEach(rows::add);
         }
      }
      // More rows than expected fail here as well.
      assertEquals(count, rows.size());
      return rows;
   }

   /** Drops a field from the table's schema, so that rows holding it fail. */
   static void dropField(String dataset, String table, String field) {
      Table existing = bigQuery.getTable(TableId.of(dataset, table));
      List<Field> fields = new ArrayList<>(existing.getDefinition().getSchema().getFields());
      fields.removeIf(f -> f.getName().equals(field));
      // The new definition holds only the reduced schema.
      existing.toBuilder().setDefinition(StandardTableDefinition.of(Schema.of(fields))).build().update();
   }

   static Path avroFile(String topic) throws Exception {
      // Creating the topic folder first keeps Files.walk from failing before any error file
      // exists; null means no Avro file yet.
      try (Stream<Path> files = Files.walk(Files.createDirectories(errorBucket.resolve("pubsub/" + topic)))) {
         return files.filter(f -> f.toString().endsWith(".avro")).findFirst().orElse(null);
      }
   }

   /** The first record of the topic's error file, which lies in pubsub/TOPIC/v1/YYYY/MM/DD/HH/ and is named after the proto. */
   static GenericRecord errorRecord(String topic, Class<?> proto) throws Exception {
      Path file = avroFile(topic);
      // The path must show the v1 folder, four digit folders filled in by WindowedFilenamePolicy,
      // and a file name starting with the proto's simple name and a dash.
      assertTrue(file.toString().matches(".*/pubsub/" + topic + "/v1/\\d{4}/\\d\\d/\\d\\d/\\d\\d/" + proto.getSimpleName() + "-.*"), file.toString());
      try (DataFileReader<GenericRecord> reader = new DataFileReader<>(file.toFile(), new GenericDatumReader<>())) {
         GenericRecord record = reader.next();
         // topic and proto are extra columns of every error record, beside the event's own fields.
         assertEquals("projects/demo-project/topics/" + topic, record.get("topic").toString());
         assertEquals(proto.getName(), record.get("proto").toString());
         return record;
      }
   }

   @Test
   @Order(1)
   void ingestsEventsIntoTheirTables() throws Exception {
      SampleEvent sample = SampleEvent.newBuilder().setId("s").setCount(7)
            .setLocation(Location.newBuilder().setLatitude(52.5)).addTags("t").build();
      // a backlog, published before the pipeline starts: its row keeps the publish time
      call("PUT", SUBSCRIPTIONS + "ingest_samples_datacollector_bigquery", 200, "{\"topic\":\"projects/demo-project/topics/ingest_samples\"}");
      // Published before main runs onto the subscription just created by hand, so the message
      // waits in the subscription.
      publish("ingest_samples", sample);
      // Seconds since the epoch, compared below with the earliest row's timestamp.
      long published = System.currentTimeMillis() / 1000, first = Long.MAX_VALUE;
      // The pause places main's start clearly after the backlog's publish time.
      Thread.sleep(2000);
      // Not a shadow run, so the plain subscription and table names are checked below.
      runMain("--shadowDeployment=false");
      // Two rounds add to the backlog message, so three sample rows and two device rows are
      // expected.
      for (int i = 1; i <= 2; i++) {
         publish("ingest_samples", sample);
         publish("ingest_devices", DeviceEvent.newBuilder().setDevice("d").setOnline(true).build());
      }

      for (FieldValueList row : rows("collector_test", "ingest_samples", 3)) {
         assertEquals("s", row.get("id").getStringValue());
         assertEquals(7, row.get("count").getLongValue());
         assertEquals(52.5, row.get("location").getRecordValue().get("latitude").getDoubleValue());
         assertEquals("t", row.get("tags").getRepeatedValue().get(0).getStringValue());
         // getTimestampValue is in microseconds; divided by 1000 it is compared with now in
         // milliseconds, allowing two minutes either way.
         assertTrue(Math.abs(row.get("pubsub_timestamp").getTimestampValue() / 1000 - System.currentTimeMillis()) < 120_000);
         // Divided by 1,000,000 it is whole seconds, the unit of published.
         first = Math.min(first, row.get("pubsub_timestamp").getTimestampValue() / 1_000_000);
      }
      // The earliest row must not postdate the backlog's publish, showing that rows carry the
      // publish time rather than the read time.
      assertTrue(first <= published, first + " > " + published);
      assertTrue(rows("event_streams", "ingest_devices", 2).get(1).get("online").getBooleanValue());
      // main must have created one subscription per topic, named as Subscription.getName gives.
      call("GET", SUBSCRIPTIONS + "ingest_samples_datacollector_bigquery", 200);
      call("GET", SUBSCRIPTIONS + "ingest_devices_datacollector_bigquery", 200);
   }

   @Test
   @Order(2)
   void writesFailedInsertsAsWindowedAvroFiles() throws Exception {
      // With these fields gone from the tables, inserts of rows that carry them fail.
      dropField("collector_test", "ingest_samples", "tags");
      dropField("event_streams", "ingest_devices", "online");
      // windows close only while every reader receives messages: keep the topics live, within five minutes;
      // a failing row every tenth round, so that the two events' error handlers interleave
      for (int i = 0; i < 1000 && (avroFile("ingest_samples") == null || avroFile("ingest_devices") == null); i++) {
         // Rounds 0, 10, 20 and so on send the bad events, a sample with tag x and a device with
         // online true; the rest carry no tags and online false. The loop ends as soon as both
         // topics have an Avro error file.
         boolean bad = i % 10 == 0;
         publish("ingest_samples", SampleEvent.newBuilder().setId(bad ? "bad" : "good").setCount(7).addAllTags(bad ? List.of("x") : List.of()).build());
         publish("ingest_devices", DeviceEvent.newBuilder().setDevice(bad ? "bad" : "good").setOnline(bad).build());
         Thread.sleep(300);
      }

      GenericRecord sample = errorRecord("ingest_samples", SampleEvent.class);
      assertEquals("bad", sample.get("id").toString());
      // count arrives as a Long, matching the long type that INT64 maps to.
      assertEquals(7L, sample.get("count"));
      assertEquals("[x]", sample.get("tags").toString());
      // errors holds the text of the failed insert, which names the dropped field.
      assertTrue(sample.get("errors").toString().contains("no such field: tags."), sample.get("errors").toString());
      GenericRecord device = errorRecord("ingest_devices", DeviceEvent.class);
      assertEquals("bad", device.get("device").toString());
      assertTrue(device.get("errors").toString().contains("no such field: online."), device.get("errors").toString());
   }

   @Test
   @Order(3)
   void shadowDeploymentUsesShadowNames() throws Exception {
      // main waits five minutes before its clean-up: it runs on while the test checks what it made
      Thread shadow = new Thread(() -> assertDoesNotThrow(() -> runMain("--shadowDeployment=true")));
      // A daemon thread does not keep the JVM alive after the tests, even while main is still
      // running.
      shadow.setDaemon(true);
      shadow.start();
      // expected 0 skips the status check, so this polls for up to a minute until the shadow
      // subscription exists.
      for (int i = 0; i < 120 && call("GET", SUBSCRIPTIONS + "ingest_devices_datacollector_bigquery_shadow", 0).statusCode() != 200; i++) {
         Thread.sleep(500);
      }
      // By then the samples' shadow subscription must exist too, with the same _shadow suffix.
      call("GET", SUBSCRIPTIONS + "ingest_samples_datacollector_bigquery_shadow", 200);
      publish("ingest_devices", DeviceEvent.newBuilder().setDevice("shadow").build());
      // The event must land in the devices table with the _shadow suffix.
      assertEquals("shadow", rows("event_streams", "ingest_devices_shadow", 1).get(0).get("device").getStringValue());
   }
}
