/*
 * Turns a JSON transaction page into TransData. Each element of "list" is mapped by fixed keys
 * into a TransactionItem, and then the pagination counters are read.
 */
package ak.im.modules.redpacket

import com.google.gson.JsonArray
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.lang.reflect.Type
import app.redpacket.TransData
import app.redpacket.TransactionItem

// Builds a transaction page from the "list" entries and the "pagination" block;
// yields null when the input is not an object or has no pagination.
open class TransDeserializer : JsonDeserializer<TransData?> {
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?,
    ): TransData? {
        if (json !is JsonObject) {
            return null
        }
        val root = json.asJsonObject
        val txnList = ArrayList<TransactionItem>()
        // "list" must be present and must be an array, otherwise this cast throws.
        val rawList = root.get("list") as JsonArray
        for (el in rawList) {
            val obj = el.asJsonObject
            // Arguments are positional and follow the TransactionItem constructor order. Every key
            // must be present, because calling an accessor on the missing element that get returns
            // throws.
            txnList.add(
                TransactionItem(
                    obj.get("transid").asString,
                    obj.get("money").asDouble,
                    obj.get("type").asInt,
                    obj.get("id").asDouble,
                    obj.get("time").asString,
                    obj.get("dates").asString,
                    obj.get("sum_transfrom_send").asDouble,
                    obj.get("sum_transto").asDouble,
                    obj.get("sum_transfrom_back").asDouble,
                    obj.get("sum_transfrom").asDouble,
                    obj.get("num").asInt,
                    obj.get("span_time").asDouble,
                    obj.get("count").asInt,
                ),
            )
        }
        // Items already parsed are dropped when pagination is absent. A pagination value that is
        // not an object makes the cast throw.
        val pagination = root.get("pagination") as JsonObject? ?: return null
        // Order is total, count, per_page, current_page, total_pages, then the items, matching the
        // TransData constructor.
        return TransData(
            pagination.get("total").asInt,
            pagination.get("count").asInt,
            pagination.get("per_page").asInt,
            pagination.get("current_page").asInt,
            pagination.get("total_pages").asInt,
            txnList,
        )
    }
}
