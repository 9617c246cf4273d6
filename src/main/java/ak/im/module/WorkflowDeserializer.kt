/*
 * Gson deserializer that builds a WorkflowData from a workflow response object. Top-level status
 * keys are read with fallbacks, then each entry of "workflowdefinelist" becomes a BaseWorkflow
 * whose fields are built by a branch chosen from the field's "type" string. The fields are stored
 * by id in the order they arrive in the JSON. The raw object text is kept in jsonData beside the
 * parsed list.
 */
package ak.im.module

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.lang.reflect.Type

class WorkflowDeserializer : JsonDeserializer<WorkflowData> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): WorkflowData {
        val jsonObject: JsonObject? = json?.asJsonObject

        // Absent keys fall back: return_code to 1, result_md5 to an empty string and is_same to
        // false, while description stays null.
        val returnCode = jsonObject?.get("return_code")?.asInt ?: 1
        val resultMd5 = jsonObject?.get("result_md5")?.asString ?: ""
        val isSame = jsonObject?.get("is_same")?.asBoolean ?: false
        val description = jsonObject?.get("description")?.asString

        // 手动列表反序列化
        val definelist = jsonObject?.get("workflowdefinelist")?.asJsonArray
        val workflowList = mutableListOf<BaseWorkflow>()
        // With no "workflowdefinelist" key the loop is skipped and an empty workflowList is
        // returned.
        definelist?.forEach { element ->
            val workflowObj = element.asJsonObject
            val workflowId = workflowObj["id"]?.asString
            val name = workflowObj["name"]?.asString
            val iconurl = workflowObj["iconurl"]?.asString
            val fields = workflowObj["fields"]?.asJsonArray
            val approvetype = workflowObj["approvetype"]?.asString
            val templatetype = workflowObj["templatetype"]?.asString
            // Keyed by field id, so a repeated id replaces the earlier field but keeps its
            // original position in the insertion order.
            val fieldMap = mutableMapOf<String, BaseField>()
            fields?.forEach { fieldElement ->
                val fieldObj = fieldElement.asJsonObject
                // id, name and type are read without null-safe access, so every field entry must
                // carry all three or parsing throws.
                val fieldId = fieldObj["id"].asString
                val fieldName = fieldObj["name"].asString
                val fieldType = fieldObj["type"].asString
                val required = fieldObj["required"]?.asBoolean ?: false
                val inlist = fieldObj["inlist"]?.asBoolean ?: false
                // An unrecognised type still yields a plain BaseField, which carries only the
                // common properties.
                val field = when (fieldType) {
                    "input" -> {
                        val inputField = InputField(fieldId, fieldName, fieldType)
                        // For input fields, minlength and maxlength are each optional inside
                        // rules.
                        fieldObj["rules"]?.asJsonObject?.let {
                            it["minlength"]?.let { minLength ->
                                inputField.minLen = minLength.asInt
                            }
                            it["maxlength"]?.let { maxLength ->
                                inputField.maxLen = maxLength.asInt
                            }
                        }
                        inputField.hint = fieldObj["hint"]?.asString
                        inputField
                    }
                    "textarea" -> {
                        val textAreaField = TextAreaField(fieldId, fieldName, fieldType)
                        val rules = fieldObj["rules"]?.asJsonObject
                        rules?.let {
                            // Here, once a rules object exists, both minlength and maxlength must
                            // be present.
                            textAreaField.minLen = it["minlength"].asInt
                            textAreaField.maxLen = it["maxlength"].asInt
                        }
                        textAreaField.hint = fieldObj["hint"]?.asString
                        textAreaField
                    }

                    "select" -> {
                        val selectField = SelectField(fieldId, fieldName, fieldType)
                        // A fresh list is set first, so a field without selectvalue ends with an
                        // empty list rather than an unset one.
                        selectField.values = ArrayList()
                        fieldObj["selectvalue"]?.asJsonArray?.forEach {
                            selectField.values.add(it.asString)
                        }
                        selectField
                    }

                    "datetime" -> DateTimeField(fieldId, fieldName, fieldType)

                    "attachment" -> {
                        AttachField(fieldId, fieldName, fieldType).apply {
                            // isMultiple is changed only when the key is present; otherwise the
                            // AttachField default stays.
                            fieldObj["multiple"]?.let {
                                isMultiple = it.asBoolean
                            }
                            fieldObj["rules"]?.asJsonObject?.let {
                                // maxcount is required once rules exists, while maxsize is
                                // optional.
                                maxCount = it["maxcount"].asInt
                                it["maxsize"]?.let { size ->
                                    maxSize = size.asLong
                                }
                            }
                        }
                    }
                    "department" -> {
                        val departmentField = DepartmentField(fieldId, fieldName, fieldType)
                        departmentField
                    }
                    "user" -> {
                        val userField = UserField(fieldId, fieldName, fieldType)
                        fieldObj["multiple"]?.let {
                            userField.multiple = it.asBoolean
                        }
                        fieldObj["rules"]?.asJsonObject?.let {
                            // Unlike attachments, maxcount is optional for user fields.
                            it["maxcount"]?.asInt?.let { maxCount ->
                                userField.maxCount = maxCount
                            }
                        }
                        userField
                    }
                    else -> BaseField(fieldId, fieldName, fieldType)
                }
                // These are set after the branch, so each field type gets them, and both default
                // to false when the keys are absent.
                field.required = required
                field.inList = inlist
                fieldMap[fieldId] = field
            }
            workflowList.add(BaseWorkflow().apply {
                this.id = workflowId
                this.name = name
                this.iconUrl = iconurl
                // Copying into a LinkedHashMap keeps the fields in JSON order, for example id "a"
                // then "b".
                this.fields = LinkedHashMap(fieldMap)
                // Absent keys fall back to "serial" and "normal".
                this.approveType = approvetype ?: "serial"
                this.templateType = templatetype ?: "normal"
            })
        }
        return WorkflowData().apply {
            this.returnCode = returnCode
            this.description = description
            this.resultMd5 = resultMd5
            this.same = isSame
            // The input must be a JSON object; with null input the fallbacks above are computed,
            // but this line throws.
            this.jsonData = jsonObject!!.toString()
            this.workflowList = workflowList
        }
    }
}
