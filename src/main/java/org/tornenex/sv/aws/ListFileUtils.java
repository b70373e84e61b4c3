/*
 * Turns an s3 location string into presigned URLs for a BAM key and its index key through the
 * shared AWSService.
 */
package org.tornenex.sv.aws;

import java.util.Calendar;

import org.tornenex.gatk.utils.commandline.Tags;
import org.tornenex.gatk.utils.exceptions.UserException;

public class ListFileUtils {

    private static void createSAMReaderID(String inputFileName, Tags tags) {
        // "/s3|bucket|dir/x.bam" splits into prefix, bucket and key; any other part count is
        // rejected.
        String[] res = inputFileName.split("[|]");
        if (res.length != 3) throw new UserException("s3 Bam file location should be /s3|bucketName|key");

        String bucketName = res[1];
        String bamFileKey = res[2];
        // Replaces the key's last character with "i", so dir/x.bam becomes dir/x.bai.
        String baiFileKey = bamFileKey.substring(0, bamFileKey.length()-1) + "i";

        // get the expiry time
        Calendar cal = Calendar.getInstance();
        // Both URLs expire seven days from now.
        cal.add(Calendar.DAY_OF_MONTH, 7);

        AWSService.getService().generatePresignedURL(bucketName, bamFileKey, cal.getTime());
        AWSService.getService().generatePresignedURL(bucketName, baiFileKey, cal.getTime());
    }
}
