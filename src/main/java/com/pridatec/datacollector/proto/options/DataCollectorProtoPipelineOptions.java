/*
 * Defines the pipeline's command-line options on top of the Dataflow runner options. Beam derives
 * each flag name from its getter, for example --configPath, and fills in the annotated default
 * when the flag is absent.
 */
package com.pridatec.datacollector.proto.options;

import org.apache.beam.runners.dataflow.options.DataflowPipelineOptions;
import org.apache.beam.sdk.options.Default;
import org.apache.beam.sdk.options.Description;

public interface DataCollectorProtoPipelineOptions extends DataflowPipelineOptions {

    @Description("Input Configuration file Path for this pipeline")
    @Default.String("config.yaml")
    String getConfigPath();
    void setConfigPath(String configPath);


    @Description("Time window in minutes for writing errors to GCS")
    @Default.Integer(5)
    int getErrorDurationWindow();
    void setErrorDurationWindow(int errorDurationWindow);

    @Description("GCS bucket where files with failed inserts will be stored")
    @Default.String("gs://data-collector-proto-errors-example/")
    String getErrorBucket();
    void setErrorBucket(String errorBucket);

    /**
     * The only option here without a description. It defaults to false when the flag is not given.
     */
    @Default.Boolean(false)
    Boolean getShadowDeployment();
    void setShadowDeployment(Boolean shadowDeployment);
}
