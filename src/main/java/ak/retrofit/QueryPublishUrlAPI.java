package ak.retrofit;

/**
 * Where the app is published for download: the answer of the publishing service.
 */
public interface QueryPublishUrlAPI {

    /** The service's answer: 0 is success, with the publishing info. */
    class PublishUrlResult {
        public int returnCode;
        public String description;
        public PublishInfo publishinfo;
    }

    /** The page the app can be downloaded from. */
    class PublishInfo {
        public String publishurl;
    }
}
