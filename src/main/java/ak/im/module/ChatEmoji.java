package ak.im.module;

/**
 * An emoji: its drawable id and the characters it stands for.
 */
public class ChatEmoji {
    private int id;
    private String character;

    public ChatEmoji(int id, String character) {
        this.id = id;
        this.character = character;
    }

    public int getId() {
        return id;
    }

    public String getCharacter() {
        return character;
    }
}
