/*
 * Fetches pending packages from the server and groups them by intent for the caller. The request
 * carries this provider's id and its stored read array. Each returned JSON string is parsed on its
 * own. Every id seen is saved back through saveReadArray. The callback gets the grouped packages
 * and the count of raw entries.
 */
package com.velrito.turnover.network.websocket

import com.google.gson.JsonParser
import com.velrito.turnover.network.websocket.core.WSRequestProvider

fun WSRequestProvider<*>.receivePackages(completion: (List<WSIntentPackage>, lastLength: Int) -> Unit) {
    this.send(
        WSRequestFactory.createRequestForReceive(this.id, this.getReadArray())
    ) { response ->
        val map = mutableMapOf<Int, WSIntentPackage>()
        response.data?.let {
            val readList = mutableListOf<String>()
            val originList = it.toMutableList()
            // A failing entry is caught and logged, so the rest are still processed.
            originList.forEach { json ->
                try {
                    val asJsonObject = JsonParser().parse(json).asJsonObject
                    val intent = asJsonObject.get("intent")?.asInt
                    if (asJsonObject != null && intent != null) {
                        val id = asJsonObject.get("id")?.asString
                        // Group unseen packages with a known intent by that intent
                        if (WSPackageIntent.contains(intent) && !checkExist(id)) {
                            if (map[intent] == null) {
                                map[intent] = WSIntentPackage().apply {
                                    this.intent = intent
                                }
                            }
                            map[intent]?.pkg?.add(asJsonObject)
                        }
                        if (id != null) {
                            readList.add(id)
                        }
                        // The accumulated list is saved after each parsed entry, so ids stored
                        // before a later failure remain saved.
                        this.saveReadArray(readList)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // lastLength counts every raw entry, including skipped or unparseable ones; e.g. two
            // entries with the same listed intent plus one bad string give one group of two
            // objects and a length of 3.
            completion(map.values.toMutableList(), originList.size)
        } ?: run {
            // No data at all reports an empty list and a length of 0.
            completion(mutableListOf(), 0)
        }
    }
}
