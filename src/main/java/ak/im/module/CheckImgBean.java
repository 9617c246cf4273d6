package ak.im.module;

/**
 * The scenes an image is checked for.
 */
public class CheckImgBean {
    public static final String SCENE_ID_TYPE_CORP_CHAT = "corp_chat";
}
