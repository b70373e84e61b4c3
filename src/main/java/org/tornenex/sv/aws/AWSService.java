/*
 * Wraps one shared Amazon S3 client for both in-process callers and a command-line entry point.
 * The singleton from getService builds the client in init during construction. main passes that
 * instance and the arguments to CommandLineProgram.start, and execute then reflectively runs the
 * public no-argument method named by --method, such as downloadFile or grantPublicReadAccess,
 * which read the bucket, key and file fields. Other code calls listObjects, generatePresignedURL
 * or the two-argument overloads directly on the singleton.
 */
package org.tornenex.sv.aws;

import com.amazonaws.auth.DefaultAWSCredentialsProviderChain;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.regions.DefaultAwsRegionProviderChain;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.tornenex.gatk.utils.commandline.Argument;
import org.tornenex.gatk.utils.commandline.CommandLineProgram;

/**
 * Provides function calls to the amazon AWS API
 */

public class AWSService extends CommandLineProgram {

    /**
     * Name of the public no-argument method that execute invokes, for example downloadFile.
     */
    @Argument(fullName="method", shortName="m", doc="Method to invoke", required=true)
    protected String mMethod = null;

    @Argument(fullName="bucket", shortName="b", doc="S3 bucket", required=false)
    protected String mBucket = null;

    @Argument(fullName="key", shortName="k", doc="S3 key", required=false)
    protected String mKey = null;

    /**
     * Local destination that downloadFile writes the object's contents to.
     */
    @Argument(fullName="file", shortName="f", doc="File to upload/download", required=false)
    protected File mFile = null;


    private static Logger logger = Logger.getLogger(AWSService.class);

    private static AWSService mService = null;

    /**
     * Static, so every instance shares one client; only init assigns it.
     */
    private static AmazonS3 mS3;




    /**
     * Lazily creates the single instance, so the first call also builds the S3 client.
     */
    static public AWSService getService()
    {
        if (mService == null) {
            mService = new AWSService();
        }
        return mService;
    }

    public static void main(String[] args) {
        try {
            CommandLineProgram.start(getService(), args);
        } catch (Exception ex) {
            throw new RuntimeException("Error:", ex);
        }
        // Reached only when start returns normally, because any exception from start is rethrown
        // as a RuntimeException.
        System.exit(result);
    }

    private AWSService() {
        init();
    }

    public void init()
    {
        logger.debug("Initializing AWS Service...");

        try {
            // create s3 client
            AmazonS3ClientBuilder builder = AmazonS3ClientBuilder
                    .standard()
                    .withCredentials(new DefaultAWSCredentialsProviderChain());
            // an S3-compatible endpoint from -Daws.s3.endpoint or AWS_S3_ENDPOINT, path-style, used only when set
            String endpoint = System.getProperty("aws.s3.endpoint", System.getenv("AWS_S3_ENDPOINT"));
            // The system property takes precedence over the environment variable; when neither is
            // set, the builder's default endpoint and region resolution apply.
            if (endpoint != null) {
                // The region comes from the default region chain, and path-style access puts the
                // bucket in the URL path rather than the host name.
                builder.withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(endpoint, new DefaultAwsRegionProviderChain().getRegion()))
                       .withPathStyleAccessEnabled(true);
            }
            mS3 = builder.build();

        } catch (Exception ex) {
            throw new RuntimeException("Error creating AWS services", ex);
        }
    }



    /**
     * getMethod with no parameter types matches only public no-argument methods, so "-m
     * listObjects" fails with "Invalid method" because listObjects exists only with arguments. Any
     * exception from the invoked method is wrapped, so 0 is returned only on success.
     */
    protected int execute() {
        try {
            // execute a void method by name
            Method method = this.getClass().getMethod(mMethod);
            method.invoke(this);
        } catch (NoSuchMethodException ex) {
            throw new RuntimeException("Invalid method: " + mMethod, ex);
        } catch (Exception ex) {
            throw new RuntimeException("Error executing AWSService method: " + mMethod, ex);
        }
        return 0;
    }





    public List<String> listObjects(String bucket, String prefix)
    {
        logger.debug("listObjects bucketName=" + bucket + "; prefix=" + prefix);

        List<String> keyList = new ArrayList<String>();


        // Keys are returned in the order the summaries appear in this single listObjects response.
        List<S3ObjectSummary> summaryList = mS3.listObjects(bucket, prefix).getObjectSummaries();

        for (S3ObjectSummary summary : summaryList) {
            logger.debug("s3 object=" + summary.getKey());
            keyList.add(summary.getKey());
        }

        return keyList;
    }

    /**
     * Whoever holds the returned URL can fetch the object without credentials until the expiration
     * time.
     */
    public URL generatePresignedURL(String bucketName, String key, Date expiration)
    {
        return mS3.generatePresignedUrl(bucketName, key, expiration);
    }

    public void downloadFile()
    {
        downloadFile(mBucket, mKey);
    }

    public void downloadFile(String bucket, String key)
    {
        GetObjectRequest request = new GetObjectRequest(bucket, key);
        // Always downloads into mFile, even in this two-argument overload, so that field must be
        // set before the call.
        mS3.getObject(request, mFile);
    }

    public void grantPublicReadAccess()
    {
        grantPublicReadAccess(mBucket, mKey);
    }

    public void grantPublicReadAccess(String bucket, String key)
    {
        // Replaces the object's whole ACL with the canned public-read grant.
        mS3.setObjectAcl(bucket, key, CannedAccessControlList.PublicRead);
    }




}
