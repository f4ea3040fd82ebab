/*
 * Names the subscription that a consuming application uses for a topic, and creates it on demand.
 * The admin client targets the Pub/Sub emulator when PUBSUB_EMULATOR_HOST is set.
 */
package com.pridatec.dataflow.commons.gcp.pubsub;

import com.google.api.gax.core.NoCredentialsProvider;
import com.google.api.gax.rpc.NotFoundException;
import com.google.cloud.pubsub.v1.SubscriptionAdminClient;
import com.google.cloud.pubsub.v1.SubscriptionAdminSettings;
import com.google.pubsub.v1.ProjectSubscriptionName;
import com.google.pubsub.v1.ProjectTopicName;
import com.google.pubsub.v1.PushConfig;
import com.pridatec.dataflow.commons.utils.enums.ConsumingApplication;
import com.pridatec.dataflow.commons.utils.enums.Destination;

import java.io.IOException;

public class Subscription {
   /**
    * Seconds a subscriber has to acknowledge a message before Pub/Sub redelivers it.
    */
   private static final int ACK_DEADLINE_SECONDS = 60;

   public static String getName(String topic, ConsumingApplication application, Destination destination) {
      // Example: topic ingest_samples with DATACOLLECTOR and BigQuery gives
      // ingest_samples_datacollector_bigquery.
      return topic + "_" + application.name().toLowerCase() + "_" + destination.name().toLowerCase();
   }

   /** Creates the subscription on the topic unless it exists. */
   public static void create(ProjectTopicName topic, ProjectSubscriptionName subscription) throws IOException {
      try (SubscriptionAdminClient client = client()) {
         try {
            // Only a NotFoundException from this lookup leads to creation. Any other failure
            // propagates, and the outer try still closes the client.
            client.getSubscription(subscription);
         } catch (NotFoundException e) {
            // The default push config has no endpoint, so the subscription is a pull subscription.
            client.createSubscription(subscription, topic, PushConfig.getDefaultInstance(), ACK_DEADLINE_SECONDS);
         }
      }
   }

   /** The default client, or one for http://PUBSUB_EMULATOR_HOST without credentials when that is set. */
   private static SubscriptionAdminClient client() throws IOException {
      String host = System.getenv("PUBSUB_EMULATOR_HOST");
      if (host == null) {
         return SubscriptionAdminClient.create();
      }
      // The emulator is reached over HTTP with JSON transport and no credentials.
      return SubscriptionAdminClient.create(SubscriptionAdminSettings.newHttpJsonBuilder()
            .setEndpoint("http://" + host)
            .setCredentialsProvider(NoCredentialsProvider.create())
            .build());
   }
}
