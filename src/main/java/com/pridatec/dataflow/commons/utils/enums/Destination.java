package com.pridatec.dataflow.commons.utils.enums;

/** Where a consuming application writes what it reads. */
public enum Destination {
   /**
    * Lowercased to "bigquery" in subscription names.
    */
   BigQuery
}
