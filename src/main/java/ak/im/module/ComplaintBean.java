/*
 * Holds one row of a complaint's details as fixed values. The constructor sets every field once,
 * and with no setters the fields are only read after that.
 */
package ak.im.module;

import java.util.ArrayList;

/**
 * A row of a complaint's details: the complaint itself, a reply, or the result.
 */
public class ComplaintBean {
    private int type;
    private String userName;
    private String action;
    private String time;
    private String description;
    private ArrayList<String> imgList;
    private String key;
    private String result;
    private String status;
    private boolean user;

    /**
     * Takes all ten values in the same order as the fields and stores each as given. The image
     * list is kept by reference, so later changes to the caller's list also show through
     * getImgList.
     */
    public ComplaintBean(int type, String userName, String action, String time, String description,
            ArrayList<String> imgList, String key, String result, String status, boolean user) {
        this.type = type;
        this.userName = userName;
        this.action = action;
        this.time = time;
        this.description = description;
        this.imgList = imgList;
        this.key = key;
        this.result = result;
        this.status = status;
        this.user = user;
    }

    public int getType() {
        return type;
    }

    public String getUserName() {
        return userName;
    }

    public String getAction() {
        return action;
    }

    public String getTime() {
        return time;
    }

    public String getDescription() {
        return description;
    }

    public ArrayList<String> getImgList() {
        return imgList;
    }

    public String getResult() {
        return result;
    }

    public String getStatus() {
        return status;
    }

    public boolean isUser() {
        return user;
    }
}
