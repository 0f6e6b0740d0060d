// Stand-in for ObjectBox 2.9.1 on arm64 (no native library served there), in memory: objectbox-kotlin's Box.query { },
// whose jar Kotlin cannot read against Java-source ObjectBox classes.
package io.objectbox.kotlin

import io.objectbox.Box
import io.objectbox.query.Query
import io.objectbox.query.QueryBuilder

inline fun <T> Box<T>.query(block: QueryBuilder<T>.() -> Unit): Query<T> {
    val builder = query()
    block(builder)
    return builder.build()
}
