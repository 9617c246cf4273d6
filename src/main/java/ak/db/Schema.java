/*
 * Lists the tables of an account's database and the SQL that builds them. The helper runs every
 * CREATE statement when a database file is new. On a version change it drops each table named in
 * TABLES and runs CREATE again, so all local rows are lost on upgrade. A table added to CREATE
 * must also be named in TABLES; otherwise an upgrade leaves its old columns and rows in place,
 * because of IF NOT EXISTS.
 */
package ak.db;

/**
 * The tables of an account's database, with the columns that the SDK's managers read and write.
 * Rows of the larger models keep the object as JSON in "data", next to the columns queries use.
 */
final class Schema {
    /**
     * No instances are made; only the static arrays are read.
     */
    private Schema() {
    }

    /**
     * Only the upgrade path reads this list. Order does not matter, since no table declares a
     * foreign key.
     */
    static final String[] TABLES = {"im_notice", "im_message", "im_unstable_message", "im_session",
            "im_user", "im_group", "sync_info", "im_role", "im_bot", "im_channel", "im_emoticon",
            "im_organization", "download_record", "im_server"};

    /**
     * Shared by im_message and im_unstable_message, so both hold the same columns. Because
     * uniqueId is UNIQUE, the helper's replace() overwrites a row with the same uniqueId instead
     * of adding a second one.
     */
    private static final String MESSAGE_COLUMNS = "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + " uniqueId TEXT UNIQUE, with_jid TEXT, chatType TEXT, dir TEXT, type TEXT, status TEXT,"
            + " readStatus TEXT, timestamp INTEGER, seqNo INTEGER, hidden INTEGER DEFAULT 0, data TEXT)";

    /**
     * Statements run in array order, so the im_message index must come after its table. The index
     * serves lookups by chat partner and sequence number.
     */
    static final String[] CREATE = {
            "CREATE TABLE IF NOT EXISTS im_notice (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
                    + " content TEXT, type TEXT, with TEXT, src TEXT, status TEXT, readStatus TEXT,"
                    + " dispStatus TEXT, time TEXT, timestamp TEXT, avatar_url TEXT, addtional TEXT)",
            "CREATE TABLE IF NOT EXISTS im_message " + MESSAGE_COLUMNS,
            "CREATE INDEX IF NOT EXISTS im_message_with ON im_message (with_jid, seqNo)",
            "CREATE TABLE IF NOT EXISTS im_unstable_message " + MESSAGE_COLUMNS,
            "CREATE TABLE IF NOT EXISTS im_session (with_jid TEXT PRIMARY KEY, sessionId TEXT,"
                    + " chatType TEXT, data TEXT)",
            "CREATE TABLE IF NOT EXISTS im_user (name TEXT PRIMARY KEY, relation TEXT, data TEXT)",
            "CREATE TABLE IF NOT EXISTS im_group (name TEXT PRIMARY KEY, data TEXT)",
            "CREATE TABLE IF NOT EXISTS sync_info (item TEXT PRIMARY KEY, versionCode INTEGER)",
            "CREATE TABLE IF NOT EXISTS im_role (id TEXT PRIMARY KEY, data TEXT)",
            "CREATE TABLE IF NOT EXISTS im_bot (name TEXT PRIMARY KEY, follow INTEGER, data TEXT)",
            "CREATE TABLE IF NOT EXISTS im_channel (name TEXT PRIMARY KEY, follow INTEGER, data TEXT)",
            "CREATE TABLE IF NOT EXISTS im_emoticon (id TEXT PRIMARY KEY, addTime INTEGER, data TEXT)",
            "CREATE TABLE IF NOT EXISTS im_organization (id TEXT PRIMARY KEY, parentId TEXT, data TEXT)",
            "CREATE TABLE IF NOT EXISTS download_record (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " key TEXT, name TEXT, readStatus INTEGER, dlStatus INTEGER, mimeType TEXT,"
                    + " totalBytes INTEGER, url TEXT, timestamp INTEGER, other TEXT)",
            "CREATE TABLE IF NOT EXISTS im_server (id TEXT PRIMARY KEY, data TEXT)",
    };
}
