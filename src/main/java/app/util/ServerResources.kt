/*
 * Wraps the app's Resources with a map of strings read from XML files on disk, so a string can be
 * looked up by its resource entry name or by key. init and reInit turn a locale and version into a
 * file path through FileUtil and resolveLocalizedPath. They then parse a base file plus OEM and
 * diff files beside it, whose paths are made by swapping the normal strings file name in that
 * path. Each later layer overrides equal keys from the earlier ones. reInitDiff merges only the
 * diff layer into the current map, and all three calls share serverStrings, currentFilePath and
 * currentFileStamp.
 */
package app.util

import ak.im.sdk.manager.AppConfigManager
import ak.im.utils.GardeRexUtils
import ak.im.utils.FileUtil
import ak.im.utils.Log

import android.content.Context
import android.content.res.Resources

import androidx.annotation.StringRes
import androidx.core.os.ConfigurationCompat

import com.alibaba.fastjson.JSON

import java.io.File
import java.io.IOException
import java.io.StringReader
import java.util.LinkedHashMap
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

import kotlin.io.readText

import org.apache.commons.lang3.StringEscapeUtils
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

/**
 * Passes the base object's assets, display metrics and configuration to the Resources constructor,
 * so only the string lookups below come from files.
 */
class ServerResources(
    baseResources: Resources,
    val context: Context
) :
    Resources(baseResources.assets, baseResources.displayMetrics, baseResources.configuration) {

    /**
     * Stays null until at least one layer parses, and lookups return null meanwhile; init sets it
     * back to null before reading.
     */
    var serverStrings: ConcurrentHashMap<String, String>? = null
    /**
     * Empty until init or reInit records the resolved base path.
     */
    var currentFilePath = ""
    // the modification time and length of the file at currentFilePath when it was read
    private var currentFileStamp = ""

    /**
     * Gives modification millis and byte length joined by a colon, e.g. "12345:2048", so a rewrite
     * that changes either value gives a different stamp.
     */
    private fun stampOf(file: File) = "${file.lastModified()}:${file.length()}"
    /**
     * A tag without "-" (including the empty tag) returns expectedPath unchecked. For other tags
     * an existing expectedPath wins. Otherwise "zh" maps to zh-Hans when the second part is empty,
     * "CN" or "Hans" (so "zh-Hans-TW" gives Hans), and to zh-Hant for anything else, such as
     * "zh-TW". Any other language, e.g. "fr-CA", searches filesDir/fr and falls back to
     * expectedPath.
     */
    private fun resolveLocalizedPath(
        version: String,
        lanTag: String,
        context: Context,
        expectedPath: String,
        fileName: String = FileUtil.NORMAL_STRINGS_XML,
    ): String {
        if (!lanTag.contains("-"))
            return expectedPath
        val lanArray = lanTag.split("-")
        val lang = lanArray[0]
        val expectedPathFile = File(expectedPath)
        if (expectedPathFile.exists()) {
            return expectedPathFile.absolutePath
        }
        if ("zh" == lang) {
            return if (lanArray[1].isEmpty() || "CN" == lanArray[1] || "Hans" == lanArray[1]) {
                FileUtil.getLangResourceFilePathN(
                    "zh-Hans", context, version
                )
            } else {
                FileUtil.getLangResourceFilePathN(
                    "zh-Hant", context, version
                )
            }
        }
        // 在该语言目录下查找以 fileName 结尾且包含版本号的文件，取第一个
        val langDir = File(context.filesDir, lang)
        if (!langDir.exists() || !langDir.isDirectory) {
            return expectedPath
        }
        // File.listFiles gives no guaranteed order, so when several names match, which one is
        // "first" is not fixed.
        val langFiles = langDir.listFiles { dir, name ->
            isVersionedFileName(fileName, version, dir, name)
        }

        return if (!langFiles.isNullOrEmpty()) {
            langFiles[0].absolutePath
        } else {
            expectedPath
        }
    }

    /**
     * Matches by suffix plus substring, so version can appear anywhere in the name; dir is not
     * consulted.
     */
    private fun isVersionedFileName(endWith: String, version: String, file: File, name: String) =
        name.endsWith(endWith) && name.contains(version)


    /**
     * Maps the id to its entry name, e.g. R.string.foo gives "foo", which is the key the XML name
     * attribute supplies.
     */
    fun getServerString(@StringRes resId: Int): String? {
        if (serverStrings == null)
            return null
        val resourceName = getResourceEntryName(resId)
        return serverStrings!![resourceName]
    }

    fun init(locale: Locale?, version: String) {
        // Cleared first, so if every layer fails, lookups return null rather than strings from the
        // previous file.
        serverStrings = null
        var lanTag =
            locale?.toLanguageTag()
                ?: ConfigurationCompat.getLocales(getSystem().configuration)[0]?.toLanguageTag()
                ?: ""
        // Normalises underscore-separated tags to the hyphen form that resolveLocalizedPath splits
        // on.
        lanTag = lanTag.replace("_", "-")
        val file = FileUtil.getLangResourceFilePathN(lanTag, context, version)
        val realFile = resolveLocalizedPath(version, lanTag, context, file)
        Log.i(
            "ServerResources",
            "xyzNewLan lanTag is $lanTag,file:${realFile},version:${version}"
        )
        currentFilePath = realFile
        // Stamp is taken before parsing, so reInit compares against the file as it was found here
        // even if parsing it failed.
        currentFileStamp = stampOf(File(realFile))
        val stringMap = parseStringsXmlFromAssets(realFile)
        if (stringMap != null) {
            val strings = ConcurrentHashMap<String, String>()
            serverStrings = strings
            strings.putAll(stringMap)
        }
        // 读取 OEM 字符串文件
        val oemFile = realFile.replace(FileUtil.NORMAL_STRINGS_XML, FileUtil.OEM_STRINGS_XML)
        val oemMap = parseStringsXmlFromAssets(oemFile)
        if (oemMap != null) {
            // Creates the map when the base layer failed, so OEM strings still apply on their own.
            if (serverStrings == null) {
                serverStrings = ConcurrentHashMap()
            }
            serverStrings?.putAll(oemMap)
        }
        // 读取 diff 字符串文件
        val diffFile = realFile.replace(FileUtil.NORMAL_STRINGS_XML, FileUtil.DIFF_STRINGS_XML)
        val diffMap = parseStringsXmlFromAssets(diffFile)
        if (diffMap != null) {
            Log.debug("ServerResources", "diff:" + JSON.toJSONString(diffMap))
            if (serverStrings == null) {
                serverStrings = ConcurrentHashMap()
            }
            serverStrings?.putAll(diffMap)
        }
    }

    @Throws(IOException::class, XmlPullParserException::class)
    fun parseStringsXml(xml: String): Map<String, String> {
        // LinkedHashMap keeps first-seen key order; a repeated name overwrites the value but keeps
        // its original position.
        val map = LinkedHashMap<String, String>()
        val factory = XmlPullParserFactory.newInstance()
        factory.isNamespaceAware = true
        val parser = factory.newPullParser()
        parser.setInput(StringReader(xml))
        var eventType = parser.eventType
        var currentKey: String? = null

        while (eventType != XmlPullParser.END_DOCUMENT) {
            when (eventType) {
                XmlPullParser.START_TAG -> {
                    if ("string" == parser.name) {
                        // A string tag without a name attribute yields null here, so its text is
                        // ignored.
                        currentKey = parser.getAttributeValue(null, "name")
                    }
                }

                XmlPullParser.END_TAG -> {
                    // Cleared on every end tag, so whitespace text between elements is never
                    // stored.
                    currentKey = null
                }

                XmlPullParser.TEXT -> {
                    if (currentKey != null) {
                        // Only the first text event is stored and the key is then cleared, so text
                        // after a nested tag inside a string is dropped and an empty element adds
                        // no key. Java escapes such as \n are undone first, then HTML4 entities:
                        // the parser has already turned &amp;lt; into &lt;, which becomes <.
                        val rawValue = StringEscapeUtils.unescapeJava(parser.text)
                        val value = StringEscapeUtils.unescapeHtml4(rawValue)
                        map[currentKey] = value
                        currentKey = null
                    }
                }
            }
            eventType = parser.next()
        }
        return map
    }

    /**
     * Reads a plain filesystem path as UTF-8; any Throwable, from a missing file to malformed XML,
     * is logged and turned into null, which callers treat as an absent layer.
     */
    fun parseStringsXmlFromAssets(
        fileName: String,
    ): Map<String, String>? {
        Log.i("ServerResources", "parseStringsXmlFromAssets:" + fileName)
        return try {
            val result: Map<String, String>
            val file = File(fileName)
            val stringBuilder = file.bufferedReader(Charsets.UTF_8).use { it.readText() }
            result = parseStringsXml(stringBuilder)
            Log.i(
                "ServerResources",
                "xyzNewLan parseStringsXmlFromAssets " + stringBuilder.length + "****" + result.size
            )
            result
        } catch (e: Throwable) {
            e.printStackTrace()
            Log.i(
                "ServerResources",
                "xyzNewLan parseStringsXmlFromAssets failed,file:${fileName},e:${e.message}"
            )
            null
        }
    }

    /**
     * Returns without change if the resolved file is missing or if it has the modification time and
     * length that the file at currentFilePath had when it was read. All three files are parsed
     * before serverStrings is touched.
     */
    fun reInit(locale: Locale?) {
        // Version comes from AppConfigManager, not from a caller as in init.
        val bigVersion = AppConfigManager.getInstance().getBigVersion()
        var lanTag =
            locale?.toLanguageTag()
                ?: ConfigurationCompat.getLocales(getSystem().configuration)[0]?.toLanguageTag()
                ?: ""
        lanTag = lanTag.replace("_", "-")
        val oldFile = FileUtil.getLangResourceFilePathN(lanTag, context, bigVersion)
        val realFile = resolveLocalizedPath(bigVersion, lanTag, context, oldFile)
        Log.i(
            "ServerResources",
            "reInit xyzNewLan lanTag is $lanTag,file:${realFile},currentFilePath:${currentFilePath}"
        )
        try {
            val file = File(realFile)
            if (!file.exists())
                return
            val newFile = File(currentFilePath)
            //判断两个文件是否一致
            if (newFile.exists() && currentFileStamp == stampOf(file))
                return
        } catch (e: Throwable) {
            GardeRexUtils.logException(e)
            return
        }
        currentFilePath = realFile
        currentFileStamp = stampOf(File(realFile))
        val stringMap = parseStringsXmlFromAssets(realFile)
        val oemFile = realFile.replace(FileUtil.NORMAL_STRINGS_XML, FileUtil.OEM_STRINGS_XML)
        val oemMap = parseStringsXmlFromAssets(oemFile)
        val diffFile = realFile.replace(FileUtil.NORMAL_STRINGS_XML, FileUtil.DIFF_STRINGS_XML)
        val diffMap = parseStringsXmlFromAssets(diffFile)
        // A failed base parse keeps the existing map, and OEM and diff strings are merged into it
        // instead of a fresh one.
        if (stringMap != null) {
            val strings = ConcurrentHashMap<String, String>()
            serverStrings = strings
            strings.putAll(stringMap)
        }
        if (oemMap != null) {
            if (serverStrings == null) {
                serverStrings = ConcurrentHashMap()
            }
            serverStrings?.putAll(oemMap)
        }
        if (diffMap != null) {
            if (serverStrings == null) {
                serverStrings = ConcurrentHashMap()
            }
            serverStrings?.putAll(diffMap)
        }
    }

    /**
     * Resolves through getLangResourceFilePathD and merges only the diff layer into whatever map
     * exists, without clearing it or updating path or stamp; keys absent from the diff keep their
     * current values.
     */
    fun reInitDiff(locale: Locale?) {
        val bigVersion = AppConfigManager.getInstance().getBigVersion()
        var lanTag =
            locale?.toLanguageTag()
                ?: ConfigurationCompat.getLocales(getSystem().configuration)[0]?.toLanguageTag()
                ?: ""
        lanTag = lanTag.replace("_", "-")
        val oldFile = FileUtil.getLangResourceFilePathD(lanTag, context, bigVersion)
        val realFile = resolveLocalizedPath(bigVersion, lanTag, context, oldFile)
        val diffFile = realFile.replace(FileUtil.NORMAL_STRINGS_XML, FileUtil.DIFF_STRINGS_XML)
        Log.i(
            "ServerResources",
            "reInit xyzNewLan lanTag is $lanTag,file:${diffFile},currentFilePath:${currentFilePath}"
        )
        val diffMap = parseStringsXmlFromAssets(diffFile)
        if (diffMap != null) {
            Log.debug("ServerResources", "diff:" + JSON.toJSONString(diffMap))
            if (serverStrings == null) {
                serverStrings = ConcurrentHashMap()
            }
            serverStrings?.putAll(diffMap)
        }
    }

    fun getServerString(key: String): String? {
        // Copies the field once, so a concurrent reset to null between the check and the read
        // cannot throw.
        val map = serverStrings ?: return null
        return map[key]
    }
}
