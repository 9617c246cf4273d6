package ak.im.module;

/**
 * One scored item of a review: id, name, score range and the score given.
 */
public class ReviewIndexItem {
    private long itemId;
    private String name;
    private String maxScore;
    private String curScore;

    public ReviewIndexItem(long itemId, String name, String maxScore, String curScore) {
        this.itemId = itemId;
        this.name = name;
        this.maxScore = maxScore;
        this.curScore = curScore;
    }

    public long getItemId() {
        return itemId;
    }

    public String getMaxScore() {
        return maxScore;
    }

    public String getCurScore() {
        return curScore;
    }
}
