/*
 * Copies each BigQuery row and adds a pubsub_timestamp field that holds the element's event
 * timestamp in whole seconds, then emits the copy. On failure it logs the error and the payload,
 * then rethrows.
 */
package com.pridatec.datacollector.proto.dofns;

import com.google.api.services.bigquery.model.TableRow;

import org.apache.beam.sdk.transforms.DoFn;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddPubSubMetadataFn extends DoFn<TableRow, TableRow> {


    private static final Logger LOG = LoggerFactory.getLogger(AddPubSubMetadataFn.class);

    @ProcessElement
    public void processElement(ProcessContext c) throws Exception {
        try {
            // The row is cloned so that the input element, which Beam does not allow a DoFn to
            // change, stays untouched.
            TableRow tableRow = c.element().clone();
            // Integer division truncates milliseconds to epoch seconds, so a timestamp of 5999 ms
            // is stored as 5.
            tableRow.set("pubsub_timestamp", c.timestamp().getMillis() / 1000);
            c.output(tableRow);
        } catch(Exception e){
            LOG.error("An exception occurred in {}: ", this.getClass().getSimpleName(), e.getMessage() + " Payload:" + c.element());
            throw e;
        }
    }

}
