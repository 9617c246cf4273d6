/*
 * Groups workspace apps under a named category with a priority, a default column count of 3 and a
 * fold flag. Data-class equality uses only id, name and priority.
 */
package ak.im.module

data class AKWorkspaceApplicationCategory(
    val id: Long, var name: String, var priority: Long) {

    var apps: ArrayList<AKExternalApp> = arrayListOf()
    var defaultColumn: Int = 3
    var isFoldUp: Boolean = false

    companion object {
        const val LOCAL_1 = 0x1L
        const val LOCAL_2 = 0x2L
    }

}
