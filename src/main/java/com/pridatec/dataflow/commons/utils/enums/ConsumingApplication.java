package com.pridatec.dataflow.commons.utils.enums;

/** Applications that consume Pub/Sub topics. */
public enum ConsumingApplication {
   /**
    * Lowercased to "datacollector" in subscription names.
    */
   DATACOLLECTOR
}
