/*
 * Imports test discovery nodes from the downloaded file on a background thread, then hands a
 * result message to the UI thread. It parses the file as a JSON list of nodes, saves each node,
 * clears the node cache, stores the node ids under the ids cache key and turns the test flag on.
 * An exception, including one thrown on purpose for an empty list, stores the link-check message
 * in the shared ref instead.
 */
package app.im

import ak.im.module.AKCDiscoverGlobal
import ak.im.module.AKCDiscoverNode
import ak.im.sdk.manager.AppConfigManager
import ak.im.utils.FileUtil
import ak.db.KvStore
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class ImportTestNodesTask(private val file : File,private val ref:Ref.ObjectRef<String>,private val ff:FeedBackActivity) : (AnkoAsyncContext<TestNodeSubscriber>) -> Unit {

    override fun invoke(it: AnkoAsyncContext<TestNodeSubscriber>) {
        try {
            val text = FileUtil.readFile(file)
            // The anonymous TypeToken keeps the List element type, so Gson builds AKCDiscoverNode
            // objects.
            val nodeList = Gson().fromJson<List<AKCDiscoverNode>>(text, object : TypeToken<List<AKCDiscoverNode>>() {}.type)
            if (nodeList.isNotEmpty()) {
                nodeList.forEach { t->t.save() }
                AKCDiscoverNode.clearNodesCache()
                KvStore.KV().putString(AKCDiscoverGlobal.NODES_IDS_CACHE_KEY,Gson().toJson(nodeList.map { it.id }))
                ref.element = "已使用测试节点"
                AppConfigManager.getInstance().setTestId(true)
            } else {
                // An empty list is routed into the catch so it reports the same message as an
                // unreadable file.
                throw Exception()
            }

        } catch (ex: Exception) {
            ref.element = "请检查配置文件链接是否正确"
        }
        // Reached after both success and failure, so ShowImportResultAction shows whichever
        // message was set above.
        it.uiThread(ShowImportResultAction(ff,ref))

    }
}
