/*
 * Exercises AWSService commands against a local S3StandIn that serves the temp folder's s3
 * directory as buckets and keys. The one-time setup writes the object, starts the server, and sets
 * the endpoint, region, credentials and SDK properties before any test obtains the service. Each
 * test runs the service through CommandLineProgram.start with -m naming the method. Failures
 * surface as RuntimeExceptions whose messages testErrors compares.
 */
package org.tornenex.sv.aws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tornenex.gatk.utils.commandline.CommandLineProgram;
import org.tornenex.sv.aws.stub.S3StandIn;

/**
 * AWSService against the local S3 stand-in serving bucket "bkt" with the object "dir/obj.txt".
 */
public class AWSServiceTest {

    @ClassRule
    public static TemporaryFolder sTemp = new TemporaryFolder();

    private static S3StandIn sServer;

    @BeforeClass
    public static void setUp() throws Exception {
        // Under the s3 root, the first directory is the bucket and the rest of the path is the
        // key: bkt and dir/obj.txt.
        File object = new File(sTemp.getRoot(), "s3/bkt/dir/obj.txt");
        object.getParentFile().mkdirs();
        Files.writeString(object.toPath(), "ACGT\nline 2\n");
        // The port passed is 0, and the address is read back from getEndpoint rather than built
        // from a fixed port.
        sServer = new S3StandIn(new File(sTemp.getRoot(), "s3"), 0);
        // the service is a singleton whose client is built once: point it at the stand-in first
        System.setProperty("aws.s3.endpoint", sServer.getEndpoint());
        System.setProperty("aws.region", "us-east-1");
        System.setProperty("aws.accessKeyId", "test");
        System.setProperty("aws.secretKey", "test");
        // The system property keeps the AWS SDK from querying the EC2 instance metadata service
        // when it looks for credentials or region.
        System.setProperty("com.amazonaws.sdk.disableEc2Metadata", "true");
    }

    @AfterClass
    public static void tearDown() {
        sServer.close();
    }

    private static void run(String... args) throws Exception {
        // start is used rather than runAndReturnResult, so errors reach the test as thrown
        // exceptions instead of a status code.
        CommandLineProgram.start(AWSService.getService(), args);
    }

    @Test
    public void testDownloadFile() throws Exception {
        File out = new File(sTemp.getRoot(), "out.txt");
        run("-m", "downloadFile", "-b", "bkt", "-k", "dir/obj.txt", "-f", out.getPath());
        assertEquals("ACGT\nline 2\n", Files.readString(out.toPath()));
    }

    @Test
    public void testGrantPublicReadAccess() throws Exception {
        run("-m", "grantPublicReadAccess", "-b", "bkt", "-k", "dir/obj.txt");
        // The server records the canned ACL set on the object, and getAcl returns it by bucket and
        // key.
        assertEquals("public-read", sServer.getAcl("bkt", "dir/obj.txt"));
    }

    /** An unknown method, and a missing object (404 from the stand-in). */
    @Test
    public void testErrors() throws Exception {
        // Each row holds the expected exception message first, then the arguments to run. The
        // second row asks for key "none", which the server does not have.
        String[][] cases = {
            {"Invalid method: upload", "-m", "upload"},
            {"Error executing AWSService method: downloadFile", "-m", "downloadFile", "-b", "bkt", "-k", "none", "-f", "none.txt"}};
        for (String[] args : cases) {
            try {
                // Drops the message so that only the arguments are passed.
                run(Arrays.copyOfRange(args, 1, args.length));
                // Reached only if run returned without throwing.
                fail(args[0]);
            } catch (RuntimeException exc) {
                assertEquals(args[0], exc.getMessage());
            }
        }
    }
}
