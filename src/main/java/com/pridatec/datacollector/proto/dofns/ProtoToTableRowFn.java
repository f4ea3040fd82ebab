/*
 * Converts each protobuf Message into a BigQuery TableRow by delegating to ProtoUtils.getTableRow
 * and emits the result. Any conversion failure is logged together with the payload, then rethrown.
 */
package com.pridatec.datacollector.proto.dofns;

import com.google.api.services.bigquery.model.TableRow;
import com.google.protobuf.Message;
import com.pridatec.dataflow.commons.utils.ProtoUtils;

import org.apache.beam.sdk.transforms.DoFn;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProtoToTableRowFn extends DoFn<Message, TableRow> {


    private static final Logger LOG = LoggerFactory.getLogger(ProtoToTableRowFn.class);

    @ProcessElement
    public void processElement(ProcessContext c) throws Exception {
        try {
            Message message = c.element();
            // All of the field mapping happens in ProtoUtils. This DoFn only wraps the call with
            // logging.
            TableRow row = ProtoUtils.getTableRow(message);

            c.output(row);
        } catch(Exception e){
            LOG.error("An exception occurred in {}: ", this.getClass().getSimpleName(), e.getMessage() + " Payload:" + c.element());
            // Propagating the exception fails the bundle, so a message that cannot be converted is
            // not skipped.
            throw e;
        }
    }

}
