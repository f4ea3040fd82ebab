package com.pridatec.datacollector.proto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.cloud.NoCredentials;
import com.google.cloud.bigquery.BigQuery;
import com.google.cloud.bigquery.BigQueryOptions;
import com.google.cloud.bigquery.Field;
import com.google.cloud.bigquery.FieldValueList;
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
import java.util.Optional;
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

/** Runs main against the stand-in (stubs/gcp-standin.js) on the port that surefire's environment names. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DataCollectorProtoPipelineTest {
   static final String HOST = System.getenv("BIGQUERY_EMULATOR_HOST");
   static final String PROJECT = "demo-project";
   static Process standIn;
   static BigQuery bigQuery;
   @TempDir
   static Path errorBucket;

   @BeforeAll
   static void startStandIn() throws Exception {
      standIn = new ProcessBuilder("node", "stubs/gcp-standin.js", HOST.split(":")[1])
            .redirectError(ProcessBuilder.Redirect.INHERIT).start();
      new BufferedReader(new InputStreamReader(standIn.getInputStream())).readLine(); // "listening"
      bigQuery = BigQueryOptions.newBuilder().setHost("http://" + HOST).setProjectId(PROJECT)
            .setCredentials(NoCredentials.getInstance()).build().getService();
      for (String topic : List.of("ingest_samples", "ingest_devices")) {
         call("PUT", "/v1/projects/" + PROJECT + "/topics/" + topic, "");
      }
   }

   @AfterAll
   static void stopStandIn() {
      standIn.destroy();
   }

   static String[] args(String... more) {
      List<String> args = new ArrayList<>(List.of("--runner=DirectRunner", "--project=" + PROJECT,
            "--pubsubRootUrl=http://" + HOST, "--bigQueryEndpoint=http://" + HOST, "--blockOnRun=false",
            "--credentialFactoryClass=org.apache.beam.sdk.extensions.gcp.auth.NoopCredentialFactory",
            "--configPath=test-config.yaml", "--errorDurationWindow=1",
            "--errorBucket=" + errorBucket, "--tempLocation=" + errorBucket.resolve("tmp")));
      args.addAll(List.of(more));
      return args.toArray(new String[0]);
   }

   static HttpResponse<String> send(String method, String path, String body) throws Exception {
      return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://" + HOST + path))
            .method(method, HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
   }

   static String call(String method, String path, String body) throws Exception {
      HttpResponse<String> response = send(method, path, body);
      assertEquals(200, response.statusCode(), response.body());
      return response.body();
   }

   static void publish(String topic, Message message) throws Exception {
      call("POST", "/v1/projects/" + PROJECT + "/topics/" + topic + ":publish",
            "{\"messages\":[{\"data\":\"" + Base64.getEncoder().encodeToString(message.toByteArray()) + "\"}]}");
   }

   /** The table's rows once it exists and holds at least count of them, within a minute. */
   static List<FieldValueList> rows(String dataset, String table, int count) throws Exception {
      TableId id = TableId.of(PROJECT, dataset, table);
      List<FieldValueList> rows = new ArrayList<>();
      for (int i = 0; i < 120 && rows.size() < count; i++) {
         Thread.sleep(500);
         rows.clear();
         Table existing = bigQuery.getTable(id);
         if (existing != null) {
            bigQuery.listTableData(id, existing.getDefinition().getSchema()).iterateAll().forEach(rows::add);
         }
      }
      assertEquals(count, rows.size());
      return rows;
   }

   /** Drops a field from the table's schema, so that rows holding it fail. */
   static void dropField(String dataset, String table, String field) {
      Table existing = bigQuery.getTable(TableId.of(PROJECT, dataset, table));
      List<Field> fields = new ArrayList<>(existing.getDefinition().getSchema().getFields());
      fields.removeIf(f -> f.getName().equals(field));
      existing.toBuilder().setDefinition(StandardTableDefinition.of(com.google.cloud.bigquery.Schema.of(fields))).build().update();
   }

   static Optional<Path> avroFile(String topic) throws Exception {
      Path folder = errorBucket.resolve("pubsub/" + topic + "/v1");
      if (!Files.exists(folder)) {
         return Optional.empty();
      }
      try (Stream<Path> files = Files.walk(folder)) {
         return files.filter(f -> f.toString().endsWith(".avro")).findFirst();
      }
   }

   @Test
   @Order(1)
   void ingestsEventsIntoTheirTables() throws Exception {
      DataCollectorProtoPipeline.main(args());
      for (int i = 1; i <= 2; i++) {
         publish("ingest_samples", SampleEvent.newBuilder().setId("s" + i).setCount(i)
               .setLocation(Location.newBuilder().setLatitude(52.5).setLongitude(13.4)).addTags("t" + i).build());
         publish("ingest_devices", DeviceEvent.newBuilder().setDevice("d" + i).setOnline(true).build());
      }

      for (FieldValueList row : rows("collector_test", "ingest_samples", 2)) {
         String id = row.get("id").getStringValue();
         assertEquals(id.substring(1), row.get("count").getStringValue());
         assertEquals(52.5, row.get("location").getRecordValue().get("latitude").getDoubleValue());
         assertEquals("t" + id.substring(1), row.get("tags").getRepeatedValue().get(0).getStringValue());
         assertTrue(Math.abs(row.get("pubsub_timestamp").getTimestampValue() / 1000_000 - System.currentTimeMillis() / 1000) < 120);
      }
      for (FieldValueList row : rows("event_streams", "ingest_devices", 2)) {
         assertTrue(row.get("device").getStringValue().startsWith("d"));
         assertTrue(row.get("online").getBooleanValue());
         assertNotNull(row.get("pubsub_timestamp").getValue());
      }
      assertTrue(call("GET", "/v1/projects/" + PROJECT + "/subscriptions/ingest_samples_datacollector_bigquery", "")
            .contains("projects/" + PROJECT + "/topics/ingest_samples"));
      call("GET", "/v1/projects/" + PROJECT + "/subscriptions/ingest_devices_datacollector_bigquery", "");
      assertNotNull(bigQuery.getDataset("collector_test"));
      assertNotNull(bigQuery.getDataset("event_streams"));
   }

   @Test
   @Order(2)
   void writesFailedInsertsAsWindowedAvroFiles() throws Exception {
      dropField("collector_test", "ingest_samples", "tags");
      dropField("event_streams", "ingest_devices", "online");
      // windows close only while every reader receives messages: keep the topics live, within five minutes;
      // a failing row every tenth round, so that the two events' error handlers interleave
      for (int i = 0; i < 1000 && (avroFile("ingest_samples").isEmpty() || avroFile("ingest_devices").isEmpty()); i++) {
         boolean bad = i % 10 == 0;
         publish("ingest_samples", SampleEvent.newBuilder().setId(bad ? "bad" : "good").setCount(7).addAllTags(bad ? List.of("x") : List.of()).build());
         publish("ingest_devices", DeviceEvent.newBuilder().setDevice(bad ? "bad" : "good").setOnline(bad).build());
         Thread.sleep(300);
      }

      Path samples = avroFile("ingest_samples").orElseThrow();
      assertTrue(samples.toString().matches(".*/pubsub/ingest_samples/v1/\\d{4}/\\d\\d/\\d\\d/\\d\\d/SampleEvent-[^/]*\\.avro"), samples.toString());
      try (DataFileReader<GenericRecord> reader = new DataFileReader<>(samples.toFile(), new GenericDatumReader<>())) {
         GenericRecord record = reader.next();
         assertEquals("bad", record.get("id").toString());
         assertEquals(7L, record.get("count"));
         assertEquals("x", record.get("tags").toString().replaceAll("[\\[\\]]", ""));
         assertEquals("projects/" + PROJECT + "/topics/ingest_samples", record.get("topic").toString());
         assertTrue(record.get("errors").toString().contains("no such field: tags."), record.get("errors").toString());
         assertEquals(SampleEvent.class.getName(), record.get("proto").toString());
      }
      try (DataFileReader<GenericRecord> reader = new DataFileReader<>(avroFile("ingest_devices").orElseThrow().toFile(), new GenericDatumReader<>())) {
         GenericRecord record = reader.next();
         assertEquals("bad", record.get("device").toString());
         assertTrue(record.get("errors").toString().contains("no such field: online."), record.get("errors").toString());
         assertEquals(DeviceEvent.class.getName(), record.get("proto").toString());
      }
   }

   @Test
   @Order(3)
   void shadowDeploymentUsesShadowNames() throws Exception {
      // main waits five minutes before its clean-up: it runs on while the test checks what it made
      Thread shadow = new Thread(() -> {
         try {
            DataCollectorProtoPipeline.main(args("--shadowDeployment=true"));
         } catch (Exception e) {
            throw new RuntimeException(e);
         }
      });
      shadow.setDaemon(true);
      shadow.start();
      String subscriptions = "/v1/projects/" + PROJECT + "/subscriptions/";
      for (int i = 0; i < 120 && send("GET", subscriptions + "ingest_devices_datacollector_bigquery_shadow", "").statusCode() != 200; i++) {
         Thread.sleep(500);
      }
      call("GET", subscriptions + "ingest_samples_datacollector_bigquery_shadow", "");
      publish("ingest_devices", DeviceEvent.newBuilder().setDevice("shadow").build());
      assertEquals("shadow", rows("event_streams", "ingest_devices_shadow", 1).get(0).get("device").getStringValue());
   }
}
