/*
 * Maps the upload parameters, one to one, onto a GetObjectUploadTokenRequest in a single builder
 * chain, so the requests that send it share one field mapping.
 */
package ak.smack;

import com.asim.protobuf.Garderex;

/**
 * Builds the object-storage upload request that AliyunfsTokenRequest and S3TokenRequest send.
 */
final class ObjectUploadRequests {
    private ObjectUploadRequests() {
    }

    static Garderex.GetObjectUploadTokenRequest objectRequest(String fileName, long fileSize, String transferType,
            Garderex.RecordType recordType, String requestType, Garderex.ChatType chatType, long gid, int fileCount,
            boolean forceNew, String signature, boolean forceNew2) {
        // Only signature is turned from null to empty; a null fileName, transferType, requestType
        // or enum makes its setter throw, since protobuf builders reject nulls.
        return Garderex.GetObjectUploadTokenRequest.newBuilder().setFileName(fileName).setFileSize(fileSize)
                .setTransferType(transferType).setRecordType(recordType).setRequestType(requestType)
                .setChatType(chatType).setGid(gid).setFileCount(fileCount).setForceNew(forceNew)
                .setSignature(signature == null ? "" : signature).setForceNew2(forceNew2).build();
    }
}
