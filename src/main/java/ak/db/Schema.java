package ak.db;

/**
 * The tables of an account's database, with the columns that the SDK's managers read and write.
 */
final class Schema {
    private Schema() {
    }

    static final String[] TABLES = {"im_notice"};

    static final String[] CREATE = {
            "CREATE TABLE IF NOT EXISTS im_notice (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
                    + " content TEXT, type TEXT, with TEXT, src TEXT, status TEXT, readStatus TEXT,"
                    + " dispStatus TEXT, time TEXT, timestamp TEXT, avatar_url TEXT, addtional TEXT)",
    };
}
