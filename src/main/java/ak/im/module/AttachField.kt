/*
 * Describes an attachment form field with a multiple-file flag, a size cap and a per-upload count,
 * both limits starting at -1.
 */
package ak.im.module

class AttachField(id: String, name: String, type: String) : BaseField(id, name, type) {
    var isMultiple = false // 是否多附件
    var maxSize = -1L // 附件上限
    var maxCount = -1 // 单次可上传附件数
}
