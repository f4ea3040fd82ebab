/*
 * Creates BigQuery datasets and builds the BigQuery client that Table also uses, pointing it at an
 * emulator host when the environment names one.
 */
package com.pridatec.dataflow.commons.gcp.bigquery;

import com.google.cloud.NoCredentials;
import com.google.cloud.bigquery.BigQuery;
import com.google.cloud.bigquery.BigQueryOptions;
import com.google.cloud.bigquery.DatasetId;
import com.google.cloud.bigquery.DatasetInfo;

public class Dataset {

   /** Creates the dataset unless it exists. */
   public static void create(String project, String dataset) {
      // getDataset returns null for a missing dataset, which is the only case that creates one; an
      // existing dataset is left unchanged.
      BigQuery bigQuery = client(project);
      DatasetId datasetId = DatasetId.of(project, dataset);
      if (bigQuery.getDataset(datasetId) == null) {
         bigQuery.create(DatasetInfo.of(datasetId));
      }
   }

   /** The default client, or one for http://BIGQUERY_EMULATOR_HOST without credentials when that is set. */
   static BigQuery client(String project) {
      BigQueryOptions.Builder builder = BigQueryOptions.newBuilder().setProjectId(project);
      // The variable is read on every call, so each client follows the current environment.
      String host = System.getenv("BIGQUERY_EMULATOR_HOST");
      if (host != null) {
         builder.setHost("http://" + host).setCredentials(NoCredentials.getInstance());
      }
      return builder.build().getService();
   }
}
